// Stand-in for DataFixerUpper's JsonOps: DynamicOps over Gson's JsonElement tree.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Stream;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    /**
     * DataFixerUpper's constructor takes a compressed flag, which this stub lacks.
     */
    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> entries) {
        JsonObject object = new JsonObject();
        entries.forEach(p -> object.add(p.getFirst().getAsString(), p.getSecond()));
        return object;
    }

    // JSON numbers are handed out as Integer, Long or Double, so other formats get a definite type.
    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isNumber()) {
            Number n = p.getAsNumber();
            // DataFixerUpper's JsonOps returns Gson's number as is, without narrowing it to these
            // types.
            if (n instanceof Integer || n instanceof Long || n instanceof Double || n instanceof Float
                    || n instanceof Byte || n instanceof Short) return DataResult.success(n);
            try {
                BigDecimal decimal = new BigDecimal(n.toString());
                if (decimal.scale() <= 0 || decimal.stripTrailingZeros().scale() <= 0) {
                    long whole = decimal.longValueExact();
                    return DataResult.success(whole == (int) whole ? (Number) (int) whole : (Number) whole);
                }
            } catch (ArithmeticException | NumberFormatException ignored) {
                // Not a whole number that fits a long: read as a double.
            }
            return DataResult.success(n.doubleValue());
        }
        if (input instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean());
            if (p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray array) return DataResult.success(array.asList().stream());
        return DataResult.error(() -> "Not a json array: " + input);
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (input instanceof JsonObject object) {
            return DataResult.success(object.entrySet().stream().map(e -> Pair.of((JsonElement) new JsonPrimitive(e.getKey()), e.getValue())));
        }
        return DataResult.error(() -> "Not a json object: " + input);
    }

    @Override
    public JsonElement createMap(Map<JsonElement, JsonElement> map) {
        JsonObject object = new JsonObject();
        map.forEach((k, v) -> object.add(k.getAsString(), v));
        return object;
    }

    // A boolean is copied as a boolean rather than as the number getNumberValue gives for it.
    @Override
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (outOps != this && input instanceof JsonPrimitive p && p.isBoolean()) return outOps.createBoolean(p.getAsBoolean());
        // DataFixerUpper's JsonOps picks the smallest fitting type when it copies a number (byte,
        // short, int or long for whole values, else float or double), while here it goes through
        // createNumeric with whatever getNumberValue returned.
        return DynamicOps.super.convertTo(outOps, input);
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
