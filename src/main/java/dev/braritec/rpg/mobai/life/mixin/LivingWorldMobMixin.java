/*
 * Adds extra per-mob behaviour to every Mob. It attaches two client-synced entity-data slots (a
 * pose byte and a cargo item), a lazily created LivingWorldState, and hooks into ticking, the
 * server AI step, targeting and save/load. Each AI step runs species routines, filters iron golem
 * targets, installs extra goals once per instance, and freezes the mob while a phantom-exposure
 * deadline lies ahead. Target changes are vetoed for bell-assigned golems and, during a hunt rest,
 * for natural prey. Hunt rest, bed home, bell home and bell controller are persisted under fixed
 * keys, and each is written only when set.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.industry.spell.EchoDecoy;
import dev.braritec.rpg.industry.spell.Necromancy;
import dev.braritec.rpg.mobai.life.AdventureCombatGoal;
import dev.braritec.rpg.mobai.life.BellGuardGoal;
import dev.braritec.rpg.mobai.life.BellGuardHome;
import dev.braritec.rpg.mobai.life.CommittedPhantomGoal;
import dev.braritec.rpg.mobai.life.EndermiteBaitGoal;
import dev.braritec.rpg.mobai.life.FarmRoutineGoal;
import dev.braritec.rpg.mobai.life.InfestationEmergence;
import dev.braritec.rpg.mobai.life.LivingWorldGoal;
import dev.braritec.rpg.mobai.life.LivingWorldPose;
import dev.braritec.rpg.mobai.life.LivingWorldRules;
import dev.braritec.rpg.mobai.life.LivingWorldState;
import dev.braritec.rpg.mobai.life.LlamaDefense;
import dev.braritec.rpg.mobai.life.PandaFamilyRoutine;
import dev.braritec.rpg.mobai.life.ShulkerPressureGoal;
import dev.braritec.rpg.mobai.life.SpiderRidgeApproach;
import dev.braritec.rpg.settlement.colony.ColonyCargoVisual;

import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.panda.Panda;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Drowned;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
abstract class LivingWorldMobMixin implements LivingWorldState.Carrier, LivingWorldPose.Carrier, ColonyCargoVisual.Carrier {
    /**
     * Pose byte synced to clients; it gets its default of 0 in the synched-data hook below, which
     * runs for every Mob.
     */
    @Unique private static final EntityDataAccessor<Byte> forest$pose = SynchedEntityData.defineId(
            Mob.class, EntityDataSerializers.BYTE);
    /**
     * Created on first use by forest$livingWorld rather than by a field initializer; every hook
     * that reads this field directly calls forest$livingWorld first, so it is not null there.
     */
    @Unique private LivingWorldState forest$life;
    /**
     * Cargo stack synced to clients, starting as ItemStack.EMPTY.
     */
    @Unique private static final EntityDataAccessor<ItemStack> forest$cargo = SynchedEntityData.defineId(
            Mob.class, EntityDataSerializers.ITEM_STACK);

    @Override public ItemStack forest$colonyCargo() { return ((Mob) (Object) this).getEntityData().get(forest$cargo); }
    /**
     * Stores a copy, so later changes to the caller's stack do not alter the synced value.
     */
    @Override public void forest$colonyCargo(ItemStack cargo) { ((Mob) (Object) this).getEntityData().set(forest$cargo, cargo.copy()); }

    @Override
    public LivingWorldState forest$livingWorld() {
        // This state lives only in memory; the parts that must survive a reload are written and
        // read by the save hooks at the end.
        if (forest$life == null) forest$life = new LivingWorldState();
        return forest$life;
    }

    @Override public byte forest$livingPose() { return ((Mob) (Object) this).getEntityData().get(forest$pose); }
    @Override public void forest$livingPose(byte pose) { ((Mob) (Object) this).getEntityData().set(forest$pose, pose); }

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void forest$definePose(SynchedEntityData.Builder builder, CallbackInfo ci) {
        // Both accessors need their defaults here, because the getters and setters above read and
        // write these slots.
        builder.define(forest$pose, (byte) 0);
        builder.define(forest$cargo, ItemStack.EMPTY);
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void forest$infestationWarning(CallbackInfo ci) {
        // The pose ticks even on ticks that the infestation check then cancels.
        LivingWorldPose.tick((Mob) (Object) this);
        // A true result from InfestationEmergence.tick skips the whole vanilla Mob tick for this
        // tick.
        if (InfestationEmergence.tick((Mob) (Object) this)) ci.cancel();
    }

    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void forest$localLife(CallbackInfo ci) {
        // Ensures forest$life exists, because the block below reads its fields directly.
        forest$livingWorld();
        Mob mob = (Mob) (Object) this;
        // Necromancy-marked mobs skip everything below, including goal installation and the
        // phantom freeze, but the vanilla AI step still runs for them.
        if (Necromancy.marked(mob)) return;
        if (mob instanceof Llama llama && mob.level() instanceof ServerLevel server) {
            LlamaDefense.tick(llama, server);
        }
        if ((Object) mob instanceof Panda panda && mob.level() instanceof ServerLevel server) {
            PandaFamilyRoutine.tick(panda, server);
        }
        // Re-checks the current target on every step, so a target that stops being permitted after
        // it was set is dropped. setTarget(null) passes the setTarget hook because that hook lets
        // null through.
        if (mob instanceof IronGolem guard && BellGuardHome.assigned(guard)
                && guard.getTarget() != null && !BellGuardHome.permitsTarget(guard, guard.getTarget()))
            guard.setTarget(null);
        // Extra goals are added once per entity instance
        if (!forest$life.installed) {
            // The flag is set before any goal is added. Because the flag is not saved, a reloaded
            // mob has its goals added again, but never twice on one instance.
            forest$life.installed = true;
            // Drowned get the combat goal even when AdventureCombatGoal.supports rejects them.
            if (AdventureCombatGoal.supports(mob) || mob instanceof Drowned)
                mob.getGoalSelector().addGoal(0, new AdventureCombatGoal(mob));
            if (mob instanceof Phantom phantom)
                mob.getGoalSelector().addGoal(0, new CommittedPhantomGoal(phantom));
            if (mob instanceof Endermite endermite)
                mob.getGoalSelector().addGoal(0, new EndermiteBaitGoal(endermite));
            if (mob instanceof Shulker shulker)
                mob.getGoalSelector().addGoal(0, new ShulkerPressureGoal(shulker));
            if (mob instanceof Spider spider)
                mob.getGoalSelector().addGoal(0, new SpiderRidgeApproach(spider));
            // The full namespaced registry id, such as minecraft:cow, is the key that every
            // LivingWorldRules lookup below uses.
            String type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
            if (mob instanceof IronGolem guard)
                mob.getGoalSelector().addGoal(0, new BellGuardGoal(guard));
            // The true flag builds the creeper-fleeing variant at priority 1; a mob that also
            // matches the next test gets a second LivingWorldGoal.
            if (LivingWorldRules.fleesCreeper(type))
                mob.getGoalSelector().addGoal(1, new LivingWorldGoal(mob, true));
            // Farm animals get this goal at priority 5 and all other matches at priority 2, so for
            // farm animals it ranks below the combat and flee goals.
            if (LivingWorldRules.investigatesNoise(type)
                    || LivingWorldRules.farmAnimal(type)
                    || EchoDecoy.supports(mob))
                mob.getGoalSelector().addGoal(LivingWorldRules.farmAnimal(type) ? 5 : 2, new LivingWorldGoal(mob));
            // Needs both the farm rule and a real Animal, since FarmRoutineGoal takes an Animal;
            // priority 7 makes it the weakest of the added goals.
            if (LivingWorldRules.farmAnimal(type) && mob instanceof Animal animal)
                mob.getGoalSelector().addGoal(7, new FarmRoutineGoal(animal));
        }
        // While game time is below phantomExposedUntil, the mob stops pathing, keeps only a -0.03
        // downward drift if airborne, and skips the vanilla AI step. With a deadline of 1000, time
        // 990 freezes the mob and time 1000 releases it.
        if (mob.level().getGameTime() < forest$life.phantomExposedUntil) {
            mob.getNavigation().stop();
            mob.setDeltaMovement(0, mob.onGround() ? 0 : -0.03D, 0);
            ci.cancel();
        }
    }

    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void forest$huntRest(LivingEntity target, CallbackInfo ci) {
        Mob mob = (Mob) (Object) this;
        // A bell-assigned golem refuses any target its home does not permit, even during
        // retaliation.
        if (target != null && mob instanceof IronGolem guard && BellGuardHome.assigned(guard)
                && !BellGuardHome.permitsTarget(guard, target)) { ci.cancel(); return; }
        // The target is allowed outright when it is cleared, when no hunt rest remains, for tamed
        // pets, or when it is the mob's last attacker, so the rest never blocks retaliation.
        if (target == null || forest$livingWorld().remainingHuntRest(mob.level().getGameTime()) == 0
                || (mob instanceof TamableAnimal pet && pet.isTame()) || mob.getLastHurtByMob() == target) return;
        // During a hunt rest, only attacker and target pairs that naturalPrey matches are
        // cancelled; other targets still go through.
        if (LivingWorldRules.naturalPrey(
                BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString(),
                BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString())) ci.cancel();
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$saveRest(ValueOutput output, CallbackInfo ci) {
        forest$livingWorld();
        Mob mob = (Mob) (Object) this;
        InfestationEmergence.save(mob, output);
        // Saves the ticks left rather than the absolute deadline; the load hook adds them to that
        // world's current game time.
        int remaining = forest$life.remainingHuntRest(mob.level().getGameTime());
        // A rest that is zero or expired writes nothing, and the reader then defaults to 0.
        if (remaining > 0) output.putInt("forest_hunt_rest_214", remaining);
        if (forest$life.bedHome != null)
            output.store("forest_bed_home_214", GlobalPos.CODEC, forest$life.bedHome);
        if (forest$life.bellHome != null)
            output.store("forest_bell_home_216", GlobalPos.CODEC, forest$life.bellHome);
        if (forest$life.bellController != null)
            output.store("forest_bell_controller_216", UUIDUtil.CODEC, forest$life.bellController);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$readRest(ValueInput input, CallbackInfo ci) {
        forest$livingWorld();
        // Clears the pose on load so a stale pose is not resumed.
        LivingWorldPose.clear((Mob) (Object) this);
        InfestationEmergence.load((Mob) (Object) this, input);
        forest$life.restoreHuntRest(input.getIntOr("forest_hunt_rest_214", 0),
                ((Mob) (Object) this).level().getGameTime());
        // Missing keys become null, which overwrites any value already held in memory.
        forest$life.bedHome = input.read("forest_bed_home_214", GlobalPos.CODEC).orElse(null);
        forest$life.bellHome = input.read("forest_bell_home_216", GlobalPos.CODEC).orElse(null);
        forest$life.bellController = input.read("forest_bell_controller_216",
                UUIDUtil.CODEC).orElse(null);
    }
}
