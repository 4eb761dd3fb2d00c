/*
 * Hands a dying server player's inventory to DeathRemainsService.captureOrDrop instead of letting
 * Player.dropEquipment drop it all. dropEquipment runs inside ServerPlayer.die, between the
 * beginDeath and finishDeath calls of ServerPlayerDeathCompassMixin, so the remains position
 * reaches the Recovery Compass. Other players drop as vanilla does.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.death.DeathRemainsService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(Player.class)
abstract class PlayerDeathRemainsMixin {
    @Redirect(method = "dropEquipment", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Inventory;dropAll()V"))
    private void braritecRpg$captureRemains(Inventory inventory) {
        if ((Object) this instanceof ServerPlayer player) DeathRemainsService.captureOrDrop(player, inventory);
        else inventory.dropAll();
    }
}
