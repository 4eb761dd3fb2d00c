// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon: the ender dragon with its parts, phase manager and fight.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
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

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (dragonFight != null) dragonFight.setDragonKilled(this);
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

    public void setFightOrigin(BlockPos value) {
        this.fightOrigin = value;
    }

    private boolean checkWalls(ServerLevel level, AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ), Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
            if (!level.getBlockState(pos).isAir()) return true;
        }
        return false;
    }

    /** The dragon's AI step: it heads for its current phase's fly target, when the phase has one. */
    @Override
    public void aiStep() {
        super.aiStep();
        Vec3 target = phaseManager.getCurrentPhase().getFlyTargetLocation();
        if (target != null) setDeltaMovement(target.subtract(position()).normalize().scale(0.6));
    }
}
