/*
 * Watches players who look skyward through a spyglass and, once they hold a steady view long
 * enough, records the observed event, season and moon keys in the shared SkyState. tick drives
 * this: it samples at most once every two game ticks, draws any active observatory particle
 * projection, and advances or resets each player's Watch. interpret starts a projection after
 * checking the lectern observatory, the instruments and at least three recorded phenomena. export
 * turns the journal text into a written book in exchange for a blank book. Per-player progress
 * lives in weak maps keyed by the player object.
 */
package dev.braritec.rpg.industry.sky;

import com.mojang.brigadier.CommandDispatcher;

import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.artisan.ArtisanService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionAstronomy;
import dev.braritec.rpg.profession.ProfessionBenefits;
import dev.braritec.rpg.season.LocalClimateRules;
import dev.braritec.rpg.season.SeasonRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Time and weather observation, observatory interpretation, journal export and particle projection. */
public final class SkyService {
	public static final List<String> EVENTS = List.of("day", "dawn", "dusk", "stars", "rain", "snow", "storm");
	/**
	 * Every note key in journal order: seven event keys, then moon phases 0 to 7, then seasons 0
	 * to 3, 19 in all.
	 */
	public static final List<String> KEYS;
	private static final Map<ServerPlayer, Watch> WATCHES = new WeakHashMap<>();
	private static final Map<ServerPlayer, Projection> PROJECTIONS = new WeakHashMap<>();
	private static final Map<ServerPlayer, Long> LAST_SAMPLE = new WeakHashMap<>();

	static {
		var keys = new ArrayList<String>(); EVENTS.forEach(e -> keys.add("event." + e)); for (int i = 0; i < 8; i++) keys.add("moon." + i); for (int i = 0; i < 4; i++) keys.add("season." + i); KEYS = List.copyOf(keys);
	}

	/**
	 * keys is what is being watched and last is the time of the last sample; ticks is the steady
	 * time so far, or -1 once the keys have been recorded.
	 */
	private record Watch(List<String> keys, long last, int ticks) {}
	private record Projection(BlockPos at, String dimension, long start, int pattern) {}

