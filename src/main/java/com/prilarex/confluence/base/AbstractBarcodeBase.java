/*
 * Shared base for the barcode macros: it checks the add-on licence through UPM and, only when a
 * licence is installed and valid, turns an okapibarcode Symbol or an image the caller has already
 * drawn into an HTML block holding a base64 PNG data URI scaled to the requested height. Both
 * getRenderedImage overloads call checkValidity first and return its error markup unchanged, so
 * nothing is drawn without a valid licence. Errors caused by bad input are wrapped by
 * displayErrorMessage in the same AUI error div.
 */
package com.prilarex.confluence.base;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.org.okapibarcode.backend.HumanReadableLocation;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.output.Java2DRenderer;

public abstract class AbstractBarcodeBase implements Macro {
    private static final Logger log = LoggerFactory.getLogger(AbstractBarcodeBase.class);

    /**
     * Returned verbatim as the macro's output, and MacrosTest compares against this exact string.
     */
    public static final String NO_LICENSE = "<div class=\"aui-message error shadowed\">No license for this add-on is installed. Please install a license through the Universal Plugin Manager.</div>";
    public static final String INVALID_LICENSE = "<div class=\"aui-message error shadowed\">The license for this add-on is not valid. Please renew or replace it through the Universal Plugin Manager.</div>";

    private final PluginLicenseManager pluginLicenseManager;

    protected AbstractBarcodeBase(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.PLAIN_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    /**
     * @return null when a valid license is installed, otherwise the error to show in place of the barcode
     */
    protected String checkValidity() {
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        // Presence is tested before validity because get() on an empty Option throws.
        if (!license.isDefined()) {
            log.debug("No license installed");
            return NO_LICENSE;
        }
        if (!license.get().isValid()) {
            log.debug("License is not valid");
            return INVALID_LICENSE;
        }
        return null;
    }

    protected String displayErrorMessage(String message) {
        // MacrosTest expects OkapiException messages wrapped in exactly this form.
        return "<div class=\"aui-message error shadowed\">" + message + "</div>";
    }

    protected String getBase64FromByteArrayOutputStream(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // If the PNG write fails, the error is only logged, and the base64 of whatever bytes were
        // written so far is returned, possibly an empty string.
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            log.error("Error writing image", e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    protected String getRenderedImage(Symbol code, String sHeight) {
        // Falls back to 100 pixels when sHeight is null or not an integer, since Integer.parseInt
        // throws NumberFormatException for both.
        int height = 100;
        try {
            height = Integer.parseInt(sHeight);
        } catch (NumberFormatException e) {
            log.debug("Invalid height {}", sHeight);
        }

        // Rounds the scale up so the drawn symbol is at least as tall as requested. For example,
        // height 100 and a symbol height of 30 give ceil(3.33) = 4, so the image is 120 pixels
        // tall and is later shrunk to 100.
        int factor = (int) Math.ceil((double) height / code.getHeight());
        // The height is parsed before the licence check, but drawing happens only when the check
        // returns null.
        String ret = checkValidity();

        if (ret == null) {
            BufferedImage image = new BufferedImage(code.getWidth() * factor, code.getHeight() * factor, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g2d = image.createGraphics();
            // Draws each module in black on a white background, magnified by factor, so the image
            // sized on the line above holds the whole symbol.
            Java2DRenderer renderer = new Java2DRenderer(g2d, factor, Color.WHITE, Color.BLACK);
            renderer.render(code);
            // Releases the graphics context before the image is scaled and encoded.
            g2d.dispose();
            ret = scaledImageHtml(image, height);
        }
        return ret;
    }

    /**
     * The image arrives already drawn, and body is used only in the log line.
     */
    protected String getRenderedImage(String body, int height, BufferedImage image) {
        String ret = checkValidity();
        if (ret == null) {
            log.debug("Rendering {} at height {}", body, height);
            ret = scaledImageHtml(image, height);
        }
        return ret;
    }

    private String scaledImageHtml(BufferedImage image, int height) {
        // keeps the aspect ratio: the width follows the height
        BufferedImage scaled = Scalr.resize(image, Scalr.Method.BALANCED, Scalr.Mode.FIT_TO_HEIGHT, height, height);
        // FIT_TO_HEIGHT uses only the height target. For example, a 480×120 image at height 100
        // becomes 400×100.
        return "<div><img src=\"data:image/png;base64," + getBase64FromByteArrayOutputStream(scaled) + "\"/></div>";
    }

    protected void checkAndSetHumanReadableLocation(Symbol code, String showtext) {
        if (showtext != null) {
            // A null showtext leaves the symbol's own default. Only the exact string true puts
            // text at the bottom; any other value, including TRUE, hides it.
            code.setHumanReadableLocation("true".equals(showtext) ? HumanReadableLocation.BOTTOM : HumanReadableLocation.NONE);
        }
    }
}
