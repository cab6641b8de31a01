/*
 * Encodes the macro body as a Korea Post symbol with Okapi and returns the inherited
 * getRenderedImage(Symbol, String) output. The "showtext" parameter goes to the inherited
 * checkAndSetHumanReadableLocation before the content is set. A missing "height" defaults to
 * "100".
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

import uk.org.okapibarcode.backend.KoreaPost;
import uk.org.okapibarcode.backend.OkapiException;

@Scanned
public class KoreaPostMacro extends AbstractBarcodeBase {
    private static final Logger log = LoggerFactory.getLogger(KoreaPostMacro.class);

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    /**
     * The license manager is handed to the base class and kept in this instance.
     */
    @Inject
    public KoreaPostMacro(final PluginLicenseManager pluginLicenseManager) {
        super(pluginLicenseManager);
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        String showtext = parameters.get("showtext");
        String height = parameters.getOrDefault("height", String.valueOf(100));

        // Only null is refused here. An empty body goes on to the encoder.
        if (null == body) {
            return "<div class=\"aui-message error shadowed\">Please provide a value to encode in the body</div>";
        } else {
            KoreaPost code = new KoreaPost();
            log.debug("Generating KoreaPost barcode with content  {}", body);

            // The text-placement setting is applied before setContent. showtext may be null when
            // the parameter is absent.
            checkAndSetHumanReadableLocation(code, showtext);

            // An OkapiException from the encoder returns its message instead of an image.
            try {
                code.setContent(body);
            } catch (OkapiException e) {
                return displayErrorMessage(e.getMessage());
            }
            return getRenderedImage(code, height);
        }
    }
}
