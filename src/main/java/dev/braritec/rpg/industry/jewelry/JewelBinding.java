/*
 * Reads and writes a mark that ties a jewel stack to a serial, an owner UUID and a JewelKind,
 * stored under KEY in the stack's custom data. bind writes the mark onto a copy; item and
 * preference parse it from a stack or from the player's profession activity tag. Parsing yields no
 * mark, a valid mark, or invalid. active checks the preferred mark against the inventory and
 * reports invalid, rather than choosing, whenever anything is inconsistent.
 */
package dev.braritec.rpg.industry.jewelry;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.profession.ProfessionWork;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class JewelBinding {
    public static final String KEY = "forest_jewelry_binding";
    public record Mark(UUID serial, UUID owner, JewelKind kind) {}
    public record Inspection(boolean invalid, Mark mark) {}
    public record Selection(int slot, ItemStack stack, Mark mark) {}
    public record Active(boolean invalid, Selection selection) {}
    /**
     * decode requires exactly these keys, so an extra or missing field marks the tag invalid.
     */
    private static final Set<String> FIELDS = Set.of("schema", "serial", "owner", "kind");

    private JewelBinding() {}

    public static CompoundTag encode(Mark mark) {
        var out = new CompoundTag();
        out.putInt("schema", 1);
        out.putString("serial", mark.serial().toString());
        out.putString("owner", mark.owner().toString());
        out.putString("kind", mark.kind().id);
        return out;
    }

    private static Inspection decode(CompoundTag root) {
        // A tag without KEY is unbound, not invalid.
        if (!root.contains(KEY)) return new Inspection(false, null);
        try {
            // getCompound is empty when KEY holds a non-compound, and orElseThrow turns that into
            // NoSuchElementException, caught below as invalid.
            var tag = root.getCompound(KEY).orElseThrow();
            if (tag.getIntOr("schema", 0) != 1 || !tag.keySet().equals(FIELDS)) return new Inspection(true, null);
            var kind = JewelKind.byId(tag.getStringOr("kind", "")).orElseThrow();
            // UUID.fromString throws IllegalArgumentException on an empty or malformed string,
            // which also yields invalid.
            return new Inspection(false, new Mark(
                    UUID.fromString(tag.getStringOr("serial", "")),
                    UUID.fromString(tag.getStringOr("owner", "")),
                    kind));
        } catch (IllegalArgumentException | NoSuchElementException invalid) {
            return new Inspection(true, null);
        }
    }

    public static Inspection item(ItemStack stack) {
        return decode(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag());
    }

    public static ItemStack bind(ItemStack source, Mark mark) {
        // The source stack is left unchanged; other custom data keys are kept and only KEY is
        // overwritten.
        var out = source.copy();
        var data = out.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        data.put(KEY, encode(mark));
        out.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return out;
    }

    public static Inspection preference(ServerPlayer player) {
        return decode(ProfessionWork.activity(player));
    }

    public static Active active(ServerPlayer player, List<ItemStack> inventory) {
        var preference = preference(player);
        if (preference.invalid()) return new Active(true, null);
        var mark = preference.mark();
        if (mark == null) return new Active(false, null);
        // A mark owned by another player makes the whole result invalid.
        if (!mark.owner().equals(player.getUUID())) return new Active(true, null);
        Selection found = null;
        // At most 41 slots are scanned; a list of 41 checks slots 0 to 35 and 40.
        for (int slot = 0; slot < Math.min(41, inventory.size()); slot++) {
            // Slots 36-39 are skipped; the rest must be accessible to the player.
            if (slot >= 36 && slot < 40 || !LivingTools.inventoryAccess(player, slot)) continue;
            var stack = inventory.get(slot);
            if (stack.isEmpty()) continue;
            var item = item(stack);
            // A stack whose mark fails to parse only matters when it is this kind's jewel, and
            // then it voids the selection.
            if (item.invalid()) {
                var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
                if (id.getNamespace().equals("braritec_rpg") && id.getPath().equals(mark.kind().id)) return new Active(true, null);
                continue;
            }
            if (!mark.equals(item.mark())) continue;
            var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // The matching stack must be this kind's item, a single count, damageable and not
            // fully worn: damage 95 of 96 passes, 96 fails.
            if (!id.getNamespace().equals("braritec_rpg") || !id.getPath().equals(mark.kind().id)
                    || stack.getCount() != 1 || !stack.isDamageableItem() || stack.getDamageValue() >= stack.getMaxDamage()) {
                return new Active(true, null);
            }
            // Two valid stacks carrying the same mark make the result invalid instead of picking
            // one.
            if (found != null) return new Active(true, null);
            found = new Selection(slot, stack, mark);
        }
        // found stays null when no slot carries the mark.
        return new Active(false, found);
    }
}
