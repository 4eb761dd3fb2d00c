/*
 * Registers an unbreakable, non-colliding portal block with light level 9. Authorized survival
 * players can light it inside a cobblestone frame around a 2-wide, 3-tall interior by using flint
 * and steel or a fire charge. Every ten ticks, a survival player standing in a portal block is
 * sent to the lobby if a complete lit frame surrounds that block. If no complete frame is found,
 * that single block is cleared instead. initialize must run before ignite or tick, because both
 * read PORTAL.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.pvp.SurvivalCombat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class CobblestoneLobbyPortal {
    public static final ResourceKey<Block> KEY = ResourceKey.create(Registries.BLOCK, Identifier.parse("braritec_rpg:lobby_portal"));
    public static Block PORTAL;
    /**
     * A strength of -1 gives the block a negative hardness, which the game treats as unbreakable
     * by mining.
     */
    public static Block create() { return new Block(BlockBehaviour.Properties.of().setId(KEY).noCollision().strength(-1.0F).noLootTable().lightLevel(s -> 9)); }
    private CobblestoneLobbyPortal() { }
    /**
     * The null check makes repeat calls harmless and keeps the same key from being registered
     * twice.
     */
    public static void initialize() { if (PORTAL == null) PORTAL = Registry.register(BuiltInRegistries.BLOCK, KEY, create()); }
    static InteractionResult ignite(ServerPlayer p, InteractionHand hand, BlockHitResult hit) {
        if (!SurvivalCombat.survival(p) || !OfficialLobbyService.authorized(p)) return InteractionResult.PASS;
        ItemStack stack = p.getItemInHand(hand);
        if (!stack.is(Items.FLINT_AND_STEEL) && !stack.is(Items.FIRE_CHARGE)) return InteractionResult.PASS;
        // fire is the cell on the clicked face, where a flame would appear.
        var fire = hit.getBlockPos().relative(hit.getDirection());
        // Each of the six interior cells is tried as the fire cell on both horizontal axes. origin
        // is moved back dx along the axis and down dy, so it always names the bottom-near interior
        // cell. For example, with fire at y=65, dy=2 tests a frame whose interior starts at y=63.
        for (var direction : new Direction[] { Direction.EAST, Direction.SOUTH }) for (int dx = 0; dx < 2; dx++) for (int dy = 0; dy < 3; dy++) {
            var origin = fire.relative(direction, -dx).below(dy);
            if (!frame(p.level(), origin, direction, false)) continue;
            // Every interior cell must pass the build check before any block is placed, so a
            // partly built portal is never left behind.
            for (int x = 0; x < 2; x++) for (int y = 0; y < 3; y++)
                if (!OfficialLobbyService.platform().build(p, origin.relative(direction, x).above(y))) return InteractionResult.FAIL;
            // FAIL here also stops the held item's normal fire placement.
            if (SurvivalCombat.active(p)) { p.sendSystemMessage(Component.literal("No puedes abrir el portal durante el modo PvP."), true); return InteractionResult.FAIL; }
            for (int x = 0; x < 2; x++) for (int y = 0; y < 3; y++) p.level().setBlockAndUpdate(origin.relative(direction, x).above(y), PORTAL.defaultBlockState());
            // Flint and steel loses one point of durability, while a fire charge is used up.
            if (stack.is(Items.FLINT_AND_STEEL)) stack.hurtAndBreak(1, p, hand); else stack.consume(1, p);
            // The first matching frame wins, and later offsets are not tried.
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }
    // Cobblestone border (corners not required) around a 2x3 interior that is empty/fire, or portal when lit.
    private static boolean frame(Level world, BlockPos origin, Direction direction, boolean lit) {
        for (int x = -1; x <= 2; x++) for (int y = -1; y <= 3; y++) {
            // The four corners are skipped, so they may hold any block.
            if ((x == -1 || x == 2) && (y == -1 || y == 3)) continue;
            BlockState state = world.getBlockState(origin.relative(direction, x).above(y));
            if (x == -1 || x == 2 || y == -1 || y == 3) { if (!state.is(Blocks.COBBLESTONE)) return false; }
            else if (lit ? !state.is(PORTAL) : !state.isAir() && !state.is(Blocks.FIRE)) return false;
        }
        return true;
    }
    static void tick(MinecraftServer server) {
        if (server.getTickCount() % 10 != 0) return;
        for (var p : server.getPlayerList().getPlayers()) {
            if (!SurvivalCombat.survival(p) || !p.level().getBlockState(p.blockPosition()).is(PORTAL)) continue;
            boolean valid = false;
            // valid becomes true if any of the twelve possible frame placements containing the
            // player's cell is fully lit and bordered.
            for (var direction : new Direction[]{Direction.EAST, Direction.SOUTH}) for (int x = 0; x < 2; x++) for (int y = 0; y < 3; y++) valid |= frame(p.level(), p.blockPosition().relative(direction, -x).below(y), direction, true);
            // Only the player's own cell is removed. Other portal blocks of a broken frame stay
            // until a player stands in them.
            if (valid) OfficialLobbyService.requestLobby(p); else p.level().setBlockAndUpdate(p.blockPosition(), Blocks.AIR.defaultBlockState());
        }
    }
}
