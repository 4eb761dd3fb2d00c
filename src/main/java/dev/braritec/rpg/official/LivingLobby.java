/*
 * Builds the lobby's orientation menus and the floating sign that lists them. open checks valid,
 * then shows four top-level actions whose callbacks open the explore, build and activity submenus
 * or a help guide. Every menu is handed valid(player) as its condition, so one gate (lobby
 * membership, authorization, alive, not spectating, not activity-locked, not account-blocked)
 * applies at each level. admitted sends a clickable chat line that runs the command registered in
 * commands, which leads back to open. decorate works on its own: once the lobby is complete, it
 * keeps one text display above the help lodestone in the lobby dimension.
 */
package dev.braritec.rpg.official;

import com.mojang.brigadier.CommandDispatcher;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.building.community.CreationRuntime;
import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.AdventureMode;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.FeriaGame;
import dev.braritec.rpg.classarena.FeriaLivingProjects;
import dev.braritec.rpg.classarena.PrivateRooms;
import dev.braritec.rpg.industry.living.ContextActionMenu;
import dev.braritec.rpg.industry.mixin.FarmTextDisplayAccess;
import dev.braritec.rpg.industry.ui.PreparationChains;
import dev.braritec.rpg.official.aurora.AuroraHarbor;
import dev.braritec.rpg.tutorial.TutorialWorld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/** Guidance menus for the official entry world. */
public final class LivingLobby {
	/**
	 * Dimension id that decorate compares against; decorations are placed only in this level.
	 */
	private static final String SCENE = "braritec_rpg:official_lobby";
	/**
	 * Must match the two literals registered in commands, because admitted runs this string, with
	 * a leading slash, as a command when the player clicks.
	 */
	private static final String RAW_COMMAND = "lobby orientacion";
	/**
	 * Passed to AdventureGames.enqueue by the featured entry in activities.
	 */
	private static final String FAIR_SWORD = "espada";

	/**
	 * All lobby labels are translation keys under one prefix, so "title" resolves to
	 * living.braritec_rpg.lobby.title; the arguments fill that translation's placeholders.
	 */
	private static Component text(String key, Object... arguments) {
		return Component.translatable("living.braritec_rpg.lobby." + key, arguments);
	}

	/**
	 * Used before anything opens and passed as every menu's condition. All six checks must hold,
	 * so a player who dies, switches to spectator or becomes activity-locked fails it.
	 */
	private static boolean valid(ServerPlayer player) {
		return OfficialLobbyService.isLobbyPlayer(player) && OfficialLobbyService.authorized(player)
				&& player.isAlive() && !player.isSpectator() && !ClassArena.activityLocked(player) && !AccountRuntime.blocked(player);
	}

	/**
	 * Shortcut for entries whose label and help both use lobby keys; entries labelled by other
	 * systems, such as Aurora or preparation chains, build the Action directly.
	 */
	private static ContextActionMenu.Action action(Item icon, String key, String help, Runnable call) {
		return new ContextActionMenu.Action(icon, text(key), text(help), call);
	}

	/**
	 * The description puts the session text and the Aurora edition text on two lines.
	 */
	public static void open(ServerPlayer player) {
		if (!valid(player)) return;
		ContextActionMenu.open(player, text("title"),
				text("current_session", "1.0.0-rc.15")
						.copy().append("\n").append(AuroraHarbor.text("edition")),
				List.of(action(Items.COMPASS, "explore", "explore_help", () -> explore(player)),
						action(Items.BRICKS, "build", "build_help", () -> build(player)),
						action(Items.MINECART, "activity", "activity_help", () -> activities(player)),
						action(Items.BOOK, "help", "help_help", () -> LobbyGuides.open(player, "service"))),
				() -> valid(player));
	}

	/**
	 * The Aurora entry reuses the compass icon and takes its strings from AuroraHarbor rather than
	 * from the lobby keys.
	 */
	private static void explore(ServerPlayer player) {
		ContextActionMenu.open(player, text("explore"), text("explore_help"), List.of(
				action(Items.COMPASS, "survival", "survival_help", () -> OfficialLobbyService.requestSurvival(player)),
				action(Items.BREAD, "prepare", "prepare_help", () -> LobbyGuides.open(player, "orientation_explore")),
				action(Items.SHIELD, "practice", "practice_help", () -> LobbyGuides.open(player, "contextual_tutorial")),
				new ContextActionMenu.Action(Items.COMPASS, AuroraHarbor.text("title"), AuroraHarbor.text("hub_access"), () -> AuroraHarbor.open(player))), () -> valid(player));
	}

