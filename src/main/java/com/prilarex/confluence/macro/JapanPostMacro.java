/*
 * Encodes the macro body as a Japan Post symbol with Okapi and returns the inherited
 * getRenderedImage(Symbol, String) output. A null or empty body gets an error div. Content the
 * encoder refuses gets the inherited error message.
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

import uk.org.okapibarcode.backend.JapanPost;
import uk.org.okapibarcode.backend.OkapiException;

@Scanned
public class JapanPostMacro extends AbstractBarcodeBase {
    private static final Logger log = LoggerFactory.getLogger(JapanPostMacro.class);

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    /**
     * The license manager is shared with the base class and kept in this instance.
     */
    @Inject
    public JapanPostMacro(final PluginLicenseManager pluginLicenseManager) {
        super(pluginLicenseManager);
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // The height string may be null here. It is forwarded without parsing or a default.
        String height = parameters.get("height");

        if ((null == body) || body.length() == 0) {
            return "<div class=\"aui-message error shadowed\">Please provide a value to encode in the body</div>";
        } else {
            JapanPost code = new JapanPost();
            log.debug("Generating barcode for content {}", body);

            // An OkapiException's message is returned in place of a rendered image.
            try {
                code.setContent(body);
            } catch (OkapiException e) {
                return displayErrorMessage(e.getMessage());
            }
            return getRenderedImage(code, height);
        }
    }
}
