/*
 * Builds a PDF417 symbol from the raw macro body, configured by three optional parameters: mode,
 * ecclevel and datacolumns. Each parameter is parsed and forced into a supported value before the
 * content is set, so bad parameter values fall back to defaults instead of failing. Only content
 * the symbol cannot encode produces an error message. The inherited getRenderedImage produces the
 * final HTML from the symbol and the height parameter.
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
import uk.org.okapibarcode.backend.Pdf417;

@Scanned
public class PDF417Macro extends AbstractBarcodeBase {

    private static final Logger log = LoggerFactory.getLogger(PDF417Macro.class);

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public PDF417Macro(PluginLicenseManager pluginLicenseManager) {
        super(pluginLicenseManager);
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public String execute(Map<String, String> map, String content, ConversionContext conversionContext) throws MacroExecutionException {
        String height = map.get("height");
        String datacolumns = map.getOrDefault("datacolumns", "1");
        String mode = map.getOrDefault("mode", "Normal");
        String eccLevel = map.getOrDefault("ecclevel", "0");
        // A null or empty body returns a static error box before any symbol is created.
        if (content != null && content.length() != 0) {
            Pdf417 code = new Pdf417();

            // Names are matched case-sensitively, so "normal" or "micro" fall into the default
            // branch and give NORMAL.
            switch (mode) {
                case "Normal":
                    log.debug("Setting mode to normal");
                    code.setMode(Pdf417.Mode.NORMAL);
                    break;
                case "Micro":
                    log.debug("Setting mode to micro");
                    code.setMode(Pdf417.Mode.MICRO);
                    break;
                case "Truncated":
                    log.debug("Setting mode to truncated");
                    code.setMode(Pdf417.Mode.TRUNCATED);
                    break;
                default:
                    log.debug("Default: Setting mode to normal");
                    code.setMode(Pdf417.Mode.NORMAL);
                    break;
            }

            // Parsed, then clamped to 0..8: "12" becomes 8, "-3" becomes 0 and non-numeric text
            // becomes 0.
            int eccLevelInt = 0;
            try {
                eccLevelInt = Integer.parseInt(eccLevel);
            } catch (NumberFormatException e) {
                eccLevelInt = 0;
            }
            if (eccLevelInt < 0) {
                eccLevelInt = 0;
            }
            if (eccLevelInt > 8) {
                eccLevelInt = 8;
            }
            code.setPreferredEccLevel(eccLevelInt);

            // Same pattern with the range 1..30: "0" becomes 1, "45" becomes 30, and a missing
            // parameter arrives as "1".
            int dataColumnsInt = 1;
            try {
                dataColumnsInt = Integer.parseInt(datacolumns);
            } catch (NumberFormatException e) {
                dataColumnsInt = 1;
            }
            if (dataColumnsInt < 1) {
                dataColumnsInt = 1;
            }
            if (dataColumnsInt > 30) {
                dataColumnsInt = 30;
            }
            code.setDataColumns(dataColumnsInt);

            log.debug("Generating barcode for content {}", content);
            try {
                // Mode, ECC level and columns are all set before this call, which is the one that
                // raises OkapiException on content it cannot encode.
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
