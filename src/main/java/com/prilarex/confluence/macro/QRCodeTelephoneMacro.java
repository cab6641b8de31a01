/*
 * Builds a tel URI from the tel parameter and encodes it as a QR symbol at the requested
 * error-correction level. It renders the symbol through QRCodeMacro's image path, and encoder
 * failures come back as an error message.
 */
package com.prilarex.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.org.okapibarcode.backend.OkapiException;
import uk.org.okapibarcode.backend.QrCode;

/**
 * QR Code Telephone macro.
 */
@Scanned
public class QRCodeTelephoneMacro extends QRCodeMacro implements Macro {

    private static final Logger log = LoggerFactory.getLogger(QRCodeTelephoneMacro.class);

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    /**
     * The parent receives null for XhtmlContent, so this class must keep its own execute, because
     * the inherited execute converts the body through that service.
     */
    @Inject
    public QRCodeTelephoneMacro(PluginLicenseManager pluginLicenseManager) {
        super(pluginLicenseManager, null);
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {

        String ecc = parameters.getOrDefault("errorCorrectionlevel", "L");
        String height = parameters.get("height");
        // The number is appended unchanged, so "+44 20 1234" gives "tel:+44 20 1234". An absent
        // parameter uses the placeholder "+123456789".
        String tel = parameters.getOrDefault("tel", "+123456789");

        QrCode code = new QrCode();
        StringBuilder telURL = new StringBuilder("tel:");
        telURL.append(tel);

        // Matching is case-sensitive, and default falls through into L.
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

        log.debug("Generating qr code for {}", telURL);
        // If the encoder rejects the URI, its message is returned in place of an image.
        try {
            code.setContent(telURL.toString());
        } catch (OkapiException e) {
            return displayErrorMessage(e.getMessage());
        }
        // height may be null, in which case the overridden renderer uses 100 pixels.
        return getRenderedImage(code, height);
    }

    /**
     * NONE means only parameters drive the content.
     */
    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }

}
