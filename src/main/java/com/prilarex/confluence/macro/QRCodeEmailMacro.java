/*
 * Builds a mailto URI from the macro's to, cc, bcc, subject and body parameters and encodes it as
 * a QR symbol at the requested error-correction level. It then hands the symbol to QRCodeMacro's
 * renderer, which returns an inline image. Parts are appended in a fixed order (to, cc, bcc,
 * subject, body), and a flag decides whether each part that is present opens the query with '?' or
 * continues it with '&'.
 */
package com.prilarex.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.org.okapibarcode.backend.OkapiException;
import uk.org.okapibarcode.backend.QrCode;

/**
 * QR Code email macro.
 */
@Scanned
public class QRCodeEmailMacro extends QRCodeMacro implements Macro {

    private static final Logger log = LoggerFactory.getLogger(QRCodeEmailMacro.class);

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    @ComponentImport
    private XhtmlContent xhtmlContent;

    @Inject
    public QRCodeEmailMacro(PluginLicenseManager pluginLicenseManager, XhtmlContent xhtmlContent) {
        super(pluginLicenseManager, xhtmlContent);
        this.pluginLicenseManager = pluginLicenseManager;
        this.xhtmlContent = xhtmlContent;
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {

        // Absent keys fall back as follows: to uses the example address, while the optional parts
        // stay null and are skipped below.
        String ecc = parameters.getOrDefault("errorCorrectionlevel", "L");
        String to = parameters.getOrDefault("to", "sample@example.com");
        String cc = parameters.get("cc");
        String bcc = parameters.get("bcc");
        String subject = parameters.get("subject");
        String emailBody = parameters.get("body");
        String height = parameters.get("height");
        QrCode code = new QrCode();
        StringBuilder mailToURL = new StringBuilder("mailto:");
        mailToURL.append(to);

        boolean questionMarkAdded = false;
        if (cc != null  && cc.length() > 0) {
            mailToURL.append("?cc=").append(cc);
            questionMarkAdded = true;
        }

        if (bcc != null && bcc.length() > 0) {
            if (questionMarkAdded) {
                mailToURL.append("&bcc=").append(bcc);
            } else {
                mailToURL.append("?bcc=").append(bcc);
                questionMarkAdded = true;
            }
        }

        if (subject != null && subject.length() > 0) {
            if (questionMarkAdded) {
                mailToURL.append("&subject=").append(encode(subject));
            } else {
                mailToURL.append("?subject=").append(encode(subject));
                questionMarkAdded = true;
            }
        }

        // The body is the last part, so the flag needs no update after it.
        if (emailBody != null && emailBody.length() > 0) {
            if (questionMarkAdded) {
                mailToURL.append("&body=").append(encode(emailBody));
            } else {
                mailToURL.append("?body=").append(encode(emailBody));
            }
        }

        // Matching is case-sensitive, and the default label falls through into case L, so a
        // missing or unrecognised level such as "l" selects L.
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

        log.debug("Generating qr code for {}", mailToURL);
        // If the encoder rejects the URI, its exception message becomes the macro output and no
        // image is rendered.
        try {
            code.setContent(mailToURL.toString());
        } catch (OkapiException e) {
            return displayErrorMessage(e.getMessage());
        }
        return getRenderedImage(code, height);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }

    /**
     * URLEncoder applies form encoding, which turns spaces into '+'. Replacing '+' with %20 gives
     * the percent form mailto uses. A literal '+' in the input is already %2B by then, so it is
     * untouched; for example, "a b+c" becomes "a%20b%2Bc".
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

}
