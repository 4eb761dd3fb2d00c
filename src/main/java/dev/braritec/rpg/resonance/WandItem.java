/*
 * Turns vanilla bow charging into a wand. use(), onUseTick() and releaseUsing() first hand off to
 * SpellRuntime whenever the stack holds a SpellFormula; otherwise use() checks cooldown and
 * ammunition before the bow starts charging. While charging, progress is reported against the
 * tier's charge time, and release rescales that time onto the bow's fixed draw so every tier can
 * reach full power. All wands share one cooldown group, so firing one wand blocks the others.
 */
package dev.braritec.rpg.resonance;

import dev.braritec.rpg.industry.spell.SpellFormula;
import dev.braritec.rpg.industry.spell.SpellRuntime;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.UseCooldown;
import net.minecraft.world.level.Level;

/** Wand built on vanilla bow charging, with a cooldown shared across the whole wand family. */
public final class WandItem extends BowItem implements ResonanceWeapon {
    /**
     * Cooldown group shared by every WandItem; both the item component and the post-shot cooldown
     * target this key rather than the individual item.
     */
    public static final Identifier SHARED_COOLDOWN = Identifier.fromNamespaceAndPath("braritec_rpg", "wand_family");
    /**
     * Draws shorter than this many ticks are refused in releaseUsing before any bow code runs.
     */
    private static final int MINIMUM_DRAW_TICKS = 4;
    private final ResonanceTier tier;
    private final Predicate<ItemStack> ammunition;

    public WandItem(Item.Properties properties, ResonanceTier tier, Predicate<ItemStack> ammunition) {
        // 0.25 seconds is the same length as the five-tick cooldown added after a successful shot.
        super(properties.component(DataComponents.USE_COOLDOWN, new UseCooldown(0.25F, Optional.of(SHARED_COOLDOWN))));
        this.tier = tier;
        this.ammunition = ammunition;
    }

    @Override
    public ResonanceTier resonanceTier() { return tier; }

    @Override
    public ResonanceWeapon.Kind resonanceKind() { return ResonanceWeapon.Kind.WAND; }

    @Override
    public Predicate<ItemStack> getAllSupportedProjectiles() { return ammunition; }

    @Override
    public Predicate<ItemStack> getSupportedHeldProjectiles() { return ammunition; }

    @Override
    public int getDefaultProjectileRange() { return 22; }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // A stored spell formula takes precedence over everything below, including the cooldown
        // and ammunition checks.
        if (SpellFormula.read(player.getItemInHand(hand)) != null) return SpellRuntime.use(level, player, hand);
        if (player.getCooldowns().isOnCooldown(player.getItemInHand(hand))) {
            ResonanceWeaponHints.recovering(level, player);
            return InteractionResult.FAIL;
        }
        if (!ResonanceWeaponHints.hasAmmo(player, player.getItemInHand(hand))) {
            ResonanceWeaponHints.missingAmmo(level, player);
            return InteractionResult.FAIL;
        }
        return super.use(level, player, hand);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> output, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, output, flag);
        if (SpellFormula.read(stack) == null) ResonanceWeaponHints.tooltip(output, false, false);
        SpellRuntime.tooltip(stack, output);
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingTicks) {
        if (SpellFormula.read(stack) != null) {
            SpellRuntime.onUseTick(level, user, stack, remainingTicks);
            return;
        }
        super.onUseTick(level, user, stack, remainingTicks);
        ResonanceWeaponHints.charging(level, user,
                getUseDuration(stack, user) - remainingTicks, tier.wandChargeTicks(), false);
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingTicks) {
        if (SpellFormula.read(stack) != null) return SpellRuntime.release(stack, level, user, remainingTicks);
        int elapsed = getUseDuration(stack, user) - remainingTicks;
        if (elapsed < MINIMUM_DRAW_TICKS) {
            ResonanceWeaponHints.shortDraw(level, user);
            return false;
        }
        // Maps elapsed ticks onto the bow's 20-tick draw and clamps the result to 1..20; with
        // wandChargeTicks 40, 30 elapsed ticks give round(15.0) = 15, so the bow is told 15 ticks
        // were drawn.
        int scaledElapsed = Math.min(20, Math.max(1,
                Math.round(elapsed * 20.0F / tier.wandChargeTicks())));
        // The remaining-ticks argument is rebuilt from the scaled value so BowItem computes its
        // power from scaledElapsed instead of the real draw time.
        boolean fired = super.releaseUsing(stack, level, user, getUseDuration(stack, user) - scaledElapsed);
        if (fired && user instanceof Player player) player.getCooldowns().addCooldown(SHARED_COOLDOWN, 5);
        // A failed shot shows the missing-ammo hint only when ammunition is really absent, so
        // other failures stay silent.
        if (!fired && user instanceof Player player
                && !ResonanceWeaponHints.hasAmmo(player, stack))
            ResonanceWeaponHints.missingAmmo(level, player);
        return fired;
    }
}
