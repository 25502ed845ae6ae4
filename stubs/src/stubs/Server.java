/*
 * Stand-in host for the servers the app talks to (map tiles, vector tiles, web API), which can't be
 * had here. One port on localhost serves both HTTP and HTTPS: the first byte of a connection tells
 * them apart (0x16 starts a TLS handshake) and the connection is handed to an internal HTTP or HTTPS
 * server on the loopback. The HTTPS key is a self-signed certificate for localhost, made by keytool
 * on the first start into <home>/server.p12; the launcher makes the phone's JVM trust that file.
 * Handlers (com.sun.net.httpserver.HttpHandler) are added with handle(path, handler), the longest
 * matching path wins: Tiles ("/"), VectorTiles ("/vtile.php"), and the web API's own handler classes.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class Server {

  /** Password of the key store, which is also the phone's trust store. */
  public static final String PASSWORD = "changeit";

  public final Path keyStore;
  private final HttpServer http;
  private final HttpsServer https;
  private final ServerSocket front;

  /** Starts the server on localhost:port (0: any free port), keeping its key in the home folder. */
  public Server(int port, Path home) throws Exception {
    keyStore = home.resolve("server.p12");
    if (!Files.exists(keyStore)) {
      Files.createDirectories(home);
      Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
          "-genkeypair", "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
          "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1").inheritIO().start();
      if (keytool.waitFor() != 0) {
        throw new IOException("keytool failed to make " + keyStore);
      }
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStore.toFile())) {
      keys.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASSWORD.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);

    InetAddress loopback = InetAddress.getLoopbackAddress();
    http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
    https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    http.setExecutor(Executors.newCachedThreadPool());
    https.setExecutor(Executors.newCachedThreadPool());
    http.start();
    https.start();
    front = new ServerSocket(port, 50, loopback);
    daemon(this::accept, "Server " + getPort());
  }

  public int getPort() {
    return front.getLocalPort();
  }

  /** Serves path (and all below it that no longer path claims) with handler, over HTTP and HTTPS. */
  public void handle(String path, HttpHandler handler) {
    http.createContext(path, handler);
    https.createContext(path, handler);
  }

  public void stop() throws IOException {
    front.close();
    http.stop(0);
    https.stop(0);
  }

  /** Sends a whole response with the given status, content type and body. */
  public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private void accept() {
    while (!front.isClosed()) {
      try {
        Socket client = front.accept();
        daemon(() -> relay(client), "Server connection");
      } catch (IOException e) {
        if (!front.isClosed()) {
          e.printStackTrace();
        }
      }
    }
  }

  /** Peeks at the first byte and relays the connection to the HTTPS or the HTTP server. */
  private void relay(Socket client) {
    try (Socket c = client) {
      InputStream in = c.getInputStream();
      int first = in.read();
      if (first < 0) {
        return;
      }
      InetSocketAddress to = (first == 0x16 ? https : http).getAddress();
      try (Socket inner = new Socket(to.getAddress(), to.getPort())) {
        inner.getOutputStream().write(first);
        daemon(() -> copy(in, inner), "Server request");
        copy(inner.getInputStream(), c);
      }
    } catch (IOException e) {
      // the client or the server hung up
    }
  }

  private static void copy(InputStream in, Socket to) {
    byte[] buffer = new byte[8192];
    try {
      for (int n; (n = in.read(buffer)) > 0; ) {
        to.getOutputStream().write(buffer, 0, n);
      }
      to.shutdownOutput();
    } catch (IOException e) {
      // the other side closed
    }
  }

  private static void daemon(Runnable task, String name) {
    Thread thread = new Thread(task, name);
    thread.setDaemon(true);
    thread.start();
  }
}
