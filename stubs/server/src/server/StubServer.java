// Stand-in for the servers the app talks to, which are not reachable from here: the central server
// (sites list, latest version, bug reports) and each site's own server (page, settings, units,
// conditions, triggers, variables, icons, webcam, user settings, block and livestream pages).
// Written from the app's calls alone. See README.md.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Serves a working copy of the data folder on a loopback port. Sites are the folders under sites/,
 * each described by its site.json and served under /sites/<folder>/. In text files, ${server} is
 * replaced by this server's address and ${now} by the current epoch ms. Bug reports and the user
 * settings sent to the sites are appended to reports.txt and userSettings.txt in the working copy.
 */
public final class StubServer {
    private final Path work;
    private final String base;

    private StubServer(Path work, int port) {
        this.work = work;
        this.base = "http://127.0.0.1:" + port;
    }

    /** Copies data into work (emptied first) and serves it; returns the server's address. */
    public static String start(Path data, Path work) throws IOException {
        if (Files.exists(work)) {
            try (Stream<Path> old = Files.walk(work)) {
                for (Path p : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
        try (Stream<Path> files = Files.walk(data)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, work.resolve(data.relativize(p).toString()));
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        StubServer stub = new StubServer(work, http.getAddress().getPort());
        http.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (IOException | RuntimeException e) {
                stub.answer(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
        return stub.base;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        if (path.equals("/app/users.php")) {
            answer(exchange, 200, "application/json", sites().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/app/report.php") && exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder report = new StringBuilder();
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                report.append(pair[0]).append(": ").append(URLDecoder.decode(pair.length > 1 ? pair[1] : "", StandardCharsets.UTF_8)).append('\n');
            }
            record("reports.txt", report.append("--\n").toString());
            answer(exchange, 200, "text/plain", "Report received".getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/plugins/app/userSettings.php")) {
            record("userSettings.txt", path + "?" + query + "\n");
            answer(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/plugins/app/loadBlock.php")) {
            answer(exchange, 200, "text/html", page("Block page for " + URLDecoder.decode(query, StandardCharsets.UTF_8)));
        } else if (path.endsWith("/plugins/app/livestream.php")) {
            answer(exchange, 200, "text/html", page("Livestream of " + path.replace("/plugins/app/livestream.php", "")));
        } else {
            Path file = work.resolve(path.substring(1) + (path.endsWith("/") ? "index.html" : "")).normalize();
            if (!file.startsWith(work) || !Files.isRegularFile(file)) {
                answer(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".png")) {
                answer(exchange, 200, "image/png", Files.readAllBytes(file));
            } else {
                answer(exchange, 200, file.toString().endsWith(".html") ? "text/html" : "text/plain", text(file).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    // The central server's list: each site.json with the url of its folder here
    private String sites() throws IOException {
        List<String> entries = new ArrayList<>();
        try (Stream<Path> folders = Files.list(work.resolve("sites"))) {
            for (Path folder : (Iterable<Path>) folders.sorted()::iterator) {
                String site = text(folder.resolve("site.json")).trim();
                entries.add("{\"url\":\"" + base + "/sites/" + folder.getFileName() + "/\"," + site.substring(1));
            }
        }
        return "[" + String.join(",", entries) + "]";
    }

    private String text(Path file) throws IOException {
        return Files.readString(file).replace("${server}", base).replace("${now}", Long.toString(System.currentTimeMillis()));
    }

    private byte[] page(String text) {
        return ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private synchronized void record(String name, String text) throws IOException {
        Files.writeString(work.resolve(name), text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
            in.readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            out.write(body);
        }
    }

    /**
     * Starts the server once, before the first test, and points the app at it through the
     * jalvanex.server property. The data and working folders come from the jalvanex.stub.data and
     * jalvanex.stub.work properties (set in the pom).
     */
    public static class Starter extends RunListener {
        @Override
        public void testRunStarted(Description description) throws Exception {
            ensureStarted();
        }

        @Override
        public void testStarted(Description description) throws Exception {
            ensureStarted();
        }

        private static synchronized void ensureStarted() throws IOException {
            if (System.getProperty("jalvanex.server") == null) {
                String address = start(Paths.get(System.getProperty("jalvanex.stub.data")), Paths.get(System.getProperty("jalvanex.stub.work")));
                System.setProperty("jalvanex.server", address);
            }
        }
    }
}
