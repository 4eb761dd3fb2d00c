// Stand-in for Minecraft's LevelRenderer: counts geometry invalidations; a frame extracts the level's entities and the block entities near the camera through their renderers and collects what is submitted, firing Fabric's level events, then draws nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Each frame builds a new render state and a new collector, so only the copied list of submitted
 * lines outlives the frame. Minecraft's LevelRenderer keeps no such list and hands its submissions
 * to a real draw.
 */
public class LevelRenderer {
    private int invalidations;
    /** What the last frame submitted (name tags, models, geometry), as the draw would take it. */
    private java.util.List<String> submitted = java.util.List.of();
    /** The renderer of each block entity type, made from the provider BlockEntityRenderers registers for it. */
    private final java.util.Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.client.renderer.blockentity.BlockEntityRenderer<?, ?>> blockEntityRenderers = new java.util.HashMap<>();

    /**
     * One frame of the level: each entity the camera may see has its render state extracted by its renderer, Fabric's
     * END_EXTRACTION fires; so does each block entity near enough to the camera by its renderer; then the entities' and
     * block entities' states are submitted, Fabric's COLLECT_SUBMITS fires, and the draw draws nothing.
     */
    public void renderLevel(net.minecraft.client.DeltaTracker deltaTracker, Camera camera) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        net.minecraft.client.renderer.state.level.LevelRenderState state = new net.minecraft.client.renderer.state.level.LevelRenderState();
        extractLevel(minecraft, level, deltaTracker, camera, state);
        com.mojang.blaze3d.vertex.PoseStack poseStack = new com.mojang.blaze3d.vertex.PoseStack();
        SubmitNodeCollector collector = new SubmitNodeCollector();
        net.minecraft.world.phys.Vec3 eye = state.cameraRenderState.pos;
        for (net.minecraft.client.renderer.entity.state.EntityRenderState entity : state.entityRenderStates)
            minecraft.getEntityRenderDispatcher().submit(entity, state.cameraRenderState, entity.x - eye.x, entity.y - eye.y, entity.z - eye.z, poseStack, collector);
        for (net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState blockEntity : state.blockEntityRenderStates)
            submitBlockEntity(blockEntity, state.cameraRenderState, eye, poseStack, collector);
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.COLLECT_SUBMITS.invoker()
                .collectSubmits(new net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext(state, poseStack, collector));
        submitted = java.util.List.copyOf(collector.submitted());
    }

    private void extractLevel(net.minecraft.client.Minecraft minecraft, ClientLevel level, net.minecraft.client.DeltaTracker deltaTracker, Camera camera,
            net.minecraft.client.renderer.state.level.LevelRenderState state) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        state.cameraRenderState.pos = camera.position();
        state.cameraRenderState.initialized = true;
        for (net.minecraft.world.entity.Entity entity : level.entitiesForRendering()) {
            // The camera's own player isn't drawn in first person.
            if (entity == minecraft.player && !camera.isDetached()) continue;
            if (!minecraft.levelExtractor.isEntityVisible(entity, camera.getCullFrustum(), camera.position().x, camera.position().y, camera.position().z, partialTick, 0L)) continue;
            extractEntity(minecraft, entity, partialTick, state);
        }
        for (net.minecraft.world.level.block.entity.BlockEntity blockEntity : level.blockEntitiesForRendering())
            extractBlockEntity(blockEntity, partialTick, camera.position(), state);
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents.END_EXTRACTION.invoker()
                .endExtraction(new net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext(level, camera, deltaTracker, state));
    }

    @SuppressWarnings("unchecked")
    private static <T extends net.minecraft.world.entity.Entity> void extractEntity(net.minecraft.client.Minecraft minecraft, T entity, float partialTick,
            net.minecraft.client.renderer.state.level.LevelRenderState state) {
        net.minecraft.client.renderer.entity.EntityRenderer<? super T, ?> renderer = minecraft.getEntityRenderDispatcher().getRenderer(entity);
        if (renderer != null) state.entityRenderStates.add(((net.minecraft.client.renderer.entity.EntityRenderer<T, ?>) renderer).createRenderState(entity, partialTick));
    }

    @SuppressWarnings("unchecked")
    private <T extends net.minecraft.world.level.block.entity.BlockEntity> void extractBlockEntity(T blockEntity, float partialTick, net.minecraft.world.phys.Vec3 camera,
            net.minecraft.client.renderer.state.level.LevelRenderState state) {
        net.minecraft.client.renderer.blockentity.BlockEntityRenderer<T, net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState> renderer =
                (net.minecraft.client.renderer.blockentity.BlockEntityRenderer<T, net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState>) blockEntityRenderer(blockEntity.getType());
        if (renderer == null || !renderer.shouldRender(blockEntity, camera)) return;
        net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState extracted = renderer.createRenderState();
        // Breaking progress is always null here, so no crumbling overlay reaches a block entity's
        // renderer, whereas Minecraft passes the block's destruction stage.
        renderer.extractRenderState(blockEntity, extracted, partialTick, camera, null);
        state.blockEntityRenderStates.add(extracted);
    }

    /** The block entity's state submitted by its type's renderer, where its block stands from the camera. */
    @SuppressWarnings("unchecked")
    private void submitBlockEntity(net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState blockEntity, net.minecraft.client.renderer.state.level.CameraRenderState camera,
            net.minecraft.world.phys.Vec3 eye, com.mojang.blaze3d.vertex.PoseStack poseStack, SubmitNodeCollector collector) {
        net.minecraft.client.renderer.blockentity.BlockEntityRenderer<?, net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState> renderer =
                (net.minecraft.client.renderer.blockentity.BlockEntityRenderer<?, net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState>) blockEntityRenderers.get(blockEntity.blockEntityType);
        if (renderer == null) return;
        poseStack.pushPose();
        poseStack.translate(blockEntity.blockPos.getX() - eye.x, blockEntity.blockPos.getY() - eye.y, blockEntity.blockPos.getZ() - eye.z);
        renderer.submit(blockEntity, poseStack, collector, camera);
        poseStack.popPose();
    }

    private net.minecraft.client.renderer.blockentity.BlockEntityRenderer<?, ?> blockEntityRenderer(net.minecraft.world.level.block.entity.BlockEntityType<?> type) {
        return blockEntityRenderers.computeIfAbsent(type, key -> {
            net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<?, ?> provider = net.minecraft.client.renderer.blockentity.BlockEntityRenderers.registered().get(key);
            return provider == null ? null : provider.create(new net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider.Context());
        });
    }

    public java.util.List<String> submitted() {
        return submitted;
    }

    public void invalidateCompiledGeometry(ClientLevel level, Options options, Camera camera, BlockColors blockColors) {
        // Only counts the call so it can be inspected; Minecraft discards and rebuilds the
        // compiled section geometry here.
        invalidations++;
    }

    public int invalidations() {
        return invalidations;
    }
}
