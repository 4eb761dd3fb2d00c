/*
 * Draws the item in a breaker machine's first slot as a flattened model pinned to the block face
 * the machine points toward. Each frame, extractRenderState copies the facing and resolves the
 * item model into a State, and submit then positions, rotates and scales that model. Other machine
 * kinds resolve an empty stack, so nothing is drawn for them.
 */
package dev.braritec.rpg.client.storage;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.braritec.rpg.redstone.WorkshopMachineBlock;
import dev.braritec.rpg.redstone.WorkshopMachineBlockEntity;
import dev.braritec.rpg.redstone.WorkshopMachineKind;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Client renderer that shows a breaker's tool flat against the machine's facing side. */
public final class WorkshopMachineRenderer
        implements BlockEntityRenderer<WorkshopMachineBlockEntity, WorkshopMachineRenderer.State> {
    private final ItemModelResolver items;

    public WorkshopMachineRenderer(BlockEntityRendererProvider.Context context) {
        items = context.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(
            WorkshopMachineBlockEntity machine,
            State state,
            float partialTick,
            Vec3 cameraPosition,
            ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // The default extraction fills the base fields, including the lightCoords that submit
        // later passes to the item.
        BlockEntityRenderer.super.extractRenderState(
                machine, state, partialTick, cameraPosition, breakProgress);
        state.facing = machine.getBlockState().getValue(WorkshopMachineBlock.FACING);
        // Only breakers show slot 0; every other kind gets ItemStack.EMPTY, which leaves the tool
        // state empty and makes submit return early. The block position hash is the seed, so a
        // given block always resolves the same way, and no entity is passed.
        items.updateForTopItem(
                state.tool,
                machine.kind() == WorkshopMachineKind.BREAKER ? machine.getItem(0) : ItemStack.EMPTY,
                ItemDisplayContext.FIXED,
                machine.getLevel(),
                null,
                machine.getBlockPos().hashCode());
    }

    @Override
    public void submit(
            State state,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            CameraRenderState cameraRenderState) {
        if (state.tool.isEmpty()) return;
        Direction facing = state.facing;
        poseStack.pushPose();
        // Moves from the block centre 0.515 along the facing axis, just past the face at 0.5; for
        // NORTH (0, 0, -1) the origin lands at (0.5, 0.5, -0.015).
        poseStack.translate(
                0.5F + facing.getStepX() * 0.515F,
                0.5F + facing.getStepY() * 0.515F,
                0.5F + facing.getStepZ() * 0.515F);
        // Turns the model's +Z axis onto the facing vector so its front points outward; for NORTH
        // this is a half turn.
        poseStack.rotate(new Quaternionf().rotationTo(
                0F, 0F, 1F,
                facing.getStepX(), facing.getStepY(), facing.getStepZ()));
        // Shrinks width and height to 0.62 and depth to 0.2, flattening the model against the
        // face.
        poseStack.scale(0.62F, 0.62F, 0.2F);
        state.tool.submit(
                poseStack, submitNodeCollector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
    }

    /** Frame data passed from extraction to submission. */
    public static final class State extends BlockEntityRenderState {
        public final ItemStackRenderState tool = new ItemStackRenderState();
        /**
         * Stays NORTH until the first extraction overwrites it from the block state.
         */
        public Direction facing = Direction.NORTH;
    }
}
