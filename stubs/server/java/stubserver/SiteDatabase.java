package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a site server's store (stub server, test code): builds one SQLite database from
 * the site's plain table files (tables/NAME.json, {"columns": {name: SQL type}, "rows": [...]}),
 * answers the site API's queries from it, and is the <key>.db put into the site package. Array
 * and object values are stored as their JSON text, as the app's models read them. The stats row
 * holds, per table, the sum of its rows' versions, so any added, removed or re-versioned row
 * changes that table's figure.
 */
public class SiteDatabase {
    public final String key;
    public final File file;
    private final Map<String, Map<String, String>> tables = new LinkedHashMap<>();

    public SiteDatabase(String key, File tablesDir) throws IOException, SQLException {
        this.key = key;
        this.file = File.createTempFile(key + "-", ".db");
        file.deleteOnExit();
        File[] files = tablesDir.listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(files);
        try (Connection c = open()) {
            c.setAutoCommit(false);
            JsonObject stats = new JsonObject();
            stats.addProperty("_id", 1);
            for (File f : files) {
                String table = f.getName().substring(0, f.getName().length() - 5);
                JsonObject data;
                try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                    data = JsonParser.parseReader(r).getAsJsonObject();
                }
                Map<String, String> columns = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("columns").entrySet()) {
                    columns.put(e.getKey(), e.getValue().getAsString());
                }
                tables.put(table, columns);
                create(c, table, columns);
                long verSum = 0;
                for (JsonElement row : data.getAsJsonArray("rows")) {
                    JsonObject o = row.getAsJsonObject();
                    insert(c, table, columns, o);
                    verSum += o.get("ver").getAsLong();
                }
                stats.addProperty(table, verSum);
            }
            Map<String, String> statColumns = new LinkedHashMap<>();
            for (String name : stats.keySet()) {
                statColumns.put(name, "INTEGER");
            }
            tables.put("stats", statColumns);
            create(c, "stats", statColumns);
            insert(c, "stats", statColumns, stats);
            c.commit();
        }
    }

    /** Through the driver itself: DriverManager lists only the drivers of the first Robolectric sandbox's class loader. */
    private Connection open() throws SQLException {
        return new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getAbsolutePath(), new java.util.Properties());
    }

    private static void create(Connection c, String table, Map<String, String> columns) throws SQLException {
        StringBuilder sql = new StringBuilder("create table " + table + "(");
        int i = 0;
        for (Map.Entry<String, String> e : columns.entrySet()) {
            sql.append(i++ > 0 ? "," : "").append(e.getKey()).append(' ').append(e.getValue());
        }
        try (Statement s = c.createStatement()) {
            s.execute(sql.append(')').toString());
        }
    }

    private static void insert(Connection c, String table, Map<String, String> columns, JsonObject row)
            throws SQLException {
        String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
        try (PreparedStatement p = c.prepareStatement("insert into " + table + "("
                + String.join(",", columns.keySet()) + ") values(" + marks + ")")) {
            int i = 1;
            for (Map.Entry<String, String> col : columns.entrySet()) {
                JsonElement v = row.get(col.getKey());
                if (v == null || v.isJsonNull()) {
                    p.setObject(i++, null);
                } else if (v.isJsonPrimitive() && !col.getValue().equals("TEXT")) {
                    p.setObject(i++, v.getAsNumber().toString().contains(".") ? (Object) v.getAsDouble() : v.getAsLong());
                } else {
                    p.setString(i++, v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
            p.executeUpdate();
        }
    }

    public boolean hasTable(String table) {
        return tables.containsKey(table);
    }

    /** Rows of a table, all of them or those whose _id is in ids, with the columns in proj or all. */
    public JsonArray query(String table, List<String> proj, List<String> ids) throws SQLException {
        Map<String, String> columns = tables.get(table);
        List<String> cols = new ArrayList<>();
        for (String name : proj == null ? new ArrayList<>(columns.keySet()) : proj) {
            if (columns.containsKey(name)) {
                cols.add(name);
            }
        }
        String sql = "select " + (cols.isEmpty() ? "*" : String.join(",", cols)) + " from " + table;
        if (ids != null) {
            sql += " where _id in (" + String.join(",", java.util.Collections.nCopies(ids.size(), "?")) + ")";
        }
        JsonArray out = new JsonArray();
        try (Connection c = open(); PreparedStatement p = c.prepareStatement(sql + " order by rowid")) {
            for (int i = 0; ids != null && i < ids.size(); i++) {
                p.setString(i + 1, ids.get(i));
            }
            try (ResultSet rs = p.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    JsonObject o = new JsonObject();
                    for (int i = 1; i <= n; i++) {
                        String name = rs.getMetaData().getColumnName(i);
                        Object v = rs.getObject(i);
                        if (v instanceof Number) {
                            o.addProperty(name, (Number) v);
                        } else if (v != null) {
                            o.addProperty(name, v.toString());
                        }
                    }
                    out.add(o);
                }
            }
        }
        return out;
    }
}
