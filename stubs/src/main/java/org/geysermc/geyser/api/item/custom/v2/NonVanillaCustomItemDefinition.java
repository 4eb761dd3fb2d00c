// Stand-in for Geyser's NonVanillaCustomItemDefinition: a Bedrock item for a modded Java item, with its Java id and translation key.
package org.geysermc.geyser.api.item.custom.v2;

import java.util.Map;
import org.geysermc.geyser.api.item.custom.v2.component.DataComponent;
import org.geysermc.geyser.api.util.Identifier;

public class NonVanillaCustomItemDefinition extends CustomItemDefinition {
    private final int javaId;
    private final String translationString;

    protected NonVanillaCustomItemDefinition(Identifier identifier, int javaId, String translationString, String displayName,
            CustomItemBedrockOptions bedrockOptions, Map<DataComponent<?>, Object> components) {
        super(identifier, identifier, displayName, bedrockOptions, components);
        this.javaId = javaId;
        this.translationString = translationString;
    }

    public static Builder builder(Identifier identifier, int javaId) {
        return new Builder(identifier, javaId);
    }

    public int javaId() {
        return javaId;
    }

    public String translationString() {
        return translationString;
    }

    public static class Builder extends CustomItemDefinition.Builder {
        private final int javaId;
        private String translationString;

        protected Builder(Identifier identifier, int javaId) {
            super(identifier, identifier);
            this.javaId = javaId;
        }

        public Builder translationString(String translationString) {
            this.translationString = translationString;
            return this;
        }

        @Override
        public Builder displayName(String displayName) {
            super.displayName(displayName);
            return this;
        }

        @Override
        public Builder bedrockOptions(CustomItemBedrockOptions.Builder options) {
            super.bedrockOptions(options);
            return this;
        }

        @Override
        public <T> Builder component(DataComponent<T> component, T value) {
            super.component(component, value);
            return this;
        }

        @Override
        public NonVanillaCustomItemDefinition build() {
            return new NonVanillaCustomItemDefinition(bedrockIdentifier, javaId, translationString, displayName, bedrockOptions, components);
        }
    }
}
