/*
 * Wraps the static brewing step. Before vanilla runs, it snapshots the three bottle slots and
 * reads what it needs from the ingredient slot. It then runs the vanilla brew and stamps each
 * bottle whose stack changed. The stamp holds a provenance identity and an automated flag copied
 * from the ingredient. Everything about the ingredient is read before the original call, because
 * the brew uses it up.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.investigation.InvestigationService;
import dev.braritec.rpg.profession.ProfessionQuality;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

import org.spongepowered.asm.mixin.Mixin;

/** Stamps provenance on potions made by a vanilla brew and reports water-to-weakness experiments. */
@Mixin(BrewingStandBlockEntity.class)
abstract class InvestigationBrewMixin {
    @WrapMethod(method = "doBrew")
    private static void forest$experiment(ServerLevel l, BlockPos q, BrewingStandBlockEntity stand, Operation<Void> original) {
        // Copies are taken so the comparison after brewing is not affected if vanilla changes the
        // slot stacks in place.
        List<ItemStack> previous = IntStream.range(0, 3).mapToObj(i -> stand.getItem(i).copy()).toList();
        boolean experiment = stand.getItem(3).is(Items.FERMENTED_SPIDER_EYE);
        // Bit i is set when slot i held plain water and the ingredient is a fermented spider eye.
        // For example, water in slots 0 and 2 gives mask 0b101, which is 5.
        int mask = 0;
        // A missing custom-data tag or key reads as false, so the stamped potions lose any
        // automated flag they had.
        boolean automated = stand.getItem(3).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getBooleanOr("forest_profession_automated_brew", false);
        if (experiment) {
            for (int i = 0; i < 3; i++) {
                if (stand.getItem(i).getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).is(Potions.WATER)) mask |= 1 << i;
            }
        }
        original.call(l, q, stand);
        for (int slot = 0; slot < 3; slot++) {
            // Comparison is by item and components. A slot that did not change, or ended up empty,
            // is not stamped.
            if (!ItemStack.isSameItemSameComponents(previous.get(slot), stand.getItem(slot)) && !stand.getItem(slot).isEmpty()) {
                ItemStack made = stand.getItem(slot);
                String identity = ProfessionQuality.brewIdentity(made);
                CustomData.update(DataComponents.CUSTOM_DATA, made, t -> {
                    t.putString("forest_profession_brew_provenance", identity);
                    // The flag is removed rather than just left alone, so a manual brew clears a
                    // flag the input bottle may already have carried.
                    if (automated) t.putBoolean("forest_profession_automated_brew", true);
                    else t.remove("forest_profession_automated_brew");
                });
            }
        }
        // The return reports at most once per brew, even when several water bottles became
        // weakness.
        for (int i = 0; i < 3; i++)
            if ((mask & (1 << i)) != 0 && stand.getItem(i).getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).is(Potions.WEAKNESS)) { InvestigationService.brewed(l, q); return; }
    }
}
