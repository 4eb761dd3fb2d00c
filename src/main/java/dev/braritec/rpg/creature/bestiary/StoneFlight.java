/*
 * Launches the stones a first-stone construct throws and keeps checking them in flight. launch
 * writes a payload into the thrown item's custom data. authority re-reads that payload together
 * with the live owner and returns the construct only if every check still holds. beforeTick and
 * impact both act on that result, either discarding the stone or dealing the construct's damage.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.TroopBudget;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

/**
 * Stones thrown by a first-stone construct. Each stone carries a snapshot of its thrower, creator,
 * launch point and expiry, and is checked against creature access before every tick and on impact.
 */
public final class StoneFlight {
    /**
     * Used both as the entity tag on the projectile and as the key of the payload inside the
     * item's custom data.
     */
    public static final String TAG = "forest_first_stone_v1";

    /**
     * Returns false and spawns nothing unless the construct is on a server level, has a creator,
     * has an active troop budget and passes the access check at its own position.
     */
    public static boolean launch(BestiaryConstruct source, net.minecraft.world.phys.Vec3 committed) {
        if (!(source.level() instanceof ServerLevel level)
                || source.creator() == null
                || !TroopBudget.active(source)
                || !CreatureAccess.allows(level, source.blockPosition(), source.creator())) {
            return false;
        }
        var stack = new ItemStack(Items.COBBLESTONE);
        var payload = new CompoundTag();
        payload.putString("source", source.getUUID().toString());
        payload.putString("creator", source.creator().toString());
        // The stone expires 24 ticks after launch, and authority rejects it after that.
        payload.putLong("until", level.getGameTime() + 24L);
        payload.putDouble("x", source.getX());
        payload.putDouble("y", source.getEyeY());
        payload.putDouble("z", source.getZ());
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(TAG, payload));
        // The projectile is a Snowball carrying the cobblestone stack and owned by the construct,
        // so authority can recover the source through getOwner.
        var stone = new net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball(
                level,
                source,
                stack
        );
        stone.addTag(TAG);
        // Aim slightly above the target and lift a little more with horizontal distance.
        var vector = committed.add(0.0, 0.9, 0.0).subtract(stone.position());
        // For a target 20 blocks away horizontally, the vertical component gains 0.3 on top of the
        // 0.9 raise. The stone flies at speed 1.1 with no inaccuracy.
        stone.shoot(vector.x, vector.y + vector.horizontalDistance() * 0.015, vector.z, 1.1F, 0.0F);
        return level.addFreshEntity(stone);
    }

    private static BestiaryConstruct authority(Snowball shell) {
        if (!(shell.level() instanceof ServerLevel level)
                || !(shell.getOwner() instanceof BestiaryConstruct source)
                || source.kind != BestiaryKind.FIRST_STONE
                || !source.isAlive()
                || source.creator() == null
                || source.level() != level
                || !TroopBudget.active(source)) {
            return null;
        }
        var payload = shell.getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .getCompoundOrEmpty(TAG);
        // Missing fields read as empty strings or -1, and these fail the comparisons. An expiry
        // more than 24 ticks ahead of now is rejected just like a past one.
        if (!source.getUUID().toString().equals(payload.getStringOr("source", ""))
                || !source.creator().toString().equals(payload.getStringOr("creator", ""))
                || level.getGameTime() > payload.getLongOr("until", -1L)
                || payload.getLongOr("until", -1L) > level.getGameTime() + 24L) {
            return null;
        }
        var start = new net.minecraft.world.phys.Vec3(
                payload.getDoubleOr("x", Double.NaN),
                payload.getDoubleOr("y", Double.NaN),
                payload.getDoubleOr("z", Double.NaN)
        );
        // Missing coordinates become NaN and fail the finite check. The stone may be at most 12
        // blocks (squared 144) from its launch point, and both the construct's position and the
        // stone's must pass the access check.
        if (!Double.isFinite(start.lengthSqr())
                || shell.position().distanceToSqr(start) > 144.0
                || !CreatureAccess.allows(level, source.blockPosition(), source.creator())
                || !CreatureAccess.allows(level, shell.blockPosition(), source.creator())) {
            return null;
        }
        return source;
    }

    public static boolean beforeTick(Snowball shell) {
        // Clients keep ticking without checks, and only the server validates and discards.
        if (shell.level().isClientSide()) return true;
        var source = authority(shell);
        var velocity = shell.getDeltaMovement();
        // A squared speed above 9 means more than 3 blocks per tick.
        if (source == null || velocity.lengthSqr() > 9.0) {
            shell.discard();
            return false;
        }
        // Check access at quarter steps along this tick's movement.
        for (var fraction = 0.0; fraction <= 1.0; fraction += 0.25) {
            if (!CreatureAccess.allows(
                    (ServerLevel) shell.level(),
                    BlockPos.containing(shell.position().add(velocity.scale(fraction))),
                    source.creator()
            )) {
                shell.discard();
                return false;
            }
        }
        return true;
    }

    public static void impact(Snowball shell, Entity hit) {
        var source = authority(shell);
        // authority returns null off the server, so the ServerLevel casts are only reached on a
        // server level. The damage is the construct kind's damage value, dealt as a mob attack
        // from the construct.
        if (source != null && hit instanceof LivingEntity victim && source.mayAttack(victim)
                && CreatureAccess.allows((ServerLevel) shell.level(), victim.blockPosition(), source.creator())) {
            victim.hurtServer(
                    (ServerLevel) shell.level(),
                    source.damageSources().mobAttack(source),
                    (float) source.kind.damage
            );
        }
    }

    private StoneFlight() {
    }
}
