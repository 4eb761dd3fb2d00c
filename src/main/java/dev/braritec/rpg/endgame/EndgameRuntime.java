/*
 * Decorates newly generated outer End chunks, places generated sanctuaries and landmarks, and runs
 * each player's End progression, void rescue and region hazards. chunkLoaded only records a chunk
 * in a per-level queue, and tickLevel later drains that queue a little at a time into
 * decorateNewChunk. The server tick walks every player in a fixed order: region message,
 * awakening, safe-position memory, void rescue, then environment effects. Progression data always
 * goes through the platform, and rewards are handed out only when a before/after comparison shows
 * a real stage or sigil change.
 */
package dev.braritec.rpg.endgame;

import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.challenge.EndCityPlacement;
import dev.braritec.rpg.endgame.dragon.DragonRematch;
import dev.braritec.rpg.endgame.dragon.DragonRematchRuntime;
import dev.braritec.rpg.endgame.ecos.EcosRuntime;
import dev.braritec.rpg.industry.dungeon.DungeonRewardJournal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Bounded-time, stage-safe orchestration for generated End content. */
public final class EndgameRuntime {
	public static final String CONVERGENCE_STRUCTURE = "braritec_rpg:end_convergence";
	/**
	 * The two frequencies never overlap: a seed that is 0 mod 1536 is also 0 mod 384, while
	 * ordinary sites need remainder 1 mod 384.
	 */
	private static final int SITE_FREQUENCY = 384;
	private static final int CONVERGENCE_FREQUENCY = 1536;
	/**
	 * Measured in game ticks and added to the current game time when a rescue happens.
	 */
	private static final long RESCUE_COOLDOWN_TICKS = 1200L;
	private final EndPlatform platform;
	private final EndCityPlacement cities = new EndCityPlacement();
	/**
	 * For each level, maps a packed chunk position to the game time after which an unloaded entry
	 * is dropped. Insertion order keeps the oldest chunks first, and the weak keys let an unloaded
	 * level's queue go with it.
	 */
	private final Map<ServerLevel, LinkedHashMap<Long, Long>> pending = new WeakHashMap<>();
	/**
	 * Last ecosystem announced to each player, so the region message is sent only when the region
	 * changes.
	 */
	private final Map<UUID, EndEcosystem> lastRegion = new HashMap<>();

	/**
	 * Rejects a null platform, then registers with the ecos and dragon rematch runtimes.
	 */
	public EndgameRuntime(EndPlatform platform) {
		this.platform = Objects.requireNonNull(platform);
		EcosRuntime.install(platform);
		DragonRematchRuntime.install(this);
	}

	public EndPlatform platform() {
		return platform;
	}

	/**
	 * Empties the queues, the city placement, the region memory and the static ecos and rematch
	 * state together.
	 */
	public void clear() {
		pending.clear();
		cities.clear();
		lastRegion.clear();
		EcosRuntime.clear();
		DragonRematch.clear();
	}

	/**
	 * Only newly generated outer End chunks count. The work runs later on the server thread, and
	 * the queue is capped at 1024 entries. putIfAbsent keeps the first deadline, which is 200
	 * ticks after the load.
	 */
	public void chunkLoaded(ServerLevel level, ChunkPos pos, boolean newlyGenerated) {
		if (!newlyGenerated || !Level.END.equals(level.dimension()) || !EndEcosystem.isOuterEnd(pos)) {
			return;
		}
		level.getServer().execute(() -> {
			EndRegionState.get(level.getServer()).markNew(pos);
			LinkedHashMap<Long, Long> queue = pending.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
			if (queue.size() < 1024) queue.putIfAbsent(pos.pack(), level.getGameTime() + 200L);
		});
	}

