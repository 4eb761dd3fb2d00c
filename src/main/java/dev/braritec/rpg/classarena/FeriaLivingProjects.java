/*
 * Runs three cooperative fair activities, rail dispatch, an electric workshop and a mule caravan,
 * inside one arena slot. build() lays the blocks, begin() hands out round-tagged supplies and
 * spawns the cart, devices or mule, and tick() latches progress and detects completion. click()
 * routes block clicks into per-mode action menus whose callbacks change the shared Run held in
 * round.fair.living. finish() runs once, appends a result row to each present player's account and
 * ends the round, then cleanup() and recover() strip tagged contents and electric registrations.
 * All positions are x,z offsets from the slot at height 65, so build() and every other method must
 * use the same coordinates.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.city.CityLedger;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricCatalog;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricState;
import dev.braritec.rpg.industry.electric.ElectricStatus;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.living.ContextActionMenu;
import dev.braritec.rpg.industry.mill.MillCatalog;
import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.spawn.ArmorSpawnDirector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.equine.Mule;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.vehicle.minecart.MinecartChest;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/**
 * Three optional activity modes built on the shared electrical and logistics systems. Borrowed
 * items, nodes and entities are tagged with the owning round, and results go to one account ledger.
 */
public final class FeriaLivingProjects {
    /**
     * Gate used by valid(), cleanup() and the result row filter, so any mode outside these three
     * is ignored by every entry point here.
     */
    static boolean supports(AdventureMode mode) {
        return mode == AdventureMode.DISPATCH || mode == AdventureMode.WORKSHOP
            || mode == AdventureMode.CARAVAN;
    }

    /**
     * Every key passed in is appended to the "living.braritec_rpg.activity." prefix, so the key
     * "caravan.warning" resolves to "living.braritec_rpg.activity.caravan.warning".
     */
    static Component text(String key, Object... values) {
        return Component.translatable("living.braritec_rpg.activity." + key, values);
    }

    /**
     * Converts a round-relative x,z offset into an absolute block at height 65 inside the round's
     * slot; every layout coordinate in this class goes through here.
     */
    private static BlockPos at(AdventureGames.Round round, int x, int z) {
        return AdventureWorld.at(round.slot, x, 65, z);
    }

    /**
     * Members who have not left, are online and stand in the adventure level; entries that resolve
     * to null are dropped. Order follows round.ids, so getFirst() is the earliest listed member
     * still present, which begin() treats as leader and supply holder.
     */
    private static List<ServerPlayer> players(AdventureGames.Round round) {
        return round.ids.stream().filter(id -> !round.left.contains(id))
            .map(AdventureGames::player).filter(player -> player != null
                && player.level() == AdventureGames.level()).toList();
    }

    /**
     * Every condition must hold for a player to act: the fair exists and has not ended, round.job
     * is null, the mode is one of the three, the player is alive, not a spectator, a member who
     * has not left, mapped back to this same round by AdventureGames.fair and standing in the
     * adventure level. A null round or player fails before anything is dereferenced.
     */
    private static boolean valid(AdventureGames.Round round, ServerPlayer player) {
        return round != null && round.fair != null && !round.fair.ended
            && round.job == null && supports(round.mode) && player != null && player.isAlive()
            && !player.isSpectator() && !round.left.contains(player.getUUID())
            && round.ids.contains(player.getUUID()) && AdventureGames.fair(player) == round
            && player.level() == AdventureGames.level();
    }

    /**
     * Shows the translated line on the action bar overlay instead of in chat; used for short
     * feedback such as rejections and recovery.
     */
    private static void say(ServerPlayer player, String key, Object... values) {
        player.sendOverlayMessage(text(key, values));
    }

