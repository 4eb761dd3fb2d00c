/*
 * Finds the trial room that holds a world position. It looks up the vanilla trial_chambers
 * structure there and searches its pieces for a single-pool piece using this mod's trial_rooms
 * templates. The template name chooses the kind, and the piece's position, rotation and bounds
 * form a Room. Room.pos then maps room-relative coordinates to world ones.
 */
package dev.braritec.rpg.industry.trial;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;

/** Identifies trial room pieces inside trial chambers. */
public final class TrialRooms {
    /**
     * The list index is the room kind, so 0 is relay, 1 circuit and 2 traverse; template names
     * missing from this list are not rooms.
     */
    public static final List<String> NAMES = List.of("relay", "circuit", "traverse");

    public record Room(int kind, BlockPos origin, Rotation rotation, BoundingBox bounds) {
        public BlockPos pos(int x, int y, int z) {
            // Rotates about the piece origin before offsetting; with CLOCKWISE_90, (5, 3, 3)
            // becomes (-3, 3, 5) relative to origin.
            return new BlockPos(x, y, z).rotate(rotation).offset(origin);
        }

        public BlockPos desk() {
            return pos(5, 3, 3);
        }

        /**
         * Identifies one room instance by its kind, packed origin and rotation.
         */
        public String key() {
            return kind + ":" + origin.asLong() + ":" + rotation;
        }
    }

    public static Room find(ServerLevel l, BlockPos q) {
        // Returns null for unloaded positions without consulting structures.
        if (!l.hasChunkAt(q)) return null;
        ResourceKey<Structure> key = ResourceKey.create(Registries.STRUCTURE,
            Identifier.withDefaultNamespace("trial_chambers"));
        StructureStart s = l.structureManager().getStructureWithPieceAt(q, h -> h.is(key));
        // An invalid start means no trial chamber covers the position.
        if (!s.isValid()) return null;
        for (var p : s.getPieces()) if (p instanceof PoolElementStructurePiece piece
                && p.getBoundingBox().isInside(q)
                && piece.getElement() instanceof SinglePoolElement e) {
            Identifier id = e.getTemplateLocation();
            if (id != null && id.getNamespace().equals("braritec_rpg")
                    && id.getPath().startsWith("trial_rooms/")) {
                // Anything after the prefix that isn't a listed name gives -1 and is skipped.
                int kind = NAMES.indexOf(id.getPath().substring("trial_rooms/".length()));
                if (kind >= 0)
                    return new Room(kind, piece.getPosition(), piece.getRotation(), p.getBoundingBox());
            }
        }
        return null;
    }

    private TrialRooms() {}
}
