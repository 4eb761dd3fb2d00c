// Stand-in for Geyser's CustomBlockData: a custom Bedrock block with its namespace:name id and components.
package org.geysermc.geyser.api.block.custom;

import org.geysermc.geyser.api.block.custom.component.CustomBlockComponents;

public class CustomBlockData {
    private final String namespace;
    private final String name;
    private final boolean includedInCreativeInventory;
    private final CustomBlockComponents components;

    protected CustomBlockData(String namespace, String name, boolean includedInCreativeInventory, CustomBlockComponents components) {
        this.namespace = namespace;
        this.name = name;
        this.includedInCreativeInventory = includedInCreativeInventory;
        this.components = components;
    }

    public String name() {
        return name;
    }

    public String identifier() {
        return namespace + ":" + name;
    }

    public boolean includedInCreativeInventory() {
        return includedInCreativeInventory;
    }

    public CustomBlockComponents components() {
        return components;
    }

    /**
     * The state carries only its block in this stub; Geyser's block states also hold property
     * values.
     */
    public CustomBlockState defaultBlockState() {
        return new CustomBlockState(this);
    }
}
