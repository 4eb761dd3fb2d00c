// Stand-in for Geyser's GeyserItemDataComponents: Bedrock-only item properties a custom item definition can carry.
package org.geysermc.geyser.api.item.custom.v2.component.geyser;

import org.geysermc.geyser.api.item.custom.v2.component.DataComponent;

public class GeyserItemDataComponents {
    public static final DataComponent<GeyserBlockPlacer> BLOCK_PLACER = DataComponent.of("geyser:block_placer");

    private GeyserItemDataComponents() {
    }
}
