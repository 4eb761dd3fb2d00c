/*
 * Turns a legends kind into a usable item: one per stack, 128 durability, repairable with amethyst
 * shards. Use in the air and use on a block both go to LegendsRuntime.use on the server, and the
 * item succeeds only when that call returns true. A block use builds a BlockHitResult from the
 * click, and an air use passes null. The tooltip shows five translated lines for the kind, and for
 * every kind except LENS it adds the cost, the cooldown and a shared note.
 */
package dev.braritec.rpg.industry.legends;

import dev.braritec.rpg.industry.IndustryCatalog;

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

public final class LegendsItem extends Item {
    public final LegendsKind kind;

    public LegendsItem(LegendsKind kind) {
        super(IndustryCatalog.properties(kind.id)
                .stacksTo(1)
                .durability(128)
                .repairable(Items.AMETHYST_SHARD));
        this.kind = kind;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client always reports success and never runs the effect; the result that counts
        // comes from the server branch.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        return player instanceof ServerPlayer serverPlayer
                && LegendsRuntime.use(serverPlayer, kind, player.getItemInHand(hand), hand, null)
                ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        // Rebuilds the vanilla click into a hit result so the runtime gets the exact face,
        // position and inside flag that was clicked.
        return context.getPlayer() instanceof ServerPlayer serverPlayer
                && LegendsRuntime.use(serverPlayer, kind, context.getItemInHand(), context.getHand(),
                new BlockHitResult(context.getClickLocation(), context.getClickedFace(),
                        context.getClickedPos(), context.isInside()))
                ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        // Every kind needs translation keys line1 to line5; a missing key would show as the raw
        // key.
        for (int line = 1; line <= 5; line++) {
            lines.accept(Component.translatable("legends.braritec_rpg." + kind.id + ".line" + line));
        }
        if (kind != LegendsKind.LENS) {
            // The cooldown is divided by 20 with integer division, so BANNER's 240 shows as 12 and
            // CREATION's 1200 as 60.
            lines.accept(Component.translatable("artifact.braritec_rpg.cost", kind.cost,
                    kind.cooldown / 20));
            lines.accept(Component.translatable("artifact.braritec_rpg.shared", 6));
        }
    }
}
