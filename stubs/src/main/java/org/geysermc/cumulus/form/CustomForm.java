// Stand-in for Cumulus's CustomForm: a title and components; a response gives each component's value and runs the mod's handlers.
package org.geysermc.cumulus.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.geysermc.cumulus.response.CustomFormResponse;
import org.geysermc.cumulus.response.result.FormResponseResult;

public class CustomForm extends Form {
    private final List<Element> elements;
    private final Consumer<CustomFormResponse> validHandler;
    private final Consumer<FormResponseResult<CustomFormResponse>> closedOrInvalidHandler;

    protected CustomForm(String title, List<Element> elements, Consumer<CustomFormResponse> validHandler,
            Consumer<FormResponseResult<CustomFormResponse>> closedOrInvalidHandler) {
        super(title);
        this.elements = List.copyOf(elements);
        this.validHandler = validHandler;
        this.closedOrInvalidHandler = closedOrInvalidHandler;
        rawResponseHandler((form, data) -> handle(data));
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Element> elements() {
        return elements;
    }

    // One component: kind is label, input, toggle, slider or dropdown; unused fields stay neutral.
    public record Element(String kind, String text, String placeholder, String defaultText, boolean defaultToggle,
            float min, float max, float step, float defaultNumber, List<String> options, int defaultOption) {
        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("type", kind);
            json.addProperty("text", text);
            switch (kind) {
                case "input" -> {
                    json.addProperty("placeholder", placeholder);
                    json.addProperty("default", defaultText);
                }
                case "toggle" -> json.addProperty("default", defaultToggle);
                case "slider" -> {
                    json.addProperty("min", min);
                    json.addProperty("max", max);
                    json.addProperty("step", step);
                    json.addProperty("default", defaultNumber);
                }
                case "dropdown" -> {
                    JsonArray array = new JsonArray();
                    options.forEach(array::add);
                    json.add("options", array);
                    json.addProperty("default", defaultOption);
                }
                default -> { }
            }
            return json;
        }

        static Element fromJson(JsonObject json) {
            String kind = json.get("type").getAsString();
            String text = json.get("text").getAsString();
            return switch (kind) {
                case "input" -> new Element(kind, text, json.get("placeholder").getAsString(), json.get("default").getAsString(), false, 0, 0, 0, 0, List.of(), 0);
                case "toggle" -> new Element(kind, text, "", "", json.get("default").getAsBoolean(), 0, 0, 0, 0, List.of(), 0);
                case "slider" -> new Element(kind, text, "", "", false, json.get("min").getAsFloat(), json.get("max").getAsFloat(),
                        json.get("step").getAsFloat(), json.get("default").getAsFloat(), List.of(), 0);
                case "dropdown" -> {
                    List<String> options = new ArrayList<>();
                    for (JsonElement option : json.getAsJsonArray("options")) options.add(option.getAsString());
                    yield new Element(kind, text, "", "", false, 0, 0, 0, 0, options, json.get("default").getAsInt());
                }
                default -> new Element("label", text, "", "", false, 0, 0, 0, 0, List.of(), 0);
            };
        }
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "custom_form");
        json.addProperty("title", title());
        JsonArray content = new JsonArray();
        for (Element element : elements) content.add(element.toJson());
        json.add("content", content);
        return json;
    }

    public static CustomForm fromJson(JsonObject json) {
        Builder builder = builder().title(json.get("title").getAsString());
        if (json.has("content")) {
            for (JsonElement element : json.getAsJsonArray("content")) builder.elements.add(Element.fromJson(element.getAsJsonObject()));
        }
        return builder.build();
    }

    public FormResponseResult<CustomFormResponse> parse(String data) {
        if (data == null || data.isBlank() || data.strip().equals("null")) return FormResponseResult.closed();
        JsonArray array;
        try {
            array = JsonParser.parseString(data).getAsJsonArray();
        } catch (RuntimeException e) {
            return FormResponseResult.invalid("not a JSON array: " + data);
        }
        if (array.size() != elements.size()) return FormResponseResult.invalid("expected " + elements.size() + " values");
        List<Object> values = new ArrayList<>();
        try {
            for (int i = 0; i < elements.size(); i++) {
                Element element = elements.get(i);
                JsonElement value = array.get(i);
                switch (element.kind()) {
                    case "input" -> values.add(value.getAsString());
                    case "toggle" -> values.add(value.getAsBoolean());
                    case "slider" -> {
                        float number = value.getAsFloat();
                        if (number < element.min() || number > element.max()) return FormResponseResult.invalid("slider out of range");
                        values.add(number);
                    }
                    case "dropdown" -> {
                        int option = value.getAsInt();
                        if (option < 0 || option >= element.options().size()) return FormResponseResult.invalid("no option " + option);
                        values.add(option);
                    }
                    default -> values.add(null);
                }
            }
        } catch (RuntimeException e) {
            return FormResponseResult.invalid("bad value: " + e.getMessage());
        }
        return FormResponseResult.valid(new CustomFormResponse(values));
    }

    public void handle(String data) {
        FormResponseResult<CustomFormResponse> result = parse(data);
        if (result.isValid()) {
            if (validHandler != null) validHandler.accept(result.response());
        } else if (closedOrInvalidHandler != null) {
            closedOrInvalidHandler.accept(result);
        }
    }

    public static class Builder {
        private String title = "";
        private final List<Element> elements = new ArrayList<>();
        private Consumer<CustomFormResponse> validHandler;
        private Consumer<FormResponseResult<CustomFormResponse>> closedOrInvalidHandler;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder label(String text) {
            elements.add(new Element("label", text, "", "", false, 0, 0, 0, 0, List.of(), 0));
            return this;
        }

        public Builder input(String text) {
            return input(text, "", "");
        }

        public Builder input(String text, String placeholder) {
            return input(text, placeholder, "");
        }

        public Builder input(String text, String placeholder, String defaultText) {
            elements.add(new Element("input", text, placeholder, defaultText, false, 0, 0, 0, 0, List.of(), 0));
            return this;
        }

        public Builder toggle(String text, boolean defaultValue) {
            elements.add(new Element("toggle", text, "", "", defaultValue, 0, 0, 0, 0, List.of(), 0));
            return this;
        }

        public Builder slider(String text, float min, float max, float step, float defaultValue) {
            elements.add(new Element("slider", text, "", "", false, min, max, step, defaultValue, List.of(), 0));
            return this;
        }

        public Builder dropdown(String text, List<String> options) {
            return dropdown(text, options, 0);
        }

        public Builder dropdown(String text, String... options) {
            return dropdown(text, List.of(options), 0);
        }

        public Builder dropdown(String text, List<String> options, int defaultOption) {
            elements.add(new Element("dropdown", text, "", "", false, 0, 0, 0, 0, List.copyOf(options), defaultOption));
            return this;
        }

        public Builder validResultHandler(Consumer<CustomFormResponse> handler) {
            this.validHandler = handler;
            return this;
        }

        /**
         * This stub keeps only the valid and the closed-or-invalid handlers; Cumulus builders also
         * take separate closed and invalid handlers and a handler for every result.
         */
        public Builder closedOrInvalidResultHandler(Consumer<FormResponseResult<CustomFormResponse>> handler) {
            this.closedOrInvalidHandler = handler;
            return this;
        }

        public CustomForm build() {
            return new CustomForm(title, elements, validHandler, closedOrInvalidHandler);
        }
    }
}
