// Stand-in for Cumulus's SimpleForm: title, content and buttons; a response picks a button and runs the mod's handlers.
package org.geysermc.cumulus.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.response.result.FormResponseResult;

public class SimpleForm extends Form {
    private final String content;
    private final List<String> buttons;
    private final Consumer<SimpleFormResponse> validHandler;
    private final Consumer<FormResponseResult<SimpleFormResponse>> closedOrInvalidHandler;

    protected SimpleForm(String title, String content, List<String> buttons, Consumer<SimpleFormResponse> validHandler,
            Consumer<FormResponseResult<SimpleFormResponse>> closedOrInvalidHandler) {
        super(title);
        this.content = content == null ? "" : content;
        this.buttons = List.copyOf(buttons);
        this.validHandler = validHandler;
        this.closedOrInvalidHandler = closedOrInvalidHandler;
        rawResponseHandler((form, data) -> handle(data));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String content() {
        return content;
    }

    public List<String> buttons() {
        return buttons;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "form");
        json.addProperty("title", title());
        json.addProperty("content", content);
        JsonArray array = new JsonArray();
        for (String text : buttons) {
            JsonObject button = new JsonObject();
            button.addProperty("text", text);
            array.add(button);
        }
        json.add("buttons", array);
        return json;
    }

    public static SimpleForm fromJson(JsonObject json) {
        Builder builder = builder().title(json.get("title").getAsString());
        if (json.has("content")) builder.content(json.get("content").getAsString());
        if (json.has("buttons")) {
            for (var element : json.getAsJsonArray("buttons")) builder.button(element.getAsJsonObject().get("text").getAsString());
        }
        return builder.build();
    }

    public FormResponseResult<SimpleFormResponse> parse(String data) {
        if (data == null || data.isBlank() || data.strip().equals("null")) return FormResponseResult.closed();
        int index;
        try {
            index = Integer.parseInt(data.strip());
        } catch (NumberFormatException e) {
            return FormResponseResult.invalid("not a button index: " + data);
        }
        if (index < 0 || index >= buttons.size()) return FormResponseResult.invalid("no button " + index);
        return FormResponseResult.valid(new SimpleFormResponse(index, buttons.get(index)));
    }

    public void handle(String data) {
        FormResponseResult<SimpleFormResponse> result = parse(data);
        if (result.isValid()) {
            if (validHandler != null) validHandler.accept(result.response());
        } else if (closedOrInvalidHandler != null) {
            closedOrInvalidHandler.accept(result);
        }
    }

    public static class Builder {
        private String title = "";
        private String content = "";
        private final List<String> buttons = new ArrayList<>();
        private Consumer<SimpleFormResponse> validHandler;
        private Consumer<FormResponseResult<SimpleFormResponse>> closedOrInvalidHandler;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        /**
         * Buttons carry text only in this stub; Cumulus buttons may also carry an image, which
         * goes into that button's JSON.
         */
        public Builder button(String text) {
            buttons.add(text);
            return this;
        }

        public Builder validResultHandler(Consumer<SimpleFormResponse> handler) {
            this.validHandler = handler;
            return this;
        }

        /**
         * This stub keeps only the valid and the closed-or-invalid handlers; Cumulus builders also
         * take separate closed and invalid handlers and a handler for every result.
         */
        public Builder closedOrInvalidResultHandler(Consumer<FormResponseResult<SimpleFormResponse>> handler) {
            this.closedOrInvalidHandler = handler;
            return this;
        }

        public SimpleForm build() {
            return new SimpleForm(title, content, buttons, validHandler, closedOrInvalidHandler);
        }
    }
}
