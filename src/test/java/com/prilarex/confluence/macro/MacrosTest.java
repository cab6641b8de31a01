/*
 * Runs the plug-in's macros end to end through ConfluenceHost, which builds each macro from the
 * descriptor with a licence manager that reports no licence installed. As a result, input that
 * passes a macro's own checks comes back as NO_LICENSE. Empty bodies, symbology rejections and EAN
 * checks must instead come back as their own messages. qrContent overrides getRenderedImage to
 * return the encoded text, so the exact payloads built for mailto, WIFI and current-URL codes can
 * be compared.
 */
package com.prilarex.confluence.macro;

import static com.prilarex.confluence.base.AbstractBarcodeBase.NO_LICENSE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.upm.api.license.PluginLicenseManager;

import host.ConfluenceHost;

import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

import uk.org.okapibarcode.backend.MicroQrCode;
import uk.org.okapibarcode.backend.OkapiException;
import uk.org.okapibarcode.backend.Pharmacode;
import uk.org.okapibarcode.backend.Postnet;
import uk.org.okapibarcode.backend.Symbol;

/** Each macro as Confluence runs it, found by its name in atlassian-plugin.xml; no licence is installed. */
class MacrosTest {
    /**
     * The message every body-driven macro must give for a null or empty body.
     */
    private static final String NO_BODY = "<div class=\"aui-message error shadowed\">Please provide a value to encode in the body</div>";

    private static String render(String macroAndParameters, String body) throws Exception {
        // Splitting on single spaces means parameter values cannot contain spaces. A doubled space
        // yields an empty argument, which run stores as a parameter with an empty key.
        return ConfluenceHost.run(body, ConfluenceHost.DEFAULT_PAGE_URL, macroAndParameters.split(" "));
    }

    /**
     * Plain qrcode with an empty body gives NO_BODY below, but with useCurrentUrl=true the same
     * empty body reaches the licence check. The row with an unclosed <p> also expects NO_LICENSE,
     * so malformed body markup must not stop qrcode before that check.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "qrcode                                              | https://example.com/page",
        "qrcode useCurrentUrl=true                           | ''",
        "qrcode errorCorrectionlevel=H                       | <p>not well-formed",
        "qrcode-contact firstname=Ada lastname=Lovelace      | ''",
        "qrcode-email to=ada@example.com subject=Hello       | ''",
        "qrcode-geo latitude=52.3676 longitude=4.9041        | ''",
        "qrcode-telephone tel=+31201234567                   | ''",
        "qrcode-wifi ssid=office password=secret hidden=true | ''",
        "microqrcode errorCorrectionlevel=M                  | <p>12345</p>",
        "datamatrix forcemode=Square                         | Hello",
        "codeone                                             | Hello",
        "gridmatrix size=30x30 ecclevel=20                   | Hello",
        "pdf417 mode=Truncated datacolumns=4                 | Hello",
        "ean                                                 | 9638507",
        "eanupc                                              | 12345",
        "japanpost                                           | 15400233-16-4-205",
        "kix height=80                                       | 2500GG30250",
        "koreapost showtext=true                             | 402345",
        "nve18                                               | 34012345000000000",
        "pzn showtext=false                                  | 123456",
        "pharmacode                                          | 1234",
        "pharmacode2track                                    | 1234",
        "postnet mode=Planet                                 | 12345678901",
        "royalmail                                           | LE28HS9Z",
    })
    void goodInputEndsAtTheLicenseCheck(String macroAndParameters, String body) throws Exception {
        assertEquals(NO_LICENSE, render(macroAndParameters.strip(), body));
    }

    /**
     * In CsvSource, '' is an empty string while nothing after the comma is null. So codeone,
     * datamatrix and koreapost are checked with a null body, the others with an empty one, and
     * both kinds must give NO_BODY.
     */
    @ParameterizedTest
    @CsvSource({
        "qrcode, ''", "microqrcode, ''", "gridmatrix, ''", "pdf417, ''", "japanpost, ''", "kix, ''", "nve18, ''",
        "pzn, ''", "pharmacode, ''", "pharmacode2track, ''", "postnet, ''", "royalmail, ''",
        "codeone,", "datamatrix,", "koreapost,",
    })
    void anEmptyBodyIsAskedFor(String macro, String body) throws Exception {
        assertEquals(NO_BODY, render(macro, body));
    }

