/*
 * Builds server-side text answers about what a player can do first and how prepared they are. Both
 * public methods first require `ContextJournal.authorized` and otherwise return the UNAUTHORIZED
 * "permission" status document. `firstActivity` branches on an orientation string. For building,
 * it checks the inventory against the "forest" plan. For a colony, it checks whether the player
 * stands in a town they may manage. Anything else gets exploration text plus the current biome
 * purpose. `document` counts food, water and free slots and lists worn equipment.
 */
package dev.braritec.rpg.industry.ui;

import dev.braritec.rpg.adventure.ContextJournal;
import dev.braritec.rpg.building.BuildExamples;
import dev.braritec.rpg.industry.BiomePurpose;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.ColonyTown;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Server-authored first activities and preparation truth. */
public final class ExpeditionPreparation {
    private ExpeditionPreparation() {}

    private static Component text(String key, Object... args) {
        return Component.translatable("paths.braritec_rpg.preparation." + key, args);
    }

    /**
     * `orientation` is compared with `equals` called on it, so a null orientation throws instead
     * of falling through to exploration.
     */
    public static Component firstActivity(ServerPlayer player, String orientation) {
        if (!ContextJournal.authorized(player)) {
            return ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "permission").document();
        }
        if (orientation.equals("orientation_build")) {
            // Throws if no plan with id "forest" exists.
            var plan = BuildExamples.ALL.stream().filter(b -> b.id().equals("forest")).findFirst().orElseThrow();
            var out = Component.empty().append(Component.translatable("identity.braritec_rpg.first.build",
                    Component.translatable("purpose.braritec_rpg.build.forest.title")));
            // Returns on the first material that falls short, so at most one shortage is reported,
            // chosen by the iteration order of the quantities map.
            for (var required : plan.quantities(false).entrySet()) {
                Identifier key = Identifier.parse(required.getKey());
                Item item = BuiltInRegistries.ITEM.getValue(key);
                int available = 0;
                // Sums counts across slots 0 to 35 that `LivingTools.inventoryAccess` allows. For
                // example, stacks of 40 and 30 give 70; against 100 required, the message receives
                // 70, 100 and 30 missing.
                for (int slot = 0; slot < 36; slot++) {
                    if (LivingTools.inventoryAccess(player, slot) && player.getInventory().getItem(slot).is(item)) {
                        available += player.getInventory().getItem(slot).getCount();
                    }
                }
                if (available < required.getValue()) {
                    return out.append("\n").append(Component.translatable("identity.braritec_rpg.first.material",
                            item.getDefaultInstance().getHoverName(), available, required.getValue(),
                            required.getValue() - available));
                }
            }
            return out.append("\n").append(Component.translatable("identity.braritec_rpg.first.build_ready"));
        }
        if (orientation.equals("orientation_colony")) {
            var town = ColonyRuntime.town(player.level(), player.blockPosition());
            // A null town, meaning no town at this position, selects the prepare message without
            // calling `mayManage`.
            return Component.translatable(town != null && ColonyRuntime.mayManage(player, town.charter.town())
                    ? "identity.braritec_rpg.first.colony_ready"
                    : "identity.braritec_rpg.first.colony_prepare");
        }
        return Component.translatable("identity.braritec_rpg.first.explore").copy()
                .append("\n").append(BiomePurpose.current(player));
    }

    public static Component document(ServerPlayer player) {
        if (!ContextJournal.authorized(player)) {
            return ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "permission").document();
        }
        int food = 0;
        int water = 0;
        int empty = 0;
        // Only the first 36 inventory slots are counted. A stack that is both food and water adds
        // its count to both totals.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty()) {
                empty++;
            } else {
                if (stack.has(DataComponents.FOOD)) {
                    food += stack.getCount();
                }
                if (ColonyTown.water(stack)) {
                    water += stack.getCount();
                }
            }
        }
        var out = Component.empty().append(text("title")).append("\n")
                .append(text("observed", food, water, empty));
        for (EquipmentSlot slot : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD,
                EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            ItemStack item = player.getItemBySlot(slot);
            // Lists only damageable items with some wear, shown as remaining over maximum
            // durability. For example, max 250 with damage 50 shows 200 of 250.
            if (item.isDamageableItem() && item.getDamageValue() > 0) {
                out.append("\n").append(text("wear", item.getHoverName(),
                        item.getMaxDamage() - item.getDamageValue(), item.getMaxDamage()));
            }
        }
        return out.append("\n").append(text("next")).append("\n").append(text("scope"));
    }
}
