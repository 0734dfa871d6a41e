/*
 * Stand-in server (see README): its embedded H2 database. Every value goes in as a parameter.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public final class Store {
    private static final AtomicInteger databases = new AtomicInteger();
    private final Connection connection;

    Store(File dataDir) throws IOException, SQLException {
        // The driver is made directly: a class loader of a test host may not see the one DriverManager holds.
        connection = new org.h2.Driver().connect("jdbc:h2:mem:standin" + databases.incrementAndGet() + ";DB_CLOSE_DELAY=-1", new java.util.Properties());
        try (Statement statement = connection.createStatement()) {
            for (String ddl : new String(Files.readAllBytes(new File(dataDir, "schema.sql").toPath()), StandardCharsets.UTF_8).split(";")) {
                String sql = ddl.replaceAll("(?m)^--.*$", "").trim();
                if (!sql.isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(new File(dataDir, "data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> table : data.entrySet()) {
            if (table.getKey().startsWith("_")) {
                continue;
            }
            for (JsonElement row : table.getValue().getAsJsonArray()) {
                List<String> columns = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                for (Map.Entry<String, JsonElement> cell : row.getAsJsonObject().entrySet()) {
                    columns.add(cell.getKey());
                    values.add(cell.getValue().getAsJsonPrimitive().isNumber() ? (Object) cell.getValue().getAsBigDecimal() : cell.getValue().getAsString());
                }
                insert("INSERT INTO " + table.getKey() + " (" + String.join(", ", columns) + ") VALUES ("
                        + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
            }
        }
        update("UPDATE posts SET group_seq = seq WHERE group_seq IS NULL");
        update("UPDATE posts SET root_seq = seq WHERE root_seq IS NULL");
    }

    /** Now in the server's time zone, as the app reads dates: yyyy-MM-dd HH:mm:ss. */
    public static String now() {
        return date(new Date());
    }

    public static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return format.format(date);
    }

    /** The rows of a query, each cell as text ("" for NULL). */
    public synchronized List<List<String>> table(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
            List<List<String>> rows = new ArrayList<>();
            int columns = result.getMetaData().getColumnCount();
            while (result.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= columns; i++) {
                    String value = result.getString(i);
                    row.add(value == null ? "" : value);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first row of a query, or null. */
    public List<String> row(String sql, Object... params) {
        List<List<String>> rows = table(sql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first cell of a query, or null. */
    public String value(String sql, Object... params) {
        List<String> row = row(sql, params);
        return row == null ? null : row.get(0);
    }

    public synchronized int update(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs an INSERT and gives the generated key. */
    public synchronized int insert(String sql, Object... params) {
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(statement, params);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                String key = keys.next() ? keys.getString(1) : null;
                return key != null && key.matches("[0-9]+") ? Integer.parseInt(key) : 0;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    void close() {
        try {
            connection.createStatement().execute("SHUTDOWN");
        } catch (SQLException e) {
            // already closed
        }
    }

    private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }
}
