/*
 * Static hub between the base features and a pluggable Backend that stores bases and performs
 * maintenance and role edits. Calls go through the static methods, which first send practice
 * players and practice bases to AcademyPractice and otherwise forward to the installed backend.
 * View is the read-only picture of one base that callers such as the panel work from.
 */
package dev.braritec.rpg.permissions;

import dev.braritec.rpg.tutorial.AcademyPractice;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Platform seam for protected-base maintenance and administration. */
public final class BasePlatform {
    /**
     * Read-only picture of one base: owner, expiry, whether it is active, inclusive X/Z bounds,
     * member masks and a siege text.
     */
    public record View(BlockPos beacon, UUID owner, long expires, boolean active, int minX, int maxX,
                       int minZ, int maxZ, Map<UUID, Integer> members, Component siege) {
        /**
         * Copies the member map and the siege text, so later changes to the caller's objects do
         * not reach the view.
         */
        public View { beacon = beacon.immutable(); members = Map.copyOf(members); siege = siege.copy(); }
        public View(BlockPos beacon, UUID owner, long expires, boolean active, int minX, int maxX, int minZ,
                int maxZ, Map<UUID, Integer> members, String siege) { this(beacon, owner, expires, active, minX, maxX, minZ, maxZ, members, Component.literal(siege)); }
        /**
         * The owner always has mask 7 (every role); anyone without an entry has 0.
         */
        public int mask(UUID actor) { return owner.equals(actor) ? 7 : members.getOrDefault(actor, 0); }
        /**
         * Checks X and Z only, ends included; height never matters.
         */
        public boolean contains(BlockPos pos) { return pos.getX() >= minX && pos.getX() <= maxX && pos.getZ() >= minZ && pos.getZ() <= maxZ; }
    }

    public interface Backend {
        View at(ServerLevel level, BlockPos pos, boolean expired);
        /**
         * Looks up territory by calling at with the flag set to false.
         */
        default View territory(ServerLevel level, BlockPos pos) { return at(level, pos, false); }
        boolean edit(ServerPlayer player, BlockPos pos, UUID target, int expected, int next);
        Component maintain(ServerPlayer player, BlockPos pos);
        long duration(ItemStack stack);
        long maximum(ServerLevel level);
    }

    /**
     * Static and shared by all callers; at() returns null while no backend is installed.
     */
    private static Backend backend;
    /**
     * A null backend is refused at once with requireNonNull.
     */
    public static void install(Backend value) { backend = Objects.requireNonNull(value); }
    public static Backend get() { return backend; }

    /** Practice always costs one; outside practice, creative players pay nothing. */
    public static int maintenanceCost(ServerPlayer player) { return AcademyPractice.active(player) ? 1 : player.isCreative() ? 0 : 1; }
    /** In the lighthouse practice scene the held material sets the ceiling; otherwise the backend does. */
    public static long maximum(ServerPlayer player) { return AcademyPractice.scene(player, "faro") ? backend.duration(player.getMainHandItem()) : backend.maximum(player.level()); }

    /** Practice bases take precedence over the installed backend. */
    public static View at(ServerLevel level, BlockPos pos, boolean expired) {
        View training = AcademyPractice.base(level, pos, expired);
        // A practice base returned by the academy hides any real base at the same position.
        return training != null ? training : backend == null ? null : backend.at(level, pos, expired);
    }
    /** During practice, maintenance is handled by the academy instead of the backend. */
    public static Component maintain(ServerPlayer player, BlockPos baseRef) { return AcademyPractice.active(player) ? Component.literal(AcademyPractice.maintain(player, baseRef)) : backend.maintain(player, baseRef); }
    /**
     * During practice no edit reaches the backend and the result is always false.
     */
    public static boolean edit(ServerPlayer player, BlockPos baseRef, UUID target, int expected, int next) { return !AcademyPractice.active(player) && backend.edit(player, baseRef, target, expected, next); }

    private BasePlatform() { }
}
