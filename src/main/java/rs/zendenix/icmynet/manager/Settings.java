/*
 * Loads flow.properties from the classpath root once, when the class is initialized; a missing
 * file leaves the table empty, while a read error fails class initialization. get prefers a JVM
 * system property and falls back to the file, returning null when neither has the name.
 */
package rs.zendenix.icmynet.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * What differs per machine: read from the classpath file flow.properties; a JVM system property of
 * the same name (e.g. -Dflow.db.url=...) overrides each value.
 */
public final class Settings {

    public static final String DB_URL = "flow.db.url";
    public static final String DB_USER = "flow.db.user";
    public static final String DB_PASSWORD = "flow.db.password";
    public static final String ELASTIC_HOSTS = "flow.elastic.hosts";
    public static final String SMTP_HOST = "flow.smtp.host";
    public static final String SMTP_PORT = "flow.smtp.port";
    public static final String HOME = "flow.home";
    public static final String COLLECTOR_ADDRESS = "flow.collector.address";

    private static final Properties FILE = new Properties();

    static {
        try (InputStream in = Settings.class.getResourceAsStream("/flow.properties")) {
            if (in != null) {
                FILE.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Settings() {
    }

    public static String get(String name) {
        // With flow.smtp.port=25 in the file and -Dflow.smtp.port=2525, this returns "2525".
        return System.getProperty(name, FILE.getProperty(name));
    }
}
