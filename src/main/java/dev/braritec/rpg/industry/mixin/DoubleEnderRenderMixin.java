/*
 * Renders two paired ender chests as a double chest. Two half-width models are built once from the
 * single-chest layer. When the chest type is LEFT or RIGHT, they replace the chest renderer's
 * model lookup. After vanilla extracts the render state, the type is overwritten from
 * DoubleEnderChest pairing, and the lid openness is taken from whichever half is more open. The
 * extraction hook sets the type that the model hook later reads.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.braritec.rpg.industry.city.DoubleEnderChest;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.object.chest.ChestModel;
import net.minecraft.client.renderer.MultiblockChestResources;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.client.renderer.blockentity.state.ChestRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChestRenderer.class)
abstract class DoubleEnderRenderMixin {
    /**
     * These models are built once for each renderer instance and are shared by every ender chest
     * it draws.
     */
    @Unique private final ChestModel forest$left = forest$half(true);
    @Unique private final ChestModel forest$right = forest$half(false);

    // Stretches a single chest model into one half of a paired ender chest.
    @Unique
    private static ChestModel forest$half(boolean left) {
        // The single-chest body box starts 1 pixel in and is 14 wide. xScale 15/14 makes it 15
        // wide, from 15/14 to 225/14. Offset -15/14 then puts the left half at 0 to 15, and -1/14
        // puts the right half at 1 to 16.
        ModelPart root = ChestModel.createSingleBodyLayer().bakeRoot();
        for (String name : new String[] {"bottom", "lid"}) {
            ModelPart part = root.getChild(name);
            part.xScale = 15f / 14f;
            part.x = left ? -15f / 14f : -1f / 14f;
            // Storing the scaled pose as the initial pose keeps the widening in place whenever the
            // part is reset to its initial pose before animating.
            part.setInitialPose(part.storePose());
        }
        ModelPart lock = root.getChild("lock");
        // The 2-wide lock at 7 to 9 scales to 3.5 to 4.5. The offsets then put one half-lock at 0
        // to 1 on the left model and at 15 to 16 on the right.
        lock.xScale = 0.5f;
        lock.x = left ? -3.5f : 11.5f;
        lock.setInitialPose(lock.storePose());
        return new ChestModel(root);
    }

    @WrapOperation(method = "submit(Lnet/minecraft/client/renderer/blockentity/state/ChestRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/MultiblockChestResources;select(Lnet/minecraft/world/level/block/state/properties/ChestType;)Ljava/lang/Object;"))
    private Object forest$model(MultiblockChestResources<?> models,
            ChestType type, Operation<Object> original,
            ChestRenderState state, PoseStack pose, SubmitNodeCollector nodes,
            CameraRenderState camera) {
        // Only ender chests with a LEFT or RIGHT type get the custom halves. Single ender chests
        // and every other material go through the original select.
        if (state.material == ChestRenderState.ChestMaterialType.ENDER_CHEST
                && type != ChestType.SINGLE)
            return type == ChestType.LEFT ? forest$left : forest$right;
        return original.call(models, type);
    }

    @Inject(method = "extractRenderState(Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/client/renderer/blockentity/state/ChestRenderState;FLnet/minecraft/world/phys/Vec3;Lnet/minecraft/client/renderer/feature/ModelFeatureRenderer$CrumblingOverlay;)V",
            at = @At("TAIL"))
    private void forest$paired(BlockEntity block, ChestRenderState state,
            float delta, Vec3 camera,
            ModelFeatureRenderer.CrumblingOverlay overlay, CallbackInfo ci) {
        // Block entities without a level are left with the vanilla state.
        if (block instanceof EnderChestBlockEntity chest
                && chest.getLevel() != null) {
            // This runs at TAIL, so it overrides whatever type vanilla extraction set. The submit
            // hook later reads this type to pick the half model.
            state.type = DoubleEnderChest.type(chest.getLevel(),
                    chest.getBlockPos());
            BlockPos p = DoubleEnderChest.partner(chest.getLevel(),
                    chest.getBlockPos());
            // Taking the larger openness of the two halves makes both lids open together when
            // either chest is opened. A missing partner, or one that is not an ender chest, leaves
            // the value unchanged.
            if (p != null && chest.getLevel().getBlockEntity(p)
                    instanceof EnderChestBlockEntity other)
                state.open = Math.max(state.open, other.getOpenNess(delta));
        }
    }
}
