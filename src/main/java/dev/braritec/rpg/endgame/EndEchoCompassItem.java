/*
 * Handles use of the End compass, entirely on the server. Sneaking opens the journal, and the
 * dragon rematch may take the use first. Otherwise the item finds the nearest challenge generator
 * in the player's dimension whose structure the player's progress still wants, and reports its
 * coordinates and distance. When none qualifies, it sends the route hint for the player's region
 * instead. Only these two reporting paths apply the 20-tick cooldown.
 */
package dev.braritec.rpg.endgame;

import dev.braritec.rpg.challenge.ChallengeGenerator;
import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.endgame.dragon.DragonRematch;
import dev.braritec.rpg.endgame.ecos.EcosJournal;

import java.util.Comparator;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public final class EndEchoCompassItem extends Item {
	private final Supplier<EndgameRuntime> runtime;
	public EndEchoCompassItem(Properties properties, Supplier<EndgameRuntime> runtime) { super(properties); this.runtime = runtime; }
	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// The client returns success with no effect, and all behaviour runs on the server.
		if (level.isClientSide()) return InteractionResult.SUCCESS;
		// Outside the End the player gets only a denial message, with no cooldown.
		if (!(player instanceof ServerPlayer serverPlayer) || !Level.END.equals(level.dimension())) {
			if (player instanceof ServerPlayer denied) denied.sendSystemMessage(Component.translatable("endgame.braritec_rpg.compass.end_only"), true);
			return InteractionResult.SUCCESS_SERVER;
		}
		if (player.isShiftKeyDown()) { EcosJournal.open(serverPlayer); return InteractionResult.SUCCESS_SERVER; }
		if (DragonRematch.compass(serverPlayer)) return InteractionResult.SUCCESS_SERVER;
		EndProgressionData progress = runtime.get().platform().progress(player);
		String dimension = level.dimension().identifier().toString();
		// Generators are filtered by dimension id and by wanted structure type, and the one with
		// the smallest squared block distance is chosen.
		Optional<ChallengeGenerator> target = ChallengeGeneratorState.get(serverPlayer.level().getServer()).entries().stream()
				.filter(generator -> generator.dimensionId().equals(dimension))
				.filter(generator -> wanted(progress, structureType(generator.structureId())))
				.min(Comparator.comparingDouble(generator -> generator.pos().distSqr(player.blockPosition())));
		if (target.isEmpty()) {
			serverPlayer.sendSystemMessage(Component.translatable("endgame.braritec_rpg.compass.none"), true);
			// getChunkNow only returns chunks that are already loaded. The route hint is sent only
			// for chunks stamped with the current landscape version.
			LevelChunk chunk = serverPlayer.level().getChunkSource().getChunkNow(player.chunkPosition().x(), player.chunkPosition().z());
			if (chunk != null && EndLandscapeChunk.current(chunk)) {
				EndEcosystem region = EndRegionState.ecosystem(serverPlayer.level(), chunk.getPos());
				serverPlayer.sendSystemMessage(Component.translatable("endgame.braritec_rpg.route." + region.id()));
			}
		} else {
			BlockPos pos = target.get().pos();
			// The distance is truncated, so a squared distance of 10001 is reported as 100.
			int distance = (int) Math.sqrt(pos.distSqr(player.blockPosition()));
			serverPlayer.sendSystemMessage(Component.translatable("endgame.braritec_rpg.compass.target", pos.getX(), pos.getZ(), distance), true);
		}
		player.getCooldowns().addCooldown(player.getItemInHand(hand), 20);
		return InteractionResult.SUCCESS_SERVER;
	}

	/**
	 * A sanctuary counts only while its matching sigil is missing. The convergence counts only at
	 * the ATTUNED stage, and every other structure never counts.
	 */
	private static boolean wanted(EndProgressionData progress, String structure) {
		return switch (structure) {
			case "braritec_rpg:end_chorus_sanctum" -> !progress.hasSigil(0);
			case "braritec_rpg:end_resonance_vault" -> !progress.hasSigil(1);
			case "braritec_rpg:end_obsidian_watch" -> !progress.hasSigil(2);
			case "braritec_rpg:end_convergence" -> progress.stage() == EndProgressionStage.ATTUNED;
			default -> false;
		};
	}
	/**
	 * The id is split on '|' into at most 3 parts and the second part is taken, so
	 * "a|braritec_rpg:end_convergence|b" gives "braritec_rpg:end_convergence". An id without
	 * '|' is used whole.
	 */
	private static String structureType(String stableId) { String[] parts = stableId.split("\\|", 3); return parts.length >= 2 ? parts[1] : stableId; }
}
