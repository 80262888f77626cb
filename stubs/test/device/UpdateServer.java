// Stand-in for the app's update server: serves GET /downloads/<file> from a folder over HTTPS on port
// 443, with the build's key for app-updates.example (target/app-updates.example.p12).
// Run: java stubs/test/device/UpdateServer.java target/downloads
package device;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
  public static void main(String[] args) throws Exception {
    start(Path.of(args[0]));
  }

  public static HttpsServer start(Path folder) throws Exception {
    char[] password = "changeit".toCharArray();
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
    keys.init(KeyStore.getInstance(new File("target/app-updates.example.p12"), password), password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/downloads/", exchange -> {
      Path file = folder.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName());
      if (!Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream body = exchange.getResponseBody()) { Files.copy(file, body); }
      }
      exchange.close();
    });
    server.start();
    return server;
  }
}
