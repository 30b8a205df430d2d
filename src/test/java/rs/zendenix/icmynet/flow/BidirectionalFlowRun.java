package rs.zendenix.icmynet.flow;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.persistence.EntityManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.Settings;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;

/**
 * A run of the service for the tests of the bidirectional-flow jobs: the home in a folder of the
 * test, holding the performance settings (the controller's override folder points there during the
 * run) and the traffic classes; the collectors on ports 25055/25343/25514 stored as the "netflow"
 * system properties; the raw-data and anomaly indices emptied first.
 */
final class BidirectionalFlowRun {

    private static final String[] STORED = { "SOCKET_PORT", "S_FLOW_SOCKET_PORT", "END_USER_COLLECTION_PORT",
            "SOCKET_TIMEOUT", "S_FLOW_SOCKET_TIMEOUT", "END_USER_COLLECTION_PORT_TIMEOUT", "SERVICE_TMP_FOLDER",
            "SERVICE_ARCHIVE_FOLDER", "SERVICE_MIN_FREE_SPACE_MB" };
    private final Object previousOverride;

    BidirectionalFlowRun(Path home, String performanceSettings, String trafficClasses) throws Exception {
        System.setProperty("flow.home", home.toString());
        System.setProperty("flow.collector.address", "127.0.0.1");
        Files.writeString(home.resolve("performance_testing.properties"), performanceSettings);
        Files.writeString(home.resolve("traffic_classes.conf"), trafficClasses);
        store(home, 0);
        for (String hosts : new String[] { "flow.elastic.raw.hosts", "flow.elastic.metrics.hosts" }) {
            elastic(hosts, "DELETE", "/raw_data_*,anomaly_metrics_*,aggregated_data_*", null);
        }
        previousOverride = field("SERVICE_CONTROLLER_SETTINGS_OVERRIDE_DIRECTORY").get(null);
        field("SERVICE_CONTROLLER_SETTINGS_OVERRIDE_DIRECTORY").set(null, home + "/");
        field("instance").set(null, null);
        FlowService.start();
        Thread.sleep(2000);
    }

    void stop() throws Exception {
        FlowService.stop();
        // the NetFlow receiver closes its socket within its timeout
        await(10, () -> {
            try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 25055))) {
                return true;
            } catch (SocketException e) {
                return false;
            }
        });
        field("SERVICE_CONTROLLER_SETTINGS_OVERRIDE_DIRECTORY").set(null, previousOverride);
        System.clearProperty("flow.home");
        System.clearProperty("flow.collector.address");
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        em.getTransaction().begin();
        for (String name : STORED) {
            em.createNativeQuery("DELETE FROM framework.system_property WHERE tag = 'netflow' AND name = ?1")
                    .setParameter(1, name).executeUpdate();
        }
        em.getTransaction().commit();
        em.close();
    }

    /** Stores the ports, 1 s socket timeouts, the folders in the home and the archive's free-space minimum. */
    static void store(Path home, int minFreeSpaceMb) {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        SystemPropertiesManagerImpl manager = new SystemPropertiesManagerImpl();
        manager.setEm(em);
        em.getTransaction().begin();
        for (int i = 0; i < 6; i++) {
            manager.setSystemProperty("netflow", STORED[i], i < 3 ? new int[] { 25055, 25343, 25514 }[i] : 1);
        }
        manager.setSystemProperty("netflow", STORED[6], home.resolve("temp").toString());
        manager.setSystemProperty("netflow", STORED[7], home.resolve("archive").toString());
        manager.setSystemProperty("netflow", STORED[8], minFreeSpaceMb);
        em.getTransaction().commit();
        em.close();
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = ServiceController.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Sends one NetFlow v5 datagram exported by 127.0.0.1; each record is "src srcPort dst dstPort
     * bytes firstSwitched" (TCP, first switched in ms of uptime).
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

    /** Waits up to the given seconds for the condition, checking it every half second. */
    static boolean await(int seconds, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(500)) {
            if (condition.call()) {
                return true;
            }
        }
        return condition.call();
    }
}
