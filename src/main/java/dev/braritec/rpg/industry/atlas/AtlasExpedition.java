/*
 * Server-side behaviour of the cartographers_atlas item. A command tree, block and item
 * interactions and a per-tick update all read the AtlasJournal stored on the held stack, change it
 * through its copying methods and save it with write. Every command path reaches the stack through
 * held, which needs a non-empty token equal to the journal's own, so openHeld must run first to
 * give the journal a token and hand it to the notebook menu. Points come from map pixels, the
 * player's position, a lodestone compass or a shift-clicked lodestone, all through add. tick marks
 * nearby points visited and advances a followed route.
 */
package dev.braritec.rpg.industry.atlas;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionFlight;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.BlockHitResult;

public final class AtlasExpedition {
	public static MutableComponent text(String path, Object... argument) {
		return Component.translatable("atlas_field.braritec_rpg." + path, argument);
	}

	/**
	 * Identifies the atlas by its registry key string rather than by an item reference.
	 */
	public static boolean atlas(ItemStack stack) {
		return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("braritec_rpg:cartographers_atlas");
	}

	/**
	 * Only filled maps that carry a map id count as pages, and only the first 16 of them; mark
	 * rejects any map id that is not among these.
	 */
	public static List<ItemStack> pages(ItemStack atlas) {
		return atlas.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).nonEmptyItemCopyStream()
				.filter(page -> page.is(Items.FILLED_MAP) && page.has(DataComponents.MAP_ID)).limit(16).toList();
	}

	public static boolean available(ServerPlayer player) { return player.isAlive() && !player.isSpectator() && !ClassArena.activityLocked(player); }
	/**
	 * Returns the stack in that hand only if the player is available, it is an atlas, and the
	 * caller's token is non-empty and equals the journal's token; otherwise it returns
	 * ItemStack.EMPTY. Callers test isEmpty instead of null, so a stale or guessed token has no
	 * effect.
	 */
	public static ItemStack held(ServerPlayer player, InteractionHand hand, String token) {
		ItemStack stack = player.getItemInHand(hand);
		return available(player) && atlas(stack) && !token.isEmpty() && AtlasJournal.read(stack).token().equals(token) ? stack : ItemStack.EMPTY;
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Command shape: /atlas <hand> <token> followed by notebook, point <map> <x> <z>, or route
		// <point>. Each executor resolves the hand and quietly does nothing if it is neither
		// "main" nor "off".
		RequiredArgumentBuilder<CommandSourceStack, String> token = Commands.argument("token", StringArgumentType.word());
		token.then(Commands.literal("notebook").executes(context -> {
			ServerPlayer player = context.getSource().getPlayerOrException();
			InteractionHand hand = hand(StringArgumentType.getString(context, "hand"));
			if (hand != null) open(player, hand, StringArgumentType.getString(context, "token"));
			return Command.SINGLE_SUCCESS;
		}));
		// x and z are map pixel indices, limited here to 0..127 to match the 128×128 map grid that
		// known checks again.
		RequiredArgumentBuilder<CommandSourceStack, Integer> z = Commands.argument("z", IntegerArgumentType.integer(0, 127)).executes(context -> {
			ServerPlayer player = context.getSource().getPlayerOrException();
			InteractionHand hand = hand(StringArgumentType.getString(context, "hand"));
			if (hand != null) mark(player, hand, StringArgumentType.getString(context, "token"), IntegerArgumentType.getInteger(context, "map"),
					IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "z"));
			return Command.SINGLE_SUCCESS;
		});
		token.then(Commands.literal("point").then(Commands.argument("map", IntegerArgumentType.integer(0))
				.then(Commands.argument("x", IntegerArgumentType.integer(0, 127)).then(z))));
		// Adds a point id to the end of the route. append ignores ids the journal lacks or already
		// routes, and otherwise resets progress to stop 0 with following off.
		token.then(Commands.literal("route").then(Commands.argument("point", StringArgumentType.word()).executes(context -> {
			ServerPlayer player = context.getSource().getPlayerOrException();
			InteractionHand hand = hand(StringArgumentType.getString(context, "hand"));
			if (hand != null) { ItemStack stack = AtlasExpedition.held(player, hand, StringArgumentType.getString(context, "token"));
				if (!stack.isEmpty()) AtlasExpedition.write(player, stack, AtlasJournal.read(stack).append(StringArgumentType.getString(context, "point"))); }
			return Command.SINGLE_SUCCESS;
		})));
		// A bare /atlas opens whichever hand holds the atlas; only server players can run any
		// branch.
		dispatcher.register(Commands.literal("atlas").requires(source -> source.getEntity() instanceof ServerPlayer)
				.executes(context -> { openHeld(context.getSource().getPlayerOrException()); return Command.SINGLE_SUCCESS; })
				.then(Commands.argument("hand", StringArgumentType.word()).then(token)));
	}

	private static InteractionHand hand(String value) {
		return value.equals("main") ? InteractionHand.MAIN_HAND : value.equals("off") ? InteractionHand.OFF_HAND : null;
	}

	/**
	 * Prefers the main hand and falls back to the off hand, so when neither holds an atlas the
	 * off-hand check fails and the "hold" message is sent. identified gives a tokenless journal a
	 * random token, and it is written before open, because open checks that token against the
	 * stack.
	 */
	public static void openHeld(ServerPlayer player) {
		InteractionHand hand = atlas(player.getMainHandItem()) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
		ItemStack stack = player.getItemInHand(hand);
		if (!atlas(stack) || !available(player)) { player.sendSystemMessage(text("hold")); return; }
		AtlasJournal journal = AtlasJournal.read(stack).identified();
		write(player, stack, journal);
		open(player, hand, journal.token());
	}

	/**
	 * Re-checks the token so a command with a stale token cannot open the menu.
	 */
	public static void open(ServerPlayer player, InteractionHand hand, String token) {
		if (held(player, hand, token).isEmpty()) return;
		player.openMenu(new SimpleMenuProvider((id, inventory, owner) -> new AtlasNotebookMenu(id, inventory, player, hand, token), text("title")));
	}

	/**
	 * Does nothing when the new journal equals what is already stored, which avoids rewriting the
	 * item on every tick. Otherwise it marks the inventory changed and broadcasts, so the client
	 * receives the updated stack.
	 */
	public static void write(ServerPlayer player, ItemStack stack, AtlasJournal journal) {
		if (journal.equals(AtlasJournal.read(stack))) return;
		journal.store(stack);
		player.getInventory().setChanged();
		player.inventoryMenu.broadcastChanges();
	}

	// A map pixel counts as explored when its base colour is set.
	public static boolean known(MapItemSavedData data, int x, int z) {
		// Pixels are stored row-major, so (x, z) is at index x + z * 128. A null data or an
		// out-of-range coordinate counts as unexplored.
		return data != null && x >= 0 && x < 128 && z >= 0 && z < 128 && (Byte.toUnsignedInt(data.colors[x + z * 128]) >> 2) != 0;
	}

	public static boolean mark(ServerPlayer player, InteractionHand hand, String token, int mapId, int x, int z) {
		ItemStack atlas = held(player, hand, token);
		if (atlas.isEmpty()) return false;
		MapId id = new MapId(mapId);
		// The map id has to belong to one of this atlas's pages, so the command cannot mark points
		// on arbitrary maps.
		if (pages(atlas).stream().noneMatch(page -> id.equals(page.get(DataComponents.MAP_ID)))) return false;
		MapItemSavedData data = MapItem.getSavedData(id, player.level());
		if (!known(data, x, z)) { player.sendSystemMessage(text("unexplored"), true); return false; }
		// Convert map pixel coordinates to world block coordinates.
		int scale = 1 << data.scale;
		return add(player, atlas, data.dimension.identifier().toString(), data.centerX + (x - 64) * scale, 0,
				data.centerZ + (z - 64) * scale, true, "map", false);
	}

	/**
	 * Assigns a token if needed, refuses when 32 points already exist, and silently drops
	 * duplicates. A new point gets a random UUID id, an empty name and note, and visited set to
	 * discoveredPosition. The journal is saved through write.
	 */
	public static boolean add(ServerPlayer player, ItemStack stack, String dimension, int x, int y, int z, boolean planar, String kind, boolean discoveredPosition) {
		AtlasJournal journal = AtlasJournal.read(stack).identified();
		if (journal.points().size() >= AtlasJournal.LIMIT) { player.sendSystemMessage(text("limit"), true); return false; }
		// Two points are duplicates when they share dimension, x and z, and either one is planar
		// or their y values match. A planar map point therefore blocks a later lodestone at the
		// same column.
		if (journal.points().stream().anyMatch(point -> point.dimension().equals(dimension) && point.x() == x && point.z() == z
				&& (point.planar() || planar || point.y() == y))) return false;
		// Discoveries are keyed by 1024-block region. floorDiv rounds toward negative infinity, so
		// x = −1 falls in region −1 and x = 1500 in region 1.
		if (discoveredPosition) ProfessionEvidence.discovery(player, Profession.EXPLORATION, "mapped_region",
				dimension + ":" + Math.floorDiv(x, 1024) + ":" + Math.floorDiv(z, 1024));
		AtlasJournal.Point point = new AtlasJournal.Point(UUID.randomUUID().toString(), dimension, x, y, z, planar, "", "", discoveredPosition, kind);
		write(player, stack, journal.add(point));
		// journal is the snapshot from before the point was added, so +1 gives the new count.
		player.sendSystemMessage(text("added", journal.points().size() + 1), true);
		return true;
	}

	public static void here(ServerPlayer player, ItemStack stack) {
		add(player, stack, player.level().dimension().identifier().toString(), player.blockPosition().getX(),
				player.blockPosition().getY(), player.blockPosition().getZ(), false, "here", true);
	}

	/**
	 * The compass must be in the other hand from the atlas and must carry a lodestone target. It
	 * counts as a discovery only when the player stands within 8 blocks of that target in its
	 * dimension.
	 */
	public static boolean compass(ServerPlayer player, ItemStack stack) {
		ItemStack other = player.getMainHandItem() == stack ? player.getOffhandItem() : player.getMainHandItem();
		LodestoneTracker tracker = other.is(Items.COMPASS) ? other.get(DataComponents.LODESTONE_TRACKER) : null;
		if (tracker == null || tracker.target().isEmpty()) { player.sendSystemMessage(text("need_compass")); return false; }
		GlobalPos target = tracker.target().get();
		return add(player, stack, target.dimension().identifier().toString(), target.pos().getX(), target.pos().getY(),
				target.pos().getZ(), false, "lodestone", near(player, target.dimension().identifier().toString(),
						target.pos().getX(), target.pos().getY(), target.pos().getZ(), false));
	}

	/**
	 * Handles sneak-use of an atlas on a loaded lodestone within 6 blocks of its centre (36
	 * squared) that PetService allows. It returns SUCCESS even when add declines a duplicate, and
	 * returns null for every other click, which leaves the interaction to other handling.
	 */
	public static InteractionResult block(ServerPlayer player, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
		if (atlas(stack) && player.isShiftKeyDown() && player.level().hasChunkAt(hit.getBlockPos())
				&& player.level().getBlockState(hit.getBlockPos()).is(Blocks.LODESTONE)) {
			BlockPos position = hit.getBlockPos();
			if (!available(player) || position.distToCenterSqr(player.position()) > 36.0 || !PetService.access(player, position)) return InteractionResult.FAIL;
			add(player, stack, player.level().dimension().identifier().toString(), position.getX(), position.getY(),
					position.getZ(), false, "lodestone", true);
			return InteractionResult.SUCCESS;
		}
		return null;
	}

	/**
	 * Compares squared distance against 64, so the radius is 8 blocks. Planar points ignore
	 * height, so the test becomes horizontal.
	 */
	private static boolean near(ServerPlayer player, String dimension, int x, int y, int z, boolean planar) {
		return dimension.equals(player.level().dimension().identifier().toString())
				&& Math.pow(player.getX() - x, 2) + Math.pow(player.getZ() - z, 2) + (planar ? 0 : Math.pow(player.getY() - y, 2)) <= 64.0;
	}

	/**
	 * Builds the new point list with visited flags set, handles route progress, then writes a
	 * single new journal. write skips the save when nothing changed.
	 */
	public static void tick(ServerPlayer player, ItemStack stack) {
		if (!available(player)) return;
		AtlasJournal journal = AtlasJournal.read(stack).identified();
		List<AtlasJournal.Point> points = journal.points().stream().map(point -> !point.visited()
				&& near(player, point.dimension(), point.x(), point.y(), point.z(), point.planar()) ? point.visited(true) : point).toList();
		int next = journal.next(); boolean following = journal.following();
		if (following) {
			// The constructor keeps following true only while next < route size, and keeps only
			// route ids that exist in points, so this lookup never goes out of bounds or returns
			// null.
			AtlasJournal.Point target = journal.point(journal.route().get(next));
			if (near(player, target.dimension(), target.x(), target.y(), target.z(), target.planar())) {
				// Progress is shown one-based after the increment. Reaching the last stop, for
				// example next 3 of 3, sends "complete" and ends following.
				next++; player.sendSystemMessage(text(next == journal.route().size() ? "complete" : "arrived", next, journal.route().size()), true);
				if (next == journal.route().size()) {
					following = false;
					// A completed route earns exploration evidence only if it has at least 3
					// stops, has stops spaced as checked below, and the player is neither riding
					// nor in profession flight.
					if (journal.route().size() >= 3) {
						List<AtlasJournal.Point> routePoints = journal.route().stream().map(journal::point).toList();
						// Consecutive stops in the same dimension must be at least 128 blocks apart.
						boolean spaced = true;
						for (int index = 1; index < routePoints.size(); index++)
							if (routePoints.get(index).dimension().equals(routePoints.get(index - 1).dimension())
									&& Math.hypot(routePoints.get(index).x() - routePoints.get(index - 1).x(),
											routePoints.get(index).z() - routePoints.get(index - 1).z()) < 128.0) spaced = false;
						// The evidence key is the sorted list of 128-block cells, so the same
						// stops visited in any order produce the same key.
						if (spaced && player.getVehicle() == null && !ProfessionFlight.active(player))
							ProfessionEvidence.completed(player, Profession.EXPLORATION, "charted_route", routePoints.stream()
									.map(point -> point.dimension() + ":" + Math.floorDiv(point.x(), 128) + ":" + Math.floorDiv(point.z(), 128))
									.sorted().toList().toString(), 24);
					}
				}
			}
		}
		// The constructor clamps next and clears following once next reaches the route size.
		AtlasJournal updated = new AtlasJournal(journal.token(), points, journal.route(), next, following); write(player, stack, updated);
		// Every 40 ticks the player gets a bearing with the horizontal distance to the current
		// stop, or the stop's dimension when it is elsewhere.
		if (following && player.tickCount % 40 == 0) {
			AtlasJournal.Point target = updated.point(updated.route().get(updated.next()));
			String name = name(target, updated.points().indexOf(target));
			player.sendSystemMessage(target.dimension().equals(player.level().dimension().identifier().toString())
					? text("bearing", name, target.x(), target.z(), (int)Math.hypot(target.x() - player.getX(), target.z() - player.getZ()))
					: text("dimension", name, target.dimension()), true);
		}
	}

	/**
	 * Unnamed points are shown by their one-based position in the point list.
	 */
	public static String name(AtlasJournal.Point point, int index) {
		return point.name().isBlank() ? Integer.toString(index + 1) : point.name();
	}

	private AtlasExpedition() {}
}
