package rs.zendenix.icmynet.flow;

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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.persistence.EntityManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.Settings;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;

/**
 * A run of the whole service for the tests of the bidirectional-flow jobs: the program's home in a
 * folder of the test (with the given performance settings and traffic classes), the collectors on
 * ports 25055/25343/25514 stored as the "netflow" system properties, NetFlow v5 datagrams sent to
 * 127.0.0.1 and the documents read back from the Elasticsearch of the settings.
 */
final class BidirectionalFlowRun {

    static final int NETFLOW_PORT = 25055;
    private static final String[] STORED = { "SOCKET_PORT", "SOCKET_TIMEOUT", "S_FLOW_SOCKET_PORT",
            "S_FLOW_SOCKET_TIMEOUT", "END_USER_COLLECTION_PORT", "END_USER_COLLECTION_PORT_TIMEOUT",
            "SERVICE_TMP_FOLDER", "SERVICE_ARCHIVE_FOLDER", "SERVICE_MIN_FREE_SPACE_MB" };
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String previousOverride;

    /**
     * Stores the properties, empties the indices of the bidirectional flows and starts the service
     * as FlowService does, with the performance settings read from {@code home} (the controller's
     * override folder points there while the run lasts).
     */
    BidirectionalFlowRun(Path home, String performanceSettings, String trafficClasses) throws Exception {
        System.setProperty("flow.home", home.toString());
        System.setProperty("flow.collector.address", "127.0.0.1");
        Files.writeString(home.resolve("performance_testing.properties"), performanceSettings);
        Files.writeString(home.resolve("traffic_classes.conf"), trafficClasses);
        storeProperties(home, 0);
        for (String hosts : new String[] { "flow.elastic.raw.hosts", "flow.elastic.metrics.hosts" }) {
            elastic(hosts, "DELETE", "/raw_data_*,anomaly_metrics_*,aggregated_data_*", null);
        }
        previousOverride = (String) controllerField("SERVICE_CONTROLLER_SETTINGS_OVERRIDE_DIRECTORY").get(null);
        controllerField("SERVICE_CONTROLLER_SETTINGS_OVERRIDE_DIRECTORY").set(null, home + "/");
        controllerField("instance").set(null, null);
        FlowService.start();
    }

    void stop() throws Exception {
        try {
            FlowService.stop();
        } finally {
            controllerField("SERVICE_CONTROLLER_SETTINGS_OVERRIDE_DIRECTORY").set(null, previousOverride);
            System.clearProperty("flow.home");
            System.clearProperty("flow.collector.address");
            EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
            try {
                em.getTransaction().begin();
                for (String name : STORED) {
                    em.createNativeQuery("DELETE FROM framework.system_property WHERE tag = 'netflow' AND name = ?1")
                            .setParameter(1, name).executeUpdate();
                }
                em.getTransaction().commit();
            } finally {
                em.close();
            }
        }
    }

    static void storeProperties(Path home, int minFreeSpaceMb) {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            SystemPropertiesManager manager = new SystemPropertiesManagerImpl();
            manager.setEm(em);
            em.getTransaction().begin();
            manager.setSystemProperty("netflow", "SOCKET_PORT", NETFLOW_PORT);
            manager.setSystemProperty("netflow", "S_FLOW_SOCKET_PORT", 25343);
            manager.setSystemProperty("netflow", "END_USER_COLLECTION_PORT", 25514);
            manager.setSystemProperty("netflow", "SOCKET_TIMEOUT", 1);
            manager.setSystemProperty("netflow", "S_FLOW_SOCKET_TIMEOUT", 1);
            manager.setSystemProperty("netflow", "END_USER_COLLECTION_PORT_TIMEOUT", 1);
            manager.setSystemProperty("netflow", "SERVICE_TMP_FOLDER", home.resolve("temp").toString());
            manager.setSystemProperty("netflow", "SERVICE_ARCHIVE_FOLDER", home.resolve("archive").toString());
            manager.setSystemProperty("netflow", "SERVICE_MIN_FREE_SPACE_MB", minFreeSpaceMb);
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }

    private static Field controllerField(String name) throws NoSuchFieldException {
        Field field = ServiceController.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** One NetFlow v5 record: src:srcPort -> dst:dstPort, TCP, started at firstSwitched ms of uptime. */
    static int[] record(String src, int srcPort, String dst, int dstPort, int bytes, int firstSwitched) {
        return new int[] { address(src), srcPort, address(dst), dstPort, bytes, firstSwitched };
    }

    /** Sends the records in one NetFlow v5 datagram to the collector, exported by 127.0.0.1. */
    static void send(int[]... records) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(24 + 48 * records.length);
        long now = System.currentTimeMillis();
        b.putShort((short) 5).putShort((short) records.length).putInt(10_000).putInt((int) (now / 1000))
                .putInt((int) (now % 1000) * 1_000_000).putInt(1).putInt(0);
        for (int[] r : records) {
            b.putInt(r[0]).putInt(r[2]).putInt(0).putShort((short) 1).putShort((short) 2).putInt(3).putInt(r[4])
                    .putInt(r[5]).putInt(r[5] + 500).putShort((short) r[1]).putShort((short) r[3]).put((byte) 0)
                    .put((byte) 0x18).put((byte) 6).put((byte) 0).putShort((short) 0).putShort((short) 0)
                    .put((byte) 24).put((byte) 24).putShort((short) 0);
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(b.array(), b.capacity(), InetAddress.getByName("127.0.0.1"), NETFLOW_PORT));
        }
    }

    private static int address(String text) {
        String[] parts = text.split("\\.");
        return (Integer.parseInt(parts[0]) << 24) | (Integer.parseInt(parts[1]) << 16)
                | (Integer.parseInt(parts[2]) << 8) | Integer.parseInt(parts[3]);
    }

    /** The _source of every document of the indices, after a refresh; empty while they do not exist. */
    static List<JsonNode> documents(String hostsSetting, String indices) throws Exception {
        elastic(hostsSetting, "POST", "/" + indices + "/_refresh?ignore_unavailable=true&allow_no_indices=true", null);
        JsonNode hits = elastic(hostsSetting, "POST", "/" + indices + "/_search?ignore_unavailable=true&allow_no_indices=true",
                "{\"size\":1000}").path("hits").path("hits");
        List<JsonNode> sources = new ArrayList<>();
        hits.forEach(hit -> sources.add(hit.get("_source")));
        return sources;
    }

    private static JsonNode elastic(String hostsSetting, String method, String path, String body) throws Exception {
        String host = Settings.get(hostsSetting).split(",")[0].trim();
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + host + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return JSON.readTree(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    /** Waits up to the given seconds for the condition, checking it every half second. */
    static boolean await(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(500)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return condition.getAsBoolean();
    }
}
