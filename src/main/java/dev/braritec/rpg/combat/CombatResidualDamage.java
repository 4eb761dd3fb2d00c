/*
 * Records which player set a living entity on fire as a single entity tag, keeps the tag's tick
 * count in step with the fire, and later rebuilds ON_FIRE damage as an Origin that names that
 * player. meleeAccepted ignites the target and calls ignition, which writes the tag. fireChanged
 * and extinguished shrink or drop the tag as fire ticks fall. source reads the tag when burn
 * damage is dealt. All state lives in the entity's tags, so no separate map is kept.
 */
package dev.braritec.rpg.combat;

import dev.braritec.rpg.enchanting.RunicCombat;
import dev.braritec.rpg.enchanting.RunicEquipment;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

/** Conserves fire ownership so residual burn damage can be attributed to the igniting player. */
public final class CombatResidualDamage {
    /**
     * Tag marker prefix; the rest of a tag is a 36-character UUID, a colon at index 36, and a tick
     * count from 1 to 12000.
     */
    private static final String PREFIX = "forest_accepted_burn_v1:";

    /**
     * Burn damage source that credits a recorded player; invalid marks tags that could not be
     * read, and in that case playerId is null.
     */
    public static final class Origin extends DamageSource {
        private final java.util.UUID player;
        private final boolean invalid;
        private final net.minecraft.world.phys.Vec3 position;

        private Origin(DamageSource source, java.util.UUID player,
                net.minecraft.server.level.ServerPlayer online, boolean invalid) {
            // The causing entity is the online player or null, so an offline or rejected igniter
            // gives no attacker entity while playerId still names them.
            super(source.typeHolder(), source.getDirectEntity(), online);
            this.player = player;
            this.invalid = invalid;
            this.position = source.getSourcePosition();
        }
        public java.util.UUID playerId() { return player; }
        public boolean invalid() { return invalid; }
        /**
         * The three-argument super constructor takes no position, so the original source's
         * position is kept here and returned.
         */
        @Override public net.minecraft.world.phys.Vec3 getSourcePosition() {
            return position;
        }
    }

    /**
     * Records the igniting player only when this call lengthened the fire: fireBefore 40 with 80
     * ticks afterwards writes a tag ending in :80, while 80 before and 80 after writes nothing. A
     * negative fireBefore counts as 0.
     */
    public static void ignition(LivingEntity target, net.minecraft.world.entity.Entity observedSource,
            int fireBefore) {
        if (!(target.level() instanceof net.minecraft.server.level.ServerLevel)
                || !target.isOnFire()
                || target.getRemainingFireTicks() <= Math.max(0, fireBefore)) return;
        java.util.UUID player = CombatAttribution.playerId(observedSource);
        // Sources with no player, and players who ignite themselves, leave any existing marker
        // untouched.
        if (player == null || player.equals(target.getUUID()))
            return;
        int remaining = target.getRemainingFireTicks();
        if (remaining <= 0 || remaining > 12000) return;
        // Old markers are cleared first so that at most one exists, which both fireChanged and
        // source require.
        target.entityTags().removeIf(tag -> tag.startsWith(PREFIX));
        target.addTag(PREFIX + player + ":" + remaining);
    }

    public static void extinguished(net.minecraft.world.entity.Entity entity) {
        if (entity instanceof LivingEntity && !entity.level().isClientSide())
            entity.entityTags().removeIf(tag -> tag.startsWith(PREFIX));
    }

