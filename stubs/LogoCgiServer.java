/*
 * Stand-in for the device's web server and its CGI scripts, written from the SendLogo applet's
 * calls: java stubs/LogoCgiServer.java <port> <logo folder>, run from the project's root.
 * Paths are matched on their end, so any pathPrefix in front of them works.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LogoCgiServer implements HttpHandler {

  private Path logoDir;

  public LogoCgiServer(Path logoDir) {
    this.logoDir = logoDir;
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), Paths.get(args[1]));
  }

  public static HttpServer start(int port, Path logoDir) throws IOException {
    Files.createDirectories(logoDir);
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", new LogoCgiServer(logoDir));
    server.start();
    return server;
  }

  public void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    byte[] body = ex.getRequestBody().readAllBytes();
    int status = 404;
    byte[] answer = new byte[0];

    if(path.endsWith("/cgi-bin/getlang.cgi")) {
      // LANGTEXT=<lang>|<section>|KEY|KEY|...|
      String[] parts = firstLine(body).substring("LANGTEXT=".length()).split("\\|");
      Path langFile = Paths.get("stubs", "lang", parts[0] + ".properties");
      if(Files.exists(langFile)) {
        Properties texts = new Properties();
        try(Reader in = Files.newBufferedReader(langFile, StandardCharsets.UTF_8)) {
          texts.load(in);
        }
        StringBuilder lines = new StringBuilder();
        for(int k = 2; k < parts.length; k++)
          lines.append(texts.getProperty(parts[1] + "." + parts[k], "")).append("\n");
        status = 200;
        answer = lines.toString().getBytes(StandardCharsets.UTF_8);
      }
    }
    else if(path.endsWith("/cgi-bin/logo_upload.cgi") || path.endsWith("/cgi-bin/logo_extra_upload.cgi")) {
      // <name> CR LF <raw bytes>
      int i = 0;
      while(i + 1 < body.length && !(body[i] == 0x0d && body[i + 1] == 0x0a))
        i++;
      try {
        Files.write(logoDir.resolve(new String(body, 0, i, StandardCharsets.UTF_8)),
                    Arrays.copyOfRange(body, i + 2, body.length));
        status = 200;
      }
      catch(Exception e) {
        status = 500;
      }
    }
    else if(path.endsWith("/cgi-bin/logo_remove.sh") || path.endsWith("/cgi-bin/logo_extra_remove.cgi")) {
      String name = path.endsWith(".sh") ? "custom_logo.jpg" : firstLine(body);
      status = Files.deleteIfExists(logoDir.resolve(name)) ? 200 : 404;
    }
    else if(path.endsWith("/closew.html")) {
      status = 200;
      answer = Files.readAllBytes(Paths.get("stubs", "closew.html"));
    }

    ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "text/plain; charset=UTF-8");
    ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
    OutputStream out = ex.getResponseBody();
    out.write(answer);
    out.close();
  }

  private static String firstLine(byte[] body) {
    return new String(body, StandardCharsets.UTF_8).split("\r?\n", 2)[0];
  }

}