	/**
	 * Looks at no more than two queue entries per tick, counting entries that are skipped.
	 * Example: if the first chunk is not loaded and its deadline has not passed, it stays at the
	 * front and uses one of the two slots. A loaded chunk is removed before it is decorated, so it
	 * is never seen twice.
	 */
	public void tickLevel(ServerLevel level) {
		if (!Level.END.equals(level.dimension())) return;
		cities.tick(this, level);
		LinkedHashMap<Long, Long> queue = pending.get(level);
		if (queue == null) return;
		Iterator<Map.Entry<Long, Long>> iterator = queue.entrySet().iterator();
		int inspected = 0;
		while (iterator.hasNext() && inspected++ < 2) {
			Map.Entry<Long, Long> entry = iterator.next();
			ChunkPos pos = ChunkPos.unpack(entry.getKey());
			LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x(), pos.z());
			if (chunk == null) {
				if (level.getGameTime() > entry.getValue()) iterator.remove();
				continue;
			}
			iterator.remove();
			decorateNewChunk(level, chunk);
		}
	}

	/**
	 * Records the defeat for the whole world and awakens every player in the End with a chat
	 * announcement.
	 */
	public void onDragonDefeated(ServerLevel level) {
		if (!Level.END.equals(level.dimension())) return;
		EndWorldState.get(level.getServer()).recordDragonDefeat();
		for (ServerPlayer player : level.players()) awaken(player, true);
	}

	/**
	 * Rewards only the change out of DORMANT. tick calls this every tick for awakened worlds, so
	 * later calls change nothing and give nothing.
	 */
	public void awaken(ServerPlayer player, boolean announce) {
		EndProgressionData before = platform.progress(player);
		EndProgressionData after = platform.update(player, EndProgressionData::awaken);
		if (before.stage() == EndProgressionStage.DORMANT && after.stage() != before.stage()) {
			giveOnce(player, EndContent.item("end_echo_compass"));
			if (announce) player.sendSystemMessage(Component.translatable("endgame.braritec_rpg.awakened"));
			platform.milestone(player, EndPlatform.Milestone.AWAKENED);
		}
	}

	/**
	 * Goes on only when markDecorated returns true. Sanctuaries, surface patches and landmarks are
	 * kept to chunks with no structure starts or references. Ecos decoration runs either way.
	 */
	void decorateNewChunk(ServerLevel level, LevelChunk chunk) {
		if (!Level.END.equals(level.dimension()) || !EndEcosystem.isOuterEnd(chunk.getPos())) return;
		EndRegionState regions = EndRegionState.get(level.getServer());
		regions.markNew(chunk.getPos());
		if (!regions.markDecorated(chunk.getPos())) return;
		cities.enqueue(level, chunk);
		EndEcosystem ecosystem = regions.ecosystem(level.getSeed(), chunk.getPos());
		long siteSeed = EndEcosystem.siteSeed(level.getSeed(), chunk.getPos());
		boolean outsideStructures = chunk.getAllStarts().isEmpty() && chunk.getAllReferences().isEmpty();
		if (outsideStructures) {
			String structure = structureFor(level.getSeed(), chunk.getPos(), ecosystem);
			if (!structure.isEmpty()) placeSanctuary(level, chunk, structure, ecosystem);
		}
		if (outsideStructures) decorateSurface(level, chunk, ecosystem, siteSeed);
		EcosRuntime.decorate(level, chunk);
		// Landscape chunks get a landmark when siteSeed mod 48 is 0, and other chunks when
		// siteSeed mod 12 is 0.
		if (outsideStructures && Math.floorMod(siteSeed, EndLandscapeChunk.current(chunk) ? 48 : 12) == 0) {
			if (EndLandscapeChunk.current(chunk)) {
				EndLandscapeSites.landmark(level, chunk, ecosystem, p -> platform.unclaimed(level, p));
			} else {
				landmark(level, chunk, ecosystem);
			}
		}
	}

	/**
	 * Builds a short pillar above local column (4,4) on end stone. Every cell is checked first, so
	 * a blocked cell leaves no partial pillar. Height is 3, 4 or 5 by ecosystem, and Obsidian
	 * Reaches pillars are topped with crying obsidian.
	 */
	private void landmark(ServerLevel level, LevelChunk chunk, EndEcosystem ecosystem) {
		BlockPos ground = surface(chunk, 4, 4);
		if (ground == null || !chunk.getBlockState(ground).is(Blocks.END_STONE)) return;
		int height = ecosystem == EndEcosystem.CHORUS_WILDS ? 3 : ecosystem == EndEcosystem.RESONANT_BARRENS ? 4 : 5;
		var block = ecosystem == EndEcosystem.CHORUS_WILDS ? Blocks.PURPUR_PILLAR : ecosystem == EndEcosystem.RESONANT_BARRENS ? Blocks.AMETHYST_BLOCK : Blocks.OBSIDIAN;
		for (int dy = 1; dy <= height; dy++) {
			BlockPos pos = ground.above(dy);
			if (!level.isInsideBuildHeight(pos) || !chunk.getBlockState(pos).isAir()
					|| !EndPlacementSafety.writable(level, pos, p -> platform.unclaimed(level, p))) return;
		}
		for (int dy = 1; dy <= height; dy++) {
			chunk.setBlockState(ground.above(dy), (dy == height && ecosystem == EndEcosystem.OBSIDIAN_REACHES
					? Blocks.CRYING_OBSIDIAN : block).defaultBlockState(), 3);
		}
	}

	/**
	 * Swaps up to six end-stone surface blocks for the ecosystem's block. Each index reads the
	 * seed five bits further along, and positions fall in local 2..13. Example: seed 37 at index 0
	 * gives localX = 2 + (37 mod 12) = 3. Repeated positions simply rewrite the same block.
	 */
	private void decorateSurface(ServerLevel level, LevelChunk chunk, EndEcosystem ecosystem, long seed) {
		var replacement = switch (ecosystem) {
			case CHORUS_WILDS -> Blocks.END_STONE_BRICKS;
			case RESONANT_BARRENS -> Blocks.AMETHYST_BLOCK;
			case OBSIDIAN_REACHES -> Blocks.CRYING_OBSIDIAN;
		};
		for (int index = 0; index < 6; index++) {
			int localX = 2 + Math.floorMod((int) (seed >>> (index * 5)), 12);
			int localZ = 2 + Math.floorMod((int) (Long.rotateLeft(seed, 17) >>> (index * 5)), 12);
			BlockPos surface = surface(chunk, localX, localZ);
			if (surface != null && chunk.getBlockState(surface).is(Blocks.END_STONE)
					&& EndPlacementSafety.writable(level, surface, pos -> platform.unclaimed(level, pos))) {
				chunk.setBlockState(surface, replacement.defaultBlockState(), 3);
			}
		}
	}

	/**
	 * Landscape chunks hand the build to EndLandscapeSites and register the returned position.
	 * Other chunks build a 9x9 floor one block above the centre support, with an accent border,
	 * two-high accent corner posts and the generator at the centre. Both paths use the key
	 * "dimension|structure|x,z" and refuse chunks already registered. The generator is re-read
	 * before registration, so a write that did not take leaves nothing registered.
	 */
	boolean placeSanctuary(ServerLevel level, LevelChunk chunk, String structure, EndEcosystem ecosystem) {
		if (EndLandscapeChunk.current(chunk)) {
			String dimension = level.dimension().identifier().toString();
			String stable = dimension + "|" + structure + "|" + chunk.getPos().x() + "," + chunk.getPos().z();
			ChallengeGeneratorState state = ChallengeGeneratorState.get(level.getServer());
			if (state.hasStructure(stable)) return false;
			BlockPos placed = EndLandscapeSites.sanctuary(level, chunk, ecosystem,
					structure.equals(CONVERGENCE_STRUCTURE), p -> platform.unclaimed(level, p));
			if (placed == null) return false;
			if (!state.register(dimension, placed, stable)) throw new IllegalStateException("End site registration conflict");
			return true;
		}
		BlockPos support = surface(chunk, 8, 8);
		if (support == null || !chunk.getBlockState(support).is(Blocks.END_STONE)) return false;
		int floorY = support.getY() + 1;
		var floor = structure.equals(CONVERGENCE_STRUCTURE) ? Blocks.PURPUR_BLOCK : switch (ecosystem) {
			case CHORUS_WILDS -> Blocks.END_STONE_BRICKS;
			case RESONANT_BARRENS -> Blocks.AMETHYST_BLOCK;
			case OBSIDIAN_REACHES -> Blocks.OBSIDIAN;
		};
		var accent = structure.equals(CONVERGENCE_STRUCTURE) ? Blocks.OBSIDIAN : switch (ecosystem) {
			case CHORUS_WILDS -> Blocks.PURPUR_PILLAR;
			case RESONANT_BARRENS -> Blocks.BUDDING_AMETHYST;
			case OBSIDIAN_REACHES -> Blocks.CRYING_OBSIDIAN;
		};
		BlockPos center = new BlockPos(chunk.getPos().getMinBlockX() + 8, floorY + 1, chunk.getPos().getMinBlockZ() + 8);
		String dimension = level.dimension().identifier().toString();
		String stable = dimension + "|" + structure + "|" + chunk.getPos().x() + "," + chunk.getPos().z();
		// The footprint and the registry are checked before any block is written, so a refusal
		// changes nothing.
		if (!EndPlacementSafety.footprint(level, center, 4, p -> platform.unclaimed(level, p))) return false;
		ChallengeGeneratorState state = ChallengeGeneratorState.get(level.getServer());
		if (state.hasStructure(stable)) {
			return false;
		}
		for (int dx = -4; dx <= 4; dx++) {
			for (int dz = -4; dz <= 4; dz++) {
				BlockPos floorPos = center.offset(dx, -1, dz);
				chunk.setBlockState(floorPos, (Math.abs(dx) == 4 || Math.abs(dz) == 4 ? accent : floor).defaultBlockState(), 3);
			}
		}
		for (int dx : List.of(-4, 4)) for (int dz : List.of(-4, 4)) {
			chunk.setBlockState(center.offset(dx, 0, dz), accent.defaultBlockState(), 3);
			chunk.setBlockState(center.offset(dx, 1, dz), accent.defaultBlockState(), 3);
		}
		chunk.setBlockState(center, EndContent.generator().defaultBlockState(), 3);
		if (!chunk.getBlockState(center).is(EndContent.generator())) return false;
		if (!state.register(dimension, center, stable)) {
			throw new IllegalStateException("End site registration conflict");
		}
		// Drops the namespace. Example: "braritec_rpg:end_convergence" picks particle
		// "end_structure/end_convergence".
		String structureId = structure.substring(structure.indexOf(':') + 1);
		level.sendParticles(EndContent.particle("end_structure/" + structureId),
				center.getX() + 0.5, center.getY() + 1.5, center.getZ() + 0.5, 24, 1.5, 0.75, 1.5, 0.02);
		return true;
	}

	/**
	 * Returns the WORLD_SURFACE height at a local column, or null within one block of the minimum
	 * Y or three blocks of the maximum. This leaves room for the floors and pillars built above
	 * it.
	 */
	private static BlockPos surface(LevelChunk chunk, int localX, int localZ) {
		int x = chunk.getPos().getMinBlockX() + localX;
		int z = chunk.getPos().getMinBlockZ() + localZ;
		int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
		if (y <= chunk.getMinY() + 1 || y >= chunk.getMaxY() - 3) return null;
		return new BlockPos(x, y, z);
	}

	/**
	 * Runs the rematch and ecos ticks first. It then marks the world awakened if the vanilla
	 * dragon fight shows a past kill, which covers worlds where onDragonDefeated never fired.
	 * Finally it forgets region memory for players no longer online.
	 */
	public void tick(MinecraftServer server) {
		DragonRematch.tick(this, server);
		EcosRuntime.tick(server);
		EndWorldState world = EndWorldState.get(server);
		ServerLevel end = server.getLevel(Level.END);
		if (!world.awakened() && end != null && end.getDragonFight() != null
				&& end.getDragonFight().hasPreviouslyKilledDragon()) world.recordDragonDefeat();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!Level.END.equals(player.level().dimension()) || player.isSpectator() || !player.isAlive()) {
				lastRegion.remove(player.getUUID());
				continue;
			}
			ChunkPos regionChunk = ChunkPos.containing(player.blockPosition());
			if (EndEcosystem.isOuterEnd(regionChunk) && EndRegionState.get(server).regional(regionChunk)) {
				EndEcosystem region = EndRegionState.ecosystem(player.level(), regionChunk);
				// put returns the previous value, so the message goes out on first entry (null) or
				// on a change of ecosystem.
				if (lastRegion.put(player.getUUID(), region) != region) {
					player.sendSystemMessage(Component.translatable("endgame.braritec_rpg.region_entered",
							Component.translatable("endgame.braritec_rpg.ecosystem." + region.id())), true);
				}
			} else {
				lastRegion.remove(player.getUUID());
			}
			if (world.awakened()) awaken(player, false);
			EndProgressionData progress = platform.progress(player);
			if (progress.stage() == EndProgressionStage.DORMANT) continue;
			rememberSafePosition(player, progress);
			// Read again because rememberSafePosition may have replaced the stored data, and
			// rescue needs the newest safe position.
			progress = platform.progress(player);
			if (rescueFromVoid(player, progress)) continue;
			applyEnvironment(player, progress);
		}
		lastRegion.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
	}

	/**
	 * Stores the position only when the player stands on ground more than 8 blocks above the
	 * minimum Y, in a loaded spot, over a block whose top face is sturdy.
	 */
	private void rememberSafePosition(ServerPlayer player, EndProgressionData progress) {
		ServerLevel level = player.level();
		BlockPos position = player.blockPosition();
		if (player.onGround() && position.getY() > level.getMinY() + 8 && level.isLoaded(position)
				&& level.getBlockState(position.below()).isFaceSturdy(level, position.below(), Direction.UP)) {
			platform.update(player, data -> data.remember(position));
		}
	}

	/**
	 * Acts only below Y 0 with a stored safe position and an expired cooldown, and needs a
	 * voidward charm somewhere in the inventory. The player lands at the block centre, 0.1 above
	 * it, with velocity and fall distance cleared. Returning true skips environment effects for
	 * that tick.
	 */
	boolean rescueFromVoid(ServerPlayer player, EndProgressionData progress) {
		ServerLevel level = player.level();
		if (player.getY() >= 0.0 || !progress.hasSafePosition() || level.getGameTime() < progress.rescueCooldownUntil()) {
			return false;
		}
		ItemStack charm = find(player, EndContent.item("voidward_charm"));
		BlockPos safe = progress.lastSafePosition();
		if (charm == null || !safeLanding(level, safe)) return false;
		player.teleportTo(safe.getX() + 0.5, safe.getY() + 0.1, safe.getZ() + 0.5);
		player.setDeltaMovement(Vec3.ZERO);
		player.resetFallDistance();
		damageCharm(charm);
		platform.update(player, data -> data.rescued(level.getGameTime() + RESCUE_COOLDOWN_TICKS));
		player.sendSystemMessage(Component.translatable("endgame.braritec_rpg.void_rescue"));
		return true;
	}

	/**
	 * Needs two air blocks, a sturdy floor, a loaded position and a spot inside the world border
	 * and build height.
	 */
	private static boolean safeLanding(ServerLevel level, BlockPos position) {
		return level.isInsideBuildHeight(position) && level.isLoaded(position)
				&& level.getWorldBorder().isWithinBounds(position)
				&& level.getBlockState(position).isAir()
				&& level.getBlockState(position.above()).isAir()
				&& level.getBlockState(position.below()).isFaceSturdy(level, position.below(), Direction.UP);
	}

	void applyEnvironment(ServerPlayer player, EndProgressionData progress) {
		applyEnvironmentAt(player, progress, player.level().getGameTime());
	}

	/**
	 * Skipped in ecos areas, for creative or MASTERED players, outside the outer End and under
	 * cover. Only one hazard branch can fire, chosen by ecosystem.
	 */
	void applyEnvironmentAt(ServerPlayer player, EndProgressionData progress, long time) {
		if (EcosRuntime.ecosystem(player.level(), player.blockPosition()) || EcosRuntime.stable(player.level(), player.blockPosition())) return;
		if (player.isCreative() || progress.stage() == EndProgressionStage.MASTERED) return;
		if (!EndEcosystem.isOuterEnd(ChunkPos.containing(player.blockPosition())) || !player.level().canSeeSky(player.blockPosition())) return;
		EndEcosystem ecosystem = EndRegionState.ecosystem(player.level(), ChunkPos.containing(player.blockPosition()));
		if (time % 80L == 0L) {
			player.level().sendParticles(EndContent.particle("end_ecosystem/" + ecosystem.id()), player.getX(), player.getY() + 1.0, player.getZ(), 2, 3.5, 0.5, 3.5, 0.01);
		}
		if (ecosystem == EndEcosystem.OBSIDIAN_REACHES && time % 80L == 0) {
			long seed = EndEcosystem.siteSeed(player.level().getSeed(),
					ChunkPos.containing(player.blockPosition())) ^ time;
			double strength = player.isCrouching() ? 0.035 : 0.12;
			// Gives an angle from 0 to 6.282 radians, nearly a full turn. Example: remainder 1571
			// gives about 1.571, a push toward positive z of 0.12, or 0.035 when crouching.
			double angle = Math.floorMod(seed, 6283L) / 1000.0;
			player.setDeltaMovement(player.getDeltaMovement().add(
					Math.cos(angle) * strength, 0.015, Math.sin(angle) * strength));
			player.sendSystemMessage(Component.translatable("endgame.braritec_rpg.hazard.wind"), true);
		} else if (ecosystem == EndEcosystem.RESONANT_BARRENS && player.isSprinting() && time % 100L == 0L) {
			player.hurtServer(player.level(), player.damageSources().magic(), 1.0F);
			player.sendSystemMessage(Component.translatable("endgame.braritec_rpg.hazard.resonance"), true);
		} else if (ecosystem == EndEcosystem.CHORUS_WILDS && player.isSprinting() && time % 120L == 0L) {
			Vec3 movement = player.getDeltaMovement();
			// Turns horizontal motion a quarter turn and scales it by 0.35. Example: (1, y, 0)
			// becomes (0, y, 0.35).
			player.setDeltaMovement(-movement.z * 0.35, movement.y, movement.x * 0.35);
			player.sendSystemMessage(Component.translatable("endgame.braritec_rpg.hazard.chorus"), true);
		}
	}

	/**
	 * Any structure that is not generated here is always open. Convergence needs ATTUNED, and a
	 * sigil site needs an awakened player who lacks that sigil.
	 */
	public boolean canParticipate(ServerPlayer player, String structureType) {
		if (!isGeneratedStructure(structureType)) return true;
		EndProgressionData progress = platform.progress(player);
		EndProgressionStage stage = progress.stage();
		return structureType.equals(CONVERGENCE_STRUCTURE)
				? stage == EndProgressionStage.ATTUNED
				: stage != EndProgressionStage.DORMANT && !progress.hasSigil(sigilIndex(structureType));
	}

	/**
	 * Returns false for structures handled elsewhere and true once handled, even when nothing is
	 * given. Items and notices come only when the sigil is new or the stage moves from ATTUNED to
	 * MASTERED. The sigil message shows the set bits of the mask out of 3.
	 */
	public boolean rewardChallenge(ServerPlayer player, String structureType) {
		if (!isGeneratedStructure(structureType)) return false;
		if (!canParticipate(player, structureType)) return true;
		int sigil = sigilIndex(structureType);
		if (sigil >= 0) {
			EndProgressionData before = platform.progress(player);
			EndProgressionData after = platform.update(player, data -> data.addSigil(sigil));
			if (!before.hasSigil(sigil)) {
				give(player, new ItemStack(EndContent.sigil(sigil)));
				giveOnce(player, EndContent.item("end_echo_compass"));
				DungeonRewardJournal.notice(player, Component.translatable(
						"endgame.braritec_rpg.sigil", Integer.bitCount(after.sigilMask()), 3));
				if (after.hasAllSigils()) {
					DungeonRewardJournal.notice(player,
							Component.translatable("endgame.braritec_rpg.attuned"));
				}
			}
			return true;
		}
		if (structureType.equals(CONVERGENCE_STRUCTURE)) {
			EndProgressionData before = platform.progress(player);
			EndProgressionData after = platform.update(player, EndProgressionData::master);
			if (before.stage() == EndProgressionStage.ATTUNED && after.stage() == EndProgressionStage.MASTERED) {
				give(player, new ItemStack(EndContent.item("voidward_charm")));
				platform.milestone(player, EndPlatform.Milestone.MASTERED);
				DungeonRewardJournal.notice(player, Component.translatable("endgame.braritec_rpg.mastered"));
			}
			return true;
		}
		return false;
	}

	public static boolean isGeneratedStructure(String structure) {
		return sigilIndex(structure) >= 0 || CONVERGENCE_STRUCTURE.equals(structure);
	}

	/**
	 * Null-safe. The index is the one passed to addSigil and hasSigil, and -1 means not a sigil
	 * site.
	 */
	public static int sigilIndex(String structure) {
		if (structure == null) return -1;
		return switch (structure) {
			case "braritec_rpg:end_chorus_sanctum" -> 0;
			case "braritec_rpg:end_resonance_vault" -> 1;
			case "braritec_rpg:end_obsidian_watch" -> 2;
			default -> -1;
		};
	}

	/**
	 * Picks the ecosystem from the seed instead of the region state.
	 */
	public static String structureFor(long worldSeed, ChunkPos pos) {
		return structureFor(worldSeed, pos, EndEcosystem.select(worldSeed, pos));
	}

	/**
	 * Example: a site seed of 1536 gives convergence, and 385 (1 mod 384) gives the ecosystem's
	 * structure. Inner End chunks always get "".
	 */
	public static String structureFor(long worldSeed, ChunkPos pos, EndEcosystem ecosystem) {
		if (!EndEcosystem.isOuterEnd(pos)) return "";
		long seed = EndEcosystem.siteSeed(worldSeed, pos);
		return Math.floorMod(seed, CONVERGENCE_FREQUENCY) == 0
				? CONVERGENCE_STRUCTURE
				: Math.floorMod(seed, SITE_FREQUENCY) == 1 ? ecosystem.structureId() : "";
	}

	/**
	 * Skips the gift when any inventory slot already holds the item.
	 */
	private static void giveOnce(ServerPlayer player, Item item) {
		if (find(player, item) == null) give(player, new ItemStack(item));
	}

	private static void give(ServerPlayer player, ItemStack stack) {
		DungeonRewardJournal.give(player, stack);
	}

	/**
	 * Returns the stack held in the slot itself, so damageCharm changes the player's inventory
	 * directly.
	 */
	private static ItemStack find(ServerPlayer player, Item item) {
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (stack.is(item)) return stack;
		}
		return null;
	}

	/**
	 * Uses up one charm instead of reaching full damage. Example: with max damage 8, damage 7
	 * becomes 8, so the stack shrinks.
	 */
	private static void damageCharm(ItemStack charm) {
		int damage = charm.getDamageValue() + 1;
		if (damage >= charm.getMaxDamage()) charm.shrink(1); else charm.setDamageValue(damage);
	}
}
