/*
 * Stand-in for the raster map tile server, served by Server at "/": it answers /{z}/{c}/{r}.png and
 * the app's styled paths /{style}/{z}/{c}/{r}.png (street, cycle, topo: zoom, x column, y row of the
 * Web Mercator grid) with a 256x256 PNG drawn for that tile: a light background, a grid line border
 * and the text "z/c/r" (with the style name below it). Other paths and tiles outside the grid get 404.
 */
package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public final class Tiles implements HttpHandler {

  private static final Pattern TILE = Pattern.compile("(?:/([a-z]+))?/(\\d{1,2})/(\\d{1,7})/(\\d{1,7})\\.png");

  public void handle(HttpExchange exchange) throws IOException {
    Matcher m = TILE.matcher(exchange.getRequestURI().getPath());
    if (!m.matches() || Integer.parseInt(m.group(2)) > 20
        || Integer.parseInt(m.group(3)) >= 1 << Integer.parseInt(m.group(2))
        || Integer.parseInt(m.group(4)) >= 1 << Integer.parseInt(m.group(2))) {
      Server.send(exchange, 404, "text/plain", "No such tile".getBytes(StandardCharsets.US_ASCII));
      return;
    }
    BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = tile.createGraphics();
    g.setColor(new Color(0xF2EFE9));
    g.fillRect(0, 0, 256, 256);
    g.setColor(new Color(0xB4B4B4));
    g.drawRect(0, 0, 255, 255);
    g.setColor(Color.DARK_GRAY);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
    String text = m.group(2) + "/" + m.group(3) + "/" + m.group(4);
    g.drawString(text, (256 - g.getFontMetrics().stringWidth(text)) / 2, 134);
    if (m.group(1) != null) {
      g.drawString(m.group(1), (256 - g.getFontMetrics().stringWidth(m.group(1))) / 2, 160);
    }
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(tile, "png", png);
    Server.send(exchange, 200, "image/png", png.toByteArray());
  }
}
