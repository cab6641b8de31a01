/*
 * Renders a Pharmacode barcode from the raw macro body. Unlike the macros with a showtext option,
 * it sets no human-readable text. Only the optional height is read and handed to the inherited
 * getRenderedImage.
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

import uk.org.okapibarcode.backend.OkapiException;
import uk.org.okapibarcode.backend.Pharmacode;

@Scanned
public class PharmacodeMacro extends AbstractBarcodeBase {

    private static final Logger log = LoggerFactory.getLogger(PharmacodeMacro.class);

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public PharmacodeMacro(PluginLicenseManager pluginLicenseManager) {
        super(pluginLicenseManager);
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public String execute(Map<String, String> map, String content, ConversionContext conversionContext) throws MacroExecutionException {
        String height = map.get("height");
        // A null or empty body gives a static error box without creating a symbol.
        if (content != null && content.length() != 0) {
            Pharmacode code = new Pharmacode();
            log.debug("Generating barcode for content {}", content);
            try {
                // The raw body goes straight to the symbol; content the symbology refuses throws
                // OkapiException, which is turned into an error message instead of an image.
                code.setContent(content);
            } catch (OkapiException e) {
                return displayErrorMessage(e.getMessage());
            }
            return getRenderedImage(code, height);
        } else {
            return "<div class=\"aui-message error shadowed\">Please provide a value to encode in the body</div>";
        }
    }

}
