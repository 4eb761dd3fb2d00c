/*
 * Marks a fished item entity with a tag holding the owner's UUID and an expiry game time, then
 * pulls it toward that owner on every tick while the checks hold. caught writes the tag and wears
 * the rune; tick parses the tag back and removes it when a check or the parse fails, ending the
 * pull for good.
 */
package dev.braritec.rpg.industry.mastery;

import dev.braritec.rpg.industry.living.LivingTools;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** A runa conduz somente a captura vinculada; item comum do mundo não é tocado. */
public final class WorkFishingCatch {
    private static final String PREFIX = "forest_work_catch:";

    public static void caught(net.minecraft.server.level.ServerPlayer owner, net.minecraft.world.entity.item.ItemEntity item) {
        var rune = WorkRunes.bound(owner, WorkRunes.Kind.COLLECTION, dev.braritec.rpg.profession.Profession.FISHING);
        if (rune == null) return;
        // The 100-tick window is measured on overworld time, the same clock tick compares against.
        long until = owner.level().getServer().overworld().getGameTime() + 100L;
        item.entityTags().add(PREFIX + owner.getUUID() + ":" + until);
        WorkRunes.wear(owner, rune);
    }

    public static void tick(net.minecraft.world.entity.item.ItemEntity item) {
        if (!(item.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        String tag = item.entityTags().stream().filter(t -> t.startsWith(PREFIX)).findFirst().orElse(null);
        if (tag == null) return;
        try {
            // The limit of 2 splits at the first colon, which ends the UUID because UUID text uses
            // hyphens, not colons.
            String[] fields = tag.substring(PREFIX.length()).split(":", 2);
            if (fields.length != 2) { item.entityTags().remove(tag); return; }
            var owner = level.getServer().getPlayerList().getPlayer(UUID.fromString(fields[0]));
            long until = Long.parseLong(fields[1]);
            // 1024.0 is a squared distance, so the pull stops beyond 32 blocks; any failed check
            // removes the tag.
            if (owner == null || owner.level() != level || !owner.isAlive()
                || until < level.getServer().overworld().getGameTime()
                || owner.distanceToSqr(item) > 1024.0
                || !owner.hasLineOfSight(item)
                || WorkRunes.bound(owner, WorkRunes.Kind.COLLECTION, dev.braritec.rpg.profession.Profession.FISHING) == null
                || !LivingTools.access(owner, item.blockPosition(), false)) {
                item.entityTags().remove(tag);
                return;
            }
            Vec3 delta = owner.position().add(0.0, 0.25, 0.0).subtract(item.position());
            // Within about 0.89 blocks of the point 0.25 above the owner's feet, the item is left
            // alone.
            if (delta.lengthSqr() < 0.8) return;
            // Keeps 85% of the current velocity and adds 0.045 toward the owner, then caps the
            // speed at 0.36, since 0.1296 is 0.36 squared.
            Vec3 motion = item.getDeltaMovement().scale(0.85).add(delta.normalize().scale(0.045));
            if (motion.lengthSqr() > 0.1296) {
                motion = motion.normalize().scale(0.36);
            }
            item.setDeltaMovement(motion);
        } catch (IllegalArgumentException invalid) { item.entityTags().remove(tag); }
    }
    private WorkFishingCatch() {}
}
