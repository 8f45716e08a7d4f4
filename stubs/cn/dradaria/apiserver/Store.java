package cn.dradaria.apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's content API server: what the server holds. Named tables of
 * JSON rows, in the order they were added; a row added without an "id" gets the next number.
 */
public final class Store {

    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    private long lastId;

    public synchronized long nextId() {
        return ++lastId;
    }

    /** Adds the row (its "id" set when absent) and returns it. */
    public synchronized JsonObject add(String table, JsonObject row) {
        if (!row.has("id")) {
            row.addProperty("id", String.valueOf(nextId()));
        }
        table(table).add(row);
        return row;
    }

    /** A copy of the table's rows, oldest first. */
    public synchronized List<JsonObject> rows(String table) {
        return new ArrayList<>(table(table));
    }

    /** The rows whose field equals the value (compared as strings). */
    public synchronized List<JsonObject> where(String table, String field, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : table(table)) {
            if (matches(row, field, value)) {
                found.add(row);
            }
        }
        return found;
    }

    /** The first row whose field equals the value, or null. */
    public synchronized JsonObject first(String table, String field, String value) {
        for (JsonObject row : table(table)) {
            if (matches(row, field, value)) {
                return row;
            }
        }
        return null;
    }

    /** Removes the rows whose field equals the value; returns how many went. */
    public synchronized int remove(String table, String field, String value) {
        List<JsonObject> rows = table(table);
        int before = rows.size();
        rows.removeIf(row -> matches(row, field, value));
        return before - rows.size();
    }

    public synchronized void clear() {
        tables.clear();
        lastId = 0;
    }

    private List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name, key -> new ArrayList<>());
    }

    private static boolean matches(JsonObject row, String field, String value) {
        JsonElement element = row.get(field);
        return element != null && !element.isJsonNull() && value != null
                && value.equals(element.isJsonPrimitive() ? element.getAsString() : element.toString());
    }
}
