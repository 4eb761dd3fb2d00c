// Stand-in for Geyser's GeyserDefineCustomBlocksEvent: collects the custom blocks and Java state overrides a listener registers.
package org.geysermc.geyser.api.event.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.geysermc.event.Event;
import org.geysermc.geyser.api.block.custom.CustomBlockData;
import org.geysermc.geyser.api.block.custom.CustomBlockState;
import org.geysermc.geyser.api.block.custom.nonvanilla.JavaBlockState;

public class GeyserDefineCustomBlocksEvent implements Event {
    private final List<CustomBlockData> blocks = new ArrayList<>();
    private final Map<Integer, CustomBlockState> stateOverrides = new LinkedHashMap<>();
    private final Map<String, CustomBlockData> itemOverrides = new LinkedHashMap<>();

    public void register(CustomBlockData block) {
        for (CustomBlockData existing : blocks) {
            if (existing.identifier().equals(block.identifier())) throw new IllegalStateException("Custom block " + block.identifier() + " registered twice");
        }
        blocks.add(block);
    }

    public void registerOverride(JavaBlockState javaState, CustomBlockState customState) {
        if (stateOverrides.putIfAbsent(javaState.javaId(), customState) != null) {
            throw new IllegalStateException("Java state " + javaState.javaId() + " overridden twice");
        }
    }

    public void registerItemOverride(String javaIdentifier, CustomBlockData block) {
        itemOverrides.put(javaIdentifier, block);
    }

    public List<CustomBlockData> blocks() {
        return List.copyOf(blocks);
    }

    public Map<Integer, CustomBlockState> stateOverrides() {
        return Map.copyOf(stateOverrides);
    }
}
