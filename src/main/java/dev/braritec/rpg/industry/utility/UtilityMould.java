/*
 * Copies a decorated pot's appearance into a mould tag and later replays it onto another pot.
 * record saves each face's dye colour and the pot's finish. apply reads the mould from the held
 * item and checks the player's pottery collection progress. It then gathers one shard per face,
 * first from the pot and then from the inventory, and prices recolouring and finish changes.
 * Finally it charges the items, gives back unused old shards and commits the new decorations
 * through UtilityWorldOps, while any failure sends a message and returns false.
 */
package dev.braritec.rpg.industry.utility;

import dev.braritec.rpg.industry.archaeology.PotteryCatalog;
import dev.braritec.rpg.industry.archaeology.PotteryState;
import dev.braritec.rpg.industry.artisan.ArtisanService;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.minecraft.world.level.block.entity.PotDecorations;

public final class UtilityMould {
    /** Stores the pigments of the four faces and the finish of a pot into a mould tag. */
    public static void record(CompoundTag value, PotDecorations decorations) {
        // Version 2 is the lowest version apply accepts.
        value.putInt("version", 2);
        List<ItemStack> shards = PotteryCatalog.faces(decorations);
        for (int face = 0; face < 4; face++) {
            var dyed = shards.get(face).get(DataComponents.DYED_COLOR);
            // -1 marks an undyed face, the same default apply uses when a key is missing.
            value.putInt("pigment" + face, dyed == null ? -1 : dyed.rgb());
        }
        value.putInt("finish", PotteryCatalog.finish(decorations));
    }

    /** Applies the held mould to a pot, swapping shards and paying for pigments and finish. */
    public static boolean apply(ServerPlayer player, DecoratedPotBlockEntity pot, int[] wanted) {
        CompoundTag stored = player.getMainHandItem()
                .getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .getCompoundOrEmpty("forest_pottery_mould");
        // Moulds below version 2 fail without any message.
        if (stored.getIntOr("version", 0) < 2) {
            return false;
        }
        if (!PotteryState.get(player.level().getServer()).anyComplete(player.getUUID())) {
            return fail(player, "collection");
        }
        int finish = stored.getIntOr("finish", 0);
        // Finish must be 0 to 5, and a nonzero finish n needs collection n-1 completed; finish 3
        // checks collection 2.
        if (finish < 0 || finish > 5
                || finish > 0 && !PotteryState.get(player.level().getServer())
                .complete(player.getUUID(), finish - 1)) {
            return fail(player, "collection");
        }
        // Every take and give below changes this list, which is then passed to commit.
        List<ItemStack> inventory = ProfessionTransaction.inventory(player);
        List<ItemStack> old = new ArrayList<>(PotteryCatalog.faces(pot.getDecorations()));
        List<ItemStack> chosen = new ArrayList<>();
        LinkedHashMap<Item, Integer> payment = new LinkedHashMap<>();
        boolean differentFinish = finish != PotteryCatalog.finish(pot.getDecorations());
        for (int face = 0; face < 4; face++) {
            // Reads one motif per face from wanted, so it needs four entries; a negative motif
            // means a plain brick face.
            int motif = wanted[face];
            ItemStack shard = null;
            // Reuse a shard already on the pot before taking one from the inventory.
            for (int index = 0; index < old.size(); index++) {
                // Removing the match stops one old shard from serving two faces; whatever stays in
                // old is given back to the player afterwards.
                if (PotteryCatalog.motif(old.get(index)) == motif) {
                    shard = old.remove(index);
                    break;
                }
            }
            if (shard == null) {
                Item required = motif < 0 ? Items.BRICK : PotteryCatalog.item(PotteryCatalog.MOTIFS.get(motif));
                // Searches only the 36 main inventory slots and skips slots the civic platform
                // reports as locked.
                for (int slot = 0; slot < 36; slot++) {
                    ItemStack stack = inventory.get(slot);
                    if (!stack.is(required) || !CivicRuntime.platform().unlocked(player, slot)) {
                        continue;
                    }
                    shard = stack.copyWithCount(1);
                    stack.shrink(1);
                    break;
                }
            }
            if (shard == null) {
                return fail(player, "pieces");
            }
            int color = stored.getIntOr("pigment" + face, -1);
            var currentDye = shard.get(DataComponents.DYED_COLOR);
            int current = currentDye == null ? -1 : currentDye.rgb();
            // A colour change costs one item: a clay ball to clear the dye, or the dye whose
            // diffuse colour equals the stored RGB exactly; an RGB with no matching dye aborts.
            if (color != current) {
                Item cost = Items.CLAY_BALL;
                if (color != -1) {
                    DyeColor dye = Arrays.stream(DyeColor.values())
                            .filter(value -> (value.getTextureDiffuseColor() & 0xffffff)
                                    == color).findFirst().orElse(null);
                    if (dye == null) {
                        return fail(player, "pieces");
                    }
                    cost = Items.DYE.pick(dye);
                    shard.set(DataComponents.DYED_COLOR, new DyedItemColor(color));
                } else {
                    shard.remove(DataComponents.DYED_COLOR);
                }
                payment.merge(cost, 1, Integer::sum);
            }
            // Every chosen shard, reused or new, is flagged as restored and takes the mould's
            // finish, and the finish tag is removed for finish 0.
            CustomData.update(DataComponents.CUSTOM_DATA, shard, tag -> {
                tag.putBoolean("forest_pottery_restored", true);
                if (finish == 0) {
                    tag.remove("forest_pottery_finish");
                } else {
                    tag.putInt("forest_pottery_finish", finish);
                }
            });
            chosen.add(shard);
        }
        PotDecorations pattern = PotteryCatalog.decorations(chosen);
        // An exact copy of the current pot is refused before any payment is taken.
        if (pattern.equals(pot.getDecorations())) {
            return fail(player, "same");
        }
        // Always charges one clay ball, plus one more clay ball when clearing a finish or one
        // honeycomb when setting a different one. For example, two faces dyed red with finish 0
        // changed to 3 costs red dye 2, clay ball 1 and honeycomb 1.
        payment.merge(Items.CLAY_BALL, 1, Integer::sum);
        if (differentFinish) {
            payment.merge(finish == 0 ? Items.CLAY_BALL : Items.HONEYCOMB, 1, Integer::sum);
        }
        // Payments are taken in insertion order, and any shortfall aborts.
        for (var entry : payment.entrySet()) {
            if (!ProfessionTransaction.take(player, inventory, entry.getKey(), entry.getValue())) {
                return fail(player, "pieces");
            }
        }
        for (ItemStack leftover : old) {
            if (!ProfessionTransaction.give(player, inventory, leftover)) {
                return fail(player, "pieces");
            }
        }
        if (!UtilityWorldOps.commit(player, inventory, List.of(), pot, pattern, "")) {
            return false;
        }
        // The wobble and the message happen only after commit succeeds.
        pot.wobble(DecoratedPotBlockEntity.WobbleStyle.POSITIVE);
        player.sendSystemMessage(ArtisanService.text("applied"));
        return true;
    }

    /**
     * Returns false so callers can return its result directly.
     */
    private static boolean fail(ServerPlayer player, String message) {
        player.sendSystemMessage(ArtisanService.text(message));
        return false;
    }

    private UtilityMould() {
    }
}
