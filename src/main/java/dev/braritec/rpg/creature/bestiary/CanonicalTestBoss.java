/*
 * Checks boss profiles before spawning and keeps a test Ender Dragon tied to its spawn point.
 * preflight requires the player to be able to build throughout an arena box around the center. The
 * box's floor must be sturdy, its upper blocks free of collisions, and for aquatic profiles filled
 * with water. A dragon additionally needs the End, no living dragon within 160 blocks and every
 * chunk within 80 blocks loaded. prepare clears the dragon's fight link and stores its origin in a
 * tag, and dragonTick reads that tag back and discards the dragon once it strays or its conditions
 * lapse.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.industry.forging.MobEggCatalog;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CanonicalTestBoss {
    public static final String DRAGON = "forest_canonical_dragon_origin:";

    private CanonicalTestBoss() {
    }

    /**
     * Null and non-boss definitions pass. The box spans the center ± radius horizontally and runs
     * from one block below the center through height - 1 above it. Example: an ordinary boss gets
     * a 13×13 box covering y-1 to y+4. A dragon gets 65×65 covering y-1 to y+23.
     */
    public static boolean preflight(ServerPlayer player, BlockPos center, CanonicalProfiles.Definition definition) {
        if (definition == null || !definition.boss()) {
            return true;
        }
        boolean dragon = definition.entity().equals("minecraft:ender_dragon");
        boolean water = water(definition);
        int radius = dragon ? 32 : 6;
        int height = dragon ? 24 : definition.entity().equals("minecraft:wither") ? 10 : 5;
        if (dragon && (player.level().dimension() != Level.END
                || player.level().getEntitiesOfClass(EnderDragon.class, new AABB(center).inflate(160.0), Entity::isAlive).size() > 0
                || !loadedDragonRing(player.level(), center))) {
            player.sendOverlayMessage(MobEggCatalog.text("dragon_arena"));
            return false;
        }
        // Every block must be loaded, interactable and buildable by the player, and
        // FortificationHooks must be ready. The first failure shows an overlay message and aborts.
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-radius, -1, -radius), center.offset(radius, height - 1, radius))) {
            if (!player.level().hasChunkAt(p) || !player.level().mayInteract(player, p)
                    || !CreatureAccess.allows(player.level(), p, player.getUUID())
                    || !FortificationHooks.ready() || !FortificationHooks.get().build(player, p)) {
                return fail(player, dragon ? "dragon_arena" : water ? "water_arena" : "arena");
            }
            BlockState state = player.level().getBlockState(p);
            if (p.getY() == center.getY() - 1) {
                if (!state.isFaceSturdy(player.level(), p, Direction.UP)) {
                    // On terrain failures the water key takes precedence over the dragon key, the
                    // reverse of the order used for permission failures above.
                    return fail(player, water ? "water_arena" : dragon ? "dragon_arena" : "arena");
                }
            } else if (!state.getCollisionShape(player.level(), p).isEmpty()
                    || water && !player.level().getFluidState(p).is(FluidTags.WATER)) {
                return fail(player, water ? "water_arena" : dragon ? "dragon_arena" : "arena");
            }
        }
        return true;
    }

    /**
     * A null definition is never aquatic. Otherwise a WATER context, an ocean_ habitat, either
     * guardian id, or any mount ending in nautilus makes it aquatic.
     */
    public static boolean water(CanonicalProfiles.Definition definition) {
        return definition != null && (definition.context().equals("WATER")
                || definition.habitat().startsWith("ocean_")
                || definition.entity().equals("minecraft:elder_guardian")
                || definition.entity().equals("minecraft:guardian")
                || definition.mounts().stream().anyMatch(m -> m.endsWith("nautilus")));
    }

    private static boolean fail(ServerPlayer player, String key) {
        player.sendOverlayMessage(MobEggCatalog.text(key));
        return false;
    }

    /**
     * Shifting by 4 converts block coordinates to chunk coordinates. Example: origin x = 100
     * covers chunk x from 20>>4 = 1 to 180>>4 = 11. getChunkNow does not load chunks, so any chunk
     * not already loaded fails the check.
     */
    private static boolean loadedDragonRing(ServerLevel level, BlockPos origin) {
        for (int x = (origin.getX() - 80) >> 4; x <= (origin.getX() + 80) >> 4; x++) {
            for (int z = (origin.getZ() - 80) >> 4; z <= (origin.getZ() + 80) >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only dragons in a creative context are prepared. The origin is packed with asLong so
     * dragonTick can rebuild it with BlockPos.of.
     */
    public static void prepare(Mob mob) {
        if (!(mob instanceof EnderDragon dragon) || !CreativeMobContexts.test(mob)) {
            return;
        }
        BlockPos origin = mob.blockPosition();
        dragon.setDragonFight(null);
        dragon.setFightOrigin(origin);
        mob.addTag(DRAGON + origin.asLong());
        CreativeMobContexts.temporary(mob, 6000);
    }

    /**
     * Returns true to let the dragon carry on, and false after discarding it. Dragons that are not
     * in a creative context, or not on a server level, are left alone.
     */
    public static boolean dragonTick(EnderDragon dragon) {
        if (!CreativeMobContexts.test(dragon) || !(dragon.level() instanceof ServerLevel level)) {
            return true;
        }
        dragon.setDragonFight(null);
        BlockPos origin = null;
        for (String tag : dragon.entityTags()) {
            if (!tag.startsWith(DRAGON)) {
                continue;
            }
            try {
                origin = BlockPos.of(Long.parseLong(tag.substring(DRAGON.length())));
            } catch (NumberFormatException invalid) {
                dragon.discard();
                return false;
            }
        }
        // 6400 is 80 squared, so the dragon must stay within 80 blocks of its origin's center,
        // keep the ring loaded and remain allowed for its owner. A missing tag leaves origin null
        // and fails the check.
        boolean valid = origin != null
                && !(dragon.position().distanceToSqr(Vec3.atCenterOf(origin)) > 6400.0)
                && loadedDragonRing(level, origin)
                && CreatureAccess.allows(level, dragon.blockPosition(), CreativeMobContexts.owner(dragon));
        if (valid) {
            return true;
        }
        UUID owner = CreativeMobContexts.owner(dragon);
        // The owner is told about the interruption only when online. The dragon is discarded
        // either way.
        ServerPlayer player = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
        if (player != null) {
            player.sendOverlayMessage(MobEggCatalog.text("dragon_interrupted"));
        }
        dragon.discard();
        return false;
    }
}
