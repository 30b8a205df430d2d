package rs.zendenix.icmynet.manager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * PostgreSQL facts that JPA does not give, read over a JDBC connection of their own (settings
 * flow.db.url, flow.db.user, flow.db.password).
 */
public final class PostgreSQLUtils {

    private PostgreSQLUtils() {
    }

    /**
     * @param table the table's name with its schema, e.g. "netflow.performance"
     * @return the bytes the table takes on disk with its indexes and TOAST data
     */
    public static long getTableSize(String table) throws SQLException {
        try (Connection connection = DriverManager.getConnection(Settings.get(Settings.DB_URL),
                Settings.get(Settings.DB_USER), Settings.get(Settings.DB_PASSWORD));
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT pg_total_relation_size(CAST(? AS regclass))")) {
            statement.setString(1, table);
            try (ResultSet result = statement.executeQuery()) {
                result.next();
                return result.getLong(1);
            }
        }
    }
}
