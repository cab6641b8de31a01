/*
 * Builds a geo URI from the latitude and longitude parameters and encodes it as a QR symbol at the
 * requested error-correction level. It renders the symbol through QRCodeMacro's image path, and
 * encoder failures are returned as an error message.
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
 * QR Code GeoMacro
 */
@Scanned
public class QRCodeGeoMacro extends QRCodeMacro implements Macro {

    private static final Logger log = LoggerFactory.getLogger(QRCodeGeoMacro.class);


    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    /**
     * The parent receives null for XhtmlContent, so this class must keep its own execute, because
     * the inherited execute converts the body through that service.
     */
    @Inject
    public QRCodeGeoMacro(PluginLicenseManager pluginLicenseManager) {
        super(pluginLicenseManager, null);
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {

        // Coordinates are inserted as given, without parsing. Absent ones default to "0.0", so
        // with neither set the content is "geo:0.0,0.0", and latitude 51.5 with longitude -0.12
        // gives "geo:51.5,-0.12".
        String ecc = parameters.getOrDefault("errorCorrectionlevel", "L");
        String height = parameters.get("height");
        String lon = parameters.getOrDefault("longitude", "0.0");
        String lat = parameters.getOrDefault("latitude", "0.0");
        QrCode code = new QrCode();
        // geo URIs list latitude before longitude
        String geoURL = "geo:" + lat + "," + lon;

        // Matching is case-sensitive, and default falls through into L, so a missing or unknown
        // level selects L.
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

        log.debug("Generating qr code for {}", geoURL);
        // If the encoder rejects the content, its message is returned instead of an image.
        try {
            code.setContent(geoURL);
        } catch (OkapiException e) {
            return displayErrorMessage(e.getMessage());
        }
        return getRenderedImage(code, height);
    }

    /**
     * NONE means any body is ignored and only parameters shape the code.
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
