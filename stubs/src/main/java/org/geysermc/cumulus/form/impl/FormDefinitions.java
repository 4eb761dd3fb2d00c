// Stand-in for Cumulus's FormDefinitions: the definition for each kind of form (simple and custom).
package org.geysermc.cumulus.form.impl;

import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.form.util.FormType;
import org.geysermc.cumulus.response.CustomFormResponse;
import org.geysermc.cumulus.response.SimpleFormResponse;

public class FormDefinitions {
    private static final FormDefinitions INSTANCE = new FormDefinitions();

    private final FormDefinition<SimpleForm, SimpleForm.Builder, SimpleFormResponse> simple =
            new FormDefinition<>(FormType.SIMPLE_FORM, form -> form.toJson().toString(), SimpleForm::handle) { };
    private final FormDefinition<CustomForm, CustomForm.Builder, CustomFormResponse> custom =
            new FormDefinition<>(FormType.CUSTOM_FORM, form -> form.toJson().toString(), CustomForm::handle) { };

    protected FormDefinitions() {
    }

    public static FormDefinitions instance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <F extends Form> FormDefinition<F, ?, ?> definitionFor(F form) {
        if (form instanceof SimpleForm) return (FormDefinition<F, ?, ?>) (FormDefinition<?, ?, ?>) simple;
        if (form instanceof CustomForm) return (FormDefinition<F, ?, ?>) (FormDefinition<?, ?, ?>) custom;
        // Only simple and custom forms have a definition in this stub; Cumulus also defines one
        // for modal forms.
        throw new IllegalArgumentException("No definition for " + form.getClass().getName());
    }
}
