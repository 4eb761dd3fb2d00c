/*
 * A copper-repairable hemomancy focus that is used like a bow. Off-hand use fails, and on the
 * server Hemomancy.begin must accept before the player starts holding it. Holding the item only
 * plays a chime on the first tick. Releasing hands the stack to Hemomancy.release, and its result
 * decides releaseUsing's return value.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class CarmineSealItem extends Item {
    public static final String ID = "carmine_seal";

    public CarmineSealItem() {
        super(IndustryCatalog.properties(ID).stacksTo(1).durability(96).repairable(Items.COPPER_INGOT));
    }

    /**
     * With a 72,000-tick duration the hold never runs out, so the cast only ends on release.
     */
    @Override public int getUseDuration(ItemStack stack, LivingEntity who) { return 72_000; }
    public boolean useOnRelease(ItemStack stack) { return true; }
    @Override public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.BOW; }

    @Override
    public InteractionResult use(Level level, Player who, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.FAIL;
        // A refused begin fails before startUsingItem, so no hold, sound or release follows.
        if (who instanceof ServerPlayer player && !Hemomancy.begin(player, who.getItemInHand(hand)))
            return InteractionResult.FAIL;
        who.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    public InteractionResult useOn(UseOnContext context) {
        // Using it on a block is the same as using it in air; a missing player makes the use fail.
        return context.getPlayer() == null ? InteractionResult.FAIL
                : this.use(context.getLevel(), context.getPlayer(), context.getHand());
    }

    public void onUseTick(Level level, LivingEntity who, ItemStack stack, int remaining) {
        // Chime once, on the first tick of use
        if (who instanceof ServerPlayer player && remaining == 71999) {
            // A null player argument sends the sound to every nearby listener, the caster
            // included.
            player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 0.3F, 0.75F);
        }
    }

    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity who, int remaining) {
        // Non-server entities, including the client copy of the player, report success without
        // calling Hemomancy.
        return !(who instanceof ServerPlayer player) || Hemomancy.release(player, stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flags) {
        super.appendHoverText(stack, context, display, out, flags);
        out.accept(Hemomancy.text("tooltip"));
    }
}
