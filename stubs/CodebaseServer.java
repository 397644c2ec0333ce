// Stand-in for the web server of the applet's page and its scores.php, which can't be had: it
// serves the files of a codebase folder on localhost, and for scores.php records the score it was
// sent (board, expert, time), prints it and answers one line that says what it recorded.
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class CodebaseServer {
    static final String CONTEXT = "/codebase/";
    final HttpServer server;
    final URL codeBase;
    final List<String> scores = Collections.synchronizedList(new ArrayList<>());

    /** Port 0 takes a free port; codeBase holds the one taken. */
    public CodebaseServer(File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Served under a folder, as on a site: the applet asks for <codebase>/scores.php after a
        // codebase that ends in a slash, and the JDK's server takes a path that starts with // for
        // a host name. File folds the double slash.
        server.createContext(CONTEXT, exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(CONTEXT.length()));
            int status = 200;
            byte[] body;
            if (file.equals(new File(folder, "scores.php"))) {
                Map<String, String> query = new HashMap<>();
                for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
                }
                String score = "board " + query.get("board") + ", expert " + query.get("expert")
                        + ", time " + query.get("time") + " s";
                scores.add(score);
                System.out.println("Server recorded score: " + score);
                body = ("Score recorded: " + score + "\n").getBytes(StandardCharsets.UTF_8);
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                String type = URLConnection.guessContentTypeFromName(file.getName());
                if (type != null)
                    exchange.getResponseHeaders().set("Content-Type", type);
            } else {
                status = 404;
                body = ("Not found: " + exchange.getRequestURI() + "\n").getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        codeBase = new URL("http", "localhost", server.getAddress().getPort(), CONTEXT);
    }
}
