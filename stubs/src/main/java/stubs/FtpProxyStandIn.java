// Stands in for the HTTPS FTP proxy (ftp_proxy.php), which can't be had here. It takes the same
// form posts and performs each action on the FTP server named in the request, through commons-net.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Form fields: server, port, username, password, action ("fulllist", "get" or "put"), directory,
 * path, payload and delete.
 */
public class FtpProxyStandIn implements HttpHandler {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new FtpProxyStandIn());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int status = 200;
        String answer;
        FTPClient ftp = new FTPClient();
        try {
            ftp.connect(form.get("server"), Integer.parseInt(form.get("port")));
            if (ftp.login(form.get("username"), form.get("password"))) {
                ftp.enterLocalPassiveMode();
                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                answer = perform(ftp, form);
            } else {
                // a get's reply is the content, so its failure is told by the status instead
                status = "get".equals(form.get("action")) ? 500 : 200;
                answer = ftp.getReplyString();
            }
        } catch (Exception ex) {
            status = 500;
            answer = ex.toString();
        } finally {
            if (ftp.isConnected()) {
                ftp.disconnect();
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String perform(FTPClient ftp, Map<String, String> form) throws IOException {
        String path = form.get("path");
        switch (String.valueOf(form.get("action"))) {
            case "fulllist":
                StringBuilder listing = new StringBuilder();
                return list(ftp, form.get("directory"), listing) ? listing.toString() : ftp.getReplyString();
            case "get":
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                if (!ftp.retrieveFile(path, content) || ("Y".equals(form.get("delete")) && !ftp.deleteFile(path))) {
                    throw new IOException(ftp.getReplyString());
                }
                return Base64.getEncoder().encodeToString(content.toByteArray());
            case "put":
                byte[] payload = Base64.getDecoder().decode(form.get("payload"));
                return ftp.storeFile(path, new ByteArrayInputStream(payload)) ? "250 Stored " + path : ftp.getReplyString();
            default:
                throw new IOException("Unknown action " + form.get("action"));
        }
    }

    /**
     * Adds a line for every file below directory, each starting with directory as given.
     */
    private boolean list(FTPClient ftp, String directory, StringBuilder listing) throws IOException {
        FTPFile[] entries = ftp.listFiles(directory);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            return false;
        }
        String prefix = directory.endsWith("/") ? directory : directory + "/";
        for (FTPFile entry : entries) {
            if (entry.isDirectory()) {
                if (!list(ftp, prefix + entry.getName(), listing)) {
                    return false;
                }
            } else {
                listing.append(prefix).append(entry.getName()).append("\n");
            }
        }
        return true;
    }
}
