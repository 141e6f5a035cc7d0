// Stand-in for the app's servers (backend.example, app.example, feedback.example, models.example,
// downloads.example, the push content domain content.example): one small HTTP and HTTPS server.
// It records every request (request line and body, appended to a log file and kept in memory for
// tests) and serves files from a folder: GET /a-frames/x answers <folder>/a-frames/x. A request for
// no file that reports something (a POST or PUT, a query string, or a .php path) is answered
// 200 "OK"; any other missing file 404. The host names map to 127.0.0.1 through
// stubs/server/hosts; the certificate (stubs/server/devserver.p12) is trusted through
// stubs/server/truststore.p12 (both given to the test JVM by the pom's surefire argLine).
package devserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DevServer {
    static final String KEYSTORE = System.getProperty("devserver.keystore", "stubs/server/devserver.p12");
    static final char[] KEYSTORE_PASSWORD = "devserver".toCharArray();

    private static DevServer running;
    private static FileChannel portsLock;

    private final Path root;
    private final Path log;
    private final int httpPort;
    private final int httpsPort;
    private final List<Request> requests = new ArrayList<>();
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    /** One recorded request. */
    public static final class Request {
        public final String method;
        public final String url;
        public final byte[] body;

        Request(String method, String url, byte[] body) {
            this.method = method;
            this.url = url;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + url;
        }
    }

    /** Serves root over HTTP on httpPort and HTTPS on httpsPort; appends requests to log. */
    public DevServer(Path root, Path log, int httpPort, int httpsPort) {
        this.root = root.toAbsolutePath().normalize();
        this.log = log;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
    }

    /**
     * Starts the server of this JVM on ports 80 and 443 (if none runs yet), logging to target/devserver.log.
     * The ports are the machine's: while another JVM (another test run on this machine) holds them, this waits.
     */
    public static synchronized DevServer start(Path root) throws IOException {
        if (running == null) {
            if (portsLock == null) {
                portsLock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "devserver-ports.lock"),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                portsLock.lock();
            }
            DevServer server = new DevServer(root, Paths.get("target", "devserver.log"), 80, 443);
            server.open();
            running = server;
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
            try {
                portsLock.close();
            } catch (IOException ignored) {
            }
            portsLock = null;
        }
    }

    public void open() throws IOException {
        if (log.getParent() != null) {
            Files.createDirectories(log.getParent());
        }
        executor = Executors.newCachedThreadPool();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http.createContext("/", exchange -> handle(exchange, "http"));
        https.createContext("/", exchange -> handle(exchange, "https"));
        http.setExecutor(executor);
        https.setExecutor(executor);
        http.start();
        https.start();
    }

    public void close() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** The requests received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange, String scheme) throws IOException {
        try (exchange) {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String method = exchange.getRequestMethod();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String url = scheme + "://" + (host == null ? "localhost" : host) + exchange.getRequestURI();
            record(new Request(method, url, body));

            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
            if (("GET".equals(method) || "HEAD".equals(method)) && file.startsWith(root) && Files.isRegularFile(file)) {
                String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
                exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                long length = Files.size(file);
                exchange.sendResponseHeaders(200, "HEAD".equals(method) ? -1 : length == 0 ? -1 : length);
                if (!"HEAD".equals(method)) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file, out);
                    }
                }
            } else if (!"GET".equals(method) && !"HEAD".equals(method)
                    || exchange.getRequestURI().getRawQuery() != null || path.endsWith(".php")) {
                reply(exchange, 200, "OK");
            } else {
                reply(exchange, 404, "Not found");
            }
        }
    }

    private void record(Request request) throws IOException {
        synchronized (requests) {
            requests.add(request);
            String entry = Instant.now() + " " + request + "\n"
                    + (request.body.length > 0 ? request.bodyText() + "\n" : "");
            Files.write(log, entry.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("Cannot use " + KEYSTORE, e);
        }
    }

    /** Usage: DevServer FOLDER [LOG_FILE [HTTP_PORT [HTTPS_PORT]]]; runs until stopped. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: DevServer FOLDER [LOG_FILE [HTTP_PORT [HTTPS_PORT]]]");
            System.exit(2);
        }
        Path log = Paths.get(args.length > 1 ? args[1] : "devserver.log");
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        int httpsPort = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        new DevServer(Paths.get(args[0]), log, httpPort, httpsPort).open();
        System.out.println("DevServer: serving " + args[0] + " on http " + httpPort + ", https " + httpsPort
                + "; requests logged to " + log);
    }
}
