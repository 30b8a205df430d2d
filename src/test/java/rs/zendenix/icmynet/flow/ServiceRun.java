package rs.zendenix.icmynet.flow;

import static rs.zendenix.icmynet.manager.TestRows.insert;
import static rs.zendenix.icmynet.manager.TestRows.run;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.zendenix.icmynet.manager.Settings;
import rs.zendenix.icmynet.manager.SystemUtils;

/**
 * A run of the service for the end-to-end tests, started through FlowService: the program's home
 * (setting flow.home) in a folder of the test, the collectors on 127.0.0.1 on the test's own ports
 * with 1 s socket timeouts, stored as "netflow" system properties with the temporary and archive
 * folders in the home. stop() stops the service, waits until the NetFlow port is free, puts back
 * the properties the run stored and restores the settings it changed. The bidirectional-flow
 * tests' run also holds the performance settings and traffic classes (collectors on 25055/25343/25514).
 */
final class ServiceRun {

    private static final String[] PORTS_AND_FOLDERS = { "SOCKET_PORT", "S_FLOW_SOCKET_PORT", "END_USER_COLLECTION_PORT",
            "SOCKET_TIMEOUT", "S_FLOW_SOCKET_TIMEOUT", "END_USER_COLLECTION_PORT_TIMEOUT", "SERVICE_TMP_FOLDER",
            "SERVICE_ARCHIVE_FOLDER", "SERVICE_MIN_FREE_SPACE_MB" };
    private final int netflowPort;
    /** The "netflow" system properties the run stored, with their values before it (null: none) */
    private final Map<String, String> stored = new LinkedHashMap<>();
    private final Map<String, String> previous = new HashMap<>();

    ServiceRun(Path home, int netflowPort, int sflowPort, int syslogPort) {
        this.netflowPort = netflowPort;
        setting(Settings.HOME, home.toString());
        setting(Settings.COLLECTOR_ADDRESS, "127.0.0.1");
        Object[] values = { netflowPort, sflowPort, syslogPort, 1, 1, 1, home.resolve("temp"), home.resolve("archive"), 1 };
        for (int i = 0; i < values.length; i++) {
            store(PORTS_AND_FOLDERS[i], values[i]);
        }
    }

    /** The started run of the bidirectional-flow tests, with the raw-data and anomaly indices emptied first. */
    static ServiceRun bidirectional(Path home, String performanceSettings, String trafficClasses) throws Exception {
        ServiceRun run = new ServiceRun(home, 25055, 25343, 25514);
        Path settings = Files.createDirectories(Paths.get(SystemUtils.getFolderInElreRioHome("flow", "archive-bidirectional")));
        Files.writeString(settings.resolve("performance_testing.properties"), performanceSettings);
        Files.writeString(home.resolve("traffic_classes.conf"), trafficClasses);
        for (String hosts : new String[] { "flow.elastic.raw.hosts", "flow.elastic.metrics.hosts" }) {
            elastic(hosts, "DELETE", "/raw_data_*,anomaly_metrics_*,aggregated_data_*", null);
        }
        return run.start();
    }

    /** Sets the JVM system property read by {@link Settings} until stop. */
    ServiceRun setting(String name, String value) {
        if (!previous.containsKey(name)) {
            previous.put(name, System.getProperty(name));
        }
        System.setProperty(name, value);
        return this;
    }

    /** Stores the "netflow" system property (put back as it was by stop). */
    void store(String name, Object value) {
        if (!stored.containsKey(name)) {
            stored.put(name, (String) insert("SELECT max(value) FROM framework.system_property WHERE tag = 'netflow' AND name = ?", name));
        }
        run("INSERT INTO framework.system_property (tag, name, type, value) VALUES ('netflow', ?, 'TEXT', ?)"
                + " ON CONFLICT (tag, name) DO UPDATE SET value = EXCLUDED.value", name, String.valueOf(value));
    }

    /** Starts the service as FlowService's main does and waits up to 30 s for the NetFlow port. */
    ServiceRun start() throws Exception {
        // a controller built since the last start (a thread of a stopped run asks for one) has read another home
        Field instance = ServiceController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FlowService.start();
        await(30, () -> isBound(netflowPort));
        return this;
    }

    void stop() throws Exception {
        FlowService.stop();
        // the NetFlow receiver closes its socket within its timeout
        await(10, () -> !isBound(netflowPort));
        stored.forEach((name, value) -> {
            if (value == null) {
                run("DELETE FROM framework.system_property WHERE tag = 'netflow' AND name = ?", name);
            } else {
                run("UPDATE framework.system_property SET value = ? WHERE tag = 'netflow' AND name = ?", value, name);
            }
        });
        previous.forEach((name, value) -> {
            if (value == null) {
                System.clearProperty(name);
            } else {
                System.setProperty(name, value);
            }
        });
    }

    /** Whether a UDP socket of this machine is bound to the port (from the kernel's socket table). */
    static boolean isBound(int port) {
        String hexPort = String.format(":%04X ", port);
        try {
            for (String table : new String[] { "/proc/net/udp", "/proc/net/udp6" }) {
                for (String line : Files.readAllLines(Paths.get(table))) {
                    String[] columns = line.trim().split("\\s+");
                    if (columns.length > 1 && (columns[1] + " ").endsWith(hexPort)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits up to the given seconds for the condition, checking it every half second. */
    static boolean await(int seconds, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(500)) {
            if (condition.call()) {
                return true;
            }
        }
        return condition.call();
    }

    /**
     * Sends one NetFlow v5 datagram exported by 127.0.0.1 to the bidirectional-flow tests' port; each
     * record is "src srcPort dst dstPort bytes firstSwitched" (TCP, first switched in ms of uptime).
     */
    static void send(String... records) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(24 + 48 * records.length);
        long now = System.currentTimeMillis();
        b.putShort((short) 5).putShort((short) records.length).putInt(10_000).putInt((int) (now / 1000)).putLong(0).putInt(0);
        for (String record : records) {
            String[] r = record.split(" ");
            int first = Integer.parseInt(r[5]);
            b.put(InetAddress.getByName(r[0]).getAddress()).put(InetAddress.getByName(r[2]).getAddress()).putInt(0)
                    .putShort((short) 1).putShort((short) 2).putInt(3).putInt(Integer.parseInt(r[4])).putInt(first)
                    .putInt(first + 500).putShort((short) Integer.parseInt(r[1])).putShort((short) Integer.parseInt(r[3]))
                    .put((byte) 0).put((byte) 0x18).put((byte) 6).put(new byte[9]);
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(b.array(), b.capacity(), InetAddress.getByName("127.0.0.1"), 25055));
        }
    }

    /** The _source of the documents of the indices that match the query (JSON; null: all). */
    static List<JsonNode> documents(String hostsSetting, String indices, String query) throws Exception {
        List<JsonNode> sources = new ArrayList<>();
        String body = "{\"size\":1000" + (query == null ? "" : ",\"query\":" + query) + "}";
        elastic(hostsSetting, "POST", "/" + indices + "/_search", body).path("hits").path("hits")
                .forEach(hit -> sources.add(hit.get("_source")));
        return sources;
    }

    private static JsonNode elastic(String hostsSetting, String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + Settings.get(hostsSetting).split(",")[0].trim() + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return new ObjectMapper().readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }
}
