/*
 * Stores a pending before/after copy of a resident's inventory under a commit stamp. The codec
 * requires both lists to have exactly 8 entries, empty stacks included, matching the 8-slot
 * snapshots that ColonySocial builds.
 */
package dev.braritec.rpg.settlement.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Stamped before/after snapshot of a resident's inventory for a pending transfer. */
public record ColonyResidentTransfer(String stamp, List<ItemStack> before, List<ItemStack> after) {
    public static final Codec<ColonyResidentTransfer> CODEC = RecordCodecBuilder.create(
            i -> i.group(Codec.STRING.fieldOf("stamp").forGetter(ColonyResidentTransfer::stamp),
                    ItemStack.OPTIONAL_CODEC.listOf(8, 8).fieldOf("before")
                            .forGetter(ColonyResidentTransfer::before),
                    ItemStack.OPTIONAL_CODEC.listOf(8, 8).fieldOf("after")
                            .forGetter(ColonyResidentTransfer::after))
                    .apply(i, ColonyResidentTransfer::new));
}