    /**
     * Lowers the marker's count by the number of ticks the fire lost: marker 100 with before 80
     * and after 60 gives 100 - 20 = 80, and the tag is replaced. A count at 0 or below removes the
     * tag.
     */
    public static void fireChanged(net.minecraft.world.entity.Entity entity,
            int before, int after) {
        if (!(entity instanceof LivingEntity) || entity.level().isClientSide())
            return;
        // Fire that ended, or a change that started from no fire, drops the marker.
        if (after <= 0 || before <= 0) {
            extinguished(entity);
            return;
        }
        // Growing fire is not charged to the recorded player, so the count is left as it is.
        if (after >= before) return;
        String selected = null;
        int remaining = 0;
        java.util.UUID player = null;
        for (String marker : entity.entityTags()) {
            if (!marker.startsWith(PREFIX)) continue;
            // A second marker makes ownership ambiguous, so nothing is changed.
            if (selected != null) return;
            selected = marker;
            String payload = marker.substring(PREFIX.length());
            try {
                // Length 38 is the shortest valid payload: 36 UUID characters, the colon, and one
                // digit.
                if (payload.length() < 38 || payload.charAt(36) != ':')
                    return;
                player = java.util.UUID.fromString(payload.substring(0, 36));
                remaining = Integer.parseInt(payload.substring(37));
                if (remaining < 1 || remaining > 12000) return;
            } catch (IllegalArgumentException invalid) { return; }
        }
        if (selected == null) return;
        remaining -= before - after;
        entity.removeTag(selected);
        if (remaining > 0)
            entity.addTag(PREFIX + player + ":" + remaining);
    }

    public static void meleeAccepted(LivingEntity target, DamageSource source,
            float accepted) {
        // Only a direct hit whose direct and causing entity are the same server player counts, so
        // projectiles and indirect damage never ignite here.
        if (accepted <= 0.0F || !RunicCombat.direct(source)
                || !(source.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
                || source.getDirectEntity() != player)
            return;
        // The stronger of the two action levels sets the burn length.
        int level = Math.max(RunicEquipment.actionLevel(player, "flame"),
                RunicEquipment.actionLevel(player, "fire_aspect"));
        if (level <= 0) return;
        // Fire ticks are read before igniting so ignition can tell whether this hit lengthened the
        // burn.
        int before = target.getRemainingFireTicks();
        target.igniteForSeconds(RunicCombat.fireSeconds(level));
        ignition(target, player, before);
    }

    /**
     * Returns the fallback unchanged unless it is server-side ON_FIRE damage that has not already
     * been wrapped. No marker gives the fallback. Several markers or any unreadable marker give an
     * invalid Origin with no player. A single valid marker on a burning target gives an Origin
     * naming that player.
     */
    public static DamageSource source(LivingEntity target, DamageSource fallback) {
        if (!fallback.is(DamageTypes.ON_FIRE) || fallback instanceof Origin
                || !(target.level() instanceof net.minecraft.server.level.ServerLevel level))
            return fallback;
        java.util.UUID player = null;
        int remaining = 0;
        boolean invalid = false;
        int markers = 0;
        for (String marker : target.entityTags()) {
            if (!marker.startsWith(PREFIX)) continue;
            markers++;
            String payload = marker.substring(PREFIX.length());
            try {
                if (payload.length() < 38 || payload.charAt(36) != ':')
                    throw new IllegalArgumentException("Invalid burn origin");
                java.util.UUID parsed = java.util.UUID.fromString(
                        payload.substring(0, 36));
                int value = Integer.parseInt(payload.substring(37));
                // An out-of-range count makes the result invalid but does not stop the scan.
                if (value < 1 || value > 12000) invalid = true;
                else { player = parsed; remaining = value; }
            } catch (IllegalArgumentException ignored) {
                invalid = true;
            }
        }
        if (markers == 0) return fallback;
        if (markers != 1 || invalid) return new Origin(fallback, null, null, true);
        // A marker left on an entity that no longer burns is stale, so it is cleared.
        if (!target.isOnFire()) {
            target.entityTags().removeIf(tag -> tag.startsWith(PREFIX));
            return fallback;
        }
        net.minecraft.server.level.ServerPlayer online = level.getServer()
                .getPlayerList().getPlayer(player);
        // Players that fail CombatAttribution.online are treated like offline ones.
        if (online != null && !CombatAttribution.online(online)) online = null;
        return new Origin(fallback, player, online, false);
    }

    private CombatResidualDamage() {}
}
