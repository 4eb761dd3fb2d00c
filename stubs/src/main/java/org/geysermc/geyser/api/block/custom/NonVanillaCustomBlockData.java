// Stand-in for Geyser's NonVanillaCustomBlockData: a custom block for a modded Java block, with its own namespace.
package org.geysermc.geyser.api.block.custom;

import org.geysermc.geyser.api.block.custom.component.CustomBlockComponents;

public class NonVanillaCustomBlockData extends CustomBlockData {
    protected NonVanillaCustomBlockData(String namespace, String name, boolean includedInCreativeInventory, CustomBlockComponents components) {
        super(namespace, name, includedInCreativeInventory, components);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * This builder takes only a namespace, a name, the creative-inventory flag and components,
     * whereas Geyser's builder also sets block properties and permutations.
     */
    public static class Builder {
        private String namespace;
        private String name;
        private boolean includedInCreativeInventory;
        private CustomBlockComponents components;

        public Builder namespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder includedInCreativeInventory(boolean included) {
            this.includedInCreativeInventory = included;
            return this;
        }

        public Builder components(CustomBlockComponents components) {
            this.components = components;
            return this;
        }

        public NonVanillaCustomBlockData build() {
            if (namespace == null || name == null) throw new IllegalStateException("namespace and name are required");
            return new NonVanillaCustomBlockData(namespace, name, includedInCreativeInventory, components);
        }
    }
}
