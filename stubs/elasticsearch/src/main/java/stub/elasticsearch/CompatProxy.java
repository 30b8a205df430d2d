/*
 * Elasticsearch stand-in (stubs/elasticsearch), not part of the service: HTTP proxy in front of the
 * Elasticsearch 7.10.2 node so that the elasticsearch-java 8.x client works with it as well as the 7.x one.
 */
package stub.elasticsearch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Forwards every request from 127.0.0.1:proxyPort to the node on 127.0.0.1:nodePort.
 * The media types application/vnd.elasticsearch+json; compatible-with=N and
 * application/vnd.elasticsearch+x-ndjson; compatible-with=N (Content-Type and Accept) become
 * application/json and application/x-ndjson, which the 7.10 node knows, and every answer carries
 * X-Elastic-Product: Elasticsearch, which the 8.x client requires. Request bodies sent chunked are read
 * whole (the server decodes the chunks) and forwarded with their length.
 */
public class CompatProxy {

    private static final Pattern VENDOR_TYPE =
            Pattern.compile("application/vnd\\.elasticsearch\\+([a-z-]+)\\s*(;\\s*compatible-with\\s*=\\s*\\d+)?",
                    Pattern.CASE_INSENSITIVE);
    private static final Set<String> SKIPPED_REQUEST_HEADERS = Set.of("connection", "content-length", "expect",
            "host", "upgrade", "transfer-encoding", "keep-alive", "te", "trailer", "proxy-connection", "date", "via",
            "warning", "from", "referer");
    private static final Set<String> SKIPPED_RESPONSE_HEADERS = Set.of("connection", "content-length",
            "transfer-encoding", "keep-alive", "date", "x-elastic-product");

    private final int proxyPort;
    private final URI target;
    private final HttpClient client;
    private HttpServer server;
    private ExecutorService executor;

    public CompatProxy(int proxyPort, int nodePort) {
        this.proxyPort = proxyPort;
        this.target = URI.create("http://127.0.0.1:" + nodePort);
        this.client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(10)).build();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", proxyPort), 128);
        executor = Executors.newFixedThreadPool(32);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    /** Turns the vendor media type of the 8.x client into the plain one. */
    static String plainMediaType(String value) {
        return VENDOR_TYPE.matcher(value).replaceAll("application/$1");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String method = exchange.getRequestMethod();
            HttpRequest.Builder request = HttpRequest.newBuilder(target.resolve(exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery())))
                    .timeout(Duration.ofMinutes(5))
                    .method(method, body.length == 0 ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofByteArray(body));
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                String name = header.getKey();
                if (SKIPPED_REQUEST_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                for (String value : header.getValue()) {
                    try {
                        request.header(name, plainMediaType(value));
                    } catch (IllegalArgumentException restricted) {
                        // a header the HTTP client sets itself
                    }
                }
            }
            HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
                if (header.getKey().startsWith(":")
                        || SKIPPED_RESPONSE_HEADERS.contains(header.getKey().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                exchange.getResponseHeaders().put(header.getKey(), header.getValue());
            }
            // Every answer, including the 502 built in the catch block, gets X-Elastic-Product:
            // Elasticsearch. Any such header from the node was dropped above, so this fixed value
            // is the only one sent.
            exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
            byte[] answer = response.body();
            if ("HEAD".equalsIgnoreCase(method) || answer.length == 0) {
                exchange.sendResponseHeaders(response.statusCode(), -1);
            } else {
                exchange.sendResponseHeaders(response.statusCode(), answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        } catch (Exception e) {
            byte[] error = ("{\"error\":{\"type\":\"stand_in_proxy_error\",\"reason\":\""
                    + String.valueOf(e).replace('"', '\'') + "\"},\"status\":502}").getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
            exchange.sendResponseHeaders(502, error.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(error);
            }
        } finally {
            exchange.close();
        }
    }
}
