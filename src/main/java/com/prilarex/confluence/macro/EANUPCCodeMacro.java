/*
 * Encodes an all-digit macro body with Okapi's EanUpcAddOn symbol and leaves rendering to the
 * inherited getRenderedImage(Symbol, String). Empty or non-numeric bodies return one of the error
 * snippets instead. An encoder rejection becomes the inherited error message.
 */
package com.prilarex.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prilarex.confluence.base.AbstractBarcodeBase;

import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.org.okapibarcode.backend.EanUpcAddOn;
import uk.org.okapibarcode.backend.OkapiException;

@Scanned
public class EANUPCCodeMacro extends AbstractBarcodeBase {
    private static final Logger log = LoggerFactory.getLogger(EANUPCCodeMacro.class);

    public static final String INPUT_DATA_TOO_LONG = "<div class=\"aui-message aui-message-error\">Input data too long</div>";
    public static final String PLEASE_PROVIDE_CONTENT_INFO = "<div class=\"aui-message aui-message-error\">Please provide content</div>";
    public static final String EAN_CODE_MUST_CONTAIN_NUMBERS_WARNING = "<div class=\"aui-message aui-message-error\">Invalid input. EAN-Code must only contain numbers</div>";


    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    /**
     * The license manager is passed to the base class and also stored here.
     */
    @Inject
    public EANUPCCodeMacro(final PluginLicenseManager pluginLicenseManager) {
        super(pluginLicenseManager);
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        String height = parameters.get("height");


        // ret carries the error snippet for both refusal paths. The success path returns directly
        // from inside the branch.
        String ret = null;

        if ((null == body) || body.equals("")) {
            ret = PLEASE_PROVIDE_CONTENT_INFO;
        } else {
            // Digits only; any other character sends the body to the numeric-input warning.
            if (body.matches("\\d+")) {
                log.debug("Generating EANUPC barcode with content {}", body);
                EanUpcAddOn code = new EanUpcAddOn();

                try {
                    code.setContent(body);
                } catch (OkapiException e) {
                    return displayErrorMessage(e.getMessage());
                }

                // The height string may be null here, since no default is supplied. It is passed
                // on unparsed.
                return getRenderedImage(code, height);

            } else {
                ret = EAN_CODE_MUST_CONTAIN_NUMBERS_WARNING;
            }
        }
        return ret;
    }
}
