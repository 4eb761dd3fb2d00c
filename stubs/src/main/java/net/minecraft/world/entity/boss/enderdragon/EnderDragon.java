// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon: the ender dragon with its parts, phase manager and fight.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EnderDragon extends Mob implements Enemy {
    public int dragonDeathTime;
    public final EnderDragonPart head = new EnderDragonPart(this, "head", 1.0F, 1.0F);
    public final EnderDragonPart body = new EnderDragonPart(this, "body", 5.0F, 3.0F);
    private final EnderDragonPart[] subEntities = new EnderDragonPart[] {head, new EnderDragonPart(this, "neck", 3.0F, 3.0F), body,
        new EnderDragonPart(this, "tail", 2.0F, 2.0F), new EnderDragonPart(this, "tail", 2.0F, 2.0F), new EnderDragonPart(this, "tail", 2.0F, 2.0F),
        new EnderDragonPart(this, "wing", 4.0F, 2.0F), new EnderDragonPart(this, "wing", 4.0F, 2.0F)};
    private final EnderDragonPhaseManager phaseManager = new EnderDragonPhaseManager(this);
    private EndDragonFight dragonFight;
    private BlockPos fightOrigin = BlockPos.ZERO;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        if (level instanceof ServerLevel server && server.getDragonFight() != null) {
            dragonFight = server.getDragonFight();
            dragonFight.updateDragon(this);
        }
    }

    /** The game's dragon: 200 health. */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, 200.0);
    }

    /** The death lasts 200 ticks, the dragon rising and turning; then the fight hears of the kill and the dragon is gone. */
    @Override
    protected void tickDeath() {
        dragonDeathTime++;
        move(MoverType.SELF, new Vec3(0.0, 0.1, 0.0));
        setYRot(getYRot() + 20.0F);
        if (dragonDeathTime == 200 && level() instanceof ServerLevel) {
            if (dragonFight != null) dragonFight.setDragonKilled(this);
            remove(RemovalReason.KILLED);
        }
    }

    public EnderDragonPart[] getSubEntities() {
        return subEntities;
    }

    public EnderDragonPhaseManager getPhaseManager() {
        return phaseManager;
    }

    public boolean hurt(ServerLevel level, EnderDragonPart part, DamageSource source, float amount) {
        return hurtServer(level, source, part == head ? amount : amount / 4.0F + Math.min(amount, 1.0F));
    }

    public EndDragonFight getDragonFight() {
        return dragonFight;
    }

    public void setDragonFight(EndDragonFight value) {
        this.dragonFight = value;
    }

    public BlockPos getFightOrigin() {
        return fightOrigin;
    }

    public void setFightOrigin(BlockPos value) {
        this.fightOrigin = value;
    }

    private boolean checkWalls(ServerLevel level, AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ), Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
            if (!level.getBlockState(pos).isAir()) return true;
        }
        return false;
    }

    /** The dragon's AI step: it heads for its current phase's fly target, when the phase has one, and sits still while it sits; a landing dragon that reached its perch sits (flaming). Its parts follow it. */
    @Override
    public void aiStep() {
        super.aiStep();
        // A dying dragon no longer flies its phases.
        if (isDeadOrDying()) return;
        DragonPhaseInstance phase = phaseManager.getCurrentPhase();
        Vec3 target = phase.getFlyTargetLocation();
        if (target != null) setDeltaMovement(target.subtract(position()).normalize().scale(Math.min(0.6, target.distanceTo(position()))));
        else setDeltaMovement(Vec3.ZERO);
        if (phase.getPhase() == EnderDragonPhase.LANDING && target != null && target.distanceToSqr(position()) < 1.0) phaseManager.setPhase(EnderDragonPhase.SITTING_FLAMING);
        placeParts();
    }

    /** The dragon flies: it moves by its velocity, with no gravity. */
    @Override
    public void travel(Vec3 input) {
        move(MoverType.SELF, getDeltaMovement());
    }

    /** The parts sit around the body along the dragon's heading: head and neck ahead, tail behind, wings aside. */
    private void placeParts() {
        Vec3 ahead = Vec3.directionFromRotation(0.0F, getYRot());
        Vec3 side = new Vec3(-ahead.z, 0.0, ahead.x);
        double[][] offsets = {{6.5, 1.0, 0.0}, {3.5, 0.5, 0.0}, {0.0, 0.0, 0.0}, {-3.5, 0.0, 0.0}, {-5.5, 0.0, 0.0}, {-7.5, 0.0, 0.0}, {0.0, 1.0, 4.5}, {0.0, 1.0, -4.5}};
        for (int i = 0; i < subEntities.length; i++) {
            Vec3 at = position().add(ahead.scale(offsets[i][0])).add(side.scale(offsets[i][2])).add(0.0, offsets[i][1], 0.0);
            subEntities[i].setPos(at.x, at.y, at.z);
        }
    }

    /** A dragon is hit through its parts, not its own box. */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }
}
