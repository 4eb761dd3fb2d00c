/*
 * Defines the jewel item: a single-stack item with 96 durability, repairable with amethyst shards,
 * whose use and use-on-block actions hand off to JewelryService on the server.
 */
package dev.braritec.rpg.industry.jewelry;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class JewelItem extends Item {
    public final JewelKind kind;
    public JewelItem(JewelKind kind, Properties properties) {
        super(properties.stacksTo(1).durability(96).repairable(Items.AMETHYST_SHARD));
        this.kind = kind;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Inspection runs only for a server player, yet SUCCESS is returned on both sides.
        if (player instanceof ServerPlayer p) JewelryService.inspect(p, player.getItemInHand(hand), kind);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult useOn(UseOnContext c) {
        if (c.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        if (c.getPlayer() instanceof ServerPlayer p) {
            // The click is rebuilt as a hit result at the centre of the clicked block for attune.
            var hit = new BlockHitResult(Vec3.atCenterOf(c.getClickedPos()), c.getClickedFace(), c.getClickedPos(), false);
            var result = JewelryService.attune(p, c.getItemInHand(), c.getHand(), hit);
            // A null result from attune becomes PASS; any other result is returned as is.
            return result == null ? InteractionResult.PASS : result;
        }
        // Reached on the server when the player is absent or not a ServerPlayer.
        return InteractionResult.FAIL;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flags) {
        // Tooltip text is keyed by the kind's id, so each kind gets its own detail line.
        out.accept(JewelryService.text("detail." + kind.id));
        out.accept(JewelryService.text("tune_hint"));
    }
}
