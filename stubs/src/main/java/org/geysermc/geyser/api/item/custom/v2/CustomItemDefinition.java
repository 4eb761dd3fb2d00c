// Stand-in for Geyser's CustomItemDefinition: a Bedrock item shown for a Java item, with its ids, name, options and components.
package org.geysermc.geyser.api.item.custom.v2;

import java.util.LinkedHashMap;
import java.util.Map;
import org.geysermc.geyser.api.item.custom.v2.component.DataComponent;
import org.geysermc.geyser.api.util.Identifier;

public class CustomItemDefinition {
    private final Identifier bedrockIdentifier;
    private final Identifier model;
    private final String displayName;
    private final CustomItemBedrockOptions bedrockOptions;
    private final Map<DataComponent<?>, Object> components;

    protected CustomItemDefinition(Identifier bedrockIdentifier, Identifier model, String displayName,
            CustomItemBedrockOptions bedrockOptions, Map<DataComponent<?>, Object> components) {
        this.bedrockIdentifier = bedrockIdentifier;
        this.model = model;
        this.displayName = displayName;
        this.bedrockOptions = bedrockOptions;
        this.components = Map.copyOf(components);
    }

    public static Builder builder(Identifier bedrockIdentifier, Identifier model) {
        return new Builder(bedrockIdentifier, model);
    }

    public Identifier bedrockIdentifier() {
        return bedrockIdentifier;
    }

    public Identifier model() {
        return model;
    }

    public String displayName() {
        return displayName;
    }

    public CustomItemBedrockOptions bedrockOptions() {
        return bedrockOptions;
    }

    @SuppressWarnings("unchecked")
    public <T> T component(DataComponent<T> component) {
        return (T) components.get(component);
    }

    public static class Builder {
        protected final Identifier bedrockIdentifier;
        protected final Identifier model;
        protected String displayName;
        protected CustomItemBedrockOptions bedrockOptions = CustomItemBedrockOptions.builder().build();
        protected final Map<DataComponent<?>, Object> components = new LinkedHashMap<>();

        protected Builder(Identifier bedrockIdentifier, Identifier model) {
            this.bedrockIdentifier = bedrockIdentifier;
            this.model = model;
            this.displayName = bedrockIdentifier.toString();
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder bedrockOptions(CustomItemBedrockOptions.Builder options) {
            this.bedrockOptions = options.build();
            return this;
        }

        public <T> Builder component(DataComponent<T> component, T value) {
            components.put(component, value);
            return this;
        }

        public CustomItemDefinition build() {
            return new CustomItemDefinition(bedrockIdentifier, model, displayName, bedrockOptions, components);
        }
    }
}
