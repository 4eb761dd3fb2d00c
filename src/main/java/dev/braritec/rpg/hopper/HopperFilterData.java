/*
 * Holds exactly five single-item templates and answers whether a stack matches any of them. Every
 * instance is normalized on construction, so templates is always an unmodifiable list of five
 * stacks with no nulls, each either empty or of count one.
 */
package dev.braritec.rpg.hopper;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * Immutable five-template whitelist. An empty template slot is ignored; a filter
 * whose five slots are all empty deliberately allows every item.
 */
public record HopperFilterData(List<ItemStack> templates) {
    public static final int SLOT_COUNT = 5;
    /**
     * Persisted as a plain list; decoding a list whose length is not five throws in the
     * constructor.
     */
    public static final Codec<HopperFilterData> CODEC = ItemStack.OPTIONAL_CODEC.listOf()
            .xmap(HopperFilterData::new, HopperFilterData::templates);
    /**
     * The network form caps the list at five entries and encodes from a fresh ArrayList copy of
     * the templates.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HopperFilterData> STREAM_CODEC =
            ByteBufCodecs.collection(ArrayList::new, ItemStack.OPTIONAL_STREAM_CODEC,
                    SLOT_COUNT).map(HopperFilterData::new,
                            data -> new ArrayList<>(data.templates()));
    private static final HopperFilterData EMPTY = new HopperFilterData(List.of(
            ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY));

    public HopperFilterData {
        if (templates == null || templates.size() != SLOT_COUNT) {
            throw new IllegalArgumentException("A calibrated hopper requires exactly five templates");
        }
        // Null or empty entries become ItemStack.EMPTY and anything else a one-count copy; for
        // example, a stack of 64 stone is stored as 1 stone.
        List<ItemStack> normalized = new ArrayList<>(SLOT_COUNT);
        for (ItemStack stack : templates) {
            if (stack == null || stack.isEmpty()) {
                normalized.add(ItemStack.EMPTY);
            } else {
                normalized.add(stack.copyWithCount(1));
            }
        }
        templates = List.copyOf(normalized);
    }

    public static HopperFilterData empty() {
        return EMPTY;
    }

    public boolean configured() {
        return templates.stream().anyMatch(stack -> !stack.isEmpty());
    }

    /**
     * Matching uses ItemStack.isSameItem, which compares only the item, so components are ignored;
     * once any template is set, an empty candidate is refused.
     */
    public boolean accepts(ItemStack candidate) {
        return !configured()
                || (!candidate.isEmpty()
                && templates.stream().anyMatch(template ->
                        ItemStack.isSameItem(template, candidate)));
    }

    public HopperFilterData withTemplate(int slot, ItemStack template) {
        if (slot < 0 || slot >= SLOT_COUNT) {
            throw new IllegalArgumentException("Invalid filter slot");
        }
        ArrayList<ItemStack> updated = new ArrayList<>(templates);
        // Replaces one slot and rebuilds through the constructor, leaving this instance unchanged.
        updated.set(slot, template == null || template.isEmpty()
                ? ItemStack.EMPTY : template.copyWithCount(1));
        return new HopperFilterData(updated);
    }
}
