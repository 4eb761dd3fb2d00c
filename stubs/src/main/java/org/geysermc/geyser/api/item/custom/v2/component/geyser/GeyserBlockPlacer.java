// Stand-in for Geyser's GeyserBlockPlacer: the custom block an item places, and whether it uses the block's icon.
package org.geysermc.geyser.api.item.custom.v2.component.geyser;

import org.geysermc.geyser.api.util.Identifier;

public record GeyserBlockPlacer(Identifier block, boolean useBlockIcon) {
    public static GeyserBlockPlacer of(Identifier block, boolean useBlockIcon) {
        return new GeyserBlockPlacer(block, useBlockIcon);
    }
}
