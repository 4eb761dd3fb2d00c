/*
 * Tints terrain quads toward a neighbouring block's colour wherever TerrainBlendRules reports a
 * transition. There are two apply overloads, one for vanilla quads written through a QuadInstance
 * and one for Fabric MutableQuadView, and both follow the same path. Each reads the mode from
 * TerrainBlendSettingsStore, finds tinted edges with collectEdgeTints, then rewrites each of the
 * four vertex colours through blendVertexColor. A per-thread Scratch holds the edge tints and
 * mutable positions. RENDERED_TRANSITION records whether any vertex changed until
 * resetRenderDiagnostics clears it, and refreshVisualSettings rebuilds compiled geometry so that a
 * new mode takes effect.
 */
package dev.braritec.rpg.client.terrain;

import com.mojang.blaze3d.vertex.QuadInstance;

import dev.braritec.rpg.visual.TerrainBlendMode;
import dev.braritec.rpg.visual.TerrainBlendRules;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3fc;

public final class TerrainBlendClient {
    /**
     * Each thread gets its own buffers, so calls on different threads never share the edge array
     * or positions, and nothing is allocated per quad.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);
    /**
     * Diagnostic flag: true once any vertex colour was actually changed since the last reset.
     */
    private static final AtomicBoolean RENDERED_TRANSITION = new AtomicBoolean();

    private TerrainBlendClient() {
    }

    public static void initialize() {
        // Reading the mode forces the store class to initialise, which loads the settings file now
        // rather than on the first quad.
        TerrainBlendSettingsStore.current();
    }

    public static void apply(
            BlockAndTintGetter level,
            BlockPos pos,
            BlockState state,
            BakedQuad quad,
            QuadInstance output) {
        TerrainBlendMode mode = TerrainBlendSettingsStore.current();
        Direction face = quad.direction();
        // Quads with no face, ineligible block states, or mode OFF are left untouched.
        if (mode == TerrainBlendMode.OFF || face == null || !TerrainBlendRules.isEligible(state)) {
            return;
        }
        Scratch scratch = SCRATCH.get();
        // Skips the vertex loop unless at least one edge has a visible transition.
        if (!collectEdgeTints(level, pos, state, face, scratch)) {
            return;
        }
        for (int vertex = 0; vertex < 4; vertex++) {
            Vector3fc point = quad.position(vertex);
            int before = output.getColor(vertex);
            int after = TerrainBlendRules.blendVertexColor(
                    before, mode, face, point.x(), point.y(), point.z(), scratch.edgeTints);
            // Only real changes are written and recorded, so a quad whose colours stay the same
            // does not set the diagnostic flag.
            if (after != before) {
                output.setColor(vertex, after);
                recordRenderedTransition();
            }
        }
    }

    public static void apply(
            BlockAndTintGetter level,
            BlockPos pos,
            BlockState state,
            MutableQuadView quad) {
        TerrainBlendMode mode = TerrainBlendSettingsStore.current();
        // Falls back to the light face when the quad has no nominal face; the quad is skipped only
        // when both are missing.
        Direction face = quad.nominalFace();
        if (face == null) {
            face = quad.lightFace();
        }
        if (mode == TerrainBlendMode.OFF || face == null || !TerrainBlendRules.isEligible(state)) {
            return;
        }
        Scratch scratch = SCRATCH.get();
        if (!collectEdgeTints(level, pos, state, face, scratch)) {
            return;
        }
        for (int vertex = 0; vertex < 4; vertex++) {
            int before = quad.color(vertex);
            int after = TerrainBlendRules.blendVertexColor(
                    before, mode, face, quad.x(vertex), quad.y(vertex), quad.z(vertex), scratch.edgeTints);
            if (after != before) {
                quad.color(vertex, after);
                recordRenderedTransition();
            }
        }
    }

    public static void refreshVisualSettings() {
        Minecraft client = Minecraft.getInstance();
        // Without a loaded level there is no geometry to rebuild.
        if (client.level == null) {
            return;
        }
        // Forces compiled geometry to be rebuilt so chunks are meshed again under the newly chosen
        // mode.
        client.levelRenderer.invalidateCompiledGeometry(
                client.level,
                client.options,
                client.gameRenderer.mainCamera(),
                client.getBlockColors());
    }

    public static boolean hasRenderedTransition() {
        return RENDERED_TRANSITION.get();
    }

    public static void resetRenderDiagnostics() {
        RENDERED_TRANSITION.set(false);
    }

    private static void recordRenderedTransition() {
        // Reading first avoids a compare-and-set write on every changed vertex once the flag is
        // already true.
        if (!RENDERED_TRANSITION.get()) {
            RENDERED_TRANSITION.compareAndSet(false, true);
        }
    }

    private static boolean collectEdgeTints(
            BlockAndTintGetter level,
            BlockPos pos,
            BlockState state,
            Direction face,
            Scratch scratch) {
        // -1 marks an edge with no tint; clearing first keeps values from this thread's previous
        // quad from leaking in.
        Arrays.fill(scratch.edgeTints, -1);
        boolean found = false;
        for (int index = 0; index < 4; index++) {
            // Looks at the block one step past each of the four edges in the face's plane.
            Direction edge = TerrainBlendRules.planeEdge(face, index);
            scratch.neighbour.setWithOffset(pos, edge);
            BlockState neighbour = level.getBlockState(scratch.neighbour);
            int tint = TerrainBlendRules.transitionTint(state, neighbour);
            if (tint == -1) {
                continue;
            }
            // A tint counts only if the neighbour's own face in the same direction would be drawn,
            // judged against the block in front of that neighbour; a covered neighbour face
            // contributes no edge.
            scratch.front.setWithOffset(scratch.neighbour, face);
            if (Block.shouldRenderFace(neighbour, level.getBlockState(scratch.front), face)) {
                scratch.edgeTints[index] = tint;
                found = true;
            }
        }
        return found;
    }

    private static final class Scratch {
        private final int[] edgeTints = new int[4];
        private final BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
        private final BlockPos.MutableBlockPos front = new BlockPos.MutableBlockPos();
    }
}
