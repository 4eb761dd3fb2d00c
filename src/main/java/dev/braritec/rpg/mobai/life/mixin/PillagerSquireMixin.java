/*
 * Turns some freshly spawned pillagers into squires: melee fighters with an iron sword and shield,
 * a custom display name, and SquireCombatGoal in place of the crossbow goals. The squire flag and
 * a pose byte are synced entity data, while SquireState keeps server-side state such as the
 * disabled deadline and whether the goals were swapped. Selection happens once at spawn. Loading
 * restores the flag and calls the same install routine, which is guarded so the goals swap at most
 * once per instance. Squires skip raid buffs, and their save data holds the flag plus the
 * remaining disabled time.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.mobai.life.SquireCombatGoal;
import dev.braritec.rpg.mobai.life.SquireRules;
import dev.braritec.rpg.mobai.life.SquireState;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Pillager.class)
abstract class PillagerSquireMixin extends AbstractIllager implements SquireState.Carrier {
    /**
     * Required to satisfy the superclass; extending AbstractIllager is what lets the getTypeName
     * override call super.
     */
    protected PillagerSquireMixin(EntityType<? extends AbstractIllager> type, Level level) {
        super(type, level);
    }

    /**
     * Squire flag synced to clients so the name and pose render there; its default is false.
     */
    @Unique private static final EntityDataAccessor<Boolean> forest$squire = SynchedEntityData.defineId(
            Pillager.class, EntityDataSerializers.BOOLEAN);
    @Unique private static final EntityDataAccessor<Byte> forest$pose = SynchedEntityData.defineId(
            Pillager.class, EntityDataSerializers.BYTE);
    /**
     * Only disabledUntil is persisted; installed stays per instance, so a loaded pillager swaps
     * its goals again.
     */
    @Unique private final SquireState forest$state = new SquireState();

    @Override public SquireState forest$squireState() { return forest$state; }
    @Override public boolean forest$isSquire() { return ((Pillager) (Object) this).getEntityData().get(forest$squire); }
    @Override public void forest$setSquire(boolean squire) {
        ((Pillager) (Object) this).getEntityData().set(forest$squire, squire);
    }
    @Override public byte forest$squirePose() { return ((Pillager) (Object) this).getEntityData().get(forest$pose); }
    @Override public void forest$squirePose(byte pose) { ((Pillager) (Object) this).getEntityData().set(forest$pose, pose); }

    /**
     * Reads the synced flag, so clients show the squire name as well, and non-squires keep the
     * vanilla name.
     */
    @Override protected Component getTypeName() {
        return forest$isSquire() ? Component.translatable("entity.braritec_rpg.squire")
                : super.getTypeName();
    }

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void forest$define(SynchedEntityData.Builder builder, CallbackInfo ci) {
        builder.define(forest$squire, false);
        builder.define(forest$pose, (byte) 0);
    }

    @Inject(method = "finalizeSpawn", at = @At("RETURN"))
    private void forest$spawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                              EntitySpawnReason reason, SpawnGroupData data,
                              CallbackInfoReturnable<SpawnGroupData> cir) {
        Pillager pillager = (Pillager) (Object) this;
        // Rejects spawn reasons that SquireRules does not accept by name, and pillagers that are
        // already flagged, so the gear is never applied twice.
        if (!SquireRules.eligible(reason.name()) || forest$isSquire()) return;
        // A roll of 0 to 7, together with patrol-leader and passenger status, decides selection;
        // the roll is drawn only for eligible spawns.
        if (!SquireRules.selected(reason.name(), pillager.getRandom().nextInt(8),
                pillager.isPatrolLeader(), pillager.isPassenger())) return;
        forest$setSquire(true);
        pillager.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        pillager.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        // Each hand gets an 8.5% drop chance.
        pillager.setDropChance(EquipmentSlot.MAINHAND, 0.085F);
        pillager.setDropChance(EquipmentSlot.OFFHAND, 0.085F);
        // Runs after the flag is set, because the install routine returns early for non-squires.
        forest$install();
    }

    // Swaps the ranged crossbow goals for melee squire combat
    @Unique
    private void forest$install() {
        Pillager pillager = (Pillager) (Object) this;
        // The load hook calls this for every pillager, so this squire check is what leaves
        // ordinary pillagers untouched.
        if (!forest$isSquire() || forest$state.installed) return;
        forest$state.installed = true;
        // Iterates over a copy because removeGoal changes the selector's goal set during the loop.
        for (WrappedGoal goal : List.copyOf(pillager.getGoalSelector().getAvailableGoals()))
            if (goal.getGoal() instanceof RangedCrossbowAttackGoal
                    || goal.getGoal() instanceof Raider.HoldGroundAttackGoal)
                pillager.getGoalSelector().removeGoal(goal.getGoal());
        // Priority 2 places the melee goal where the removed ranged goals would have competed.
        pillager.getGoalSelector().addGoal(2, new SquireCombatGoal(pillager));
    }

    @Inject(method = "applyRaidBuffs", at = @At("HEAD"), cancellable = true)
    private void forest$keepRole(ServerLevel level, int wave, boolean laterWave, CallbackInfo ci) {
        // Cancelling the raid buffs keeps the squire's sword and shield from being replaced by
        // raid gear.
        if (forest$isSquire()) ci.cancel();
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$save(ValueOutput output, CallbackInfo ci) {
        // Non-squires write nothing, and the reader then defaults the flag to false.
        if (!forest$isSquire()) return;
        output.putBoolean("forest_squire_218", true);
        // Stored as ticks remaining, relative to the current game time, like the hunt rest.
        output.putInt("forest_squire_disabled_218", SquireRules.remaining(
                forest$state.disabledUntil, ((Pillager) (Object) this).level().getGameTime()));
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$load(ValueInput input, CallbackInfo ci) {
        forest$setSquire(input.getBooleanOr("forest_squire_218", false));
        // The deadline is rebuilt as the current time plus the restored ticks, but never less than
        // 20: if restore gives 5 the deadline is now+20, and if it gives 100 it is now+100.
        // Non-squires also get this deadline.
        forest$state.disabledUntil = ((Pillager) (Object) this).level().getGameTime()
                + Math.max(20, SquireRules.restore(
                input.getIntOr("forest_squire_disabled_218", 0)));
        // Resets the pose so a loaded squire does not resume a stale one.
        forest$squirePose((byte) 0);
        // The flag is already loaded at this point, so install sees the saved squire status.
        forest$install();
    }
}
