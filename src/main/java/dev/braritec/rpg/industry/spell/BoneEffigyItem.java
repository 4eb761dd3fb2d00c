/*
 * Defines a single, bone-repairable necromancy focus that is held and released like a bow, and it
 * hands every stage of use to Necromancy on the server. use either issues a command, when
 * Necromancy.command accepts, or asks Necromancy.begin to start a cast. While the item is held,
 * each tick goes to usageTick. Letting go calls release, and its result becomes releaseUsing's
 * return value.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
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

public final class BoneEffigyItem extends Item {
    public static final String ID = "bone_effigy";

    public BoneEffigyItem() {
        super(IndustryCatalog.properties(ID).stacksTo(1).durability(80).repairable(Items.BONE));
    }

    /**
     * A duration of 72,000 ticks makes use effectively unlimited, so the cast ends on release
     * rather than timing out.
     */
    @Override public int getUseDuration(ItemStack stack, LivingEntity who) { return 72_000; }
    public boolean useOnRelease(ItemStack stack) { return true; }
    @Override public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.BOW; }

    @Override
    public InteractionResult use(Level level, Player who, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.FAIL;
        if (who instanceof ServerPlayer player) {
            // A handled command returns SUCCESS without starting to use the item, so no charge
            // follows.
            if (Necromancy.command(player)) return InteractionResult.SUCCESS;
            if (!Necromancy.begin(player, who.getItemInHand(hand))) return InteractionResult.FAIL;
        }
        // Clients skip the Necromancy checks and always start using the item.
        who.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }
    public InteractionResult useOn(UseOnContext context) {
        // Clicking a block behaves exactly like using the item in air. Without a player there is
        // nothing to cast for, so the use fails.
        return context.getPlayer() == null ? InteractionResult.FAIL
                : this.use(context.getLevel(), context.getPlayer(), context.getHand());
    }
    public void onUseTick(Level level, LivingEntity who, ItemStack stack, int remaining) {
        if (who instanceof ServerPlayer player) Necromancy.usageTick(player);
    }
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity who, int remaining) {
        return !(who instanceof ServerPlayer player) || Necromancy.release(player, stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flags) {
        super.appendHoverText(stack, context, display, out, flags);
        out.accept(Necromancy.text("tooltip"));
    }
}
