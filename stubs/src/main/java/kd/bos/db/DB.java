// Stand-in of the platform's database access: the given SQL runs unchanged on an in-memory H2
// database. Each part ships the schema of the tables its SQL uses as schema-*.sql in its main
// resources (the platform's own tables ship in stubs); every such file on the classpath is run
// when the database is first used or reset.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {

    private static Connection connection;

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            List<Row> rows = new ArrayList<>();
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                        values.put(result.getMetaData().getColumnLabel(i).toLowerCase(), result.getObject(i));
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                bind(statement, row);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs a statement of the scenario's "sql" list (rows of the tables the code reads). */
    public static void execute(String sql) {
        try (Statement statement = connection().createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Drops every table and creates the shipped schema again. */
    public static synchronized void reset() {
        try {
            if (connection != null) {
                connection.close();
            }
            connection = DriverManager.getConnection("jdbc:h2:mem:tmc_" + System.nanoTime() + ";MODE=MSSQLServer");
            Enumeration<URL> schemas = DB.class.getClassLoader().getResources("schema.sql");
            while (schemas.hasMoreElements()) {
                try (InputStream in = schemas.nextElement().openStream(); Statement statement = connection.createStatement()) {
                    for (String part : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!part.trim().isEmpty()) {
                            statement.execute(part);
                        }
                    }
                }
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("database stand-in not ready: " + e.getMessage(), e);
        }
    }

    private static synchronized Connection connection() {
        if (connection == null) {
            reset();
        }
        return connection;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }
}
