/*
 * A fixed 27-slot item container at a block position with an id and a retired flag, persisted
 * through CODEC. put inserts a whole stack or nothing, and snapshot hands out copies so callers
 * never touch the live slots.
 */
package dev.braritec.rpg.settlement.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public final class ColonyStore {
    /**
     * Decoding requires exactly 27 item entries. "retired" may be absent and then reads as false,
     * and encoding copies the slot list.
     */
    public static final Codec<ColonyStore> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(store -> store.id),
            BlockPos.CODEC.fieldOf("pos").forGetter(store -> store.pos),
            ItemStack.OPTIONAL_CODEC.listOf(27, 27).fieldOf("items")
                    .forGetter(store -> List.copyOf(store.items)),
            Codec.BOOL.optionalFieldOf("retired", false).forGetter(store -> store.retired))
            .apply(instance, (id, pos, items, retired) -> new ColonyStore(id, pos, items, retired)));
    public final String id;
    public final BlockPos pos;
    public final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    public boolean retired;

    public ColonyStore(String id, BlockPos pos) {
        this(id, pos, Collections.nCopies(27, ItemStack.EMPTY), false);
    }

    /**
     * content must have at least 27 entries or get(i) throws. The position is made immutable so a
     * caller's mutable BlockPos cannot move the store.
     */
    private ColonyStore(String id, BlockPos pos, List<ItemStack> content, boolean retired) {
        this.id = id;
        this.pos = pos.immutable();
        for (int i = 0; i < 27; i++) items.set(i, content.get(i));
        this.retired = retired;
    }

    public List<ItemStack> snapshot() {
        return items.stream().map(ItemStack::copy).toList();
    }

    /**
     * Works on a copied staging list: first tops up non-empty stacks with the same item and
     * components in slot order, then fills empty slots with chunks up to the max stack size.
     * Example: 70 of an item stacking to 64 into an empty store puts 64 in slot 0 and 6 in slot 1.
     */
    public boolean put(ItemStack supplied) {
        // Copying keeps the caller's stack unchanged whether or not it fits.
        ItemStack work = supplied.copy();
        var staged = items.stream().map(ItemStack::copy).collect(Collectors.toCollection(ArrayList::new));
        for (var stack : staged) if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, work)) {
            int n = Math.min(work.getCount(), stack.getMaxStackSize() - stack.getCount());
            stack.grow(n); work.shrink(n);
        }
        for (int i = 0; i < staged.size() && !work.isEmpty(); i++) if (staged.get(i).isEmpty()) {
            int n = Math.min(work.getCount(), work.getMaxStackSize());
            staged.set(i, work.copyWithCount(n)); work.shrink(n);
        }
        // If anything is left over, the staged changes are discarded and the store stays exactly
        // as before.
        if (!work.isEmpty()) return false;
        for (int i = 0; i < 27; i++) items.set(i, staged.get(i));
        return true;
    }
}
