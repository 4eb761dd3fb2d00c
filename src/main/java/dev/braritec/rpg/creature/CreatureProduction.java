/*
 * Runs each creature's per-tick production and turns carried cargo into output. tick is the entry
 * point. It first applies timers that ignore cargo: the crab's molt and the parrotfish's coral
 * scan. It then processes the first cargo stack once processTicks has run out. stripped, composter
 * and emit are the helpers tick and other callers use to pick outputs, targets and drops. All of
 * the work reads and writes fields on the ForestCreature passed in, so a call must happen on the
 * server thread for that creature.
 */
package dev.braritec.rpg.creature;

import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class CreatureProduction {
    private CreatureProduction() {
    }

    /**
     * Drops a copy of the stack at the creature's feet with the normal pickup delay, so the
     * caller's stack is never handed to the world. It returns false for an empty stack or when the
     * level refuses the entity.
     */
    public static boolean emit(ForestCreature mob, ServerLevel server, ItemStack stack) {
        if (stack.isEmpty())
            return false;
        ItemEntity drop = new ItemEntity(server, mob.getX(), mob.getY(), mob.getZ(), stack.copy());
        drop.setDefaultPickUpDelay();
        return server.addFreshEntity(drop);
    }

    /**
     * Maps a vanilla log, wood, stem or hyphae item to its stripped form by adding a prefix to the
     * registry path; for example "oak_log" becomes "stripped_oak_log". Other namespaces, already
     * stripped items, other suffixes and names with no registered stripped item return EMPTY.
     */
    public static ItemStack stripped(ItemStack input) {
        Identifier source = BuiltInRegistries.ITEM.getKey(input.getItem());
        if (source == null || !source.getNamespace().equals("minecraft") || source.getPath().startsWith("stripped_"))
            return ItemStack.EMPTY;
        if (!source.getPath().endsWith("_log") && !source.getPath().endsWith("_wood")
                && !source.getPath().endsWith("_stem") && !source.getPath().endsWith("_hyphae"))
            return ItemStack.EMPTY;
        Item result = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("stripped_" + source.getPath()));
        if (result == null || result == Items.AIR)
            return ItemStack.EMPTY;
        ItemStack output = new ItemStack(result, 1);
        // The input's component changes are carried over, but the count is always one whatever the
        // input count was.
        output.applyComponents(input.getComponentsPatch());
        return output;
    }

    /**
     * Looks up the silk touch holder in the level's own registry and tests whether the stack has
     * any level of it; getOrThrow throws if the registry lacks that enchantment.
     */
    public static boolean silkTouch(ServerLevel server, ItemStack stack) {
        return EnchantmentHelper.getItemEnchantmentLevel(
                server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH),
                stack) > 0;
    }

    /**
     * Scans a 5×3×5 box centred on the creature and skips unloaded positions. It returns the first
     * composter below level 7 in iteration order, not the nearest one, or null if there is none.
     * The position is made immutable because the iterator reuses one mutable position.
     */
    public static BlockPos composter(ForestCreature mob, ServerLevel level) {
        for (BlockPos pos : BlockPos.betweenClosed(mob.blockPosition().offset(-2, -1, -2),
                mob.blockPosition().offset(2, 1, 2))) {
            if (!level.hasChunkAt(pos))
                continue;
            BlockState block = level.getBlockState(pos);
            if (block.is(Blocks.COMPOSTER) && block.getValue(ComposterBlock.LEVEL) < 7)
                return pos.immutable();
        }
        return null;
    }

    public static void tick(ForestCreature mob, ServerLevel server) {
        // The early return skips molting, coral scanning and cargo work alike.
        if (CreativeMobContexts.test(mob) && !CreativeMobContexts.validOwner(mob))
            return;
        // moltTicks drops on every tick whether or not the crab carries cargo; on reaching zero it
        // is reset to MOLT_INTERVAL (24000) and one claw is dropped.
        if (mob.kind == CreatureKind.CRAB && --mob.moltTicks <= 0) {
            mob.moltTicks = CreatureRules.MOLT_INTERVAL;
            mob.spawnAtLocation(server, new ItemStack(CreatureTypes.claw()));
        }
        // Runs once every 100 ticks while the fish is in water. The key is the 16-block cell of
        // the coral, so every coral in one cell shares the same ledger claim. Sand drops only when
        // the ledger accepts the claim at the current game time. Even when the claim fails, the
        // scan still stops.
        if (mob.kind == CreatureKind.PARROTFISH && mob.isInWater() && mob.tickCount % 100 == 0)
            scan: {
                // Only the first loaded coral block nearby is considered.
                for (BlockPos pos : BlockPos.betweenClosed(mob.blockPosition().offset(-2, -2, -2),
                        mob.blockPosition().offset(2, 2, 2))) {
                    if (!server.hasChunkAt(pos) || !server.getBlockState(pos).is(BlockTags.CORAL_BLOCKS))
                        continue;
                    String key = CreatureRules.coralCell(pos.getX(), pos.getY(), pos.getZ());
                    if (CreatureLedger.get(server).claimCoral(key, server.getGameTime()))
                        mob.spawnAtLocation(server, new ItemStack(Items.SAND));
                    break scan;
                }
            }
        if (mob.cargo.isEmpty() || mob.kind == CreatureKind.GOBLIN)
            return;
        // A weaver without web support resets its pose and returns before its process timer counts
        // down, so the remaining delay is kept.
        if (mob.kind == CreatureKind.WEAVER && !CreatureHabitat.webSupports(mob)) {
            mob.pose((byte) 0);
            return;
        }
        // A positive timer counts down, and work runs on the tick it reaches zero; for example, 3
        // gives two waiting ticks and then processing. A timer already at zero processes on every
        // tick.
        if (mob.processTicks > 0 && --mob.processTicks > 0)
            return;
        switch (mob.kind) {
            case BEAVER -> {
                // Items that cannot be stripped are passed through unchanged. Cargo is removed
                // only after a successful delivery, so a failed delivery is retried on the next
                // tick.
                ItemStack result = stripped(mob.cargo.getFirst());
                if (result.isEmpty())
                    result = mob.cargo.getFirst().copy();
                if (CreatureHabitat.deliver(mob, server, result)) {
                    mob.cargo.removeFirst();
                    mob.pose((byte) 0);
                }
            }
            case WEAVER -> {
                mob.cargo.removeFirst();
                mob.webReady = true;
                mob.pose((byte) 6);
            }
            case COMPOST_BEETLE -> {
                BlockPos pos = composter(mob, server);
                // With no composter nearby, no feeder, or no permission for the feeder, the beetle
                // waits 20 ticks before trying again and keeps its cargo.
                if (pos == null || mob.feeder == null || !CreatureAccess.allows(server, pos, mob.feeder)) {
                    mob.processTicks = 20;
                    return;
                }
                BlockState state = server.getBlockState(pos);
                // composter only returns composters below level 7, so next is at most 7. Reaching
                // 7 schedules the composter's own tick 20 ticks later, which lets it move on as a
                // vanilla composter does when filled by hand.
                int next = state.getValue(ComposterBlock.LEVEL) + 1;
                if (server.setBlock(pos, state.setValue(ComposterBlock.LEVEL, next), Block.UPDATE_ALL)) {
                    mob.cargo.removeFirst();
                    mob.pose((byte) 0);
                    if (next == 7)
                        server.scheduleTick(pos, Blocks.COMPOSTER, 20);
                    server.levelEvent(1500, pos, 1);
                }
            }
            default -> {
            }
        }
    }
}
