/*
 * Encodes the macro body as a Data Matrix symbol and returns it as an inline base64 PNG. execute
 * maps the "forcemode" parameter to a Data Matrix shape constraint and sets the body as content.
 * It then calls the overridden getRenderedImage with the raw "height" string, defaulting to "100".
 * An encoder rejection is shown through the inherited displayErrorMessage.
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

import uk.org.okapibarcode.backend.DataMatrix;
import uk.org.okapibarcode.backend.OkapiException;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.output.Java2DRenderer;

@Scanned
public class DataMatrixMacro extends AbstractBarcodeBase {
    private static final Logger log = LoggerFactory.getLogger(DataMatrixMacro.class);


    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    /**
     * The same license manager goes to the base class and to this instance.
     */
    @Inject
    public DataMatrixMacro(final PluginLicenseManager pluginLicenseManager) {
        super(pluginLicenseManager);
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {

        String forceMode = parameters.getOrDefault("forcemode", "None");
        String height = parameters.getOrDefault("height", String.valueOf(100));

        // An empty body passes this check and is left to the encoder.
        if (null == body) {
            return "<div class=\"aui-message error shadowed\">Please provide a value to encode in the body</div>";
        } else {
            DataMatrix code = new DataMatrix();
            // "None", an absent parameter and any unrecognised value all end in ForceMode.NONE.
            // Only exact "Rectangular" or "Square" restrict the shape.
            switch (forceMode) {
                case "Rectangular":
                    log.debug("Setting forceMode to Rectangular");
                    code.setForceMode(DataMatrix.ForceMode.RECTANGULAR);
                    break;
                case "Square":
                    log.debug("Setting forceMode to Square");
                    code.setForceMode(DataMatrix.ForceMode.SQUARE);
                    break;
                case "None":
                default:
                    log.debug("Setting forceMode to None");
                    code.setForceMode(DataMatrix.ForceMode.NONE);
                    break;
            }
            try {
                code.setContent(body);
            } catch (OkapiException e) {
                return displayErrorMessage(e.getMessage());
            }
            return getRenderedImage(code, height);
        }
    }

    @Override
    protected String getRenderedImage(Symbol code, String sHeight) {
        // 100 is kept when the height string is null or not an integer.
        int height = 100;
        try {
            height = Integer.parseInt(sHeight);
        } catch (NumberFormatException e){
            // just catching the error, default values will be used
            log.debug("Invalid height {}", sHeight);
        }

        int moduleWidth = code.getWidth();
        int heightModules = code.getHeight();

        // The scale factor is the requested height divided by the symbol's module count, rounded
        // up. For example, height 100 and a 24-module symbol give 4.17, so factor is 5 and the
        // bitmap is 120 px high. Zero or negative heights give a factor that makes the
        // BufferedImage constructor throw.
        int factor = (int) Math.ceil((double) height / heightModules);
        // A non-null checkValidity result replaces the image entirely.
        String ret = checkValidity();

        if (ret == null) {
            BufferedImage image = new BufferedImage(moduleWidth * factor, heightModules * factor, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g2d = image.createGraphics();
            Java2DRenderer renderer = new Java2DRenderer(g2d, factor, Color.WHITE, Color.BLACK);
            renderer.render(code);
            g2d.dispose();
            // A rectangular symbol keeps its proportions, so only its longer side reaches the
            // requested height.
            image = Scalr.resize(image, Scalr.Method.BALANCED, height, height);

            ret = "<div><img src=\"data:image/png;base64," + getBase64FromByteArrayOutputStream(image) + "\"/></div>";
        }
        return ret;
    }

}
