/*
 * Swaps a witch's chosen thrown potion for a lingering Slowness and Weakness potion when the
 * witch's variant is FROST_WITCH and the target is not a Raider. In every other case the caller's
 * stack passes through.
 */
package dev.braritec.rpg.creature;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;

/** Gives a frost witch a lingering potion of Slowness and Weakness against non-raider targets. */
public final class FrostPotion {
    private FrostPotion() {}

    public static ItemStack select(final Witch witch, final LivingEntity victim, final ItemStack ordinary) {
        // ordinary is returned as-is on this path, so witches without a variant, or not
        // implementing Carrier, keep their normal choice.
        if (VariantState.kind(witch) != VariantKind.FROST_WITCH || victim instanceof Raider) {
            return ordinary;
        }
        ItemStack potion = new ItemStack(Items.LINGERING_POTION);
        // Built from PotionContents.EMPTY, so the potion has no base type and carries only these
        // two custom effects, each lasting 480 ticks at amplifier 0, which is level I.
        potion.set(DataComponents.POTION_CONTENTS,
                PotionContents.EMPTY
                        .withEffectAdded(new MobEffectInstance(MobEffects.SLOWNESS, 480, 0))
                        .withEffectAdded(new MobEffectInstance(MobEffects.WEAKNESS, 480, 0)));
        return potion;
    }
}
