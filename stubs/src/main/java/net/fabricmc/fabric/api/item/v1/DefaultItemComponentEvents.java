// Stand-in for Fabric API's DefaultItemComponentEvents: listeners record changes to items' default components.
package net.fabricmc.fabric.api.item.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.item.Item;

public class DefaultItemComponentEvents {
    public static final Event<ModifyCallback> MODIFY = new Event<>(listeners -> context -> {
        for (ModifyCallback listener : listeners) listener.modify(context);
    });

    private DefaultItemComponentEvents() {
    }

    @FunctionalInterface
    public interface ModifyCallback {
        void modify(ModifyContext context);
    }

    // Keeps each (items, change) pair; apply runs the matching changes for one item.
    public static class ModifyContext {
        private final List<Predicate<Item>> selectors = new ArrayList<>();
        private final List<BiConsumer<DataComponentMap.Builder, Item>> changes = new ArrayList<>();

        public void modify(Predicate<Item> itemPredicate, BiConsumer<DataComponentMap.Builder, Item> builderConsumer) {
            selectors.add(itemPredicate);
            changes.add(builderConsumer);
        }

        public void apply(Item item, DataComponentMap.Builder builder) {
            for (int i = 0; i < selectors.size(); i++) {
                if (selectors.get(i).test(item)) changes.get(i).accept(builder, item);
            }
        }
    }
}