	/**
	 * Most entries here are guide topics; every string passed to LobbyGuides.open must be in
	 * LobbyGuides.TOPICS, or that click does nothing.
	 */
	private static void build(ServerPlayer player) {
		ContextActionMenu.open(player, text("build"), text("build_help"), List.of(
				action(Items.BRICKS, "first_plan", "first_plan_help", () -> LobbyGuides.open(player, "orientation_build")),
				action(Items.BOOKSHELF, "library", "library_help", () -> CreationRuntime.open(player)),
				action(Items.WHEAT, "workshop", "workshop_help", () -> LobbyGuides.open(player, "milling")),
				action(Items.BELL, "colony", "colony_help", () -> LobbyGuides.open(player, "orientation_colony")),
				action(Items.RAIL, "transport", "transport_help", () -> LobbyGuides.open(player, "trade_route")),
				new ContextActionMenu.Action(Items.WRITABLE_BOOK, PreparationChains.text("title"), PreparationChains.text("consultation"), () -> PreparationChains.open(player))), () -> valid(player));
	}

	/**
	 * Builds a list of varying length: the featured public fair, one practice entry per listed
	 * mode, then results and rooms.
	 */
	private static void activities(ServerPlayer player) {
		AdventureMode publicFair = AdventureGames.publicFairMode();
		var actions = new ArrayList<ContextActionMenu.Action>();
		// The label uses the fair mode read when the menu is built, but the click reads
		// publicFairMode again, so the queued mode is whichever one is current at click time.
		actions.add(new ContextActionMenu.Action(Items.CLOCK, text("featured", publicFair.label),
				text("featured_help"), () -> AdventureGames.enqueue(player, AdventureGames.publicFairMode().id, FAIR_SWORD)));
		// Each mode gets its own icon: DISPATCH a chest minecart, WORKSHOP redstone, and any other
		// mode (here CARAVAN) a lead. Titles come from each mode's id under the activity key.
		for (AdventureMode mode : List.of(AdventureMode.DISPATCH, AdventureMode.WORKSHOP, AdventureMode.CARAVAN)) {
			actions.add(new ContextActionMenu.Action(mode == AdventureMode.DISPATCH ? Items.CHEST_MINECART
					: mode == AdventureMode.WORKSHOP ? Items.REDSTONE : Items.LEAD,
					text("practice_activity", Component.translatable("living.braritec_rpg.activity." + mode.id + ".title")),
					text("practice_activity_help"), () -> FeriaGame.practice(player, mode)));
		}
		actions.add(action(Items.PAPER, "results", "results_help", () -> FeriaLivingProjects.results(player, 0)));
		actions.add(action(Items.PAPER, "rooms", "rooms_help", () -> PrivateRooms.show(player)));
		// Unlike the other menus, this one takes its description from AdventureGames.coordination
		// for this player.
		ContextActionMenu.open(player, text("activity"), AdventureGames.coordination(player), actions, () -> valid(player));
	}

	/**
	 * Called after admission. Clicking the line runs the orientation command, which goes through
	 * commands to open and its valid check again.
	 */
	public static void admitted(ServerPlayer player) {
		if (!valid(player)) return;
		player.sendSystemMessage(text("entry").copy().withStyle(style -> style.withClickEvent(new ClickEvent.RunCommand("/" + RAW_COMMAND))));
	}

	public static void decorate(ServerLevel level) {
		// Returns unless this is the lobby dimension and ProgressLobby reports exactly "complete".
		if (!level.dimension().identifier().toString().equals(SCENE) || !ProgressLobby.status(level.getServer()).equals("complete")) return;
		BlockPos anchor = ProgressLobby.HELP;
		String tag = "forest_tutorial_living_intents12";
		// Collects tagged text displays within three blocks of the anchor; how many are found
		// decides the next step.
		var markers = level.getEntitiesOfClass(Display.TextDisplay.class, new AABB(anchor).inflate(3), entity -> entity.entityTags().contains(tag));
		var legible = text("explore").copy().append("\n").append(text("build")).append("\n").append(text("activity")).append("\n").append(AuroraHarbor.text("title"));
		// With exactly one marker, its text is replaced in place instead of spawning a second
		// display.
		if (markers.size() == 1) {
			((FarmTextDisplayAccess) markers.getFirst()).forest$updateFarmText(legible);
			return;
		}
		// With two or more markers, nothing is added or removed.
		if (!markers.isEmpty()) return;
		// With none, a display is spawned only if the block two above the anchor is air and the
		// anchor itself is still a lodestone.
		if (!level.getBlockState(anchor.above(2)).isAir() || !level.getBlockState(anchor).is(Blocks.LODESTONE)) return;
		// Centred on the block (x + 0.5, z + 0.5) and 2.3 blocks above it.
		TutorialWorld.text(level, anchor.getX() + .5, anchor.getY() + 2.3, anchor.getZ() + .5, legible, 240, "living_intents12");
	}

	/**
	 * Aurora's commands are registered first. getPlayerOrException fails for sources that are not
	 * players, and the command returns 1 even when open declines because valid fails.
	 */
	public static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
		AuroraHarbor.commands(dispatcher);
		dispatcher.register(Commands.literal("lobby").then(Commands.literal("orientacion")
				.executes(context -> { open(context.getSource().getPlayerOrException()); return 1; })));
	}

	private LivingLobby() { }
}
