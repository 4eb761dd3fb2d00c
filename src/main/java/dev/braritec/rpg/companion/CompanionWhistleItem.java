/*
 * The companion whistle. Used on one of the player's own animals it gives orders, which
 * CompanionService handles before the item is asked. Blown into the air it calls every loaded
 * companion within recall range back to the player in passive mode (CompanionService.recallLoaded)
 * and can be blown again after two seconds.
 */
package dev.braritec.rpg.companion;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

public class CompanionWhistleItem extends Item {
    /**
     * Two seconds, so a held use button cannot spam recalls and their messages.
     */
    private static final int COOLDOWN_TICKS = 40;

    public CompanionWhistleItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only plays along; the recall itself runs on the server.
        if (player instanceof ServerPlayer serverPlayer) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.NOTE_BLOCK_FLUTE.value(),
                    SoundSource.PLAYERS, 1.0F, 1.6F);
            level.gameEvent(player, GameEvent.INSTRUMENT_PLAY, player.position());
            CompanionService.recallLoaded(serverPlayer);
        }
        player.getCooldowns().addCooldown(stack, COOLDOWN_TICKS);
        return InteractionResult.SUCCESS;
    }
}
