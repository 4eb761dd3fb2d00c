// Stand-in for Cumulus's FormType: the kinds of Bedrock form, with their JSON type names.
package org.geysermc.cumulus.form.util;

public enum FormType {
    SIMPLE_FORM("form"),
    CUSTOM_FORM("custom_form");

    private final String jsonName;

    FormType(String jsonName) {
        this.jsonName = jsonName;
    }

    public String jsonName() {
        return jsonName;
    }

    public static FormType fromJsonName(String name) {
        for (FormType type : values()) {
            if (type.jsonName.equals(name)) return type;
        }
        throw new IllegalArgumentException("Unknown form type " + name);
    }
}