    /**
     * Marks a new stack as borrowed by writing the round id under the custom data key
     * "forest_class_arena"; the matching overload, pickup() and withdraw() recognise loaned items
     * by that tag alone.
     */
    private static ItemStack loan(AdventureGames.Round round, Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
            tag -> tag.putString("forest_class_arena", round.id.toString()));
        return stack;
    }

    /**
     * A stack counts as this round's loan only when both the item type matches and its tag holds
     * this round's id string, so items loaned by another round are never taken here.
     */
    private static boolean loan(AdventureGames.Round round, ItemStack stack, Item item) {
        return stack.is(item) && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
            .copyTag().getStringOr("forest_class_arena", "").equals(round.id.toString());
    }

    /**
     * Withdrawal that also adds the taken count to the run's resourceUnits score.
     */
    private static boolean take(AdventureGames.Round round, ServerPlayer player, Item item, int count) {
        return withdraw(round, player, item, count, true);
    }

    /**
     * All-or-nothing removal of tagged items. The first pass totals matching items across every
     * slot and returns false before touching anything if there are too few; the second pass drains
     * slots in order. Example: count 2 with tagged wheat stacks of 1 and 3: the total 4 is enough,
     * one comes from the first stack and one from the second.
     */
    private static boolean withdraw(AdventureGames.Round round, ServerPlayer player, Item item,
                                    int count, boolean addEffort) {
        int total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (loan(round, player.getInventory().getItem(i), item)) total += player.getInventory().getItem(i).getCount();
        }
        if (total < count) return false;
        // The original count is saved because the loop below counts it down to zero, while the
        // score needs the full amount.
        int required = count;
        for (int i = 0; i < player.getInventory().getContainerSize() && count > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!loan(round, stack, item)) continue;
            int used = Math.min(count, stack.getCount());
            player.getInventory().removeItem(i, used);
            count -= used;
        }
        // Pushes the changed inventory to the client so the removed items disappear from view at
        // once.
        player.inventoryMenu.broadcastFullState();
        // Only the requested amount is scored, never untagged items the player may also hold.
        if (addEffort) round.fair.living.resourceUnits += required;
        return true;
    }

    /**
     * Builds a menu entry whose title and detail go through text(), so both are activity
     * translation keys.
     */
    private static ContextActionMenu.Action action(Item icon, String title, String detail,
                                                   Runnable runnable) {
        return new ContextActionMenu.Action(icon, text(title), text(detail), runnable);
    }

    /**
     * Places the arena blocks for the job's mode. A stone brick floor spans x -34..34 and z
     * -20..20 at height 64, and four spruce posts with slab caps stand at x ±30, z ±16. The
     * barrels, lecterns, rails and device positions placed below are the exact offsets that
     * begin(), click(), the menus and cleanup() look up later.
     */
    static void build(AdventureWorld.Job job) {
        job.box(-34, 64, -20, 34, 64, 20,
            Blocks.STONE_BRICKS);
        for (int x : new int[]{-30, 30}) for (int z : new int[]{-16, 16}) {
            job.box(x, 65, z, x, 68, z,
                Blocks.STRIPPED_SPRUCE_LOG);
            job.box(x - 1, 69, z - 1, x + 1, 69, z + 1,
                Blocks.SPRUCE_SLAB);
        }
        // Dispatch track: a northern east-west line on z -12 from x -28 to 28, a spur on x 0 from
        // z -11 to 11, and a southern line on z 12 from x 1 to 28. The NORTH_EAST corner at (0,12)
        // joins the spur to that southern line.
        if (job.mode == AdventureMode.DISPATCH) {
            BlockState horizontal = Blocks.RAIL.defaultBlockState()
                .setValue(RailBlock.SHAPE, RailShape.EAST_WEST);
            // The default rail state is used for the x 0 spur; the push action moves carts along z
            // only when the rail under them reports NORTH_SOUTH.
            BlockState vertical = Blocks.RAIL.defaultBlockState();
            job.fill(-28, 65, -12, 28, 65, -12,
                horizontal);
            job.fill(0, 65, -11, 0, 65, 11, vertical);
            job.fill(1, 65, 12, 28, 65, 12, horizontal);
            job.fill(0, 65, 12, 0, 65, 12,
                Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, RailShape.NORTH_EAST));
            // The junction at (0,-12) starts straight east-west; the lectern menu switches it
            // between this shape and SOUTH_WEST.
            job.fill(0, 65, -12, 0, 65, -12,
                Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, RailShape.EAST_WEST));
            // Leaves a hole at (15,-12) in the northern line, so carts cannot pass until the
            // repair action fills it with the loaned rail; the copper block under it at height 64
            // is also a clickable target.
            job.box(15, 65, -12, 15, 65, -12, Blocks.AIR);
            // Stone brick stops close the line ends at x -29 and 29 on z -12, and at x 29 on z 12.
            job.box(-29, 65, -12, -29, 65, -12,
                Blocks.STONE_BRICKS);
            job.box(29, 65, -12, 29, 65, -12,
                Blocks.STONE_BRICKS);
            job.box(29, 65, 12, 29, 65, 12,
                Blocks.STONE_BRICKS);
            // Barrels: the loading source at (-26,-15), the north receiver at (27,-15) and the
            // south receiver at (27,15). The lectern at (0,-14) opens the junction switch menu.
            job.box(-26, 65, -15, -26, 65, -15,
                Blocks.BARREL);
            job.box(27, 65, -15, 27, 65, -15,
                Blocks.BARREL);
            job.box(27, 65, 15, 27, 65, 15,
                Blocks.BARREL);
            job.box(0, 65, -14, 0, 65, -14,
                Blocks.LECTERN);
            job.box(15, 64, -12, 15, 64, -12,
                Blocks.COPPER_BLOCK.weathering().unaffected());
        } else if (job.mode == AdventureMode.WORKSHOP) {
            // Workshop bench: smooth stone under x -3..2 on row z 0, with wire running along x 0
            // from z 0 to 4.
            for (int x = -3; x <= 2; x++) job.box(x, 64, 0, x,
                64, 0, Blocks.SMOOTH_STONE);
            for (int z = 0; z <= 4; z++) job.box(0, 65, z, 0,
                65, z, Blocks.REDSTONE_WIRE);
            // Device layout from the kind names: thermal_generator at (-3,0), battery_basic at
            // (-2,0), distributor at (-1,0) and millstone at (-1,3), since any kind that is
            // neither of the first two gets x -1, and only millstone gets z 3.
            for (String kind : List.of("thermal_generator", "battery_basic", "distributor", "millstone")) {
                int x = kind.equals("thermal_generator") ? -3 : kind.equals("battery_basic") ? -2 : -1;
                int z = kind.equals("millstone") ? 3 : 0;
                job.fill(x, 65, z, x, 65, z,
                    ElectricCatalog.block(kind).defaultBlockState());
            }
            // The lamp at (2,1) is the one tick() watches; the cell between it and the wire at
            // (1,1) stays empty until the wire action fills it.
            job.box(2, 65, 1, 2, 65, 1,
                Blocks.REDSTONE_LAMP);
            // A floor lever facing north at (0,-1), placed unpowered; the signal action turns it
            // on.
            job.fill(0, 65, -1, 0, 65, -1,
                Blocks.LEVER.defaultBlockState().setValue(LeverBlock.FACE, AttachFace.FLOOR)
                    .setValue(LeverBlock.FACING, Direction.NORTH));
            // Auxiliary branch: for rows z 2..5 wire covers x 1 and 2 (only x 2 on row z 2), and a
            // 3 by 4 grid of lamps at x 3..5 each carries wire on top at height 66. These twelve
            // lamp cells become electric nodes in begin().
            for (int z = 2; z <= 5; z++) {
                job.box(z == 2 ? 2 : 1, 65, z, 2, 65, z,
                    Blocks.REDSTONE_WIRE);
                for (int x = 3; x <= 5; x++) {
                    job.box(x, 65, z, x, 65, z,
                        Blocks.REDSTONE_LAMP);
                    job.box(x, 66, z, x, 66, z,
                        Blocks.REDSTONE_WIRE);
                }
            }
            // The lectern at (-5,-2) opens the workshop menu; the barrel at (5,-2) receives flour
            // from the layout 1 empty action. Brick walls at x ±6 and a slab roof enclose the lamp
            // rows.
            job.box(-5, 65, -2, -5, 65, -2,
                Blocks.LECTERN);
            job.box(5, 65, -2, 5, 65, -2,
                Blocks.BARREL);
            for (int x : new int[]{-6, 6}) job.box(x, 65, 1, x,
                68, 5, Blocks.BRICKS);
            job.box(-6, 69, 1, 6, 69, 5,
                Blocks.SPRUCE_SLAB);
        } else {
            // Caravan layout: a stone brick block around the origin and four mossy cobblestone
            // obstacles along z 7..9. Three copper pads centred on x -28, 0 and 28 cover z
            // -10..-6, and tick() treats (x,-8) on them as checkpoints. Each pad has a barrel at z
            // -12; lecterns stand at (±28,-15).
            job.box(-4, 65, -3, 4, 68, 3,
                Blocks.STONE_BRICKS);
            for (int x : new int[]{-20, -10, 10, 20}) job.box(x, 65, 7, x + 2,
                67, 9, Blocks.MOSSY_COBBLESTONE);
            for (int x : new int[]{-28, 0, 28}) {
                job.box(x - 2, 64, -10, x + 2, 64, -6,
                    Blocks.COPPER_BLOCK.weathering().unaffected());
                job.box(x, 65, -12, x, 65, -12,
                    Blocks.BARREL);
            }
            job.box(-28, 65, -15, -28, 65, -15,
                Blocks.LECTERN);
            job.box(28, 65, -15, 28, 65, -15,
                Blocks.LECTERN);
        }
    }

    /**
     * Player slot positions: z steps by 2 from -9, so slot 0 lands at z -9 and slot 3 at z -3; x
     * is -5 in the workshop and -28 in the other modes.
     */
    static BlockPos spawn(AdventureGames.Round round, int slot) {
        return at(round, round.mode == AdventureMode.WORKSHOP ? -5 : -28, -9 + slot * 2);
    }

    /**
     * Replaces round.fair.living with a fresh Run before any check, so a round with no present
     * players still gets a Run with default values and a null leader. Otherwise it picks the
     * leader, sets the layout, swaps every player's inventory for tagged supplies and creates the
     * mode's cart, devices or mule. Any step that cannot place a required entity or device throws
     * IllegalStateException.
     */
    static void begin(AdventureGames.Round round) {
        Run run = round.fair.living = new Run();
        List<ServerPlayer> players = players(round);
        if (players.isEmpty()) return;
        run.leader = players.getFirst().getUUID();
        // Only the workshop varies; floorMod keeps the layout in 0..2 even for a negative hash,
        // for example a hash of -4 gives 2.
        run.variant = round.mode == AdventureMode.WORKSHOP ? Math.floorMod(round.id.hashCode(), 3) : 0;
        // Layout 2 needs requested power to exceed network output (see tick). When 13 times the
        // lamp draw still fits within the basic tier output, the round falls back to layout 0.
        if (run.variant == 2 && 13L * ElectricService.config().lampPower()
            <= ElectricService.config().tier("basic").output()) {
            run.variant = 0;
        }
        for (ServerPlayer player : players) {
            // The whole inventory is cleared, then only round-tagged items are added, so
            // everything the activity later consumes carries this round's loan tag.
            player.getInventory().clearContent();
            player.getInventory().add(loan(round, Items.BREAD, 4));
            // Players cannot be damaged in dispatch and workshop; only the caravan leaves them
            // vulnerable, since it spawns hostile mobs.
            player.setPermanentlyInvulnerable(round.mode != AdventureMode.CARAVAN);
            if (round.mode == AdventureMode.CARAVAN) {
                player.getInventory().add(loan(round, Items.IRON_SWORD, 1));
                player.getInventory().add(loan(round, Items.SHIELD, 1));
                player.setItemSlot(EquipmentSlot.CHEST, loan(round, Items.LEATHER_CHESTPLATE, 1));
            }
            player.inventoryMenu.broadcastFullState();
            player.sendSystemMessage(text(round.mode.id + ".help"));
        }
        // The cart is created through the registry entry for chest_minecart and must come back as
        // a MinecartChest; a wrong type or a rejected spawn aborts the round start.
        if (round.mode == AdventureMode.DISPATCH) {
            Entity entity = BuiltInRegistries.ENTITY_TYPE.getValue(
                Identifier.parse("minecraft:chest_minecart")).create(AdventureGames.level(), EntitySpawnReason.COMMAND);
            if (!(entity instanceof MinecartChest cart)) throw new IllegalStateException("Native cargo cart unavailable");
            // Puts the cart near the loading stop; the load action only works with the cart within
            // 4 blocks of the centre of (-26,-12).
            cart.setPos(AdventureWorld.center(round.slot) - 26.5, 65.1, -11.5);
            // Both tags mark the entity as belonging to this activity and to this particular
            // round.
            cart.addTag("forest_living_activity");
            cart.addTag("forest_living_round:" + round.id);
            if (!AdventureGames.level().addFreshEntity(cart)) {
                throw new IllegalStateException("Cargo cart spawn rejected");
            }
            run.cart = cart;
            // Assumes build() put a barrel at (-26,-15). Slot 0 holds the first leg's 8 wheat and
            // slot 1 the second leg's 8 planks, matching the slots the load action reads.
            Container barrel = (Container) AdventureGames.level().getBlockEntity(at(round, -26, -15));
            barrel.setItem(0, loan(round, Items.WHEAT, 8));
            barrel.setItem(1, loan(round, Items.SPRUCE_PLANKS, 8));
            // A single loaned rail, enough to fill the one gap at (15,-12).
            players.getFirst().getInventory().add(loan(round, Items.RAIL, 1));
        } else if (round.mode == AdventureMode.WORKSHOP) {
            // Each of the four devices must accept placement under a new random id with the leader
            // as owner, or the round aborts. Its node is stamped with the activity, the round id
            // and the packed origin position, which recover() later decodes.
            for (BlockPos pos : List.of(at(round, -3, 0), at(round, -2, 0), at(round, -1, 0),
                at(round, -1, 3))) {
                if (!(AdventureGames.level().getBlockEntity(pos) instanceof ElectricBlockEntity block)
                    || !block.initializePlacement(UUID.randomUUID(), run.leader)) {
                    throw new IllegalStateException("Borrowed circuit could not establish authority");
                }
                ElectricNode node = block.node();
                node.string("activity", "living_projects_12");
                node.string("round", round.id.toString());
                node.string("activity_origin", Long.toString(at(round, 0, 0).asLong()));
                run.devices.add(pos);
                // The distributor starts disabled; the resume action sets "disabled" back to 0.
                if (block.kind().equals("distributor")) node.number("disabled", 1L);
                // The millstone starts with three untagged wheat, the input for flour batches that
                // produced() counts.
                if (block.kind().equals("millstone")) {
                    block.setItem(0, new ItemStack(Items.WHEAT, 3));
                }
            }
            // The target lamp is registered separately through ElectricService.placed; a null node
            // aborts the round.
            ElectricNode lamp = ElectricService.placed(AdventureGames.level(), at(round, 2, 1),
                run.leader, UUID.randomUUID());
            if (lamp == null) throw new IllegalStateException("Borrowed lamp authority unavailable");
            lamp.string("activity", "living_projects_12");
            lamp.string("round", round.id.toString());
            lamp.string("activity_origin", Long.toString(at(round, 0, 0).asLong()));
            run.devices.add(at(round, 2, 1));
            // The twelve grid lamps are enabled only in layout 2, where their draw is what
            // produces the power shortage tick() looks for.
            for (int z = 2; z <= 5; z++) for (int x = 3; x <= 5; x++) {
                BlockPos pos = at(round, x, z);
                ElectricNode node = ElectricService.placed(AdventureGames.level(), pos, run.leader,
                    UUID.randomUUID());
                if (node == null) throw new IllegalStateException("Auxiliary branch authority unavailable");
                node.string("activity", "living_projects_12");
                node.string("round", round.id.toString());
                node.string("activity_origin", Long.toString(at(round, 0, 0).asLong()));
                node.number("disabled", run.variant == 2 ? 0L : 1L);
                run.devices.add(pos);
            }
            // Layout 1 fills the millstone's slot 4 with 64 tagged flour; the empty action moves
            // that slot into the barrel at (5,-2).
            if (run.variant == 1 && AdventureGames.level().getBlockEntity(at(round, -1, 3))
                instanceof ElectricBlockEntity mill) {
                mill.setItem(4, loan(round, MillCatalog.item("flour"), 64));
            }
            // Lets produced() map flour output at this millstone back to the round; cleanup() and
            // recover() remove the entry.
            MILL_OBSERVERS.put(at(round, -1, 3), round);
            // The wire start at (0,0) and the wire on the first grid lamp are adopted under the
            // leader's id.
            ElectricService.adopt(AdventureGames.level(), at(round, 0, 0), run.leader);
            ElectricService.adopt(AdventureGames.level(), at(round, 3, 2).above(), run.leader);
            // One tagged redstone per player for the wire gap and one coal for the first player to
            // fuel the generator; setDirty marks the electric ledger changed after the node edits
            // above.
            for (ServerPlayer player : players) player.getInventory().add(loan(round, Items.REDSTONE, 1));
            players.getFirst().getInventory().add(loan(round, Items.COAL, 1));
            ElectricService.ledger().setDirty();
        } else {
            // Caravan: a registry-created mule, tamed to the first player, given a chest, kept
            // from despawning and made invulnerable. CaravanGoal at priority 0 makes it follow
            // run.leader.
            Entity entity = BuiltInRegistries.ENTITY_TYPE.getValue(
                Identifier.parse("minecraft:mule")).create(AdventureGames.level(), EntitySpawnReason.COMMAND);
            if (!(entity instanceof Mule mule)) throw new IllegalStateException("Native pack mule unavailable");
            mule.setTamed(true);
            mule.setOwner(players.getFirst());
            // The chest goes into slot 499; the check below confirms through hasChest() that it
            // took effect.
            mule.getSlot(499).set(new ItemStack(Items.CHEST));
            mule.setPersistenceRequired();
            mule.setPermanentlyInvulnerable(true);
            mule.addTag("forest_living_activity");
            mule.addTag("forest_living_round:" + round.id);
            mule.setPos(AdventureWorld.center(round.slot) - 27.5, 65.0, -7.5);
            mule.getGoalSelector().addGoal(0, new CaravanGoal(round, mule));
            // After spawning, the mule must report a chest, 5 columns, 15 slots (5 times 3) and a
            // usable slot 500, the cargo slot every caravan step reads. Any mismatch aborts.
            if (!AdventureGames.level().addFreshEntity(mule) || !mule.hasChest()
                || mule.getInventoryColumns() != 5
                || mule.getInventorySize() != mule.getInventoryColumns() * 3
                || mule.getSlot(500) == null) {
                throw new IllegalStateException("Pack cargo context unavailable");
            }
            // The barrel at (-28,-12) receives the 8 tagged wheat the load action moves onto the
            // mule.
            run.mule = mule;
            ((Container) AdventureGames.level().getBlockEntity(at(round, -28, -12))).setItem(0,
                loan(round, Items.WHEAT, 8));
        }
    }

    /**
     * Called each server tick and does nothing once the run is completed. Workshop progress flags
     * only ever turn on, so a lamp that goes dark later still counts. Dispatch is not handled
     * here; its completion is checked when a dispatch menu opens.
     */
    static void tick(AdventureGames.Round round) {
        Run run = round.fair.living;
        if (run == null || run.completed) return;
        ServerLevel level = AdventureGames.level();
        if (round.mode == AdventureMode.WORKSHOP) {
            ElectricNode battery = node(round, -2, 0);
            // Any stored energy at all in the battery counts as charged.
            if (battery != null && battery.number("stored") > 0) run.charged = true;
            if (level.getBlockState(at(round, 2, 1)).is(Blocks.REDSTONE_LAMP)
                && level.getBlockState(at(round, 2, 1)).getValue(RedstoneLampBlock.LIT)) run.lit = true;
            // Power counts as observed when the distributor node is current, its network requests
            // more than its output, and stored energy is present to cover the gap.
            ElectricNode control = node(round, -1, 0);
            if (control != null && ElectricStatus.current(level, control)
                && ElectricStatus.requested(level, control) > control.number("network_output")
                && control.number("network_stored") > 0) run.powerObserved = true;
            // Completion needs at least one counted batch, the charged and lit flags, and for
            // layout 2 also the observed shortage and the isolation action. The millstone's slot 4
            // must also hold at least 3 flour, checked by item type only, tagged or not. Those 3
            // are consumed before complete() is called.
            if (run.batches > 0 && run.charged && run.lit
                && (run.variant != 2 || run.powerObserved && run.isolated)
                && level.getBlockEntity(at(round, -1, 3)) instanceof ElectricBlockEntity mill
                && mill.getItem(4).is(MillCatalog.item("flour")) && mill.getItem(4).getCount() >= 3) {
                mill.removeItem(4, 3);
                complete(round);
            }
        } else if (round.mode == AdventureMode.CARAVAN && run.mule != null && run.mule.isAlive()) {
            // Checkpoint index to target x: 0 goes to the middle pad at 0, 1 to the pad at 28, and
            // 2 back to the starting pad at -28.
            int checkpointX = run.checkpoint == 0 ? 0 : run.checkpoint == 1 ? 28 : -28;
            BlockPos checkpoint = at(round, checkpointX, -8);
            // Progress needs the mule within 4 blocks of the checkpoint centre (squared 16) and
            // some player within 6 blocks of the mule (squared 36).
            if (run.mule.distanceToSqr(Vec3.atCenterOf(checkpoint)) < 16
                && players(round).stream().anyMatch(player -> player.distanceToSqr(run.mule) < 36)) {
                // Set.add returns true only the first time, so each of checkpoints 0 and 1
                // triggers one ambush; only checkpoint 0 also spills cargo.
                if (run.checkpoint < 2 && run.ambushes.add(run.checkpoint)) {
                    spawnThreats(round, checkpoint);
                    if (run.checkpoint == 0) looseCargo(round, checkpoint);
                    for (ServerPlayer player : players(round)) {
                        player.sendSystemMessage(text("caravan.warning"));
                    }
                }
                // Advances once no mob listed in round.mobs is alive. This runs in the same tick
                // as the ambush, so if spawnThreats added no mob, for example with no player near
                // the checkpoint, the caravan advances at once.
                if (run.checkpoint < 2 && round.mobs.stream().noneMatch(id -> level.getEntity(id)
                    instanceof Mob mob && mob.isAlive())) {
                    run.checkpoint++;
                    for (ServerPlayer player : players(round)) {
                        player.sendSystemMessage(text("caravan.advance", run.checkpoint));
                    }
                } else if (run.checkpoint == 2) {
                    ItemStack cargo = run.mule.getSlot(500).get();
                    if (loan(round, cargo, Items.WHEAT) && cargo.getCount() >= 8) {
                        run.mule.getSlot(500).set(ItemStack.EMPTY);
                        run.delivered = 8;
                        complete(round);
                    }
                }
            }
        }
    }

    /**
     * Static map shared by all rounds, keyed by absolute millstone position. cleanup() removes an
     * entry only while it still points to the same round, and recover() clears the whole map.
     */
    private static final Map<BlockPos, AdventureGames.Round> MILL_OBSERVERS = new HashMap<>();

    /**
     * Public hook reporting a finished recipe at a position; only "flour" at a registered
     * millstone of a live round in the adventure level raises that run's batch count.
     */
    public static void produced(ServerLevel level, BlockPos pos, String recipe) {
        AdventureGames.Round round = MILL_OBSERVERS.get(pos);
        if (round != null && level == AdventureGames.level() && round.fair != null
            && !round.fair.ended && round.fair.living != null
            && recipe.equals("flour")) round.fair.living.batches++;
    }

    /**
     * Node at a round-relative position, or null when the electric ledger is unavailable or holds
     * no node there.
     */
    private static ElectricNode node(AdventureGames.Round round, int x, int z) {
        ElectricState ledger = ElectricService.ledger();
        return ledger == null ? null : ledger.at(AdventureGames.level(), at(round, x, z));
    }

    /**
     * Spawns up to one zombie and one skeleton near a checkpoint. Dead or missing ids are pruned
     * first; if two or more listed mobs are still alive nothing spawns.
     */
    private static void spawnThreats(AdventureGames.Round round, BlockPos checkpoint) {
        round.mobs.removeIf(id -> !(AdventureGames.level().getEntity(id) instanceof Mob mob)
            || !mob.isAlive());
        if (round.mobs.size() >= 2) return;
        // The target is the nearest present player within 16 blocks of the checkpoint (squared
        // 256); with nobody that close no mobs are spawned.
        ServerPlayer target = players(round).stream()
            .filter(player -> player.distanceToSqr(Vec3.atCenterOf(checkpoint)) < 256)
            .min(Comparator.comparingDouble(player -> player.distanceToSqr(Vec3.atCenterOf(checkpoint))))
            .orElse(null);
        if (target == null) return;
        // The zombie goes 7 blocks west and the skeleton 7 blocks east of the checkpoint, both 6
        // blocks south; an unloaded chunk or a failed create skips that mob.
        for (int i = 0; i < 2; i++) {
            Monster mob = (i == 0 ? EntityTypes.ZOMBIE : EntityTypes.SKELETON).create(
                AdventureGames.level(), EntitySpawnReason.EVENT);
            if (mob == null) continue;
            BlockPos spawn = checkpoint.offset(i == 0 ? -7 : 7, 0, 6);
            if (!AdventureGames.level().hasChunkAt(spawn)) continue;
            mob.setPos(spawn.getX() + 0.5, 65.0, spawn.getZ() + 0.5);
            ArmorSpawnDirector.test(mob);
            // Tagged to the round and kept from despawning; the skeleton also gets a bow.
            mob.addTag("forest_living_activity");
            mob.addTag("forest_living_round:" + round.id);
            mob.setPersistenceRequired();
            mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
            if (i == 1) mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
            // Only mobs the level accepts are tracked in round.mobs, and each is aimed at the
            // target only if it can see that player at spawn time.
            if (AdventureGames.level().addFreshEntity(mob)) {
                round.mobs.add(mob.getUUID());
                if (mob.hasLineOfSight(target)) mob.setTarget(target);
            }
        }
    }

    /**
     * Once per run, drops 2 of the mule's 8 tagged wheat next to the checkpoint for players to
     * recover. Anything other than exactly 8 tagged wheat in slot 500 skips the spill.
     */
    private static void looseCargo(AdventureGames.Round round, BlockPos checkpoint) {
        Run run = round.fair.living;
        if (run.spilled || run.mule == null) return;
        ItemStack stack = run.mule.getSlot(500).get();
        if (!loan(round, stack, Items.WHEAT) || stack.getCount() != 8) return;
        BlockPos spill = checkpoint.offset(-1, 0, 1);
        ServerLevel level = AdventureGames.level();
        // The drop cell one block west and south of the checkpoint must be loaded, empty and
        // resting on a solid block, or nothing spills.
        if (!level.hasChunkAt(spill) || !level.getBlockState(spill).isAir()
            || !level.getBlockState(spill.below()).isSolid()) return;
        // The copies keep the loan tag, so pickup() lets round players collect the dropped wheat.
        ItemEntity drop = new ItemEntity(level, spill.getX() + 0.5, spill.getY() + 0.2,
            spill.getZ() + 0.5, stack.copyWithCount(2));
        drop.setUnlimitedLifetime();
        drop.addTag("forest_living_activity");
        drop.addTag("forest_living_round:" + round.id);
        // The mule's cargo is cut to 6 only after the drop is accepted, so a rejected spawn leaves
        // all 8 in place; example: 8 becomes 2 on the ground plus 6 carried.
        if (!level.addFreshEntity(drop)) return;
        run.mule.getSlot(500).set(stack.copyWithCount(6));
        run.spilled = true;
        for (ServerPlayer player : players(round)) {
            player.sendSystemMessage(text("caravan.loose"));
        }
    }

    /**
     * One-line progress text rendered to a plain string for the viewer: dispatch shows delivered
     * out of 16, workshop shows a [+] or [?] marker for charged and lit, and caravan shows the
     * checkpoint index out of 3. Returns an empty string before a Run exists.
     */
    static String status(AdventureGames.Round round, ServerPlayer viewer) {
        Run run = round.fair.living;
        if (run == null) return "";
        Component status = round.mode == AdventureMode.DISPATCH
            ? text("dispatch.status", run.delivered, 16)
            : round.mode == AdventureMode.WORKSHOP
            ? text("workshop.status", run.charged ? "[+]" : "[?]", run.lit ? "[+]" : "[?]")
            : text("caravan.status", run.checkpoint, 3);
        return LibraryDocuments.plain(viewer, status);
    }

    /**
     * Routes a block click to the mode's menu and returns true only when the click was handled.
     * The player must pass valid() and be within block interaction range. Workshop accepts device
     * positions, the lectern, the lever and the wire gap. Dispatch accepts any rail in the slot
     * while the player is within 5 blocks of the cart, plus its barrels, lectern, gap and copper
     * block. Caravan accepts its barrels and lecterns.
     */
    static boolean click(AdventureGames.Round round, ServerPlayer player, BlockPos pos) {
        if (!valid(round, player) || !player.isWithinBlockInteractionRange(pos, 0)) return false;
        Run run = round.fair.living;
        if (run == null) return false;
        if (round.mode == AdventureMode.WORKSHOP && (run.devices.contains(pos)
            || pos.equals(at(round, -5, -2)) || pos.equals(at(round, 0, -1)) || pos.equals(at(round, 1, 1)))) {
            workshop(round, player, pos);
            return true;
        }
        if (round.mode == AdventureMode.DISPATCH && AdventureWorld.inside(round.slot, pos)
            && AdventureGames.level().getBlockState(pos).is(BlockTags.RAILS) && run.cart != null
            && player.distanceToSqr(run.cart) <= 25) {
            dispatch(round, player, pos);
            return true;
        }
        if (round.mode == AdventureMode.DISPATCH && (pos.equals(at(round, -26, -15))
            || pos.equals(at(round, 27, -15)) || pos.equals(at(round, 27, 15))
            || pos.equals(at(round, 0, -14)) || pos.equals(at(round, 15, -12))
            || pos.equals(at(round, 15, -12).below()))) {
            dispatch(round, player, pos);
            return true;
        }
        if (round.mode == AdventureMode.CARAVAN && (pos.equals(at(round, -28, -12))
            || pos.equals(at(round, 0, -12)) || pos.equals(at(round, 28, -12))
            || pos.equals(at(round, -28, -15)) || pos.equals(at(round, 28, -15)))) {
            caravan(round, player, pos);
            return true;
        }
        return false;
    }

    /**
     * Passed to every menu as its condition, with the same checks click() used for opening.
     */
    private static boolean context(AdventureGames.Round round, ServerPlayer player, BlockPos pos) {
        return valid(round, player) && player.isWithinBlockInteractionRange(pos, 0);
    }

    /**
     * Builds and opens the workshop menu. Each action re-checks its own precondition when chosen;
     * a failure records an error through rejected() and changes nothing, while a success raises
     * the action count. Layouts 1 and 2 each add one extra action.
     */
    private static void workshop(AdventureGames.Round round, ServerPlayer player, BlockPos selected) {
        List<ContextActionMenu.Action> actions = new ArrayList<>();
        // Fuel: the generator node's slot 0 must be empty and one tagged coal is consumed, which
        // also scores one resource unit; untagged coal is then placed in the node.
        actions.add(action(Items.COAL, "workshop.fuel", "workshop.fuel_detail", () -> {
            ElectricNode node = node(round, -3, 0);
            if (node == null || !node.items.get(0).isEmpty() || !take(round, player, Items.COAL, 1)) {
                rejected(round, player, "fuel_missing");
                return;
            }
            node.items.set(0, new ItemStack(Items.COAL, 1));
            ElectricService.ledger().setDirty();
            round.fair.living.actions++;
        }));
        // Wire: fills the empty cell at (1,1) with one tagged redstone, binds the new wire to the
        // leader and invalidates the target lamp.
        actions.add(action(Items.REDSTONE, "workshop.wire", "workshop.wire_detail", () -> {
            BlockPos gap = at(round, 1, 1);
            if (!AdventureGames.level().getBlockState(gap).isAir()
                || !take(round, player, Items.REDSTONE, 1)) {
                rejected(round, player, "wire_missing");
                return;
            }
            AdventureGames.level().setBlockAndUpdate(gap, Blocks.REDSTONE_WIRE.defaultBlockState());
            ElectricService.ledger().bind(AdventureGames.level(), gap, round.fair.living.leader);
            ElectricService.invalidate(AdventureGames.level(), at(round, 2, 1));
            round.fair.living.repaired = true;
            round.fair.living.actions++;
        }));
        // Resume: clears the distributor's disabled flag set by begin(); a distributor already at
        // 0, or a missing node, is rejected.
        actions.add(action(Items.COPPER_INGOT, "workshop.resume", "workshop.resume_detail", () -> {
            ElectricNode node = node(round, -1, 0);
            if (node == null || node.number("disabled") == 0) {
                rejected(round, player, "already_ready");
                return;
            }
            node.number("disabled", 0L);
            ElectricService.ledger().setDirty();
            ElectricService.invalidate(AdventureGames.level(), node.pos);
            round.fair.living.actions++;
        }));
        // Signal: switches the lever on, then updates neighbours at the lever and at the block
        // below it; an already powered or missing lever is rejected.
        actions.add(action(Items.LEVER, "workshop.signal", "workshop.signal_detail", () -> {
            BlockPos lever = at(round, 0, -1);
            BlockState state = AdventureGames.level().getBlockState(lever);
            if (!state.is(Blocks.LEVER) || state.getValue(LeverBlock.POWERED)) {
                rejected(round, player, "already_ready");
                return;
            }
            AdventureGames.level().setBlockAndUpdate(lever, state.setValue(LeverBlock.POWERED, true));
            AdventureGames.level().updateNeighborsAt(lever, Blocks.LEVER);
            AdventureGames.level().updateNeighborsAt(lever.below(), Blocks.LEVER);
            round.fair.living.actions++;
        }));
        if (round.fair.living.variant == 1) {
            // Moves the whole flour stack from millstone slot 4 into the empty barrel slot;
            // rejected when the barrel slot is occupied or slot 4 does not hold tagged flour.
            actions.add(action(Items.BARREL, "workshop.empty", "workshop.empty_detail", () -> {
                if (!(AdventureGames.level().getBlockEntity(at(round, -1, 3)) instanceof ElectricBlockEntity mill)
                    || !(AdventureGames.level().getBlockEntity(at(round, 5, -2))
                    instanceof Container output) || !output.getItem(0).isEmpty()
                    || !loan(round, mill.getItem(4), MillCatalog.item("flour"))) {
                    rejected(round, player, "output_full");
                    return;
                }
                output.setItem(0, mill.removeItem(4, mill.getItem(4).getCount()));
                round.fair.living.actions++;
            }));
        }
        if (round.fair.living.variant == 2) {
            // Isolation is accepted only after tick() has seen the power shortage. It disables
            // every grid lamp node stamped with this round and sets the isolated flag that layout
            // 2 requires for completion.
            actions.add(action(Items.LEVER, "workshop.isolate", "workshop.isolate_detail", () -> {
                if (!round.fair.living.powerObserved) {
                    rejected(round, player, "power_unobserved");
                    return;
                }
                for (int z = 2; z <= 5; z++) for (int x = 3; x <= 5; x++) {
                    ElectricNode node = node(round, x, z);
                    if (node != null && node.string("round").equals(round.id.toString())) {
                        node.number("disabled", 1L);
                        ElectricService.invalidate(AdventureGames.level(), node.pos);
                    }
                }
                ElectricService.ledger().setDirty();
                round.fair.living.isolated = true;
                round.fair.living.actions++;
            }));
        }
        // Menu subtitle: the battery's stored energy against the basic tier capacity, or [?] for
        // both when the battery node is missing.
        ElectricNode battery = node(round, -2, 0);
        Component reading = text("workshop.reading", battery == null ? "[?]" : battery.number("stored"),
            battery == null ? "[?]" : ElectricService.config().tier("basic").capacity());
        ContextActionMenu.open(player, text("workshop.title"), reading, actions,
            () -> context(round, player, selected));
    }

    /**
     * Builds and opens the dispatch menu; which actions appear depends on the clicked block, and
     * the push action is always offered. Each action re-checks its conditions when chosen and
     * records an error through rejected() when they fail.
     */
    private static void dispatch(AdventureGames.Round round, ServerPlayer player, BlockPos selected) {
        Run run = round.fair.living;
        List<ContextActionMenu.Action> actions = new ArrayList<>();
        // The lectern offers two route actions, north and south.
        if (selected.equals(at(round, 0, -14))) for (boolean southbound : new boolean[]{false, true}) {
            actions.add(action(Items.RAIL, southbound ? "dispatch.south" : "dispatch.north",
                "dispatch.route_detail", () -> {
                    BlockPos junction = at(round, 0, -12);
                    BlockState junctionState = AdventureGames.level().getBlockState(junction);
                    // Switching is refused while the cart is within 3 blocks of the junction
                    // (squared 9) or when the junction is not a rail; southbound sets SOUTH_WEST
                    // so the western line turns onto the spur, northbound restores EAST_WEST.
                    if (!junctionState.is(Blocks.RAIL) || run.cart == null
                        || run.cart.distanceToSqr(Vec3.atCenterOf(junction)) < 9) {
                        rejected(round, player, "track_occupied");
                        return;
                    }
                    AdventureGames.level().setBlockAndUpdate(junction, junctionState.setValue(
                        RailBlock.SHAPE, southbound ? RailShape.SOUTH_WEST : RailShape.EAST_WEST));
                    run.actions++;
            }));
        }
        if (selected.equals(at(round, 15, -12)) || selected.equals(at(round, 15, -12).below())) {
            // Repair consumes the single tagged rail, scoring one resource unit, and places an
            // east-west rail in the empty gap.
            actions.add(action(Items.RAIL, "dispatch.repair", "dispatch.repair_detail", () -> {
                BlockPos gap = at(round, 15, -12);
                if (!AdventureGames.level().getBlockState(gap).isAir()
                    || !take(round, player, Items.RAIL, 1)) {
                    rejected(round, player, "rail_missing");
                    return;
                }
                AdventureGames.level().setBlockAndUpdate(gap, Blocks.RAIL.defaultBlockState()
                    .setValue(RailBlock.SHAPE, RailShape.EAST_WEST));
                run.repaired = true;
                run.actions++;
            }));
        }
        if (selected.equals(at(round, -26, -15))) {
            // Load needs the cart within 4 blocks of the loading stop and empty. The first leg
            // loads 8 tagged wheat from slot 0; once delivered reaches 8 it loads 8 tagged planks
            // from slot 1 instead.
            actions.add(action(Items.WHEAT, "dispatch.load", "dispatch.load_detail", () -> {
                if (run.cart == null || run.cart.distanceToSqr(Vec3.atCenterOf(at(round, -26, -12))) > 16) {
                    rejected(round, player, "cart_missing");
                    return;
                }
                Container source = (Container) AdventureGames.level().getBlockEntity(selected);
                Item expected = run.delivered < 8 ? Items.WHEAT : Items.SPRUCE_PLANKS;
                int slot = expected == Items.WHEAT ? 0 : 1;
                ItemStack stack = source.getItem(slot);
                if (!loan(round, stack, expected) || stack.getCount() < 8 || !run.cart.isEmpty()) {
                    rejected(round, player, "cargo_missing");
                    return;
                }
                run.cart.setItem(0, source.removeItem(slot, 8));
                run.actions++;
            }));
        }
        if (selected.equals(at(round, 27, -15)) || selected.equals(at(round, 27, 15))) {
            // Unload parses as (expected is wheat) == north, so wheat must go to the north barrel
            // and planks to the south one. The cart must sit within 4 blocks of that barrel's stop
            // and carry exactly 8 tagged units of the expected item. A full barrel slot is
            // rejected separately.
            actions.add(action(Items.BARREL, "dispatch.unload", "dispatch.unload_detail", () -> {
                boolean north = selected.getZ() < 0;
                Item expected = run.delivered < 8 ? Items.WHEAT : Items.SPRUCE_PLANKS;
                boolean correct = expected == Items.WHEAT == north;
                BlockPos stop = at(round, 27, north ? -12 : 12);
                if (run.cart == null || run.cart.distanceToSqr(Vec3.atCenterOf(stop)) > 16
                    || !correct || !loan(round, run.cart.getItem(0), expected)
                    || run.cart.getItem(0).getCount() != 8) {
                    rejected(round, player, "wrong_destination");
                    return;
                }
                Container source = (Container) AdventureGames.level().getBlockEntity(selected);
                if (!source.getItem(0).isEmpty()) {
                    rejected(round, player, "output_full");
                    return;
                }
                // Each unload adds 8, so two correct deliveries reach 16, when every player is
                // told to return the cart.
                source.setItem(0, run.cart.removeItem(0, 8));
                run.delivered += 8;
                run.actions++;
                if (run.delivered == 16) for (ServerPlayer member : players(round)) {
                    member.sendSystemMessage(text("dispatch.return"));
                }
            }));
        }
        // Push needs the cart within 5 blocks and in sight, and nearly still: horizontal speed
        // squared at most 0.03, about 0.17 blocks per tick.
        actions.add(action(Items.MINECART, "dispatch.push", "dispatch.push_detail", () -> {
            if (run.cart == null || player.distanceToSqr(run.cart) > 25 || !player.hasLineOfSight(run.cart)
                || run.cart.getDeltaMovement().horizontalDistanceSqr() > 0.03) {
                rejected(round, player, "cart_missing");
                return;
            }
            // An empty cart is pushed toward negative x or z and a loaded one toward positive. The
            // axis follows the rail under it, so a loaded cart on a north-south rail gets velocity
            // (0, 0, 0.28).
            double direction = run.cart.isEmpty() ? -1 : 1;
            BlockPos cell = run.cart.blockPosition();
            BlockState state = AdventureGames.level().getBlockState(cell);
            boolean vertical = state.is(Blocks.RAIL)
                && state.getValue(RailBlock.SHAPE) == RailShape.NORTH_SOUTH;
            run.cart.setDeltaMovement(vertical ? 0 : direction * 0.28, 0,
                vertical ? direction * 0.28 : 0);
            run.actions++;
        }));
        // Dispatch completion is tested only here, when any dispatch menu is opened: 16 delivered,
        // empty cart, and the cart within 4 blocks of the loading stop.
        if (run.delivered == 16 && run.cart != null && run.cart.isEmpty()
            && run.cart.distanceToSqr(Vec3.atCenterOf(at(round, -26, -12))) < 16) complete(round);
        ContextActionMenu.open(player, text("dispatch.title"),
            text("dispatch.order", run.delivered < 8 ? text("dispatch.order_north") : run.delivered < 16
            ? text("dispatch.order_south") : text("dispatch.return")), actions,
            () -> context(round, player, selected));
    }

    /**
     * Builds and opens the caravan menu. Lead is always offered, load appears only at the western
     * barrel, and recover appears only after the spill.
     */
    private static void caravan(AdventureGames.Round round, ServerPlayer player, BlockPos selected) {
        Run run = round.fair.living;
        List<ContextActionMenu.Action> actions = new ArrayList<>();
        // Lead makes the clicking player the leader that CaravanGoal follows, as long as the mule
        // is within 12 blocks (squared 144) and in sight.
        actions.add(action(Items.LEAD, "caravan.lead", "caravan.lead_detail", () -> {
            if (run.mule == null || player.distanceToSqr(run.mule) > 144
                || !player.hasLineOfSight(run.mule)) {
                rejected(round, player, "pack_unobserved");
                return;
            }
            run.leader = player.getUUID();
            run.actions++;
        }));
        if (selected.equals(at(round, -28, -12))) {
            // Moves exactly 8 tagged wheat from the barrel into mule slot 500; the mule must be
            // within 6 blocks and its cargo slot empty.
            actions.add(action(Items.WHEAT, "caravan.load", "caravan.load_detail", () -> {
                if (run.mule == null || player.distanceToSqr(run.mule) > 36
                    || !run.mule.getSlot(500).get().isEmpty()) {
                    rejected(round, player, "pack_missing");
                    return;
                }
                Container source = (Container) AdventureGames.level().getBlockEntity(selected);
                if (!loan(round, source.getItem(0), Items.WHEAT) || source.getItem(0).getCount() < 8) {
                    rejected(round, player, "cargo_missing");
                    return;
                }
                run.mule.getSlot(500).set(source.removeItem(0, 8));
                run.actions++;
            }));
        }
        if (run.spilled) {
            // Recovery needs the mule carrying exactly the 6 tagged wheat left by the spill and
            // the player holding 2 tagged wheat. The 2 are withdrawn without adding to
            // resourceUnits and the cargo returns to 8.
            actions.add(action(Items.BUNDLE, "caravan.recover", "caravan.recover_detail", () -> {
                ItemStack stack = run.mule == null ? ItemStack.EMPTY
                    : run.mule.getSlot(500).get();
                if (run.mule == null || player.distanceToSqr(run.mule) > 36
                    || !loan(round, stack, Items.WHEAT) || stack.getCount() != 6
                    || !withdraw(round, player, Items.WHEAT, 2, false)) {
                    rejected(round, player, "recovery_missing");
                    return;
                }
                run.mule.getSlot(500)
                    .set(stack.copyWithCount(8));
                run.actions++;
                say(player, "caravan.recovered");
            }));
        }
        ContextActionMenu.open(player, text("caravan.title"), text("caravan.plan"), actions,
            () -> context(round, player, selected));
    }

    /**
     * Every refused action counts as an error in the result and shows the reason on the overlay
     * under the "blocked." key prefix.
     */
    private static void rejected(AdventureGames.Round round, ServerPlayer player, String key) {
        round.fair.living.errors++;
        say(player, "blocked." + key);
    }

    /**
     * Public entry that opens the recent list; the menu's toggle switches to the best list.
     */
    public static void results(ServerPlayer player, int page) {
        results(player, page, false);
    }

    /**
     * Shows a player's stored activity rows in pages of five. The practice flag selects the
     * best-per-category view, not rehearsal rows. Only lobby players whose account is not blocked
     * get the menu. History stored as something other than an array stops with a message instead
     * of being read.
     */
    private static void results(ServerPlayer player, int page, boolean practice) {
        if (!OfficialLobbyService.isLobbyPlayer(player) || !ClassArena.lobby(player)
            || AccountRuntime.blocked(player)) return;
        JsonObject account = CityLedger.get(player.level().getServer()).account(player.getUUID());
        List<JsonObject> rows = new ArrayList<>();
        if (account.has("livingActivityResults") && !account.get("livingActivityResults").isJsonArray()) {
            player.sendSystemMessage(text("history_unavailable"));
            return;
        }
        // Rows are kept only when fully valid: a supported mode, a non-negative whole tick count,
        // boolean success and practice, and present non-negative errors and actions (the -1
        // fallback fails when absent). Optional resourceUnits must be non-negative, participants
        // 1..4 and layout 0..2. A missing field, wrong type or fractional number throws and the
        // row is skipped.
        if (account.has("livingActivityResults")) for (JsonElement element : account.getAsJsonArray("livingActivityResults")) {
            try {
                JsonObject row = element.getAsJsonObject();
                AdventureMode mode = AdventureMode.find(row.get("mode").getAsString());
                if (mode != null && supports(mode)
                    && row.get("ticks").getAsBigDecimal().longValueExact() >= 0
                    && row.has("success") && row.get("success").isJsonPrimitive()
                    && row.getAsJsonPrimitive("success").isBoolean()
                    && row.has("practice") && row.get("practice").isJsonPrimitive()
                    && row.getAsJsonPrimitive("practice").isBoolean()
                    && integer(row, "errors", -1) >= 0 && integer(row, "actions", -1) >= 0
                    && integer(row, "resourceUnits", 0) >= 0
                    && (!row.has("participants") || integer(row, "participants", 0) >= 1
                    && integer(row, "participants", 0) <= 4)
                    && (!row.has("layout") || integer(row, "layout", -1) >= 0
                    && integer(row, "layout", -1) <= 2)) rows.add(row);
            } catch (RuntimeException ignored) {
                // Malformed rows are skipped.
            }
        }
        // finish() appends new rows at the end, so reversing lists newest first.
        Collections.reverse(rows);
        if (practice) {
            // Best view: successful non-practice rows with both participants and layout, grouped
            // by mode, layout and participant count. The lowest by resultOrder wins; ties keep the
            // newer row, since it is seen first.
            Map<String, JsonObject> best = new LinkedHashMap<>();
            for (JsonObject row : rows) if (!row.get("practice").getAsBoolean()
                && row.get("success").getAsBoolean() && row.has("participants") && row.has("layout")) {
                String key = row.get("mode").getAsString() + "/" + integer(row, "layout", 0)
                    + "/" + integer(row, "participants", 1);
                JsonObject previous = best.get(key);
                if (previous == null || resultOrder(row, previous) < 0) best.put(key, row);
            }
            rows = new ArrayList<>(best.values());
        }
        // Ceiling division with at least one page; 11 rows give (11 + 4) / 5 = 3 pages, and a
        // requested page 7 is clamped to 2.
        int pages = Math.max(1, (rows.size() + 4) / 5);
        int current = Math.clamp(page, 0, pages - 1);
        List<ContextActionMenu.Action> actions = new ArrayList<>();
        // Toggle between the two views, always opening the other view at page 0.
        actions.add(new ContextActionMenu.Action(Items.COMPASS,
            text(practice ? "results_recent" : "results_best"), text("results_ranking"),
            () -> results(player, 0, !practice)));
        for (int i = current * 5; i < Math.min(rows.size(), current * 5 + 5); i++) {
            JsonObject row = rows.get(i);
            AdventureMode mode = AdventureMode.find(row.get("mode").getAsString());
            String key = switch (mode) {
                case DISPATCH -> "dispatch";
                case WORKSHOP -> "workshop";
                default -> "caravan";
            };
            boolean success = row.get("success").getAsBoolean();
            boolean rehearsal = row.get("practice").getAsBoolean();
            int layout = integer(row, "layout", 0);
            // Only the workshop names its layout number; the other modes show a fixed layout text,
            // and rows without a layout show an unknown marker.
            Component layoutText = !row.has("layout") ? text("unknown_layout")
                : mode == AdventureMode.WORKSHOP ? text("layout." + layout) : text("layout.fixed");
            actions.add(ContextActionMenu.Action.inspection(Items.PAPER,
                text("result_entry", text(key + ".title"),
                    text(rehearsal ? "untimed" : "scored"),
                    text(success ? "result_success" : "result_failed")),
                text("result_detail", row.get("ticks").getAsLong() / 20, integer(row, "errors", 0),
                    integer(row, "resourceUnits", 0), integer(row, "actions", 0), layoutText,
                    row.has("participants") ? Component.literal(Integer.toString(integer(row, "participants", 1)))
                        : text("unknown_participants"))));
        }
        if (current > 0) actions.add(new ContextActionMenu.Action(Items.ARROW,
            Component.translatable("community.braritec_rpg.previous"), text("results_help"),
            () -> results(player, current - 1, practice)));
        if (current + 1 < pages) actions.add(new ContextActionMenu.Action(Items.ARROW,
            Component.translatable("community.braritec_rpg.next"), text("results_help"),
            () -> results(player, current + 1, practice)));
        if (rows.isEmpty()) actions.add(ContextActionMenu.Action.inspection(Items.PAPER,
            text("results_empty"), text("results_help")));
        ContextActionMenu.open(player, text("results"), text("results_help"), actions,
            () -> ClassArena.lobby(player) && !AccountRuntime.blocked(player));
    }

    /**
     * Exact integer read: a fractional or out-of-range value throws ArithmeticException, which
     * results() treats as a malformed row; an absent key returns the fallback.
     */
    private static int integer(JsonObject row, String key, int fallback) {
        return row.has(key) ? row.get(key).getAsBigDecimal().intValueExact() : fallback;
    }

    /**
     * Compares errors first, then resourceUnits, ticks and actions, with a missing field counting
     * as 0. Negative means the first row is better; a run with 1 error beats one with 2 errors
     * however long it took.
     */
    private static int resultOrder(JsonObject first, JsonObject second) {
        for (String key : List.of("errors", "resourceUnits", "ticks", "actions")) {
            int compared = Long.compare(first.has(key) ? first.get(key).getAsLong() : 0,
                second.has(key) ? second.get(key).getAsLong() : 0);
            if (compared != 0) return compared;
        }
        return 0;
    }

    /**
     * Allows picking up an item entity only for a valid player, inside this round's slot, when the
     * stack carries this round's loan tag, as with the spilled caravan wheat.
     */
    static boolean pickup(AdventureGames.Round round, ServerPlayer player, Entity item) {
        return valid(round, player) && item instanceof ItemEntity entity
            && AdventureWorld.inside(round.slot, entity.blockPosition())
            && entity.getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
            .copyTag().getStringOr("forest_class_arena", "").equals(round.id.toString());
    }

    static void timeout(AdventureGames.Round round) {
        finish(round, false);
    }

    private static void complete(AdventureGames.Round round) {
        finish(round, true);
    }

    /**
     * Runs once per Run through the completed flag. The elapsed ticks since round.started are
     * floored at 0. A row is appended to each present player's history unless one with this round
     * id is already there. The finally block always ends the fair and calls AdventureGames.finish
     * with the summary values.
     */
    private static void finish(AdventureGames.Round round, boolean success) {
        Run run = round.fair.living;
        if (run == null || run.completed) return;
        run.completed = true;
        long ticks = Math.max(0L, AdventureGames.level().getServer().getTickCount() - round.started);
        try {
            CityLedger ledgerAccess = CityLedger.get(AdventureGames.level().getServer());
            // A failure for one player only tells that player the history is unavailable; the
            // other players still get their rows.
            for (ServerPlayer player : players(round)) try {
                JsonObject account = ledgerAccess.account(player.getUUID());
                if (account.has("livingActivityResults") && !account.get("livingActivityResults").isJsonArray()) {
                    throw new IllegalStateException("Invalid retained activity history");
                }
                JsonArray history = account.has("livingActivityResults")
                    ? account.getAsJsonArray("livingActivityResults") : new JsonArray();
                boolean present = false;
                for (JsonElement entry : history) {
                    if (entry.isJsonObject() && entry.getAsJsonObject().has("round")
                        && entry.getAsJsonObject().get("round").isJsonPrimitive()
                        && entry.getAsJsonObject().get("round").getAsString().equals(round.id.toString())) present = true;
                }
                if (!present) {
                    JsonObject result = new JsonObject();
                    result.addProperty("round", round.id.toString());
                    result.addProperty("mode", round.mode.id);
                    result.addProperty("ticks", ticks);
                    result.addProperty("errors", run.errors);
                    result.addProperty("actions", run.actions);
                    result.addProperty("delivered", run.delivered);
                    // Each counted flour batch adds 3 resource units: 2 units withdrawn plus 2
                    // batches give 2 + 3 * 2 = 8. Participants counts every round id, including
                    // members who left.
                    result.addProperty("resourceUnits", run.resourceUnits + 3 * run.batches);
                    result.addProperty("batches", run.batches);
                    result.addProperty("layout", run.variant);
                    result.addProperty("participants", round.ids.size());
                    result.addProperty("at", System.currentTimeMillis());
                    result.addProperty("practice", round.practice);
                    result.addProperty("success", success);
                    // After appending, the oldest rows at the front are dropped until at most 20
                    // remain.
                    history.add(result);
                    while (history.size() > 20) history.remove(0);
                    account.add("livingActivityResults", history);
                    ledgerAccess.save(player.getUUID(), account);
                }
            } catch (RuntimeException exception) {
                player.sendSystemMessage(text("history_unavailable"));
                LoggerFactory.getLogger("ForestFeria").error(
                    "Activity history unavailable; original player escrow still returns", exception);
            }
        } catch (RuntimeException exception) {
            // Reached when the ledger itself cannot be obtained; every player is told, and the
            // return still passes through finally, so the round ends either way.
            for (ServerPlayer player : players(round)) {
                player.sendSystemMessage(text("history_unavailable"));
            }
            LoggerFactory.getLogger("ForestFeria").error(
                "Activity ledger unavailable; escrow recovery remains authoritative", exception);
            return;
        } finally {
            round.skillWinner = null;
            round.fair.ended = true;
            AdventureGames.finish(round, viewer -> text(success ? "completed" : "expired",
                run.errors, run.resourceUnits + 3 * run.batches, ticks / 20, run.actions));
        }
    }

    /**
     * Leaving the arena bounds costs one error. The player is healed, extinguished and teleported
     * to their slot's spawn point by index in round.ids; an id not in the list gives index -1,
     * which places them at z -11.
     */
    static void boundary(AdventureGames.Round round, ServerPlayer player) {
        round.fair.living.errors++;
        player.setHealth(player.getMaxHealth());
        player.clearFire();
        BlockPos spawn = spawn(round, round.ids.indexOf(player.getUUID()));
        player.teleportTo(AdventureGames.level(), spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
            Set.of(), 0, 0, false);
        player.resetFallDistance();
    }

    /**
     * Runs only for the three modes once a Run exists. It drops this round's millstone mapping,
     * empties the cart and the mule's 15 cargo slots 500..514, and clears the round's barrels in
     * loaded chunks. Devices still stamped with this round's id are cleared and removed from the
     * electric service. For the workshop, every device, wire and lamp position is also passed to
     * ElectricService.removed.
     */
    static void cleanup(AdventureGames.Round round) {
        if (!supports(round.mode) || round.fair == null || round.fair.living == null) return;
        Run run = round.fair.living;
        ServerLevel level = AdventureGames.level();
        MILL_OBSERVERS.remove(at(round, -1, 3), round);
        if (run.cart != null) run.cart.clearContent();
        if (run.mule != null) for (int i = 0; i < 15; i++) {
            run.mule.getSlot(500 + i).set(ItemStack.EMPTY);
        }
        for (BlockPos pos : List.of(at(round, -26, -15), at(round, 27, -15), at(round, 27, 15),
            at(round, -28, -12), at(round, 0, -12), at(round, 28, -12), at(round, 5, -2))) {
            if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof Container container) {
                container.clearContent();
            }
        }
        for (BlockPos pos : run.devices) {
            if (level.getBlockEntity(pos) instanceof ElectricBlockEntity block
                && block.node() != null && block.node().string("round").equals(round.id.toString())) {
                block.clearContent();
                ElectricService.removed(level, pos);
            }
        }
        if (round.mode == AdventureMode.WORKSHOP && ElectricService.ledger() != null) {
            for (BlockPos pos : run.devices) ElectricService.removed(level, pos);
            for (int z = 2; z <= 5; z++) {
                for (int x = 1; x <= 2; x++) ElectricService.removed(level, at(round, x, z));
                for (int x = 3; x <= 5; x++) ElectricService.removed(level, at(round, x, z).above());
            }
            for (BlockPos pos : List.of(at(round, 0, 0), at(round, 0, 1), at(round, 0, 2), at(round, 0, 3),
                at(round, 0, 4), at(round, 1, 1), at(round, 2, 1))) ElectricService.removed(level, pos);
        }
    }

    /**
     * Clears all millstone mappings, then retires every live node in the adventure level stamped
     * with this activity, emptying its items first. The nodes list is copied before iterating
     * because retiring changes the ledger. Each readable origin then has the workshop's wire
     * positions unbound relative to it. Nothing happens while the ledger or the level is missing.
     */
    static void recover(MinecraftServer server) {
        MILL_OBSERVERS.clear();
        ElectricState ledger = ElectricService.ledger();
        ServerLevel level = server.getLevel(AdventureWorld.LEVEL);
        if (ledger == null || level == null) return;
        Set<BlockPos> origins = new HashSet<>();
        for (ElectricNode node : List.copyOf(ledger.nodes())) {
            if (!node.retired && node.dimension.equals(AdventureWorld.LEVEL.identifier().toString())
                && node.string("activity").equals("living_projects_12")) {
                try {
                    // Origins are accepted only at height 65, z 0 and with |x| at most 1,000,000;
                    // other values are skipped, though the node is still retired.
                    BlockPos record = BlockPos.of(Long.parseLong(node.string("activity_origin")));
                    if (record.getY() == 65 && record.getZ() == 0
                        && Math.abs((long) record.getX()) <= 1_000_000L) origins.add(record);
                } catch (NumberFormatException ignored) {
                    // An unreadable origin is skipped; the node is still retired below.
                }
                node.items.replaceAll(item -> ItemStack.EMPTY);
                ledger.retire(node);
            }
        }
        // Offsets from build(): the main wire at x 0 for z 0..4, the gap at (1,1), the branch wire
        // at x 1..2 for z 2..5, and the wire on top of the grid lamps one block up.
        for (BlockPos origin : origins) {
            for (int z = 0; z <= 4; z++) ledger.unbind(level, origin.offset(0, 0, z));
            ledger.unbind(level, origin.offset(1, 0, 1));
            for (int z = 2; z <= 5; z++) {
                for (int x = 1; x <= 2; x++) ledger.unbind(level, origin.offset(x, 0, z));
                for (int x = 3; x <= 5; x++) ledger.unbind(level, origin.offset(x, 1, z));
            }
        }
    }

    /**
     * Movement and look goal that makes the caravan mule follow run.leader. It stays usable while
     * the fair runs and this mule is still the run's mule.
     */
    private static final class CaravanGoal extends Goal {
        private final AdventureGames.Round round;
        private final Mule mule;
        private int retry;

        CaravanGoal(AdventureGames.Round round, Mule mule) {
            this.round = round;
            this.mule = mule;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override public boolean canUse() {
            return round.fair != null && !round.fair.ended && round.fair.living != null
                && round.fair.living.mule == mule;
        }

        /**
         * Stops moving when the leader is invalid, beyond 12 blocks (squared 144), out of sight or
         * in an unloaded chunk, and also when closer than about 2.4 blocks (squared 6). Otherwise
         * it re-paths every 20 goal ticks, or after 40 when moveTo fails. retry starts at 0, so
         * the first tick paths at once.
         */
        @Override public void tick() {
            Run run = round.fair.living;
            ServerPlayer leader = AdventureGames.player(run.leader);
            if (!valid(round, leader) || mule.distanceToSqr(leader) > 144 || !mule.hasLineOfSight(leader)
                || !mule.level().hasChunkAt(leader.blockPosition())) {
                mule.getNavigation().stop();
                return;
            }
            mule.getLookControl().setLookAt(leader, 20, 20);
            if (mule.distanceToSqr(leader) < 6) {
                mule.getNavigation().stop();
                return;
            }
            if (--retry <= 0) {
                retry = 20;
                if (!mule.getNavigation().moveTo(leader, 0.85)) retry = 40;
            }
        }

        /**
         * Halts any path when the goal stops, so the mule does not keep walking after the fair
         * ends.
         */
        @Override public void stop() {
            mule.getNavigation().stop();
        }
    }

    /**
     * Mutable per-round activity state at round.fair.living, shared by begin(), tick(), the menu
     * callbacks and finish(). checkpoint runs 0..2 and variant 0..2; batches is counted by
     * produced() and resourceUnits by withdraw(). charged, lit and powerObserved only ever turn
     * on; completed makes finish() run once. leader owns the workshop devices and is the player
     * the mule follows. devices lists the workshop's registered node positions; ambushes holds
     * checkpoint indices already ambushed.
     */
    static final class Run {
        int delivered;
        int errors;
        int actions;
        int checkpoint;
        int variant;
        int batches;
        int resourceUnits;
        boolean repaired;
        boolean charged;
        boolean lit;
        boolean completed;
        boolean isolated;
        boolean powerObserved;
        boolean spilled;
        UUID leader;
        MinecartChest cart;
        Mule mule;
        final List<BlockPos> devices = new ArrayList<>();
        final Set<Integer> ambushes = new HashSet<>();
    }

    /**
     * Holds only static methods and nested types, so no instance is ever created.
     */
    private FeriaLivingProjects() {}
}
