/*
 * Drives the maturation jar and drying rack block entities: tick checks access, settings, redstone
 * and rack support, then advances the selected recipe and swaps in its staged slots when it
 * finishes, while state reports the same checks as a status key. configured and duration pick
 * tanning or fermenting settings depending on whether the entity is a rack or the recipe a tanning
 * one. The block's ACTIVE property mirrors whether work advanced on the last tick, and hopper
 * gates automated transfer on ownership and access checks.
 */
package dev.braritec.rpg.industry.ferment;

import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricState;
import dev.braritec.rpg.industry.tanning.TanningConfig;
import dev.braritec.rpg.industry.tanning.TanningRuntime;
import dev.braritec.rpg.permissions.BaseAccess;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class FermentRuntime {
    /**
     * Every key gets the ferment.braritec_rpg. prefix, so text("settings") resolves
     * ferment.braritec_rpg.settings.
     */
    public static MutableComponent text(String key, Object... values) { return Component.translatable("ferment.braritec_rpg." + key, values); }
    public static boolean configured(FermentEntity entity) {
        // Racks need loaded and enabled tanning settings and every other entity needs enabled
        // fermenting settings; missing settings count as not configured.
        return TanningRuntime.rack(entity) ? TanningConfig.get(entity.getLevel().getServer()).filter(TanningConfig::enabled).isPresent() : FermentConfig.get(entity.getLevel().getServer()).filter(FermentConfig::enabled).isPresent();
    }
    public static int duration(FermentEntity entity, FermentRecipes.Recipe recipe) {
        // Unlike configured, this falls back to DEFAULT when no settings are loaded, so a duration
        // is always returned.
        if (FermentRecipes.tanning(recipe.id())) return TanningConfig.get(entity.getLevel().getServer()).orElse(TanningConfig.DEFAULT).ticks(recipe.id());
        return FermentConfig.get(entity.getLevel().getServer()).orElse(FermentConfig.DEFAULT).ticks(recipe.id());
    }
    /**
     * Checks run in roughly the order tick applies them, so the first blocking reason wins; a
     * paused jar that also has a redstone signal reports paused, not signal_paused.
     */
    public static String state(FermentEntity entity) {
        if (entity.recovery || entity.owner == null) return "recovery";
        if (entity.transferring()) return "transfer";
        if (!configured(entity)) return "settings";
        if (!entity.enabled) return "paused";
        String supported = TanningRuntime.support(entity);
        if (!supported.isEmpty()) return supported;
        if (entity.getLevel().hasNeighborSignal(entity.getBlockPos())) return "signal_paused";
        FermentRecipes.Recipe recipe = FermentRecipes.select(entity);
        if (recipe == null) {
            // With no matching recipe, any item left in slots 4 to 8 reports ready rather than
            // ingredients.
            for (int i = 4; i < 9; i++) if (!entity.getItem(i).isEmpty()) return "ready";
            return "ingredients";
        }
        // A selected recipe whose outputs cannot be staged reports output_full.
        return FermentRecipes.staged(entity, recipe) == null ? "output_full" : "working";
    }
    /**
     * Each call adds 20 to progress, capped at duration; with a duration of 100 the recipe
     * completes on the fifth call, when the staged stacks replace the inventory and progress
     * resets.
     */
    public static void tick(ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof FermentEntity entity)) return;
        if (!entity.operationAllowed()) { inactive(level, pos); return; }
        if (!configured(entity) || !entity.enabled || level.hasNeighborSignal(pos) || !TanningRuntime.support(entity).isEmpty()) { inactive(level, pos); return; }
        FermentRecipes.Recipe recipe = FermentRecipes.select(entity);
        boolean active = false;
        // Losing the recipe clears saved progress, and setChanged runs only when something was
        // actually stored.
        if (recipe == null) { if (!entity.recipe.isEmpty() || entity.progress != 0) { entity.recipe = ""; entity.duration = 0; entity.progress = 0; entity.setChanged(); } }
        else {
            // Switching to a different recipe restarts progress and rereads its duration from the
            // settings.
            if (!entity.recipe.equals(recipe.id())) { entity.recipe = recipe.id(); entity.progress = 0; entity.duration = duration(entity, recipe); entity.setChanged(); }
            ArrayList<ItemStack> staged = FermentRecipes.staged(entity, recipe);
            // A null staged list means the outputs do not fit, so progress holds and the block
            // stays inactive.
            if (staged != null) { active = true; entity.progress = Math.min(entity.duration, entity.progress + 20); if (entity.progress >= entity.duration) {
                // staged must hold one stack for each of the nine slots, as it becomes the whole
                // inventory after the recipe finishes.
                for (int i = 0; i < 9; i++) entity.setItem(i, staged.get(i));
                entity.recipe = ""; entity.duration = 0; entity.progress = 0; level.playSound(null, pos, TanningRuntime.rack(entity) ? SoundEvents.UI_LOOM_TAKE_RESULT : SoundEvents.DECORATED_POT_INSERT, SoundSource.BLOCKS, 0.35F, 0.9F);
                // Comparators are notified because the inventory contents just changed.
                level.updateNeighbourForOutputSignal(pos, entity.getBlockState().getBlock());
            } entity.setChanged(); }
        }
        BlockState state = level.getBlockState(pos);
        // ACTIVE is written only when it differs, avoiding a block update on every call.
        if (state.getBlock() instanceof FermentBlock && state.getValue(FermentBlock.ACTIVE) != active) level.setBlock(pos, state.setValue(FermentBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        // The second count modulo 4 is zero one second in four, so game times 80 to 99 emit a drip
        // and 100 to 159 do not.
        if (active && TanningRuntime.rack(entity) && Math.floorMod(level.getGameTime() / 20L, 4L) == 0) level.sendParticles(ParticleTypes.FALLING_WATER, pos.getX() + 0.5D, pos.getY() + 0.35D, pos.getZ() + 0.5D, 1, 0.15D, 0.0D, 0.1D, 0.0D);
    }

    /**
     * Used by every early exit of tick; clears ACTIVE only when it is set.
     */
    private static void inactive(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof FermentBlock && state.getValue(FermentBlock.ACTIVE)) level.setBlock(pos, state.setValue(FermentBlock.ACTIVE, false), Block.UPDATE_CLIENTS);
    }

    /**
     * Transfer is allowed only within the same level when the electric ledger's owner at the
     * hopper equals the jar's owner and that owner passes electric, storage and city crossing
     * checks; a missing ledger or unowned hopper refuses.
     */
    public static boolean hopper(HopperBlockEntity hopper, FermentEntity entity) {
        if (!(hopper.getLevel() instanceof ServerLevel level) || entity.getLevel() != level
            || !entity.operationAllowed()) return false;
        ElectricState ledger = ElectricService.ledger();
        UUID actor = ledger == null ? null : ledger.owner(level, hopper.getBlockPos());
        return actor != null && actor.equals(entity.owner)
            && ElectricService.access(level, hopper.getBlockPos(), actor)
            && BaseAccess.storage(level, entity.getBlockPos(), actor)
            && CityProtection.crossing(level, hopper.getBlockPos(), entity.getBlockPos());
    }

    private FermentRuntime() {}
}
