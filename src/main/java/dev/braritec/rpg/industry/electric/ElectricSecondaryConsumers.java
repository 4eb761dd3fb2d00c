/*
 * Gates some vanilla powered blocks on the electric network whenever ElectricService enforces it
 * in a server level: dragon and piglin heads, a leaf signal, and shelf hotbar swaps. headSignal
 * and leafSignal turn a redstone order into an idle or supplied call, and headTick keeps a head's
 * POWERED property in step with that answer. shelfSwap runs a long series of player, access,
 * loading and wiring checks, counts the slots that would change, and charges for them through
 * ElectricService.action. Two weak per-player maps throttle swap attempts to one per 4 ticks and
 * overlay notices to one per 40 ticks.
 */
package dev.braritec.rpg.industry.electric;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.permissions.BaseAccess;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ShelfBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.entity.ShelfBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class ElectricSecondaryConsumers {
  /**
   * Server tick before which a player's next swap is refused. The keys are weak, so entries
   * disappear once a player object is no longer referenced.
   */
  private static final Map<ServerPlayer, Integer> NEXT_USE = new WeakHashMap<>();
  private static final Map<ServerPlayer, Integer> NEXT_NOTICE = new WeakHashMap<>();

  /**
   * Only these two head types pass, because in vanilla they are the heads that animate while
   * powered.
   */
  public static boolean animatedHead(Block block) {
    return block instanceof AbstractSkullBlock head
        && (head.getType() == SkullBlock.Types.DRAGON || head.getType() == SkullBlock.Types.PIGLIN);
  }

  /**
   * The order passes through unchanged outside enforcement or for other blocks. If the block has
   * since changed it answers false. A false order releases the consumer's draw, and a true one
   * holds only while lampPower is supplied.
   */
  public static boolean headSignal(Level world, BlockPos pos, boolean order, Block expected) {
    if (!(world instanceof ServerLevel level)) return order;
    if (!ElectricService.enforced(level) || !animatedHead(expected)) return order;
    if (level.getBlockState(pos).getBlock() != expected) return false;
    if (!order) {
      ElectricService.idle(level, pos);
      return false;
    }
    return ElectricService.supplied(level, pos, ElectricService.config().lampPower());
  }

  public static void headTick(ServerLevel level, BlockPos pos, BlockState state) {
    if (!ElectricService.enforced(level) || !animatedHead(state.getBlock())
        || !state.hasProperty(BlockStateProperties.POWERED)) return;
    // Unpowered heads are rechecked only once every 20 game ticks: at tick 41 the method returns,
    // at tick 60 it evaluates. Powered heads are checked every call, so a loss of supply shows at
    // once.
    if (!state.getValue(BlockStateProperties.POWERED) && level.getGameTime() % 20L != 0L) return;
    boolean powered = headSignal(level, pos, level.hasNeighborSignal(pos), state.getBlock());
    if (powered != state.getValue(BlockStateProperties.POWERED)) {
      // UPDATE_CLIENTS sends the new state to clients without a neighbour update.
      level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, powered), Block.UPDATE_CLIENTS);
    }
  }

  /**
   * Behaves like headSignal but does no block-identity check and draws workshopPower.
   */
  public static boolean leafSignal(Level world, BlockPos pos, boolean order) {
    if (!(world instanceof ServerLevel level) || !ElectricService.enforced(level)) return order;
    if (!order) {
      ElectricService.idle(level, pos);
      return false;
    }
    return ElectricService.supplied(level, pos, ElectricService.config().workshopPower());
  }

  private static void notice(ServerPlayer player, String key, Object... args) {
    int now = player.level().getServer().getTickCount();
    // Comparing the difference rather than the raw values keeps the test right across an int wrap
    // of the tick counter. A notice shown at tick 100 suppresses others until tick 140.
    if (NEXT_NOTICE.containsKey(player) && now - NEXT_NOTICE.get(player) < 0) return;
    // Once 128 players are tracked, new players still get their message but no cooldown is
    // recorded for them.
    if (NEXT_NOTICE.size() < 128 || NEXT_NOTICE.containsKey(player)) NEXT_NOTICE.put(player, now + 40);
    player.sendOverlayMessage(Component.translatable("redstone.braritec_rpg.secondary." + key, args));
  }

  public static boolean shelfSwap(
      ShelfBlock shelf,
      Level world,
      BlockPos pos,
      Inventory inventory,
      BooleanSupplier operation) {
    // Without enforcement the swap runs directly. Otherwise players who are dead, spectating, in
    // another level, blocked, borrowed or locked get a silent refusal.
    if (!(world instanceof ServerLevel level) || !ElectricService.enforced(level)) return operation.getAsBoolean();
    if (!(inventory.player instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()
        || player.level() != level || AccountRuntime.blocked(player) || TutorialService.borrowed(player)
        || EconomyJournal.locked(player)) return false;
    int now = level.getServer().getTickCount();
    if (NEXT_USE.containsKey(player) && now - NEXT_USE.get(player) < 0) return false;
    // The cooldown is stamped before the remaining checks, so rejected attempts also use it up.
    if (NEXT_USE.size() < 128 || NEXT_USE.containsKey(player)) NEXT_USE.put(player, now + 4);
    if (shelf.getMaxChainLength() != 3 || !level.hasChunkAt(pos)) {
      notice(player, "chain");
      return false;
    }
    BlockState state = level.getBlockState(pos);
    // Only a shelf that is still in its powered state can swap. A shelf whose redstone input has
    // gone is switched off below and the player is told why.
    if (state.getBlock() != shelf || !state.getValue(ShelfBlock.POWERED)) return false;
    if (!LivingTools.access(player, pos, false) || !BaseAccess.storage(level, pos, player.getUUID())) {
      notice(player, "protected");
      return false;
    }
    if (!level.hasNeighborSignal(pos)) {
      level.setBlock(pos, state.setValue(ShelfBlock.POWERED, false), Block.UPDATE_CLIENTS);
      notice(player, "signal");
      return false;
    }

    // A connected run of up to three shelves can reach two blocks either way along the facing's
    // clockwise side, so all five positions must be loaded before the chain is read.
    Direction side = state.getValue(ShelfBlock.FACING).getClockWise();
    for (int offset = -2; offset <= 2; offset++) {
      if (!level.hasChunkAt(pos.relative(side, offset))) {
        notice(player, "unloaded");
        return false;
      }
    }
    List<BlockPos> chain = shelf.getAllBlocksConnectedTo(level, pos);
    if (chain.isEmpty() || chain.size() > 3) {
      notice(player, "chain");
      return false;
    }
    ElectricNode node = ElectricService.consumer(level, pos);
    ElectricState ledger = ElectricService.ledger();
    if (node == null || ledger == null) {
      notice(player, "binding");
      return false;
    }
    int changes = 0;
    BlockPos previous = null;
    for (int index = 0; index < chain.size(); index++) {
      BlockPos at = chain.get(index);
      // Every shelf in the chain must be accessible, owned by the same node owner, and joined to
      // the previous shelf by a topology edge. It must also hold a 3-slot ShelfBlockEntity, so a
      // broken link stops the whole swap.
      if (!level.hasChunkAt(at) || !LivingTools.access(player, at, false)
          || !BaseAccess.storage(level, at, player.getUUID()) || !ElectricService.access(level, at, node.owner)
          || previous != null && !ElectricTopology.edge(level, previous, at, node.owner, ledger)
          || !(level.getBlockEntity(at) instanceof ShelfBlockEntity container)
          || container.getContainerSize() != 3) {
        notice(player, "protected");
        return false;
      }
      previous = at;
      for (int slot = 0; slot < 3; slot++) {
        // The chain maps onto the right end of the hotbar. With 3 shelves, index 0 gets slots 0–2,
        // index 1 gets 3–5 and index 2 gets 6–8; a single shelf uses slots 6–8.
        int hotbar = 9 - (chain.size() - index) * 3 + slot;
        if (hotbar < 0 || hotbar >= 9 || !LivingTools.inventoryAccess(player, hotbar)) {
          notice(player, "locked");
          return false;
        }
        // Slots whose stacks already match cost nothing.
        if (!ItemStack.matches(inventory.getItem(hotbar), container.getItem(slot))) changes++;
      }
    }
    if (changes == 0) return false;
    // The cost is per changed slot: with 4 differing slots and a hopperPower of 5, cost is 20.
    int cost = changes * ElectricService.config().hopperPower();
    boolean done = ElectricService.action(level, pos, cost, operation);
    if (done) {
      // Clearing the notice cooldown makes sure the success message is never swallowed.
      NEXT_NOTICE.remove(player);
      notice(player, "exchanged", cost);
    } else notice(player, "reserve", node.number("reserve"), cost);
    return done;
  }

  private ElectricSecondaryConsumers() {
  }
}
