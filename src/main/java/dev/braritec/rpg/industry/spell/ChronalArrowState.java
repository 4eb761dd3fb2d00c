/*
 * Holds the chronomancy data one arrow carries: a weakly held caster, an immutable focus position,
 * an until time and a config. It also has mutable checked, factor and ended fields for code in
 * this package.
 */
package dev.braritec.rpg.industry.spell;

import java.lang.ref.WeakReference;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class ChronalArrowState {
    final WeakReference<ServerPlayer> actor;
    final BlockPos focus;
    final long until;
    final ChronomancyConfig config;
    long checked = Long.MIN_VALUE;
    double factor = 1;
    boolean ended;

    /**
     * Starts already ended, with no caster, focus or config.
     */
    public ChronalArrowState() {
        this.actor = new WeakReference<>(null);
        this.focus = null;
        this.until = 0L;
        this.config = null;
        this.ended = true;
    }

    ChronalArrowState(ServerPlayer actor, BlockPos focus, long until, ChronomancyConfig config) {
        this.actor = new WeakReference<>(actor);
        this.focus = focus.immutable();
        this.until = until;
        this.config = config;
    }
}
