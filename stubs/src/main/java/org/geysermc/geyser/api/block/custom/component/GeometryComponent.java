// Stand-in for Geyser's GeometryComponent: the Bedrock geometry a custom block uses.
package org.geysermc.geyser.api.block.custom.component;

public class GeometryComponent {
    private final String identifier;

    protected GeometryComponent(String identifier) {
        this.identifier = identifier;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String identifier() {
        return identifier;
    }

    /**
     * Only the geometry identifier is kept here, while Geyser's builder also takes bone
     * visibility.
     */
    public static class Builder {
        private String identifier;

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public GeometryComponent build() {
            return new GeometryComponent(identifier);
        }
    }
}
