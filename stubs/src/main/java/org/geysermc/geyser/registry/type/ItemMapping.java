// Stand-in for Geyser's ItemMapping: which Bedrock item a Java item is shown as.
package org.geysermc.geyser.registry.type;

import org.geysermc.geyser.item.type.Item;

public class ItemMapping {
    private final Item javaItem;
    private final String bedrockIdentifier;

    public ItemMapping(Item javaItem, String bedrockIdentifier) {
        this.javaItem = javaItem;
        this.bedrockIdentifier = bedrockIdentifier;
    }

    public Item getJavaItem() {
        return javaItem;
    }

    public String getBedrockIdentifier() {
        return bedrockIdentifier;
    }
}
