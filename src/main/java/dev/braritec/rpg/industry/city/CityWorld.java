/*
 * Builds and maintains the city's physical plots and the lobby fixtures that lead to them. Each
 * plot number maps through CityLayout to a grid cell spaced 272 blocks apart. A server tick serves
 * one building owner per call in round-robin order, first laying bedrock, dirt and grass cells and
 * then, for a plot with no earlier tier, the surrounding road items. Progress lives in the owner's
 * ledger account under "built" and "roadsBuilt", so it survives restarts. resume must run before
 * ticking so that older accounts are migrated and the round-robin cursor is reset.
 */
package dev.braritec.rpg.industry.city;

import com.google.gson.JsonObject;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;

public final class CityWorld {
    /**
     * CELLS is 240 × 240 = 57600 and BUILD_STEPS is four times that, 230400.
     */
    public static final int SIZE = 240, CELLS = SIZE * SIZE, BUILD_STEPS = CELLS * 4;
    public static final BlockPos OFFICE = new BlockPos(0, 65, -23);
    public static final BlockPos GAMES = new BlockPos(32, 65, 8);
    public static final int WORK_PER_STEP = 512;
    public static final int NEW_CHUNKS_PER_STEP = 1;
    /**
     * Round-robin cursor per server, holding the next owner index to serve; the weak keys let a
     * stopped server be collected.
     */
    private static final Map<MinecraftServer, Integer> NEXT = new WeakHashMap<>();
    private CityWorld() {}

    /**
     * Grid coordinates are scaled by 272, so grid (1, -2) gives a center of (272, 65, -544).
     */
    public static BlockPos center(int plot) { var g = CityLayout.grid(plot); return new BlockPos(g.x() * 272, 65, g.z() * 272); }

    /**
     * Defaults to tier 4 when no tier is given.
     */
    public static boolean contains(int plot, BlockPos pos) { return contains(plot, 4, pos); }

    public static boolean contains(int plot, int tier, BlockPos pos) {
        var c = center(plot);
        // The check works in plot-local offsets, so PlotRules only sees positions relative to the
        // plot center.
        return PlotRules.contains(tier, pos.getX() - c.getX(), pos.getZ() - c.getZ());
    }

    /** A plot is usable only once no payment is pending and a size has actually been materialised. */
    public static boolean ready(MinecraftServer server, UUID owner) {
        // A negative "plot" means no plot has been assigned; a missing "plot" key would throw here
        // rather than return false.
        JsonObject account = CityLedger.get(server).account(owner);
        return account.get("plot").getAsInt() >= 0 && !account.has("payment")
                && PlotRules.activeTier(account) >= 0;
    }

    public static boolean publicEnder(BlockPos pos) {
        // Matches exactly the four ender chests that decorate places at y 65 and z -20.
        return pos.getY() == 65 && (pos.getX() == -12 || pos.getX() == -11 || pos.getX() == 11 || pos.getX() == 12) && pos.getZ() == -20;
    }

