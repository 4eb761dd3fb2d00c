/*
 * A skeleton summoned for one owner. It stays only while Necromancy.active reports it active;
 * otherwise it is removed through Necromancy.finish. Its own fighting, targeting, looting, riding,
 * freezing and interaction are all switched off, and its only goal is floating, so its movement
 * comes from Necromancy.drive during the server AI step. Death also routes to finish, with no
 * drops or experience.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.permissions.PermissionActors;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class BoneGuardian extends Skeleton implements OwnableEntity {
    private final UUID owner;

    public BoneGuardian(ServerLevel level, UUID owner) {
        super(EntityTypes.SKELETON, level);
        this.owner = owner;
        this.setCanPickUpLoot(false);
        this.setPersistenceRequired();
        this.skipDropExperience();
    }

    public UUID owner() {
        return this.owner;
    }

    @Override
    public EntityReference<LivingEntity> getOwnerReference() {
        return EntityReference.of(this.owner);
    }

    public boolean isPreventingPlayerRest(ServerLevel level, Player player) {
        return false;
    }

    public boolean canUsePortal(boolean passengers) {
        return false;
    }

    @Override
    public boolean startRiding(Entity vehicle, boolean force, boolean broadcast) {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage traced to a player needs both that player and the owner to be online. It lands
        // only when the owner personally dealt it or when ArtifactRuntime.enemy holds between the
        // two. For example, the owner striking the guardian goes through, while a hit from an
        // online player who is not an enemy is refused.
        UUID actorId = PermissionActors.owner(source);
        if (actorId != null) {
            ServerPlayer actor = level.getServer().getPlayerList().getPlayer(actorId);
            ServerPlayer creator = level.getServer().getPlayerList().getPlayer(this.owner);
            if (actor == null || creator == null
                    || (actor != creator || source.getEntity() != creator)
                    && !ArtifactRuntime.enemy(actor, creator)) {
                return false;
            }
        } else if (source.getEntity() instanceof Mob mob && !(mob instanceof Monster)) {
            return false;
        }
        return super.hurtServer(level, source, amount);
    }

    protected void registerGoals() { this.goalSelector.addGoal(0, new FloatGoal(this)); }
    public void reassessWeaponGoal() {}
    public void performRangedAttack(LivingEntity target, float power) {}
    @Override public boolean doHurtTarget(ServerLevel level, Entity target) { return false; }
    /**
     * The target is always cleared, so nothing set as this guardian's target sticks.
     */
    @Override public void setTarget(LivingEntity target) { super.setTarget(null); }
    /**
     * Instead of vanilla despawn rules, an inactive guardian is finished.
     */
    @Override public void checkDespawn() { if (!Necromancy.active(this)) Necromancy.finish(this); }
    public boolean canFreeze() { return false; }
    public void startFreezeConversion(int ticks) {}
    public boolean wantsToPickUp(ServerLevel level, ItemStack stack) { return false; }
    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.FAIL; }
    protected void customServerAiStep(ServerLevel level) { Necromancy.drive(this); }

    @Override
    public void tick() {
        // Only the server checks activity. Returning early skips the vanilla tick for a guardian
        // that is being finished.
        if (!this.level().isClientSide() && !Necromancy.active(this)) {
            Necromancy.finish(this);
            return;
        }
        super.tick();
    }

    /**
     * Vanilla death handling is skipped entirely, so cleanup is left to Necromancy.finish.
     */
    public void die(DamageSource source) {
        Necromancy.finish(this);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {}
    protected void dropEquipment(ServerLevel level) {}
    protected void dropExperience(ServerLevel level, Entity responsible) {}
}
