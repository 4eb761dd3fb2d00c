// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB a : boxes) b = b.minmax(a);
        return b;
    }

    public double min(Direction.Axis axis) {
        return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis);
    }

    public double max(Direction.Axis axis) {
        return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis);
    }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>();
        for (AABB a : boxes) moved.add(a.move(dx, dy, dz));
        return new VoxelShape(moved);
    }

    public VoxelShape move(Vec3 v) {
        return move(v.x, v.y, v.z);
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB a : boxes) consumer.consume(a.minX, a.minY, a.minZ, a.maxX, a.maxY, a.maxZ);
    }

    public VoxelShape optimize() {
        // This returns the same shape unchanged, where Minecraft rebuilds it with its boxes
        // merged.
        return this;
    }

    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB a : boxes) {
            Optional<Vec3> hit = a.move(pos).clip(from, to);
            if (hit.isPresent() && hit.get().distanceToSqr(from) < bestDist) {
                bestDist = hit.get().distanceToSqr(from);
                // The inside flag is always false here. Minecraft returns a hit marked inside,
                // just past the start, when the ray starts within the shape.
                best = new BlockHitResult(hit.get(), faceAt(a.move(pos), hit.get(), to.subtract(from)), pos, false);
            }
        }
        return best;
    }

    /** The face of the box the ray enters at the point: the one whose plane the point lies on, facing against the ray. */
    private static Direction faceAt(AABB box, Vec3 at, Vec3 d) {
        double e = 1.0E-7;
        if (d.x > 0 && Math.abs(at.x - box.minX) < e) return Direction.WEST;
        if (d.x < 0 && Math.abs(at.x - box.maxX) < e) return Direction.EAST;
        if (d.y > 0 && Math.abs(at.y - box.minY) < e) return Direction.DOWN;
        if (d.y < 0 && Math.abs(at.y - box.maxY) < e) return Direction.UP;
        if (d.z > 0 && Math.abs(at.z - box.minZ) < e) return Direction.NORTH;
        if (d.z < 0 && Math.abs(at.z - box.maxZ) < e) return Direction.SOUTH;
        return faceAgainst(d);
    }

    private static Direction faceAgainst(Vec3 d) {
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ax >= ay && ax >= az) return d.x > 0 ? Direction.WEST : Direction.EAST;
        if (ay >= az) return d.y > 0 ? Direction.DOWN : Direction.UP;
        return d.z > 0 ? Direction.NORTH : Direction.SOUTH;
    }
}
