/*
 * Builds an EAN-8 or EAN-13 barcode with Barcode4J and returns it through the base class's image
 * overload. execute requires a non-empty, all-digit body. It chooses the bean from the "type"
 * parameter and strips a supplied check digit when the length is exactly one over the payload
 * size. It then draws into a bitmap canvas whose resolution depends on the height.
 */
package com.prilarex.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prilarex.confluence.base.AbstractBarcodeBase;

import java.awt.image.BufferedImage;
import java.util.Map;

import javax.inject.Inject;

import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.impl.upcean.EAN8Bean;
import org.krysalis.barcode4j.impl.upcean.UPCEANBean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class EANCodeMacro extends AbstractBarcodeBase implements Macro {
    private static final Logger log = LoggerFactory.getLogger(EANCodeMacro.class);

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public EANCodeMacro(final PluginLicenseManager pluginLicenseManager) {
        super(pluginLicenseManager);
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * The three HTML error snippets below are returned unchanged as the macro output.
     */
    public static final String INPUT_DATA_TOO_LONG = "<div class=\"aui-message aui-message-error\">Input data too long</div>";
    public static final String PLEASE_PROVIDE_CONTENT_INFO = "<div class=\"aui-message aui-message-error\">Please provide content</div>";
    public static final String EAN_CODE_MUST_CONTAIN_NUMBERS_WARNING = "<div class=\"aui-message aui-message-error\">Invalid input. EAN-Code must only contain numbers</div>";

    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        String height=parameters.get("height");
        String type=parameters.get("type");

        if ((null == body) || body.equals("")) {
            return PLEASE_PROVIDE_CONTENT_INFO;
        }

        // The whole string must be digits, so spaces, hyphens or a leading "+" are rejected.
        if (!body.matches("\\d+")) {
            return EAN_CODE_MUST_CONTAIN_NUMBERS_WARNING;
        }

        UPCEANBean bean;

        // Only the exact value "EAN13" selects EAN-13. A missing or different type falls back to
        // EAN-8.
        if ("EAN13".equals(type)){
            bean = new EAN13Bean();
            log.debug("Setting mode to EAN13");
        } else {
            bean = new EAN8Bean();
            log.debug("Setting mode to EAN8");
        }

        // Up to 7 digits pass through unchanged. Exactly 8 keep only the first 7, so "12345670"
        // becomes "1234567". Nine or more return the too-long message.
        if ((bean instanceof EAN8Bean) && body.length() > 7) {
            if (body.length() != 8) {
                log.debug("Input length of {}", body.length());
                return INPUT_DATA_TOO_LONG;
            }
            // last char is checksum
            body = body.substring(0, 7);
        }

        // The same rule with 12 payload digits: 13 are trimmed to 12, and 14 or more are refused.
        if ((bean instanceof EAN13Bean) && body.length() > 12) {
            if (body.length() != 13) {
                log.debug("Input length of {}", body.length());
                return INPUT_DATA_TOO_LONG;
            }
            // last char is checksum
            body = body.substring(0, 12);
        }


        // Integer.valueOf(null) throws NumberFormatException, so a missing height also lands on
        // 100.
        int intHeight = 100;
        try {
            intHeight = Integer.valueOf(height);
        } catch (NumberFormatException nfe){
            log.debug("Invalid height {} using default height 100", height);
        }


        // The resolution is three times the height, so a height of 100 renders at 300 dpi, with no
        // antialiasing and orientation 0.
        BitmapCanvasProvider canvas = new BitmapCanvasProvider(intHeight * 3, 12, false, 0);


        bean.generateBarcode(canvas, body);

        BufferedImage image = canvas.getBufferedImage();


        // The digits actually encoded, the parsed height and the bitmap go to the base class
        // overload that builds the output.
        return getRenderedImage(body, intHeight, image);
    }
}
