/*
 * Deals damage on behalf of a player and records, for the current thread only, which player is
 * casting. Damage handlers can then call active(source) to tell whether a hit came from a spell.
 * hurt restores the previous marker afterward, so nested calls unwind correctly.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.industry.artifact.ArtifactRuntime;

import java.util.Arrays;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public final class SpellDamage {
    // Player whose spell is currently dealing damage on this thread.
    private static final ThreadLocal<ServerPlayer> ACTIVE = new ThreadLocal<>();

    /**
     * True only while hurt runs on this thread, and only when the source's entity is the same
     * object as the casting player.
     */
    public static boolean active(DamageSource source) { return ACTIVE.get() != null && source.getEntity() == ACTIVE.get(); }

    public static boolean hurt(ServerPlayer p, LivingEntity target, float amount) {
        var old = ACTIVE.get(); ACTIVE.set(p);
        try {
            var source = ArtifactRuntime.source(p, p);
            // The dragon is hurt through one of its parts: the sub-entity named body if there is
            // one, otherwise its head.
            if (target instanceof EnderDragon dragon)
                return dragon.hurt(p.level(), Arrays.stream(dragon.getSubEntities()).filter(x -> x.name.equals("body")).findFirst().orElse(dragon.head), source, amount);
            return target.hurtServer(p.level(), source, amount);
        } finally { if (old == null) ACTIVE.remove(); else ACTIVE.set(old); }
    }

    private SpellDamage() {}
}
