// Stands in for the NEO upload service, which can't be had here. It keeps its files below a root
// folder and answers the posts of NeonHTTPSUploader and NeonHTTPSDownloader.
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * HSTAuthorization must be "Basic user:password", and HSTURL names a path below the root. An empty
 * body reads a folder's listing (a folder's name ends in a backslash) or a file's content in
 * Base64; "DELETE" removes the file; any other body is Base64 content to write to the path.
 */
public class NeoServiceStandIn implements HttpHandler {

    private final Path root;
    private final String authorization;

    public NeoServiceStandIn(File root, String user, String password) {
        this.root = root.toPath().toAbsolutePath().normalize();
        this.authorization = "Basic " + user + ":" + password;
    }

    public static HttpServer start(int port, File root, String user, String password) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new NeoServiceStandIn(root, user, password));
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String url = String.valueOf(exchange.getRequestHeaders().getFirst("HSTURL"));
        Path target = root.resolve(url.replaceAll("^[/\\\\]+", "")).normalize();
        int status = 200;
        String answer;
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("HSTAuthorization"))) {
            status = 401;
            answer = "Unauthorized";
        } else if (!target.startsWith(root)) {
            status = 403;
            answer = "Outside the root: " + url;
        } else {
            try {
                if (body.isEmpty() && Files.isDirectory(target)) {
                    StringBuilder listing = new StringBuilder();
                    try (Stream<Path> entries = Files.list(target)) {
                        entries.forEach(p -> listing.append(p.getFileName()).append(Files.isDirectory(p) ? "\\" : "").append("\n"));
                    }
                    answer = listing.toString();
                } else if (body.isEmpty() && Files.isRegularFile(target)) {
                    answer = Base64.getEncoder().encodeToString(Files.readAllBytes(target));
                } else if (body.isEmpty()) {
                    status = 404;
                    answer = "Not found: " + url;
                } else if ("DELETE".equals(body)) {
                    Files.delete(target);
                    answer = "Deleted " + url;
                } else {
                    byte[] content = Base64.getDecoder().decode(body);
                    Files.createDirectories(target.getParent());
                    Files.write(target, content);
                    answer = "Wrote " + content.length + " bytes to " + url;
                }
            } catch (IOException | IllegalArgumentException ex) {
                answer = "Failed: " + ex;
            }
        }
        byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