    /**
     * Each row pairs a body with a fresh symbol of the same symbology, so the test can ask Okapi
     * for the exact rejection text instead of hard-coding it.
     */
    static Stream<Arguments> rejectedByTheSymbology() {
        return Stream.of(
            Arguments.of("postnet", "ABC", new Postnet()),
            Arguments.of("pharmacode", "1", new Pharmacode()),
            Arguments.of("microqrcode", "far too long for the largest Micro QR symbol", new MicroQrCode()));
    }

    @ParameterizedTest
    @MethodSource
    void rejectedByTheSymbology(String macro, String body, Symbol symbol) throws Exception {
        // The expected text comes from the library itself, so it follows whatever wording Okapi
        // reports for that content.
        String message = assertThrows(OkapiException.class, () -> symbol.setContent(body)).getMessage();
        assertEquals("<div class=\"aui-message error shadowed\">" + message + "</div>", render(macro, body));
    }

    /**
     * The too-long rows show that the length limit depends on type: nine digits fail without a
     * type and fourteen fail with type=EAN13. The valid thirteen-digit EAN-13 passes every check
     * and reaches NO_LICENSE.
     */
    static Stream<Arguments> eanChecks() {
        return Stream.of(
            Arguments.of("ean", "", EANCodeMacro.PLEASE_PROVIDE_CONTENT_INFO),
            Arguments.of("ean", "12A4567", EANCodeMacro.EAN_CODE_MUST_CONTAIN_NUMBERS_WARNING),
            Arguments.of("ean", "123456789", EANCodeMacro.INPUT_DATA_TOO_LONG),
            Arguments.of("ean type=EAN13", "12345678901234", EANCodeMacro.INPUT_DATA_TOO_LONG),
            Arguments.of("ean type=EAN13", "5901234123457", NO_LICENSE),
            Arguments.of("eanupc", "", EANUPCCodeMacro.PLEASE_PROVIDE_CONTENT_INFO),
            Arguments.of("eanupc", "12a", EANUPCCodeMacro.EAN_CODE_MUST_CONTAIN_NUMBERS_WARNING));
    }

    @ParameterizedTest
    @MethodSource
    void eanChecks(String macroAndParameters, String body, String expected) throws Exception {
        assertEquals(expected, render(macroAndParameters, body));
    }

    /** The QR macros built as Confluence builds them, but giving back what they encode where they would draw it. */
    static Stream<Arguments> qrContent() {
        // These are the same components create() hands to @Inject constructors, so the licence
        // manager reports none. Replacing getRenderedImage also replaces its licence check, which
        // is why these rows return content rather than NO_LICENSE.
        PluginLicenseManager licenses = ConfluenceHost.component(PluginLicenseManager.class);
        XhtmlContent xhtml = ConfluenceHost.component(XhtmlContent.class);
        return Stream.of(
            Arguments.of(new QRCodeEmailMacro(licenses, xhtml) {
                @Override
                protected String getRenderedImage(Symbol code, String height) {
                    return code.getContent();
                }
            }, Map.of("to", "ada@example.com", "subject", "Tea & cake?", "body", "Line one\nline two"), ConfluenceHost.DEFAULT_PAGE_URL,
                "mailto:ada@example.com?subject=Tea%20%26%20cake%3F&body=Line%20one%0Aline%20two"),
            Arguments.of(new QRCodeWifiMacro(licenses) {
                @Override
                protected String getRenderedImage(Symbol code, String height) {
                    return code.getContent();
                }
            }, Map.of("ssid", "home;net", "password", "a\\b:c,\"d"), ConfluenceHost.DEFAULT_PAGE_URL,
                "WIFI:T:WPA;S:home\\;net;P:a\\\\b\\:c\\,\\\"d;;"),
            Arguments.of(new QRCodeMacro(licenses, xhtml) {
                @Override
                protected String getRenderedImage(Symbol code, String height) {
                    return code.getContent();
                }
            }, Map.of("useCurrentUrl", "true"), "http://localhost:8090/display/DOC/Home", "http://localhost:8090/display/DOC/Home"));
    }

    @ParameterizedTest
    @MethodSource
    void qrContent(Macro macro, Map<String, String> parameters, String pageUrl, String expected) throws Exception {
        // The body is empty, so every row takes its content from parameters or from the page URL.
        assertEquals(expected, ConfluenceHost.run(macro, parameters, "", pageUrl));
    }
}
