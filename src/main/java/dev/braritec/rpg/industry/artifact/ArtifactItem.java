/*
 * Artifact item for one ArtifactKind: a single-item stack with 96 durability, repaired with
 * amethyst shards. On the client every use returns SUCCESS without work, and the server decides.
 * Channelled kinds first check ArtifactRuntime.canUse and start a bow-style use, then activate in
 * finishUsingItem after channel() ticks. Field kinds are placed at the aimed ground or on the
 * clicked face, and all other kinds activate at once with no target position.
 */
package dev.braritec.rpg.industry.artifact;

import dev.braritec.rpg.industry.jewelry.JewelKind;
import dev.braritec.rpg.industry.jewelry.JewelryService;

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

/** Reusable artifact item. */
public final class ArtifactItem extends Item {
  public final ArtifactKind kind;

  public ArtifactItem(ArtifactKind kind, Properties properties) {
    super(properties.stacksTo(1).durability(96).repairable(Items.AMETHYST_SHARD));
    this.kind = kind;
  }

  @Override
  public InteractionResult use(Level level, Player player, InteractionHand hand) {
    if (level.isClientSide()) {
      return InteractionResult.SUCCESS;
    }
    if (player instanceof ServerPlayer server) {
      // Channelled kinds activate only when the use finishes, not on click.
      if (kind.channel() > 0) {
        if (!ArtifactRuntime.canUse(server, kind, true)) {
          return InteractionResult.FAIL;
        }
        server.startUsingItem(hand);
        return InteractionResult.CONSUME;
      }
      // Field kinds need a ground target from aimedGround; other kinds pass null.
      return ArtifactRuntime.activate(
              server,
              kind,
              player.getItemInHand(hand),
              hand,
              kind.field() ? ArtifactRuntime.aimedGround(server, kind) : null)
          ? InteractionResult.SUCCESS
          : InteractionResult.FAIL;
    }
    return InteractionResult.FAIL;
  }

  @Override
  public InteractionResult useOn(UseOnContext context) {
    // Non-field kinds ignore the clicked block and behave like a plain use.
    if (!kind.field()) {
      return use(context.getLevel(), context.getPlayer(), context.getHand());
    }
    if (context.getLevel().isClientSide()) {
      return InteractionResult.SUCCESS;
    }
    if (context.getPlayer() instanceof ServerPlayer server) {
      // The field is placed in the block next to the clicked face, not inside the clicked block.
      return ArtifactRuntime.activate(
              server,
              kind,
              context.getItemInHand(),
              context.getHand(),
              context.getClickedPos().relative(context.getClickedFace()))
          ? InteractionResult.SUCCESS
          : InteractionResult.FAIL;
    }
    return InteractionResult.FAIL;
  }

  @Override
  public int getUseDuration(ItemStack stack, LivingEntity user) {
    // Zero for non-channelled kinds.
    return kind.channel();
  }

  @Override
  public ItemUseAnimation getUseAnimation(ItemStack stack) {
    return kind.channel() > 0 ? ItemUseAnimation.BOW : ItemUseAnimation.NONE;
  }

  @Override
  public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
    if (user instanceof ServerPlayer server && kind.channel() > 0) {
      // The activation result is ignored and the stack is returned unchanged.
      ArtifactRuntime.activate(server, kind, stack, server.getUsedItemHand(), null);
    }
    return stack;
  }

  @Override
  public void appendHoverText(
      ItemStack stack,
      TooltipContext context,
      TooltipDisplay display,
      Consumer<Component> tooltip,
      TooltipFlag flag) {
    tooltip.accept(
        Component.translatable(
            "artifact.braritec_rpg." + kind.id + ".detail"));
    // Cooldown ticks become whole seconds by integer division: 1200 shows 60, 500 shows 25.
    tooltip.accept(
        Component.translatable(
            "artifact.braritec_rpg.cost", kind.cost, kind.cooldown / 20));
    tooltip.accept(
        Component.translatable(
            "artifact.braritec_rpg.shared",
            6));
    if (JewelKind.supports(kind)) {
      tooltip.accept(JewelryService.text("artifact_hint"));
    }
  }
}
