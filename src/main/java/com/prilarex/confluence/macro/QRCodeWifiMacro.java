/*
 * Builds a Wi-Fi configuration string from the encryption, ssid, password and hidden parameters,
 * in the form WIFI:T:…;S:…;P:…; with an optional H:true; field. It encodes the string as a QR
 * symbol at the requested error-correction level and renders it through QRCodeMacro. The SSID and
 * password are escaped so their separator characters cannot end a field early.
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
 * QR Code Wifi macro.
 */
@Scanned
public class QRCodeWifiMacro extends QRCodeMacro implements Macro {

    private static final Logger log = LoggerFactory.getLogger(QRCodeWifiMacro.class);

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public QRCodeWifiMacro(PluginLicenseManager pluginLicenseManager) {
        super(pluginLicenseManager, null);
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        StringBuilder content = new StringBuilder("WIFI:");

        String height = parameters.get("height");
        String encryption = parameters.getOrDefault("encryption", "WPA");
        // Matching is case-sensitive: "None" writes nopass, "WEP" writes WEP, and anything else,
        // including an absent value, falls through to WPA.
        switch (encryption) {
            case "None":
                content.append("T:nopass;");
                log.debug("Setting encryption to none");
                break;
            case "WEP":
                content.append("T:WEP;");
                log.debug("Setting encryption to WEP");
                break;
            default:
            case "WPA":
                content.append("T:WPA;");
                log.debug("Setting encryption to WPA");
                break;
        }
        String ssid = parameters.getOrDefault("ssid", "ssid");
        content.append("S:").append(escape(ssid)).append(";");
        String password = parameters.getOrDefault("password", "");
        content.append("P:").append(escape(password)).append(";");
        // The string ends with ";;" either way: hidden adds "H:true;;", otherwise a single ';'
        // follows the password field. For example, WPA with ssid "Home;Net", password "p:w" and
        // not hidden gives "WIFI:T:WPA;S:Home\;Net;P:p\:w;;".
        Boolean hidden = Boolean.valueOf(parameters.getOrDefault("hidden", "false"));
        if (Boolean.TRUE.equals(hidden)) {
            content.append("H:true;;");
        } else {
            content.append(";");
        }
        QrCode code = new QrCode();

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

        // If the encoder rejects the content, its message is returned instead of an image.
        try {
            code.setContent(content.toString());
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
     * Prefixes each backslash, semicolon, comma, colon or double quote with a backslash. The Java
     * literal "\\\\$1" is the regex replacement \\$1, which means a literal backslash followed by
     * the matched character.
     */
    private static String escape(String value) {
        return value.replaceAll("([\\\\;,:\"])", "\\\\$1");
    }

}
