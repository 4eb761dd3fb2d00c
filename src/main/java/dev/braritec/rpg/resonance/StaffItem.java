/*
 * Makes a crossbow-based staff that loads only the ammunition it was given and reports charge
 * progress and failures through ResonanceWeaponHints. Every entry point first checks for a stored
 * SpellFormula. When one is present, use, use ticks, release, use duration and animation all go to
 * SpellRuntime, and the crossbow path is skipped. Without a formula, use refuses to start on
 * cooldown or with no ammunition, the crossbow loads during the hold, and a successful shot puts
 * every staff tier on a short cooldown.
 */
package dev.braritec.rpg.resonance;

import dev.braritec.rpg.industry.spell.SpellFormula;
import dev.braritec.rpg.industry.spell.SpellRuntime;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Staff built on crossbow charging; a stored spell formula takes over use when present. */
public final class StaffItem extends CrossbowItem implements ResonanceWeapon {
    private final ResonanceTier tier;
    private final Predicate<ItemStack> ammunition;

    public StaffItem(Properties properties, ResonanceTier tier, Predicate<ItemStack> ammunition) {
        super(properties);
        this.tier = tier;
        this.ammunition = ammunition;
    }

    @Override public ResonanceTier resonanceTier() { return tier; }
    @Override public Kind resonanceKind() { return Kind.STAFF; }

    @Override
    public Predicate<ItemStack> getAllSupportedProjectiles() { return ammunition; }

    @Override
    public Predicate<ItemStack> getSupportedHeldProjectiles() { return ammunition; }

    @Override
    public int getDefaultProjectileRange() { return 32; }

    @Override
    public boolean isFoil(ItemStack stack) { return isCharged(stack) || super.isFoil(stack); }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingUseTicks) {
        if (SpellFormula.read(stack) != null) {
            SpellRuntime.onUseTick(level, user, stack, remainingUseTicks);
            return;
        }
        // Read before super, which may load the staff, so the ready hint fires only on the tick
        // when the state flips.
        boolean wasCharged = isCharged(stack);
        super.onUseTick(level, user, stack, remainingUseTicks);
        if (!wasCharged && isCharged(stack)) ResonanceWeaponHints.ready(level, user);
        // Elapsed is the use duration minus the remaining ticks. The staff flag stops charging
        // from reporting anything once the charge time is reached.
        if (!isCharged(stack)) ResonanceWeaponHints.charging(level, user,
                getUseDuration(stack, user) - remainingUseTicks,
                CrossbowItem.getChargeDuration(stack, user), true);
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingUseTicks) {
        if (SpellFormula.read(stack) != null)
            return SpellRuntime.release(stack, level, user, remainingUseTicks);
        // If the staff is still unloaded after the crossbow release, the draw failed. A player
        // with no ammunition gets the ammo hint; anyone else gets the hold-longer hint.
        boolean result = super.releaseUsing(stack, level, user, remainingUseTicks);
        if (!isCharged(stack)) {
            if (user instanceof Player player && !ResonanceWeaponHints.hasAmmo(player, stack)) {
                ResonanceWeaponHints.missingAmmo(level, player);
            } else ResonanceWeaponHints.shortStaffDraw(level, user);
        }
        return result;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (SpellFormula.read(stack) != null) return SpellRuntime.use(level, player, hand);
        if (player.getCooldowns().isOnCooldown(stack)) {
            ResonanceWeaponHints.recovering(level, player);
            return InteractionResult.FAIL;
        }
        // A loaded staff may be used with no ammunition in the inventory, because that use fires
        // the shot already loaded.
        if (!isCharged(stack) && !ResonanceWeaponHints.hasAmmo(player, stack)) {
            ResonanceWeaponHints.missingAmmo(level, player);
            return InteractionResult.FAIL;
        }
        // Captured before super.use, because that call fires a loaded staff and clears its charge.
        boolean firing = isCharged(stack);
        InteractionResult result = super.use(level, player, hand);
        if (firing && result.consumesAction()) {
            // The cooldown goes under the id of every staff tier, matching the names registered in
            // ResonanceCombatContent. Swapping to another staff therefore does not skip the 5 tick
            // wait.
            for (ResonanceTier material : ResonanceTier.values()) {
                player.getCooldowns().addCooldown(Identifier.fromNamespaceAndPath("braritec_rpg",
                        material.name().toLowerCase(java.util.Locale.ROOT) + "_staff"), 5);
            }
        }
        return result;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                java.util.function.Consumer<Component> output, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, output, flag);
        // Staffs holding a spell skip the crossbow hints, while SpellRuntime.tooltip is called for
        // every stack.
        if (SpellFormula.read(stack) == null) ResonanceWeaponHints.tooltip(output, true, isCharged(stack));
        SpellRuntime.tooltip(stack, output);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // 72000 ticks lets a spell hold last for practically as long as the player keeps using,
        // the same figure bows use.
        return SpellFormula.read(stack) != null ? 72000 : super.getUseDuration(stack, user);
    }

    @Override
    public net.minecraft.world.item.ItemUseAnimation getUseAnimation(ItemStack stack) {
        return SpellFormula.read(stack) != null ? net.minecraft.world.item.ItemUseAnimation.BOW
                : super.getUseAnimation(stack);
    }
}
