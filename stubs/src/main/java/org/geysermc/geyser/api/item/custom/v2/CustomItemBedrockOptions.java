// Stand-in for Geyser's CustomItemBedrockOptions: the Bedrock icon of a custom item and whether it fits the offhand.
package org.geysermc.geyser.api.item.custom.v2;

public record CustomItemBedrockOptions(String icon, boolean allowOffhand) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String icon;
        private boolean allowOffhand;

        public Builder icon(String icon) {
            this.icon = icon;
            return this;
        }

        public Builder allowOffhand(boolean allowOffhand) {
            this.allowOffhand = allowOffhand;
            return this;
        }

        public CustomItemBedrockOptions build() {
            return new CustomItemBedrockOptions(icon, allowOffhand);
        }
    }
}
