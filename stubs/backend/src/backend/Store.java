// Part of the backend stand-in (see BackendServer): the in-memory tables, one JSON array each, seeded
// from <seed folder>/<table>.json. Rows are Gson JsonObjects; ids are numbers given in order.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class Store {
    private final Map<String, List<JsonObject>> tables = new HashMap<>();

    Store(Path seed) throws IOException {
        try (Stream<Path> files = Files.list(seed)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                String name = file.getFileName().toString().replace(".json", "");
                List<JsonObject> rows = new ArrayList<>();
                for (JsonElement row : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                    rows.add(row.getAsJsonObject());
                }
                tables.put(name, rows);
            }
        }
    }

    /** The rows of a table (an empty new table if there is none); callers synchronize on the Store. */
    public synchronized List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name, n -> new ArrayList<>());
    }

    /** The rows whose field has this value, compared as text. */
    public synchronized List<JsonObject> where(String table, String field, String value) {
        return select(table, row -> value.equals(text(row, field)));
    }

    public synchronized List<JsonObject> select(String table, Predicate<JsonObject> test) {
        return table(table).stream().filter(test).collect(Collectors.toList());
    }

    /** The first row whose field has this value, or null. */
    public synchronized JsonObject find(String table, String field, String value) {
        List<JsonObject> rows = where(table, field, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Adds a row, giving it the next number of its id field, and returns it. */
    public synchronized JsonObject insert(String table, String idField, JsonObject row) {
        long next = 1;
        for (JsonObject existing : table(table)) {
            if (existing.has(idField)) next = Math.max(next, existing.get(idField).getAsLong() + 1);
        }
        row.addProperty(idField, next);
        table(table).add(row);
        return row;
    }

    public synchronized void delete(String table, JsonObject row) {
        table(table).remove(row);
    }

    /** A field as text: "" when absent or null. */
    public static String text(JsonObject row, String field) {
        JsonElement value = row.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    public static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        rows.forEach(array::add);
        return array;
    }
}
