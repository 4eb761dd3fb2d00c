/*
 * Compiles a JSON array of rows, each with a "when" object of property values, into groups keyed
 * by the sorted set of property names. Within a group, rows are looked up by their values in that
 * sorted order. Lookup returns the row that was declared first among every group the state
 * satisfies, or null.
 */
package dev.braritec.rpg.bedrock;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Selects the Geyser custom-block row for a Java block state. */
public final class BedrockStateSelector {
    /**
     * The ordinal is the row's position in the source array and is used for precedence across
     * groups.
     */
    private record Row(int ordinal, JsonObject value) {}
    private record Group(List<String> properties, Map<List<String>, Row> rows) {}
    private final List<Group> groups;

    private BedrockStateSelector(List<Group> groups) {
        this.groups = List.copyOf(groups);
    }

    /** Preserves mapping order while indexing each property-column group. */
    public static BedrockStateSelector compile(JsonArray states) {
        var groups = new LinkedHashMap<List<String>, Map<List<String>, Row>>();
        int ordinal = 0;
        for (JsonElement element : states) {
            JsonObject row = element.getAsJsonObject();
            JsonObject when = row.getAsJsonObject("when");
            // Sorting makes {a,b} and {b,a} the same group and fixes the order of the value tuple.
            List<String> properties = when.keySet().stream().sorted().toList();
            List<String> values = properties.stream().map(p -> when.get(p).getAsString()).toList();
            // putIfAbsent keeps the earlier row when a when-combination repeats; ordinal still
            // advances for the skipped duplicate.
            groups.computeIfAbsent(properties, k -> new HashMap<>())
                    .putIfAbsent(values, new Row(ordinal++, row));
        }
        return new BedrockStateSelector(groups.entrySet().stream()
                .map(e -> new Group(e.getKey(), Map.copyOf(e.getValue())))
                .toList());
    }

    /**
     * Accepts a declared property-value column of any arity while retaining strict
     * first-match precedence.
     */
    public JsonObject select(Map<String, String> state) {
        // Extra properties in the state are ignored, and a row with an empty when matches any
        // state.
        Row first = null;
        for (Group group : groups) {
            var values = new ArrayList<String>(group.properties.size());
            boolean matches = true;
            for (String property : group.properties) {
                String value = state.get(property);
                if (value == null) {
                    matches = false;
                    break;
                }
                values.add(value);
            }
            if (!matches) continue;
            Row row = group.rows.get(values);
            // Example: rows {facing:north} then {facing:north,half:top}, with state facing=north,
            // half=top, match in both groups, and ordinal 0 wins.
            if (row != null && (first == null || row.ordinal < first.ordinal)) first = row;
        }
        return first == null ? null : first.value;
    }
}
