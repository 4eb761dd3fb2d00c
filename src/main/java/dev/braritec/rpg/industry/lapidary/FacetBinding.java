/*
 * Stores a cut gem's facet on an item stack as a versioned compound under the custom data
 * component, holding its kind, casts left, capacity and the range, draw and stone values fixed
 * when it was installed. fresh builds a full binding from the settings, read and write move it to
 * and from a stack, and wear writes a new copy with one cast fewer because the record itself never
 * changes. The delta methods turn the stored sizes into signed changes: amethyst adds them and
 * quartz subtracts them.
 */
package dev.braritec.rpg.industry.lapidary;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Versioned item-level inscription. Its modifiers never change while active. */
public record FacetBinding(FacetKind kind, int remaining, int capacity,
                           int range, int draw, int extraStones) {
    public static final String KEY = "forest_facet";

    /**
     * Rejects a null kind and any value out of range. read relies on this throw to drop bad tags,
     * because a missing field falls back to -1 or 0, which always fails these checks.
     */
    public FacetBinding {
        if (kind == null || capacity < 8 || capacity > 64 || remaining < 0
            || remaining > capacity || range < 2 || range > 6
            || draw < 1 || draw > 8 || extraStones < 1 || extraStones > 3) {
            throw new IllegalArgumentException("Invalid facet inscription");
        }
    }

    /**
     * remaining starts equal to capacity, and both come from casts. Amethyst takes the long draw
     * ticks and quartz the quick ones, both of which the settings keep within 1 to 8.
     */
    public static FacetBinding fresh(FacetKind kind, FacetConfig c) {
        return new FacetBinding(kind, c.casts(), c.casts(), c.rangeBlocks(),
            kind == FacetKind.AMETHYST ? c.longDrawTicks() : c.quickDrawTicks(),
            c.extraStones());
    }

    public static FacetBinding read(ItemStack stack) {
        CompoundTag t = stack.getOrDefault(DataComponents.CUSTOM_DATA,
            CustomData.EMPTY).copyTag().getCompoundOrEmpty(KEY);
        // Only schema 1 is accepted, and a stack with no facet tag reads as schema 0, so the
        // method returns null.
        if (t.getIntOr("schema", 0) != 1) return null;
        try {
            // An unknown kind id makes FacetKind.from return null, which the constructor turns
            // into an IllegalArgumentException that is caught below and returned as null.
            return new FacetBinding(FacetKind.from(t.getStringOr("kind", "")),
                t.getIntOr("remaining", -1), t.getIntOr("capacity", 0),
                t.getIntOr("range", 0), t.getIntOr("draw", 0),
                t.getIntOr("stones", 0));
        } catch (IllegalArgumentException invalid) { return null; }
    }

    public void write(ItemStack stack) {
        CompoundTag t = new CompoundTag();
        t.putInt("schema", 1); t.putString("kind", kind.id);
        t.putInt("remaining", remaining); t.putInt("capacity", capacity);
        t.putInt("range", range); t.putInt("draw", draw);
        t.putInt("stones", extraStones);
        // The whole compound goes under KEY and replaces any facet the stack already had.
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
            data -> data.put(KEY, t));
    }

    public static void remove(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
            t -> t.remove(KEY));
    }

    /**
     * With a range of 4, amethyst gives +4 and quartz gives -4. drawDelta signs the draw ticks the
     * same way.
     */
    public int rangeDelta() {
        return kind == FacetKind.AMETHYST ? range : -range;
    }

    public int drawDelta() {
        return kind == FacetKind.AMETHYST ? draw : -draw;
    }

    /** Writes this facet back to the stack with one cast fewer. */
    public void wear(ItemStack stack) {
        // This record stays as it was, so a caller must read the stack again to see the lower
        // count.
        if (remaining <= 0) throw new IllegalStateException(
            "Spent facet cannot pay another cast");
        new FacetBinding(kind, remaining - 1, capacity, range, draw,
            extraStones).write(stack);
    }
}
