/*
 * One item class whose behaviour branches on its kind string. A dew flask is drunk like a potion,
 * a rooting reinforcement flags the boots the player is wearing, a lamp seed places a lamp on a
 * solid top face, and a mooring needle takes two clicks to lay a rope line between two solid
 * blocks. Server-only work sits behind a ServerPlayer check, and useOn asks EcosRuntime for access
 * and build permission before any block changes. The needle stores its first click in EcosState
 * under a per-player key, and the second click reads it back. Unmatched kinds return PASS or fall
 * back to the base item.
 */
package dev.braritec.rpg.endgame.ecos;

import dev.braritec.rpg.industry.city.DrinkFlaskItem;

import java.util.LinkedHashSet;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/** Multi-purpose item whose behaviour is selected by its kind. */
public final class EcosItem extends Item {
    /**
     * Every override compares this with string equality, so an unrecognised value leaves only the
     * tooltip and base item behaviour.
     */
    public final String kind;

    public EcosItem(String kind, Properties properties) { super(properties); this.kind = kind; }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // This check comes before the server check so the drinking animation starts on both sides;
        // the drink itself completes in finishUsingItem after getUseDuration ticks.
        if (kind.equals("dew_flask")) {
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        // On the client a reinforcement reports SUCCESS without changing anything, and the effect
        // is applied when the server runs the same call; other kinds match the server's result.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            if (kind.equals("rooting_reinforcement")) return InteractionResult.SUCCESS;
            return kind.equals("chitin_spear") ? super.use(level, player, hand) : InteractionResult.PASS;
        }
        if (kind.equals("rooting_reinforcement")) {
            ItemStack boots = serverPlayer.getItemBySlot(EquipmentSlot.FEET);
            if (boots.isEmpty()) {
                say(serverPlayer, "need_boots");
                return InteractionResult.FAIL;
            }
            // The boots carry a forest_ecos_rooting flag in their custom data, so a second
            // reinforcement is refused rather than spent.
            if (boots.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                    .getBooleanOr("forest_ecos_rooting", false)) {
                say(serverPlayer, "already_rooted");
                return InteractionResult.FAIL;
            }
            CustomData.update(DataComponents.CUSTOM_DATA, boots, tag -> tag.putBoolean("forest_ecos_rooting", true));
            // The reinforcement is consumed only after every check has passed, so a failed attempt
            // keeps the item.
            serverPlayer.getItemInHand(hand).consume(1, serverPlayer);
            say(serverPlayer, "rooted");
            return InteractionResult.SUCCESS;
        }
        return kind.equals("chitin_spear") ? super.use(level, player, hand) : InteractionResult.PASS;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return kind.equals("lamp_seed") || kind.equals("mooring_needle") ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        BlockPos pos = context.getClickedPos();
        ServerLevel level = player.level();
        // For every kind, the clicked block must pass the access check and the block on the
        // clicked face must pass the build check before any kind-specific logic runs.
        if (!EcosRuntime.access(player, pos) || !EcosRuntime.build(player, pos.relative(context.getClickedFace()))) {
            return InteractionResult.FAIL;
        }
        if (kind.equals("lamp_seed")) {
            BlockPos support = pos.above();
            // The lamp needs the top face of a solid block with air above it, and it is placed
            // into that air cell.
            if (context.getClickedFace() != Direction.UP || !level.getBlockState(pos).isSolidRender() || !level.getBlockState(support).isAir()) return InteractionResult.FAIL;
            level.setBlock(support, EcosCatalog.block("pale_lamp").defaultBlockState(), Block.UPDATE_ALL);
            context.getItemInHand().consume(1, player);
            return InteractionResult.SUCCESS;
        }
        if (kind.equals("mooring_needle")) {
            EcosState state = EcosState.get(level.getServer());
            // The stored value has the form "<dimension id>;<packed BlockPos long>", and there is
            // one pending point per player.
            String key = "moor/" + player.getUUID();
            String stored = state.get(key);
            // Sneaking clears any pending first point, wherever the player clicks.
            if (player.isShiftKeyDown()) { state.remove(key); say(player, "mooring_cancelled"); return InteractionResult.SUCCESS; }
            if (stored.isEmpty()) {
                if (!level.getBlockState(pos).isSolidRender()) return InteractionResult.FAIL;
                state.set(key, level.dimension().identifier() + ";" + pos.asLong());
                say(player, "mooring_first");
                return InteractionResult.SUCCESS;
            }
            String[] parts = stored.split(";");
            // A malformed value, or one from another dimension, is discarded, so the next click
            // starts over as a first point.
            if (parts.length != 2 || !parts[0].equals(level.dimension().identifier().toString())) { state.remove(key); return InteractionResult.FAIL; }
            BlockPos first; try { first = BlockPos.of(Long.parseLong(parts[1])); } catch (NumberFormatException ignored) { state.remove(key); return InteractionResult.FAIL; }
            // distSqr above 144 means the anchors are more than 12 blocks apart in a straight
            // line. Both anchors must still be solid, and the first one's chunk must be loaded.
            if (first.distSqr(pos) > 144 || first.equals(pos) || !level.hasChunkAt(first) || !level.getBlockState(first).isSolidRender() || !level.getBlockState(pos).isSolidRender()) {
                say(player, "mooring_span");
                return InteractionResult.FAIL;
            }
            // The rope runs between the air cells directly above each anchor.
            Vec3 start = Vec3.atCenterOf(first.above());
            Vec3 end = Vec3.atCenterOf(pos.above());
            // One sample per block of distance, rounded up: anchors 5 apart give samples = 5,
            // checked at t = 0, 0.2, … 1. The anchors are never equal, so samples is at least 1
            // and the division below cannot be by zero.
            int samples = (int) Math.ceil(start.distanceTo(end));
            // A cell hit by several samples is kept once, in path order.
            LinkedHashSet<BlockPos> path = new LinkedHashSet<>();
            for (int sample = 0; sample <= samples; sample++) {
                BlockPos cell = BlockPos.containing(start.lerp(end, (double) sample / samples));
                // Any sampled cell that is not buildable, not air or outside the world border
                // aborts before material is requested or any block is placed.
                if (!EcosRuntime.build(player, cell) || !level.getBlockState(cell).isAir() || !level.getWorldBorder().isWithinBounds(cell)) {
                    say(player, "mooring_blocked");
                    return InteractionResult.FAIL;
                }
                path.add(cell.immutable());
            }
            // The cost is one membrane per four samples rounded up, with a minimum of one: 5
            // samples give (5+3)/4 = 2. It is only requested after the whole path has been
            // validated.
            if (!EcosRuntime.consume(player, EcosCatalog.item("veil_membrane"), Math.max(1, (samples + 3) / 4))) {
                say(player, "mooring_material");
                return InteractionResult.FAIL;
            }
            // The rope axis follows the dominant component of the span, for example a delta of (3,
            // 4, 1) gives Y. When X and Z are equal the axis is Z.
            Direction.Axis axis = Math.abs(end.y - start.y) > Math.max(Math.abs(end.x - start.x), Math.abs(end.z - start.z))
                    ? Direction.Axis.Y : Math.abs(end.x - start.x) > Math.abs(end.z - start.z) ? Direction.Axis.X : Direction.Axis.Z;
            for (BlockPos cell : path) {
                level.setBlock(cell, EcosCatalog.block("rope_segment").defaultBlockState().setValue(EcosBlock.AXIS, axis), Block.UPDATE_ALL);
            }
            // The pending point is cleared and the needle takes one damage only when the rope has
            // been placed.
            state.remove(key);
            context.getItemInHand().hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) { return kind.equals("dew_flask") ? ItemUseAnimation.DRINK : super.getUseAnimation(stack); }

