/*
 * Encodes the macro body as a Grid Matrix symbol and returns it as an inline base64 PNG. execute
 * derives an error-correction level from the first character of "ecclevel" and a preferred version
 * from the "size" label. It sets both on the symbol before setContent. The overridden
 * getRenderedImage scales the module grid up by a whole-number factor and then resizes it to the
 * requested height.
 */
package com.prilarex.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prilarex.confluence.base.AbstractBarcodeBase;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.inject.Inject;

import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.org.okapibarcode.backend.GridMatrix;
import uk.org.okapibarcode.backend.OkapiException;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.output.Java2DRenderer;

@Scanned
public class GridMatrixMacro extends AbstractBarcodeBase {

    private static final Logger log = LoggerFactory.getLogger(GridMatrixMacro.class);

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public GridMatrixMacro(final PluginLicenseManager pluginLicenseManager) {
        super(pluginLicenseManager);
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * "height" has no default here; a null value is turned into 100 during rendering.
     */
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        String eccLevel = parameters.getOrDefault("ecclevel", "10");
        String size = parameters.getOrDefault("size", "18x18");
        String height = parameters.get("height");

        if ((null == body) || body.length() == 0) {
            return "<div class=\"aui-message error shadowed\">Please provide a value to encode in the body</div>";
        } else {

            GridMatrix code = new GridMatrix();

            // The starting value is overwritten on both paths below.
            Integer intEccLevel = 1;
            try {
                // Only the first character is read, so the default "10" yields 1 and "5" yields 5.
                // An empty parameter value makes substring throw StringIndexOutOfBoundsException,
                // which is not caught here.
                intEccLevel = Integer.valueOf(eccLevel.substring(0, 1));
                log.debug("Setting eccLevel to {}", eccLevel);
            } catch (NumberFormatException nfe){
                // A non-digit first character, for example "x", falls back to level 1.
                log.debug("Illegal int: {}", eccLevel.substring(0, 1));
                intEccLevel = 1;
                // setting default level 10
            }

            log.debug("Setting size to {}", size);
            // Each version adds 12 modules per side, so the side is 18 + 12 × (version − 1). For
            // example, "54x54" is 18 + 36, which is version 4. An unknown label falls back to
            // version 1, the same as "18x18".
            switch (size) {
                case "18x18":
                    code.setPreferredVersion(1);
                    break;
                case "30x30":
                    code.setPreferredVersion(2);
                    break;
                case "42x42":
                    code.setPreferredVersion(3);
                    break;
                case "54x54":
                    code.setPreferredVersion(4);
                    break;
                case "66x66":
                    code.setPreferredVersion(5);
                    break;
                case "78x78":
                    code.setPreferredVersion(6);
                    break;
                case "90x90":
                    code.setPreferredVersion(7);
                    break;
                case "102x102":
                    code.setPreferredVersion(8);
                    break;
                case "114x114":
                    code.setPreferredVersion(9);
                    break;
                case "126x126":
                    code.setPreferredVersion(10);
                    break;
                case "138x138":
                    code.setPreferredVersion(11);
                    break;
                case "150x150":
                    code.setPreferredVersion(12);
                    break;
                case "162x162":
                    code.setPreferredVersion(13);
                    break;
                default:
                    code.setPreferredVersion(1);
                    break;
            }

            // Version and level are both set before setContent.
            code.setPreferredEccLevel(intEccLevel);

            // An OkapiException from the encoder is shown as the inherited error message instead
            // of an image.
            try {
                code.setContent(body);
            } catch (OkapiException e) {
                return displayErrorMessage(e.getMessage());
            }
            return getRenderedImage(code, height);
        }
    }

    @Override
    protected String getRenderedImage(Symbol code, String sHeight){
        // null or a non-integer height leaves this default of 100.
        int height = 100;
        try {
            height = Integer.parseInt(sHeight);
        } catch (NumberFormatException e){
            // just catching the error, default values will be used
            log.debug("Invalid height {}", sHeight);
        }

        int moduleWidth = code.getWidth();
        int heightModules = code.getHeight();

        // For example, an 18-module symbol at height 100 gives 100/18 = 5.56, so factor is 6 and
        // the bitmap is 108 px. The resize below then brings it down to 100. A height of 0 makes
        // the factor 0, and the BufferedImage constructor rejects the zero size.
        int factor = (int) Math.ceil((double) height / heightModules);
        // Rendering proceeds only when checkValidity returns null; otherwise its text is the
        // output.
        String ret = checkValidity();

        if (ret == null) {
            BufferedImage image = new BufferedImage(moduleWidth * factor, heightModules * factor, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g2d = image.createGraphics();
            Java2DRenderer renderer = new Java2DRenderer(g2d, factor, Color.WHITE, Color.BLACK);
            renderer.render(code);
            g2d.dispose();
            // The bitmap is fitted inside a height-by-height box with its proportions kept.
            image = Scalr.resize(image, Scalr.Method.BALANCED, height, height);

            ret = "<div><img src=\"data:image/png;base64," + getBase64FromByteArrayOutputStream(image) + "\"/></div>";
        }
        return ret;
    }
}
