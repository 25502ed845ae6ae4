/*
 * Stand-in for the vector tile server, served by Server at "/vtile.php" (the app's vector server
 * path). It is a licence server that always refuses: a tile request,
 * "?t=3&z=..&r=..&c=..&un=..&pwh=..", gets the plain body NOLICENSE; anything else gets 404.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public final class VectorTiles implements HttpHandler {

  public void handle(HttpExchange exchange) throws IOException {
    String query = "&" + exchange.getRequestURI().getRawQuery() + "&";
    boolean tile = query.matches(".*&t=\\d+&.*") && query.matches(".*&z=\\d+&.*") && query.matches(".*&r=\\d+&.*")
        && query.matches(".*&c=\\d+&.*");
    if (tile) {
      Server.send(exchange, 200, "text/plain", "NOLICENSE".getBytes(StandardCharsets.US_ASCII));
    } else {
      Server.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
    }
  }
}