	public static MutableComponent text(String key, Object... args) { return Component.translatable("sky.braritec_rpg." + key, args); }
	public static SkyState state(ServerPlayer player) { return SkyState.get(player.level().getServer()); }
	public static boolean permitted(ServerPlayer player) { return player.level().dimension().equals(Level.OVERWORLD) && PetService.access(player, player.blockPosition()); }

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("cielo").requires(source -> source.getEntity() instanceof ServerPlayer).executes(context -> { open(context.getSource().getPlayerOrException(), null); return 1; }));
	}

	public static void open(ServerPlayer player, BlockPos at) {
		if (!permitted(player)) { player.sendSystemMessage(text("overworld")); return; }
		player.openMenu(new SimpleMenuProvider((id, inventory, owner) -> new SkyMenu(id, inventory, player, at), text("title")));
	}

	/**
	 * An instrument from ArtisanService in either hand is enough; otherwise a clock and a compass
	 * must each be in the inventory or the offhand.
	 */
	public static boolean instruments(ServerPlayer player) { return ArtisanService.instrument(player.getMainHandItem()) || ArtisanService.instrument(player.getOffhandItem()) || ((player.getInventory().countItem(Items.CLOCK) + (player.getOffhandItem().is(Items.CLOCK) ? 1 : 0)) > 0 && (player.getInventory().countItem(Items.COMPASS) + (player.getOffhandItem().is(Items.COMPASS) ? 1 : 0)) > 0); }
	public static int moon(ServerPlayer player) { return player.level().environmentAttributes().getValue(EnvironmentAttributes.MOON_PHASE, player.position()).index(); }

	public static String event(ServerPlayer player) {
		var level = player.level(); var at = player.blockPosition();
		if (!level.dimension().equals(Level.OVERWORLD) || !level.canSeeSky(at)) return "hidden";
		// While it rains, the biome precipitation at the player picks snow or rain (storm when
		// thundering); a biome without precipitation reports cloudy, which is not one of the
		// EVENTS.
		if (level.isRaining()) { var precipitation = level.precipitationAt(at); return precipitation == Biome.Precipitation.SNOW ? "snow" : precipitation == Biome.Precipitation.RAIN ? level.isThundering() ? "storm" : "rain" : "cloudy"; }
		// Folds the clock into one 24000-tick day: below 1000 or from 23000 on is dawn, below
		// 11000 is day, below 13000 is dusk, and the rest is stars. For example, 12500 gives dusk
		// and 23500 gives dawn.
		var clock = Math.floorMod(level.getOverworldClockTime(), 24000); return clock < 1000 || clock >= 23000 ? "dawn" : clock < 11000 ? "day" : clock < 13000 ? "dusk" : "stars";
	}

	/**
	 * Hidden and cloudy yield an empty list. Otherwise the list holds the event key and the
	 * current season key, plus the moon phase key only under the stars; the first key is the one
	 * named in progress messages.
	 */
	public static List<String> available(ServerPlayer player) { var event = event(player); if (!EVENTS.contains(event)) return List.of(); var out = new ArrayList<String>(); out.add("event." + event); out.add("season." + SkyClimate.season(player.level()).season().ordinal()); if (event.equals("stars")) out.add("moon." + moon(player)); return List.copyOf(out); }
	/**
	 * The view's vertical component must be at least 0.7, so the player is looking steeply upward,
	 * and the next eight blocks must be clear.
	 */
	public static boolean watching(ServerPlayer player) { return permitted(player) && instruments(player) && player.isUsingItem() && player.getUseItem().is(Items.SPYGLASS) && !(player.getViewVector(1F).y < 0.7D) && player.level().canSeeSky(player.blockPosition()) && clipSafe(player); }
	/** True when the next eight blocks along the view are loaded and unobstructed. */
	private static boolean clipSafe(ServerPlayer player) { var from = player.getEyePosition(); var to = from.add(player.getViewVector(1F).scale(8.0D)); if (!player.level().hasChunksAt(BlockPos.containing(from), BlockPos.containing(to))) return false; return player.level().clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS; }

	/**
	 * An observatory is a lectern within 8 blocks that stands on an amethyst block with open sky
	 * above it, plus at least one horizontally adjacent daylight detector that also sees the sky.
	 * Access is checked on each of these blocks.
	 */
	public static boolean observatory(ServerPlayer player, BlockPos at) { if (at == null || !permitted(player) || at.distToCenterSqr(player.position()) > 64.0D) return false; var level = player.level(); if (!PetService.access(player, at) || !PetService.access(player, at.below()) || !level.getBlockState(at).is(Blocks.LECTERN) || !level.getBlockState(at.below()).is(Blocks.AMETHYST_BLOCK) || !level.canSeeSky(at.above())) return false; for (var direction : Direction.Plane.HORIZONTAL) { var detector = at.relative(direction); if (PetService.access(player, detector) && level.getBlockState(detector).is(Blocks.DAYLIGHT_DETECTOR) && level.canSeeSky(detector.above())) return true; } return false; }
	/**
	 * Returns null unless this is a main-hand clock used on a lectern without sneaking; FAIL when
	 * that lectern is out of reach or access is denied.
	 */
	public static InteractionResult block(ServerPlayer player, ItemStack held, InteractionHand hand, BlockHitResult hit) { if (hand != InteractionHand.MAIN_HAND || !held.is(Items.CLOCK) || player.isShiftKeyDown() || !player.level().getBlockState(hit.getBlockPos()).is(Blocks.LECTERN)) return null; if (!PetService.access(player, hit.getBlockPos()) || hit.getBlockPos().distToCenterSqr(player.position()) > 64.0D) return InteractionResult.FAIL; open(player, hit.getBlockPos().immutable()); return InteractionResult.SUCCESS; }

	public static boolean interpret(ServerPlayer player, BlockPos at, int pattern) {
		if (pattern < 0 || pattern > 2 || !observatory(player, at) || !instruments(player)) { player.sendSystemMessage(text("observatory.help")); return false; }
		// Requires at least three recorded phenomena, as counted by SkyState.
		if (state(player).entry(player.getUUID()).phenomena() < 3) { player.sendSystemMessage(text("need_notes")); return false; }
		// A new projection must wait until 200 game ticks after the previous one started.
		Projection old = PROJECTIONS.get(player); if (old != null && player.level().getGameTime() - old.start() < 200L) { player.sendSystemMessage(text("wait")); return false; }
		state(player).interpret(player.getUUID(), pattern); PROJECTIONS.put(player, new Projection(at.immutable(), player.level().dimension().identifier().toString(), player.level().getGameTime(), pattern)); player.closeContainer(); player.sendSystemMessage(text("interpretation." + pattern)); return true;
	}

	/**
	 * Formats the temperature with two decimals in the root locale, so the decimal separator is
	 * always a point.
	 */
	public static Component climate(ServerPlayer player) { var level = player.level(); var season = SkyClimate.season(level); var length = SkyClimate.balance(level).daysPerSeason(); var temperature = SkyClimate.temperature(level, player.blockPosition()); var energy = LocalClimateRules.energyRecoveryPercent(true, !level.canSeeSky(player.blockPosition()), temperature); return text("climate", Component.translatable("season.braritec_rpg." + season.season().translationSuffix()), SeasonRules.daysElapsedInSeason(season, length), length, String.format(Locale.ROOT, "%.2f", temperature), SkyClimate.crops(level, player.blockPosition()), energy); }

	/**
	 * Lists every key in KEYS as recorded or missing, puts the note's day, biome and season under
	 * each recorded one, and adds the interpretation and its story only when one is set
	 * (non-negative).
	 */
	public static Component journal(ServerPlayer player) { var entry = state(player).entry(player.getUUID()); var out = text("title").append("\n").append(climate(player)).append("\n").append(text("conditions", text("event." + event(player)), text("moon." + moon(player)))).append("\n"); for (var key : KEYS) { var note = entry.notes().get(key); out.append(text(note == null ? "missing" : "recorded")).append(" · ").append(text(key)); if (note != null) out.append("\n").append(text("note", note.day(), note.biome(), text("season." + note.season()))); out.append("\n"); } if (entry.interpretation() >= 0) out.append(text("interpretation." + entry.interpretation())).append("\n").append(text("story." + entry.interpretation())).append("\n"); return out.append(text("fiction")); }

	/**
	 * Scans inventory slots 0 to 35, then the offhand as index 36, and takes the first blank book;
	 * that book shrinks only after the written book has been built.
	 */
	public static boolean export(ServerPlayer player) { if (!permitted(player)) return false; ItemStack source = ItemStack.EMPTY; int found = -1; for (int i = 0; i <= 36; i++) { ItemStack stack = i == 36 ? player.getOffhandItem() : player.getInventory().getItem(i); if (!stack.is(Items.BOOK) || !ArtService.blank(stack)) continue; source = stack; found = i; break; } if (found < 0) { player.sendSystemMessage(text("need_book")); return false; } ItemStack exported = LibraryDocuments.book(LibraryDocuments.plain(player, text("title")), player.getName().getString(), LibraryDocuments.pages(LibraryDocuments.plain(player, journal(player))), 0); source.shrink(1); BotanyInteractions.give(player, exported); return true; }

	/**
	 * Skips the call when the last sample was less than two ticks ago. A projection draws six
	 * END_ROD particles 60 degrees apart, on a radius of 1 plus 0.25 per pattern, two blocks above
	 * the lectern, for this player only; it is dropped after 200 ticks, on a dimension change or
	 * when the observatory breaks. Watch time grows by 2 only for the same keys sampled exactly 2
	 * ticks apart, and otherwise restarts at 0. At the profession-adjusted 160-tick threshold the
	 * note is recorded with day floorDiv(now, 24000) + 1 (30000 gives day 2), and ticks of -1
	 * stops further recording until the view breaks.
	 */
	public static void tick(ServerPlayer player) { long now = player.level().getGameTime(); var sampled = LAST_SAMPLE.get(player); if (sampled != null && now >= sampled && now - sampled < 2L) return; LAST_SAMPLE.put(player, now); Projection projection = PROJECTIONS.get(player); if (projection != null) { if (now - projection.start() < 200L && now >= projection.start() && projection.dimension().equals(player.level().dimension().identifier().toString()) && observatory(player, projection.at())) { double phase = (now - projection.start()) * 0.045D; for (int i = 0; i < 6; i++) { double a = phase + i * Math.PI / 3.0D; double radius = 1.0D + projection.pattern() * 0.25D; BlockPos at = projection.at(); player.level().sendParticles(player, ParticleTypes.END_ROD, false, false, at.getX() + 0.5D + Math.cos(a) * radius, at.getY() + 2.0D + Math.sin(a * (projection.pattern() + 1)) * 0.4D, at.getZ() + 0.5D + Math.sin(a) * radius, 1, 0, 0, 0, 0); } } else PROJECTIONS.remove(player); } if (!watching(player)) { WATCHES.remove(player); return; } var keys = available(player); state(player).entry(player.getUUID()); if (keys.isEmpty()) { WATCHES.remove(player); return; } Watch old = WATCHES.get(player); if (old != null && old.ticks() < 0) return; int ticks = old == null || !old.keys().equals(keys) || now - old.last() != 2L ? 0 : old.ticks() + 2; WATCHES.put(player, new Watch(keys, now, ticks)); int threshold = ProfessionBenefits.duration(player, Profession.ASTRONOMY, 160); if (ticks < threshold) { if (ticks % 40 == 0) player.sendSystemMessage(text("watch", ticks / 20, 8, text(keys.getFirst())), true); return; } String biome = player.level().getBiome(player.blockPosition()).unwrapKey().map(key -> key.identifier().toString()).orElse("unknown"); boolean changed = state(player).record(player.getUUID(), keys, new SkyState.Note(Math.floorDiv(now, 24000L) + 1L, biome, SkyClimate.season(player.level()).season().ordinal())); if (changed) player.sendSystemMessage(text("observed", text(keys.getFirst()))); ProfessionAstronomy.observed(player, keys, changed); WATCHES.put(player, new Watch(keys, now, -1)); }
	private SkyService() {}
}