    public static void decorate(ServerLevel lobby) {
        // Clears two 5 × 7 × 5 volumes before anything is placed, so leftover blocks cannot sit
        // over the new fixtures.
        for (int x : new int[] {-11, 12}) for (var p : BlockPos.betweenClosed(x - 2, 65, -22, x + 2, 71, -18)) lobby.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        for (int x : new int[] {-11, 12}) {
            for (var p : BlockPos.betweenClosed(x - 2, 64, -22, x + 2, 64, -18)) lobby.setBlock(p, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
            for (int side : new int[] {x - 2, x + 2}) { lobby.setBlock(new BlockPos(side, 65, -21), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL); lobby.setBlock(new BlockPos(side, 66, -21), Blocks.LANTERN.defaultBlockState(), Block.UPDATE_ALL); }
        }
        // The chests are placed as adjacent pairs (-12, -11) and (11, 12), all facing south, so
        // DoubleEnderChest.partner links each pair into one double vault.
        for (int x : new int[] {-12, -11, 11, 12}) {
            lobby.setBlock(new BlockPos(x, 64, -20), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
            lobby.setBlock(new BlockPos(x, 65, -20), Blocks.ENDER_CHEST.defaultBlockState().setValue(EnderChestBlock.FACING, Direction.SOUTH), Block.UPDATE_ALL);
        }
        lobby.setBlock(OFFICE, Blocks.LECTERN.defaultBlockState(), Block.UPDATE_ALL);
        lobby.setBlock(GAMES, Blocks.LODESTONE.defaultBlockState(), Block.UPDATE_ALL);
        sign(lobby, OFFICE.above(), "CIUDAD PvE", "Desde 24x24", "32 esmer. + 10 sellos", "Pulsa el atril");
        sign(lobby, GAMES.above(), "EXPEDICIONES", "Asedio y equipos", "Parkour / SkyBlock", "Pulsa el pedestal");
        // These signs stand on top of the chests at -11 and 12, one for each vault pair.
        sign(lobby, new BlockPos(-11, 66, -20), "BÓVEDA PERSONAL", "Ender doble", "54 espacios", "Acceso individual");
        sign(lobby, new BlockPos(12, 66, -20), "BÓVEDA PERSONAL", "Ender doble", "54 espacios", "Acceso individual");
    }

    private static void sign(ServerLevel level, BlockPos pos, String... lines) {
        level.setBlock(pos, Blocks.OAK_SIGN.defaultBlockState().setValue(StandingSignBlock.ROTATION, 0), Block.UPDATE_ALL);
        if (level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
            List<Component> text = Arrays.stream(lines).<Component>map(Component::literal).toList();
            // The same text goes on both sides and the glow flag is set; waxing then stops players
            // from editing it.
            sign.setText(new SignText(text, text, DyeColor.WHITE, true), SignTextSlot.FRONT);
            sign.setWaxed(true);
            sign.setChanged();
        }
    }

    public static void resume(MinecraftServer server) {
        // Clearing the cursor makes the next tick start again at the first building owner.
        NEXT.remove(server);
        var ledger = CityLedger.get(server);
        // Loops over a copy of the owner list, because the loop saves accounts while it runs.
        for (UUID owner : List.copyOf(ledger.buildingOwners())) {
            var account = ledger.account(owner);
            if (!account.has("buildTraversal")) {
                // Accounts without a traversal version restart their build from the first cell.
                account.addProperty("built", 0);
                account.remove("roadsBuilt");
                account.addProperty("buildTraversal", 1);
                ledger.save(owner, account);
            } else if (account.get("buildTraversal").getAsInt() != 1) throw new IllegalStateException("Unsupported city build traversal; existing plot preserved");
        }
    }

    public static void tick(MinecraftServer server) {
        var level = server.getLevel(ResourceKey.create(Registries.DIMENSION, IndustryCatalog.id("official_lobby")));
        if (level == null) return;
        var ledger = CityLedger.get(server);
        var owners = ledger.buildingOwners();
        if (owners.isEmpty()) return;
        // floorMod wraps a stale cursor onto the current owner count; with 3 owners and a cursor
        // of 4 the index is 1.
        int index = Math.floorMod(NEXT.getOrDefault(server, 0), owners.size());
        var owner = owners.get(index);
        NEXT.put(server, index + 1);
        var account = ledger.account(owner);
        // side is the plot edge length and total is the number of cell steps for this tier.
        int tier = PlotRules.tier(account), side = PlotRules.size(tier), total = PlotRules.steps(tier);
        var center = center(ledger.plot(owner));
        // budget is shared by the cell loop and the road loop, so one call does at most 512 steps
        // of work.
        int built = account.get("built").getAsInt(), budget = WORK_PER_STEP;
        // Each scheduler step may load at most one missing chunk.
        int[] newChunks = {0};
        while (built < total && budget > 0) {
            var cell = CityLayout.cell(side, built);
            // Cells inside the area of the previous tier are already built. They still move the
            // cursor and use budget, but place nothing.
            if (PlotRules.contains(PlotRules.fromTier(account), cell.x(), cell.z())) { built++; budget--; continue; }
            // Layer 0 is bedrock at y 0, and layers 1 to 3 go at y 62, 63 and 64, with grass on
            // layer 3.
            int y = cell.layer() == 0 ? 0 : 61 + cell.layer();
            var pos = new BlockPos(center.getX() + cell.x(), y, center.getZ() + cell.z());
            // When no chunk may be loaded, the loop stops without advancing "built", so this cell
            // is tried again the next time this owner is served.
            if (!available(level, pos, newChunks)) break;
            Block block = cell.layer() == 0 ? Blocks.BEDROCK : cell.layer() == 3 ? Blocks.GRASS_BLOCK : Blocks.DIRT;
            place(level, pos, block.defaultBlockState());
            built++; budget--;
        }
        // Roads are laid only when fromTier is negative, that is when the plot has no earlier
        // tier. An upgrade keeps the roads already there, and its "roadsBuilt" is removed below.
        int roadSteps = PlotRules.fromTier(account) < 0 ? CityLayout.roadSteps(center.getX(), center.getZ(), side) : 0;
        int road = roadSteps > 0 && account.has("roadsBuilt") ? account.get("roadsBuilt").getAsInt() : 0;
        // Roads start only once every cell is done, and they use whatever budget the cell loop
        // left.
        while (built == total && road < roadSteps && budget > 0) {
            var item = CityLayout.road(center.getX(), center.getZ(), side, road);
            var pos = new BlockPos(item.x(), item.y(), item.z());
            if (!available(level, pos, newChunks)) break;
            if (item.material() == CityLayout.Material.SIGN) {
                // A sign is placed only on a replaceable block; the road counter moves on either
                // way.
                if (level.getBlockState(pos).canBeReplaced()) sign(level, pos, "PARCELA PvE", "Propiedad privada", "Sin autorizaciones", "de faros PvP");
            } else place(level, pos, switch (item.material()) {
                case ROAD -> Blocks.STONE_BRICKS.defaultBlockState();
                case WALL -> Blocks.STONE_BRICK_WALL.defaultBlockState();
                case LANTERN -> Blocks.LANTERN.defaultBlockState();
                default -> throw new IllegalStateException("Unknown road material");
            });
            road++; budget--;
        }
        account.addProperty("built", built);
        if (roadSteps > 0) account.addProperty("roadsBuilt", road); else account.remove("roadsBuilt");
        // Finishing flushes the level to disk before "activeTier" is written, so ready can only
        // turn true for a plot whose blocks are already saved.
        if (built == total && road == roadSteps) {
            level.save(null, true, false);
            account.addProperty("activeTier", tier);
            ledger.save(owner, account);
            ServerPlayer player = server.getPlayerList().getPlayer(owner);
            if (player != null) player.sendSystemMessage(Component.literal("Tu parcela de " + side + " × " + side + " está preparada. /parcelas ir"));
        } else ledger.saveProgress(owner, account);
    }

    private static boolean available(ServerLevel level, BlockPos pos, int[] newChunks) {
        // Loaded chunks are always allowed. Beyond that, one unloaded chunk per call is
        // force-loaded, and any further ones make the caller stop.
        if (level.hasChunkAt(pos)) return true;
        if (newChunks[0] >= NEW_CHUNKS_PER_STEP) return false;
        level.getChunkAt(pos);
        newChunks[0]++;
        return true;
    }

    private static void place(ServerLevel level, BlockPos pos, BlockState state) {
        var old = level.getBlockState(pos);
        // An equal state is skipped, so a block that is already correct costs no update.
        if (old.equals(state)) return;
        // Never overwrite solid blocks or block entities that are already there.
        if (old.canBeReplaced() && !old.hasBlockEntity()) level.setBlock(pos, state, Block.UPDATE_CLIENTS);
    }
}
