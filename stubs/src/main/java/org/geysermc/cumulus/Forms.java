// Stand-in for Cumulus's Forms: rebuilds a form from its JSON; the copy hands its responses to the given handler.
package org.geysermc.cumulus;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.function.BiConsumer;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.form.util.FormType;

public class Forms {
    private Forms() {
    }

    public static Form fromJson(String json, FormType type, BiConsumer<Form, String> responseHandler) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        if (FormType.fromJsonName(object.get("type").getAsString()) != type) {
            throw new IllegalArgumentException("JSON is not a " + type);
        }
        Form form = type == FormType.SIMPLE_FORM ? SimpleForm.fromJson(object) : CustomForm.fromJson(object);
        form.rawResponseHandler(responseHandler);
        return form;
    }
}