    /**
     * The drink lasts 32 ticks for the flask; other kinds use the base duration.
     */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return kind.equals("dew_flask") ? 32 : super.getUseDuration(stack, entity); }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Other kinds and non-server entities get the stack back unchanged.
        if (!kind.equals("dew_flask") || !(entity instanceof ServerPlayer player)) return stack;
        // This water potion stack is only the input to DrinkFlaskItem.apply, so the flask counts
        // as drinking water; the stack itself is not returned.
        ItemStack water = Items.POTION.getDefaultInstance();
        water.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.WATER));
        DrinkFlaskItem.apply(water, player);
        // Records a deadline 2400 ticks ahead of the current game time under dew/<uuid>.
        EcosState.get(player.level().getServer()).number("dew/" + player.getUUID(), level.getGameTime() + 2400);
        return super.finishUsingItem(stack, level, entity);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> output, TooltipFlag flag) {
        // The tooltip key is built from kind, so every kind needs its own translation.
        output.accept(Component.translatable("ecos.braritec_rpg.item." + kind));
    }

    /**
     * The overlay flag true shows the notice on the action bar rather than in chat.
     */
    private static void say(ServerPlayer player, String suffix) {
        player.sendSystemMessage(Component.translatable("ecos.braritec_rpg.item_notice." + suffix), true);
    }
}
