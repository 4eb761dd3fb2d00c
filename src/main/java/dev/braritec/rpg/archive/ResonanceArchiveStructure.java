/*
 * Decides whether a table position forms a valid archive for a player and, if so, what area it
 * covers. The checks run in a fixed order: a beacon directly below, the beacon passing
 * BeaconClaimService checks with at least four pyramid levels, a claim at the table owned by that
 * beacon and authorizing the player, then an obsidian ring on the table's layer. The first failing
 * check is returned with a null boundary and claim. On success the ring search supplies the
 * ArchiveBoundary that the archive state stores.
 */
package dev.braritec.rpg.archive;

import dev.braritec.rpg.territory.BeaconClaim;
import dev.braritec.rpg.territory.BeaconClaimService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ResonanceArchiveStructure {
    private ResonanceArchiveStructure() {
    }

    /**
     * Block and claim checks come first, so the costly ring search, up to 49 rings, runs only for
     * an otherwise valid setup.
     */
    public static Validation validate(ServerPlayer player, BlockPos tablePos) {
        ServerLevel level = player.level();
        BlockPos beaconPos = tablePos.below();
        if (!level.getBlockState(beaconPos).is(Blocks.BEACON)) {
            return Validation.failure(Status.BEACON_DIRECTLY_BELOW);
        }
        if (!BeaconClaimService.validBeacon(level, beaconPos)) {
            return Validation.failure(Status.ACTIVE_BEACON_REQUIRED);
        }
        if (BeaconClaimService.pyramidLevels(level, beaconPos) < 4) {
            return Validation.failure(Status.LEVEL_FOUR_REQUIRED);
        }
        BeaconClaim claim = BeaconClaimService.activeClaim(level, tablePos);
        // The claim covering the table must belong to this very beacon, not to another claim that
        // also covers the position.
        if (claim == null || !claim.beaconPos().equals(beaconPos)) {
            return Validation.failure(Status.OWNED_CLAIM_REQUIRED);
        }
        if (!claim.isAuthorized(player.getUUID())) {
            return Validation.failure(Status.NOT_AUTHORIZED);
        }
        ArchiveBoundary boundary = findBoundary(level, tablePos);
        if (boundary == null) {
            return Validation.failure(Status.OBSIDIAN_PERIMETER_REQUIRED);
        }
        return new Validation(Status.VALID, boundary, claim);
    }

    // Picks the smallest valid perimeter ring centered on the table
    private static ArchiveBoundary findBoundary(ServerLevel level, BlockPos center) {
        // Tries every half-extent from 4 to 10 on each axis, which is 49 combinations. Each box
        // spans the table layer up to seven blocks above. The strict comparison keeps the earlier
        // candidate on equal area, which is the one with the smaller halfX.
        ArchiveBoundary best = null;
        for (int halfX = 4; halfX <= 10; halfX++) {
            for (int halfZ = 4; halfZ <= 10; halfZ++) {
                if (!validRing(level, center, halfX, halfZ)) {
                    continue;
                }
                ArchiveBoundary candidate = new ArchiveBoundary(
                        center.offset(-halfX, 0, -halfZ),
                        center.offset(halfX, 7, halfZ)
                );
                if (best == null || candidate.width() * candidate.depth()
                        < best.width() * best.depth()) {
                    best = candidate;
                }
            }
        }
        return best;
    }

    // Obsidian edges with crying obsidian at the four corners
    private static boolean validRing(ServerLevel level, BlockPos center, int halfX, int halfZ) {
        // Checks the north and south rows at full length, treating the ends as corners. With halfX
        // and halfZ both 4, each row runs from x -4 to 4, giving 9 blocks.
        for (int x = -halfX; x <= halfX; x++) {
            if (!validPerimeterBlock(level, center.offset(x, 0, -halfZ), Math.abs(x) == halfX)) {
                return false;
            }
            if (!validPerimeterBlock(level, center.offset(x, 0, halfZ), Math.abs(x) == halfX)) {
                return false;
            }
        }
        // Checks the west and east columns, leaving out the corners already covered by the rows.
        // For a 9 by 9 ring that is 7 blocks each, so 2×9 + 2×7 = 32 blocks in all.
        for (int z = -halfZ + 1; z < halfZ; z++) {
            if (!validPerimeterBlock(level, center.offset(-halfX, 0, z), false)) {
                return false;
            }
            if (!validPerimeterBlock(level, center.offset(halfX, 0, z), false)) {
                return false;
            }
        }
        return true;
    }

    private static boolean validPerimeterBlock(ServerLevel level, BlockPos pos, boolean corner) {
        // A perimeter block in an unloaded chunk fails the ring instead of being read.
        if (!level.isLoaded(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        return corner ? state.is(Blocks.CRYING_OBSIDIAN) : state.is(Blocks.OBSIDIAN);
    }

    /**
     * Each status carries the translation key used to report the result.
     */
    public enum Status {
        VALID("archive.braritec_rpg.status.valid"),
        BEACON_DIRECTLY_BELOW("archive.braritec_rpg.status.beacon_below"),
        ACTIVE_BEACON_REQUIRED("archive.braritec_rpg.status.beacon_active"),
        LEVEL_FOUR_REQUIRED("archive.braritec_rpg.status.beacon_level_four"),
        OWNED_CLAIM_REQUIRED("archive.braritec_rpg.status.claim_required"),
        NOT_AUTHORIZED("archive.braritec_rpg.status.not_authorized"),
        OBSIDIAN_PERIMETER_REQUIRED("archive.braritec_rpg.status.perimeter");

        private final String translationKey;

        Status(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    /**
     * boundary and claim are non-null only when status is VALID.
     */
    public record Validation(Status status, ArchiveBoundary boundary, BeaconClaim claim) {
        public static Validation failure(Status status) {
            return new Validation(status, null, null);
        }

        public boolean valid() {
            return status == Status.VALID;
        }
    }
}
