/*
 * Builds a vCard 3.0 text from macro parameters and encodes it as a QR code, reusing QRCodeMacro
 * through inheritance for rendering. No body is read. Each empty parameter omits its vCard line,
 * so with every parameter empty the symbol still holds a bare card of only BEGIN, VERSION and END
 * lines.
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

@Scanned
public class QRCodeContactMacro extends QRCodeMacro implements Macro {

    private static final Logger log = LoggerFactory.getLogger(QRCodeContactMacro.class);

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public QRCodeContactMacro(PluginLicenseManager pluginLicenseManager) {
        // Passes null as the parent's second constructor argument; the execute below builds its
        // text from parameters only and never reads the body.
        super(pluginLicenseManager, null);
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public String execute(Map<String, String> map, String content, ConversionContext conversionContext) throws MacroExecutionException {
        String errorCorrection = map.getOrDefault("errorCorrectionlevel", "L");
        String height = map.get("height");
        String firstname = map.getOrDefault("firstname", "");
        String lastname = map.getOrDefault("lastname", "");
        String title = map.getOrDefault("title", "");
        String email = map.getOrDefault("email", "");
        String telephone = map.getOrDefault("telephone", "");
        String company = map.getOrDefault("company", "");
        String street = map.getOrDefault("street", "");
        String postalcode = map.getOrDefault("postalcode", "");
        String city = map.getOrDefault("city", "");
        String country = map.getOrDefault("country", "");
        String website = map.getOrDefault("website", "");

        QrCode code = new QrCode();
        StringBuilder result = new StringBuilder();
        result.append("BEGIN:VCARD\n");
        result.append("VERSION:3.0\n");
        // The name lines appear if any of the three parts is set. N uses the order
        // family;given;additional;prefix;suffix with title as prefix, and FN joins title, first
        // and last name with spaces. For example, firstname "Anna", lastname "Berg" and no title
        // give "N:Berg;Anna;;;" and "FN: Anna Berg" with a leading space.
        if (firstname.length() > 0 || lastname.length() > 0 || title.length() > 0) {
            result.append("N:").append(lastname).append(";").append(firstname).append(";;").append(title).append(";\n");
            result.append("FN:").append(title).append(" ").append(firstname).append(" ").append(lastname).append("\n");
        }
        if (email.length() > 0) {
            result.append("EMAIL;TYPE=INTERNET:").append(email).append("\n");
        }
        if (telephone.length() > 0) {
            result.append("TEL;TYPE=WORK,VOICE:").append(telephone).append("\n");
        }
        if (company.length() > 0) {
            result.append("ORG:").append(company).append("\n");
        }
        // ADR fields are pobox;extended;street;locality;region;postal code;country, and region is
        // always left empty. For example, street "X", city "Y", postal code "123" and no country
        // give "ADR;TYPE=WORK:;;X;Y;;123;".
        if (street.length() > 0 || postalcode.length() > 0 || city.length() > 0 || country.length() > 0) {
            result.append("ADR;TYPE=WORK:;;").append(street).append(";").append(city).append(";;").append(postalcode).append(";").append(country).append("\n");
        }
        if (website.length() > 0) {
            result.append("URL:").append(website).append("\n");
        }
        result.append("END:VCARD");

        // H is accepted here; anything else, including a missing parameter, gives L.
        switch (errorCorrection) {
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
            case "L":
            default:
                code.setPreferredEccLevel(QrCode.EccLevel.L);
                log.debug("Setting ECC Level to L");
                break;
        }
        log.debug("Generating qr code for {}", result);
        try {
            // The whole card, its lines separated by \n, becomes the QR content; content the
            // symbol cannot hold throws OkapiException and is shown as an error message.
            code.setContent(result.toString());
        } catch (OkapiException e) {
            return displayErrorMessage(e.getMessage());
        }
        return getRenderedImage(code, height);
    }

    @Override
    public BodyType getBodyType() {
        // Without a body the macro is configured purely through its parameters.
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }
}
