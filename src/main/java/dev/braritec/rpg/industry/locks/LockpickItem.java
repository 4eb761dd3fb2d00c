/*
 * A brush-based lockpick with 64 durability that starts a lock-picking attempt on a targeted
 * block, passes every held-use tick to AdventureLocks.work on the server, and cancels the attempt
 * when the use is released. Only AdventureLocks.begin decides on the server whether an attempt
 * starts. The client starts using the item only when the target is an iron door.
 */
package dev.braritec.rpg.industry.locks;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class LockpickItem extends BrushItem {
    public static final String ID = "adventure_lockpick";

    public LockpickItem() { super(IndustryCatalog.properties(ID).durability(64)); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Picks a block up to 5 blocks away, ignoring fluids, so that an air click still finds the
        // block in front of the player.
        HitResult hit = player.pick(5D, 0F, false);
        // A pick that misses, or hits an entity, returns FAIL before any lock logic runs.
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) { return InteractionResult.FAIL; }
        if (player instanceof ServerPlayer server) {
            return AdventureLocks.begin(server, blockHit.getBlockPos(), hand) ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
        // Client side: this check only decides whether the use animation starts, and the server
        // result from begin still rules.
        if (!level.getBlockState(blockHit.getBlockPos()).is(Blocks.IRON_DOOR)) { return InteractionResult.FAIL; }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getPlayer() instanceof ServerPlayer player) {
            return AdventureLocks.begin(player, context.getClickedPos(), context.getHand()) ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
        // A context without a player cannot start a use, so it fails.
        if (context.getPlayer() == null || !context.getLevel().getBlockState(context.getClickedPos()).is(Blocks.IRON_DOOR)) { return InteractionResult.FAIL; }
        context.getPlayer().startUsingItem(context.getHand());
        return InteractionResult.CONSUME;
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {
        // Client ticks are ignored, so lock progress is only counted on the server.
        if (user instanceof ServerPlayer player) { AdventureLocks.work(player, stack); }
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) {
        // Releasing always reports true, whether or not an attempt was active.
        if (user instanceof ServerPlayer player) { AdventureLocks.cancel(player); }
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, out, flag);
        out.accept(AdventureLocks.text("tooltip"));
    }
}
