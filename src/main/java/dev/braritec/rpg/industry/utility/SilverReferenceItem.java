/*
 * Makes an item that, when used, reports the enchantments on the stack in the using hand. The
 * stack first goes to StudyService.observe. Then, for each enchantment StudyService allows, the
 * item sends its name, its compatibility with the stack in the other hand, and the enchantments
 * that conflict with it.
 */
package dev.braritec.rpg.industry.utility;

import dev.braritec.rpg.settlement.enchantstudy.StudyService;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

public final class SilverReferenceItem extends Item {
    public SilverReferenceItem(Item.Properties props) { super(props); }
    /**
     * On the client nothing is sent and SUCCESS returns at once. The target is whichever hand was
     * not used, and a stack with no enchantments produces only the header message.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) { if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS; StudyService.observe(sp, player.getItemInHand(hand), false); sp.sendSystemMessage(Component.translatable("utility.braritec_rpg.reference")); ItemStack target = player.getItemInHand(hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND); for (Holder<Enchantment> enchantment : StudyService.enchants(player.getItemInHand(hand)).keySet()) if (StudyService.allowed(enchantment)){ sp.sendSystemMessage(enchantment.value().description().copy().append(" · ").append(StudyService.compatibility(target, enchantment))); sp.sendSystemMessage(StudyService.text("exclusives", StudyService.join(StudyService.conflicts(level, enchantment).stream().map(holder -> holder.value().description()).toList()))); } return InteractionResult.SUCCESS; }
}
