/*
 * Draws storage chests as two item models, a body and a lid, in place of the vanilla chest
 * geometry. extractRenderState runs first: it fills the base chest state, then builds or reuses a
 * body and lid stack for the chest's tier and chest type and resolves them into the custom State.
 * submit rotates to the chest's facing and draws the body. It then swings the lid about its hinge
 * by the eased open amount and draws it. While the block is being broken, it adds a crumbling
 * overlay shaped by the vanilla model.
 */
package dev.braritec.rpg.client.storage;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.braritec.rpg.storage.StorageChestBlockEntity;

import net.minecraft.client.model.object.chest.ChestModel;
import net.minecraft.client.renderer.MultiblockChestResources;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.client.renderer.blockentity.state.ChestRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/**
 * Chest renderer that draws each tier's body and lid as item models, cached per tier and
 * chest type; the crumbling overlay still uses the vanilla chest model.
 */
public final class StorageChestRenderer extends ChestRenderer<StorageChestBlockEntity> {
    private final net.minecraft.client.renderer.item.ItemModelResolver items;
    /**
     * Indexed by tier ordinal, chest type ordinal and part (0 body, 1 lid). Entries stay null
     * until that tier and type is first drawn.
     */
    private final net.minecraft.world.item.ItemStack[][][] models = new net.minecraft.world.item.ItemStack[
            dev.braritec.rpg.storage.StorageChestTier.values().length][3][2];
    private final MultiblockChestResources<ChestModel> damageModels;

    public StorageChestRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
        items = context.itemModelResolver();
        // Vanilla chest models baked per layer; they are used only to shape the breaking overlay.
        damageModels = LAYERS.map(layer -> new ChestModel(context.bakeLayer(layer)));
    }

    /**
     * Render state that carries the resolved body and lid item models alongside the usual chest
     * fields.
     */
    public static final class State extends ChestRenderState {
        public final net.minecraft.client.renderer.item.ItemStackRenderState body =
                new net.minecraft.client.renderer.item.ItemStackRenderState();
        public final net.minecraft.client.renderer.item.ItemStackRenderState lid =
                new net.minecraft.client.renderer.item.ItemStackRenderState();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(StorageChestBlockEntity chest, ChestRenderState state, float delta,
            net.minecraft.world.phys.Vec3 camera,
            net.minecraft.client.renderer.feature.ModelFeatureRenderer.CrumblingOverlay cracks) {
        super.extractRenderState(chest, state, delta, camera, cracks);
        // The cast holds because createRenderState always returns State.
        State own = (State) state;
        var pair = models[chest.tier().ordinal()][state.type.ordinal()];
        // Both parts are built together, so a null body means the pair is not built yet. A single
        // chest, for example, gets the models storage/<tier id>_single_body and storage/<tier
        // id>_single_lid in the braritec_rpg namespace.
        if (pair[0] == null) {
            for (int part = 0; part < 2; part++) {
                net.minecraft.world.item.ItemStack stack =
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.CHEST);
                stack.set(net.minecraft.core.component.DataComponents.ITEM_MODEL,
                        net.minecraft.resources.Identifier.fromNamespaceAndPath("braritec_rpg",
                                "storage/" + chest.tier().id() + "_" + state.type.getSerializedName()
                                        + (part == 0 ? "_body" : "_lid")));
                pair[part] = stack;
            }
        }
        resolve(own.body, pair[0], chest);
        resolve(own.lid, pair[1], chest);
    }

    private void resolve(net.minecraft.client.renderer.item.ItemStackRenderState target,
            net.minecraft.world.item.ItemStack stack, StorageChestBlockEntity chest) {
        // Resolves with no display transform and no holding entity, using the chest's level.
        items.updateForTopItem(target, stack, net.minecraft.world.item.ItemDisplayContext.NONE,
                chest.getLevel(), null, 0);
    }

    @Override
    public void submit(ChestRenderState state, PoseStack pose,
            net.minecraft.client.renderer.SubmitNodeCollector collector,
            CameraRenderState camera) {
        State own = (State) state;
        pose.pushPose();
        pose.translate(0.5F, 0.0F, 0.5F);
        // Rotates about the block's vertical centre line so the model follows state.facing.
        pose.rotate(new org.joml.Quaternionf().rotationY((float) Math.toRadians(180.0F - state.facing.toYRot())));
        pose.translate(-0.5F, 0.0F, -0.5F);
        pose.pushPose();
        // The half-block shift moves the item model's centre to the middle of the block space.
        pose.translate(0.5F, 0.5F, 0.5F);
        own.body.submit(pose, collector, state.lightCoords,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, 0);
        pose.popPose();
        // Cubic ease-out of the open fraction. An input of 0.5 gives 1 - 0.5^3 = 0.875, so the lid
        // moves quickly at first and slows near fully open.
        float open = 1.0F - (float) Math.pow(1.0F - state.open, 3.0);
        // The hinge sits at y 0.625 and z 0.9375 (10/16 and 15/16 of a block). The pose moves
        // there, rotates about X by up to 90 degrees and moves back.
        pose.translate(0.0F, 0.625F, 0.9375F);
        pose.rotate(new org.joml.Quaternionf().rotationX(open * (float) Math.PI / 2.0F));
        pose.translate(0.0F, -0.625F, -0.9375F);
        pose.translate(0.5F, 0.5F, 0.5F);
        own.lid.submit(pose, collector, state.lightCoords,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, 0);
        pose.popPose();
        // breakProgress is set only while the block is being broken. The overlay uses the vanilla
        // model for the chest type, the same eased lid value and the material sprite's render
        // type.
        if (state.breakProgress != null) {
            pose.pushPose();
            pose.mulPose(modelTransformation(state.facing));
            ChestModel model = damageModels.select(state.type);
            var sprite = net.minecraft.client.renderer.Sheets.chooseSprite(state.material, state.type);
            collector.order(1).submitCrumblingOverlay(model, open, pose,
                    sprite.renderType(model.renderType()), state.lightCoords,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, -1,
                    state.breakProgress);
            pose.popPose();
        }
    }
}
