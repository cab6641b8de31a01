/*
 * Turns a rich-text macro body, or optionally the URL of the current request, into a QR symbol and
 * renders it as an inline base64 PNG. execute converts the storage-format body to view HTML,
 * reduces it to plain text with Jsoup, sets the error-correction level and encodes the text.
 * getRenderedImage scales the symbol to the requested pixel height and returns either an img tag
 * or the license check result. The email, geo, telephone and Wi-Fi macros extend this class, build
 * their own content and reuse getRenderedImage.
 */
package com.prilarex.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prilarex.confluence.base.AbstractBarcodeBase;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

import org.apache.struts2.ServletActionContext;
import org.imgscalr.Scalr;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.org.okapibarcode.backend.OkapiException;
import uk.org.okapibarcode.backend.QrCode;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.output.Java2DRenderer;

@Scanned
public class QRCodeMacro extends AbstractBarcodeBase {


    private static final Logger log = LoggerFactory.getLogger(QRCodeMacro.class);

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    @ComponentImport
    private final XhtmlContent xhtmlContent;


    @Inject
    public QRCodeMacro(PluginLicenseManager pluginLicenseManager, XhtmlContent xhtmlContent) {
        super(pluginLicenseManager);
        this.pluginLicenseManager = pluginLicenseManager;
        this.xhtmlContent = xhtmlContent;
    }

    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {

        String height = parameters.get("height");
        QrCode code = new QrCode();
        // Boolean.valueOf gives true only for "true" in any letter case. When it is true, the
        // empty-body check is skipped because the content comes from the request.
        boolean current = Boolean.valueOf(parameters.getOrDefault("useCurrentUrl", "false"));
        if (!current && (body == null || body.equals(""))) {
            return "<div class=\"aui-message error shadowed\">Please provide a value to encode in the body</div>";
        }
        // If conversion fails, the error is only logged and the storage markup is kept; Jsoup
        // still strips its tags below.
        try {
            body = xhtmlContent.convertStorageToView(body, context);
        } catch (XMLStreamException e) {
            log.error("Error converting {} to view", body, e);
        } catch(XhtmlException xe) {
            log.error("Error converting {} to view", body, xe);
        }
        String ecc = parameters.getOrDefault("errorCorrectionlevel", "L");
        // Unknown or missing levels fall through to L.
        switch (ecc) {
            case "M":
                code.setPreferredEccLevel(QrCode.EccLevel.M);
                log.debug("Setting ECC Level to M");
                break;
            case "Q":
                code.setPreferredEccLevel(QrCode.EccLevel.Q);
                log.debug("Setting ECC Level to Q");
                break;
            case "H":
                code.setPreferredEccLevel(QrCode.EccLevel.H);
                log.debug("Setting ECC Level to H");
                break;
            default:
            case "L":
                code.setPreferredEccLevel(QrCode.EccLevel.L);
                log.debug("Setting ECC Level to L");
                break;
        }

        String content = body;
        try {
            if (current) {
                HttpServletRequest req = ServletActionContext.getRequest();
                // With no current request, the content stays the converted body. A URL without a
                // query string gets no trailing '?'.
                if (req != null) {
                    content = req.getRequestURL() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
                }
            }
            // text() drops tags and decodes entities, so only visible text is encoded; for
            // example, "<p>Hello <b>World</b></p>" becomes "Hello World".
            code.setContent(Jsoup.parse(content).text());
        } catch (OkapiException e) {
            return displayErrorMessage(e.getMessage());
        }
        return getRenderedImage(code, height);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }

    @Override
    protected String getRenderedImage(Symbol code, String height) {
        // A missing or non-numeric height, including null, raises NumberFormatException and keeps
        // the 100-pixel default.
        int intHeight = 100;
        try {
            intHeight = Integer.parseInt(height);
        } catch (NumberFormatException nf) {
            log.debug("Invalid height {}", height);
        }
        int qrWidth = code.getWidth();
        int qrHeight = code.getHeight();
        // The scale is rounded up so the drawn image is never shorter than intHeight. For example,
        // a symbol 25 units tall with height 110 gives ceil(4.4) = 5, a 125-pixel image that Scalr
        // then shrinks to fit 110.
        int multiple = (int) Math.ceil((double)intHeight / qrHeight);
        // A null result lets rendering proceed; any other string is returned as the macro output
        // in place of the image.
        String licenseCheck = checkValidity();
        if (licenseCheck == null) {
            BufferedImage image = new BufferedImage(qrWidth * multiple, qrHeight * multiple, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g2d = image.createGraphics();
            Java2DRenderer renderer = new Java2DRenderer(g2d, multiple, Color.WHITE, Color.BLACK);
            renderer.render(code);
            g2d.dispose();
            image = Scalr.resize(image, Scalr.Method.BALANCED, intHeight, intHeight);
            return "<div><img src=\"data:image/png;base64," + getBase64FromByteArrayOutputStream(image) + "\"/></div>";
        } else {
            return licenseCheck;
        }
    }
}
