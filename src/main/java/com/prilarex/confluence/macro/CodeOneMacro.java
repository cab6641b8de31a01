/*
 * Encodes the macro body as a Code One symbol and returns it as an inline base64 PNG inside an
 * HTML div. execute reads the "symbolsize" and "height" parameters and maps the size label to a
 * preferred symbol version. It then hands the body to the Okapi encoder and passes the symbol to
 * the overridden getRenderedImage. That method scales the module grid to the requested height. An
 * encoder rejection comes back as the inherited error message rather than as an exception.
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

import uk.org.okapibarcode.backend.CodeOne;
import uk.org.okapibarcode.backend.OkapiException;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.output.Java2DRenderer;

@Scanned
public class CodeOneMacro extends AbstractBarcodeBase {
    private static final Logger log = LoggerFactory.getLogger(CodeOneMacro.class);

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    /**
     * The license manager is handed to the base class as well as kept in this instance.
     */
    @Inject
    public CodeOneMacro(final PluginLicenseManager pluginLicenseManager) {
        super(pluginLicenseManager);
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * Missing parameters fall back to "Auto" and "100". Only a null body is turned away here; an
     * empty string goes on to the encoder.
     */
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        String symbolsize = parameters.getOrDefault("symbolsize", "Auto");
        String height = parameters.getOrDefault("height", String.valueOf(100));
        if (null == body) {
            return "<div class=\"aui-message error shadowed\">Please provide a value to encode in the body</div>";
        } else {
            CodeOne code = new CodeOne();
            // Labels must match exactly, spacing and case included. Anything else, such as the
            // default "Auto", selects Version.NONE.
            switch (symbolsize) {
                case "16 X 18 (Version A)":
                    code.setPreferredVersion(CodeOne.Version.A);
                    log.debug("Setting Version A");
                    break;
                case "22 X 22 (Version B)":
                    code.setPreferredVersion(CodeOne.Version.B);
                    log.debug("Setting Version B");
                    break;
                case "28 X 32 (Version C)":
                    code.setPreferredVersion(CodeOne.Version.C);
                    log.debug("Setting Version C");
                    break;
                case "40 X 42 (Version D)":
                    code.setPreferredVersion(CodeOne.Version.D);
                    log.debug("Setting Version D");
                    break;
                case "52 X 54 (Version E)":
                    code.setPreferredVersion(CodeOne.Version.E);
                    log.debug("Setting Version E");
                    break;
                case "70 X 76 (Version F)":
                    code.setPreferredVersion(CodeOne.Version.F);
                    log.debug("Setting Version F");
                    break;
                case "104 X 98 (Version G)":
                    code.setPreferredVersion(CodeOne.Version.G);
                    log.debug("Setting Version G");
                    break;
                case "148 X 134 (Version H)":
                    code.setPreferredVersion(CodeOne.Version.H);
                    log.debug("Setting Version H");
                    break;
                case "8X Height (Version S)":
                    code.setPreferredVersion(CodeOne.Version.S);
                    log.debug("Setting Version S");
                    break;
                case "16X Height (Version T)":
                    code.setPreferredVersion(CodeOne.Version.T);
                    log.debug("Setting Version T");
                    break;
                default:
                    code.setPreferredVersion(CodeOne.Version.NONE);
                    break;
            }

            // If the encoder rejects the content, it raises OkapiException. Its message is then
            // returned in place of an image.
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
        // Integer.parseInt throws NumberFormatException for null, "" or text such as "abc", so
        // each of these keeps the 100 default.
        int height = 100;
        try {
            height = Integer.parseInt(sHeight);
        } catch (NumberFormatException e){
            // just catching the error, default values will be used
            log.debug("Invalid height {}", sHeight);
        }

        int moduleWidth = code.getWidth();
        int heightModules = code.getHeight();

        // Rounding up makes the rendered bitmap at least as tall as requested, so the final resize
        // shrinks it. For example, a height of 100 with a symbol 22 modules high gives 100/22 =
        // 4.55, so factor is 5 and the bitmap is 110 px high. A height of 0 gives factor 0, and
        // the BufferedImage constructor below then throws IllegalArgumentException.
        int factor = (int) Math.ceil((double) height / heightModules);
        // Rendering happens only when checkValidity returns null; any other value is returned as
        // the macro output.
        String ret = checkValidity();

        if (ret == null) {
            BufferedImage image = new BufferedImage(moduleWidth * factor, heightModules * factor, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g2d = image.createGraphics();
            // Each module is drawn factor pixels wide, black on a white background.
            Java2DRenderer renderer = new Java2DRenderer(g2d, factor, Color.WHITE, Color.BLACK);
            renderer.render(code);
            // The graphics context is released before the image is resized and read.
            g2d.dispose();
            // Scalr's default mode keeps the aspect ratio and fits the bitmap inside a
            // height-by-height box. For example, 110x110 becomes 100x100.
            image = Scalr.resize(image, Scalr.Method.BALANCED, height, height);

            ret = "<div><img src=\"data:image/png;base64," + getBase64FromByteArrayOutputStream(image) + "\"/></div>";
        }
        return ret;
    }
}
