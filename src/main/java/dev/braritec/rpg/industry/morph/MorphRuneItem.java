/*
 * Hold-to-use rune item for one form, animated like a bow, with an effectively unbounded use time.
 * On the server, using it while a form is active asks MorphRuntime to end that form instead.
 * Otherwise MorphRuntime.begin must accept the held stack before use starts, and releasing hands
 * the stack to MorphRuntime.release. The tooltip adds the form's name after the default lines.
 */
package dev.braritec.rpg.industry.morph;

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
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class MorphRuneItem extends Item {
  public final MorphForm form;

  public MorphRuneItem(MorphForm form) {
    super(IndustryCatalog.properties(form.item).stacksTo(16));
    this.form = form;
  }

  @Override
  public int getUseDuration(ItemStack stack, LivingEntity who) { return 72_000; }

  public boolean useOnRelease(ItemStack stack) { return true; }

  @Override
  public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.BOW; }

  @Override
  public InteractionResult use(Level level, Player who, InteractionHand hand) {
    // Off-hand use always fails, on the client as well.
    if (hand != InteractionHand.MAIN_HAND) return InteractionResult.FAIL;
    if (who instanceof ServerPlayer p) {
      if (MorphRuntime.active(p)) {
        MorphRuntime.requestEnd(p);
        return InteractionResult.SUCCESS_SERVER;
      }
      if (!MorphRuntime.begin(p, p.getItemInHand(hand))) return InteractionResult.FAIL;
    }
    // Also reached on the client, where no server checks run, so the use animation starts locally.
    who.startUsingItem(hand);
    return InteractionResult.CONSUME;
  }

  @Override
  public InteractionResult useOn(UseOnContext c) {
    // Uses without a player fail.
    return c.getPlayer() == null ? InteractionResult.FAIL : use(c.getLevel(), c.getPlayer(), c.getHand());
  }

  @Override
  public boolean releaseUsing(ItemStack stack, Level level, LivingEntity who, int remaining) {
    // Non-server entities report success without calling the runtime.
    return !(who instanceof ServerPlayer p) || MorphRuntime.release(p, stack);
  }

  @Override
  public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
      Consumer<Component> out, TooltipFlag flag) {
    super.appendHoverText(stack, context, display, out, flag);
    out.accept(MorphRuntime.text("tooltip", MorphRuntime.text("form." + form.id)));
  }
}
