/*
 * Renders a Micro QR code from a rich-text macro body as an inline image. The storage-format body
 * is converted to view HTML, then reduced to plain text with Jsoup, then set on an Okapi
 * MicroQrCode with the chosen error-correction mode. The overridden getRenderedImage scales the
 * symbol by a whole-number factor, draws it in grayscale, resizes it to a square of the requested
 * height and embeds it as a base64 PNG. If the inherited checkValidity returns a non-null string,
 * that string is returned instead of the image.
 */
package com.prilarex.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prilarex.confluence.base.AbstractBarcodeBase;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.inject.Inject;
import javax.xml.stream.XMLStreamException;

import org.imgscalr.Scalr;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.org.okapibarcode.backend.MicroQrCode;
import uk.org.okapibarcode.backend.OkapiException;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.output.Java2DRenderer;

@Scanned
public class MicroQRCodeMacro extends AbstractBarcodeBase {

  private static final Logger log = LoggerFactory.getLogger(MicroQRCodeMacro.class);

  @ComponentImport
  private final PluginLicenseManager pluginLicenseManager;

  /**
   * Used only to turn the storage-format body into view HTML before its text is extracted.
   */
  @ComponentImport
  private XhtmlContent xhtmlContent;

  @Inject
  public MicroQRCodeMacro(PluginLicenseManager pluginLicenseManager, XhtmlContent xhtmlContent) {
    super(pluginLicenseManager);
    this.pluginLicenseManager = pluginLicenseManager;
    this.xhtmlContent = xhtmlContent;
  }

  @Override
  @RequiresFormat(Format.Storage)
  public String execute(Map<String, String> map, String content, ConversionContext conversionContext) throws MacroExecutionException {
    // May be null when the parameter is absent; getRenderedImage then keeps 100 because
    // Integer.parseInt throws NumberFormatException on null.
    String height = map.get("height");
    MicroQrCode code = new MicroQrCode();

    if (content != null && !content.equals("")) {
      try {
        // If conversion fails the error is only logged, and the unconverted storage markup goes on
        // to Jsoup, so its text is still encoded.
        content = xhtmlContent.convertStorageToView(content, conversionContext);
      } catch (XMLStreamException | XhtmlException e) {
        log.error("Error converting {} to view", content, e);
      }

      // Any value other than M or Q, including a missing parameter, ends up as mode L; there is no
      // H branch.
      String errorCorrection = map.getOrDefault("errorCorrectionlevel", "L");
      switch (errorCorrection) {
        case "M":
          code.setEccMode(MicroQrCode.EccMode.M);
          log.debug("Setting ECC Level to M");
          break;
        case "Q":
          code.setEccMode(MicroQrCode.EccMode.Q);
          log.debug("Setting ECC Level to Q");
          break;
        case "L":
        default:
          code.setEccMode(MicroQrCode.EccMode.L);
          log.debug("Setting ECC Level to L");
          break;
      }

      try {
        // Jsoup strips all markup so only the visible text of the body is encoded; text the symbol
        // cannot hold throws OkapiException, which becomes an error message.
        code.setContent(Jsoup.parse(content).text());
      } catch (OkapiException e) {
        return displayErrorMessage(e.getMessage());
      }
      return getRenderedImage(code, height);
    } else {
      return "<div class=\"aui-message error shadowed\">Please provide a value to encode in the body</div>";
    }
  }

  @Override
  public Macro.BodyType getBodyType() {
    return Macro.BodyType.RICH_TEXT;
  }

  @Override
  public Macro.OutputType getOutputType() {
    return Macro.OutputType.INLINE;
  }

  @Override
  protected String getRenderedImage(Symbol symbol, String height) {
    int preferredHeight = 100;
    try {
      preferredHeight = Integer.parseInt(height);
    } catch (NumberFormatException e) {
      log.debug("Invalid height {}", height);
    }
    int width = symbol.getWidth();
    int heightSymbol = symbol.getHeight();
    // Rounds up so the drawn symbol is at least the requested height; a 100 pixel request with a
    // 15 by 15 module symbol gives ceil(6.67) = 7, a 105 by 105 image that the resize below brings
    // back to 100 by 100.
    int factor = (int) Math.ceil((double) preferredHeight / heightSymbol);
    String result = checkValidity();
    if (result == null) {
      // The buffer is sized in whole modules, so each module covers exactly factor by factor
      // pixels.
      BufferedImage bufferedImage = new BufferedImage(width * factor, heightSymbol * factor, BufferedImage.TYPE_BYTE_GRAY);
      Graphics2D g2d = bufferedImage.createGraphics();

      Java2DRenderer renderer = new Java2DRenderer(g2d, factor, Color.WHITE, Color.BLACK);
      renderer.render(symbol);
      g2d.dispose();

      // Micro QR codes are square, so the width is scaled to the preferred height
      bufferedImage = Scalr.resize(bufferedImage, Scalr.Method.BALANCED, preferredHeight, preferredHeight);
      // The PNG travels inside a data URI, so the page needs no attachment or separate image
      // request.
      return "<div><img src=\"data:image/png;base64," + getBase64FromByteArrayOutputStream(bufferedImage) + "\"/></div>";
    }
    return result;
  }
}
