// Stand-in for Fabric API's CreativeModeTabEvents: per-tab events whose listeners add entries when the tab is built.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTabEvents {
    private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyOutput>> EVENTS = new ConcurrentHashMap<>();

    private CreativeModeTabEvents() {
    }

    public static Event<ModifyOutput> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) {
        return EVENTS.computeIfAbsent(tab, ignored -> new Event<>(listeners -> output -> {
            for (ModifyOutput listener : listeners) listener.modifyOutput(output);
        }));
    }

    @FunctionalInterface
    public interface ModifyOutput {
        void modifyOutput(Output output);
    }

    // The entries a tab receives: items, blocks or stacks, in order (the host may start it with the tab's own entries).
    public static class Output {
        private final List<Object> entries = new ArrayList<>();

        public Output() {
        }

        public Output(List<?> initialEntries) {
            entries.addAll(initialEntries);
        }

        public void accept(ItemLike item) {
            entries.add(item);
        }

        public void accept(ItemStack stack) {
            entries.add(stack);
        }

        // Puts the items right after the entry for `after`, or at the end when the tab has no such entry.
        public void insertAfter(ItemLike after, ItemLike... items) {
            int index = entries.indexOf(after);
            int at = index < 0 ? entries.size() : index + 1;
            for (ItemLike item : items) entries.add(at++, item);
        }

        public List<Object> entries() {
            return List.copyOf(entries);
        }
    }
}
