/*
 * Gives every item frame an optional NBT link tag that is kept through save and load under the key
 * forest_redstone_frame. The tag is exposed through the ElectricFrameCarrier accessors. Both the
 * getter and the setter copy the tag, so callers never share the stored instance. Right-clicking a
 * frame while holding an ElectricInspector is routed to ElectricFrameOwnership.inspect instead of
 * vanilla frame interaction.
 */
package dev.braritec.rpg.industry.mixin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import dev.braritec.rpg.industry.electric.ElectricFrameCarrier;
import dev.braritec.rpg.industry.electric.ElectricFrameOwnership;
import dev.braritec.rpg.industry.electric.ElectricInspector;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemFrame.class)
abstract class ElectricFrameDataMixin implements ElectricFrameCarrier {
    /**
     * A null value means the frame has no link; a null field is neither saved nor given a default.
     */
    @Unique
    private Tag forest$frameLink;

    @Override
    public Tag forest$frameLink() {
        // A copy is returned so that changes by callers cannot alter the frame's stored tag.
        return forest$frameLink == null ? null : forest$frameLink.copy();
    }

    @Override
    public void forest$frameLink(Tag value) {
        // Passing null clears the link. Any other value is copied before it is stored.
        forest$frameLink = value == null ? null : value.copy();
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$saveFrame(ValueOutput output, CallbackInfo callback) {
        // The key is written only when a link exists, so frames without one save exactly as
        // vanilla does.
        if (forest$frameLink != null) {
            output.store("forest_redstone_frame", Codec.PASSTHROUGH,
                    new Dynamic<>(NbtOps.INSTANCE, forest$frameLink));
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$loadFrame(ValueInput input, CallbackInfo callback) {
        // Loading always overwrites the field, so a save without the key resets the link to null.
        // The stored value is converted back to NBT and copied.
        forest$frameLink = input.read("forest_redstone_frame", Codec.PASSTHROUGH)
                .map(value -> value.convert(NbtOps.INSTANCE).getValue().copy())
                .orElse(null);
    }

    @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
    private void forest$inspectFrame(Player player, InteractionHand hand, Vec3 location,
            CallbackInfoReturnable<InteractionResult> callback) {
        // Any held item other than an ElectricInspector leaves vanilla interaction unchanged.
        if (!(player.getItemInHand(hand).getItem() instanceof ElectricInspector)) return;
        // On the client the interaction reports SUCCESS without inspecting. Only the server-side
        // player triggers the ownership inspection.
        callback.setReturnValue(player instanceof ServerPlayer real
                ? ElectricFrameOwnership.inspect(real, (ItemFrame) (Object) this)
                : InteractionResult.SUCCESS);
    }
}
