/*
 * Draws a rope entity stretched from its own position to end() as two slack lead segments meeting
 * at a sagging midpoint, with a leash knot at each end. extractRenderState computes the segment
 * points and interpolated light into the state's leashStates. submit passes that state to a
 * LeashKnotRenderer, then submits a second knot shifted to the far end. A rope longer than 12
 * blocks gets no segments and no far knot.
 */
package dev.braritec.rpg.client.creature;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.braritec.rpg.industry.rope.FenceRopeEntity;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LeashKnotRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FenceRopeRenderer extends EntityRenderer<FenceRopeEntity, EntityRenderState> {
    private final LeashKnotRenderer knots;

    public FenceRopeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.knots = new LeashKnotRenderer(context);
    }

    @Override public EntityRenderState createRenderState() { return new EntityRenderState(); }

    /**
     * Extends the culling box to the far end of the rope, so the rope is not culled while only its
     * other end is in view.
     */
    @Override
    protected AABB getBoundingBoxForCulling(FenceRopeEntity entity, float partialTick) {
        // Extend the culling box to the far end of the rope so it is not culled
        // while only its other end is in view.
        return entity.getBoundingBox().minmax(new AABB(entity.end()).inflate(0.5));
    }

    @Override
    public void extractRenderState(FenceRopeEntity entity, EntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Ropes whose ends are more than 12 blocks apart (squared distance over 144) skip
        // segments; submit then draws only the start knot.
        if (entity.getPos().distSqr(entity.end()) > 12 * 12) { state.leashStates = null; return; }
        Vec3 start = entity.ropeStart(), end = entity.ropeEnd();
        double run = Math.hypot(end.x - start.x, end.z - start.z);
        Vec3 center = start.add(end).scale(0.5);
        // Sag below the lower end; nudge sideways when the rope is vertical.
        Vec3 middle = new Vec3(center.x + (run < 0.001 ? 0.08 : 0.0),
                Math.min(start.y, end.y) - Math.min(0.45, start.distanceTo(end) * 0.045), center.z);
        // Light is sampled at both ends, and the midpoint uses the integer average, e.g. block
        // light 14 and 7 give 10.
        int block0 = entity.level().getBrightness(LightLayer.BLOCK, entity.getPos());
        int block1 = entity.level().getBrightness(LightLayer.BLOCK, entity.end());
        int sky0 = entity.level().getBrightness(LightLayer.SKY, entity.getPos());
        int sky1 = entity.level().getBrightness(LightLayer.SKY, entity.end());
        state.leashStates = List.of(half(entity, start, middle, block0, (block0 + block1) / 2, sky0, (sky0 + sky1) / 2),
                half(entity, middle, end, (block0 + block1) / 2, block1, (sky0 + sky1) / 2, sky1));
    }

    /** Builds one slack lead segment of the rope between two points. */
    private static EntityRenderState.LeashState half(
            FenceRopeEntity entity, Vec3 start, Vec3 end,
            int startBlock, int endBlock, int startSky, int endSky) {
        var part = new EntityRenderState.LeashState();
        part.start = start;
        part.end = end;
        // The offset is the segment start relative to the entity position.
        part.offset = start.subtract(entity.position());
        part.slack = true;
        part.startBlockLight = startBlock;
        part.endBlockLight = endBlock;
        part.startSkyLight = startSky;
        part.endSkyLight = endSky;
        return part;
    }

    @Override
    public void submit(EntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        knots.submit(state, pose, collector, camera);
        // The start knot is always submitted; the far knot only when segments exist.
        if (state.leashStates == null || state.leashStates.isEmpty()) return;
        var first = state.leashStates.getFirst();
        var last = state.leashStates.getLast();
        // The far knot goes where the last segment ends, moved by the same offset in both the
        // state coordinates and the pose, and lit with the light of that end.
        Vec3 offset = last.end.subtract(first.start);
        EntityRenderState end = new EntityRenderState();
        end.x = state.x + offset.x;
        end.y = state.y + offset.y;
        end.z = state.z + offset.z;
        end.lightCoords = LightCoordsUtil.pack(last.endBlockLight, last.endSkyLight);
        pose.pushPose();
        pose.translate(offset.x, offset.y, offset.z);
        knots.submit(end, pose, collector, camera);
        pose.popPose();
    }
}
