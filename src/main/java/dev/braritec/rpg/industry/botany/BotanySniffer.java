/*
 * Adds ancient-botany behavior to adult sniffers. Digging over suitable ground pops that species'
 * item and may place a pollen trace. Player interaction either makes the sniffer happy or steers
 * it to a nearby diggable patch. Per-sniffer cooldowns sit in a weak map keyed by entity, so they
 * go away with the sniffer and are not saved. Interaction rights come from
 * BotanyInteractions.allowed, and unlock tiers come from BotanyState counts.
 */
package dev.braritec.rpg.industry.botany;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.sniffer.Sniffer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class BotanySniffer {
	/**
	 * Holds the game time at which each sniffer next accepts a command. An absent entry reads as
	 * 0, so any time qualifies.
	 */
	private static final Map<Sniffer, Long> NEXT_COMMAND = new WeakHashMap<>();

	/**
	 * Receives the sniffer's head position, and the ground checked for a species is the block
	 * below it.
	 */
	public static void dug(Sniffer sniffer, BlockPos head) {
		if (!(sniffer.level() instanceof ServerLevel level) || sniffer.isBaby()) return;
		var species = BotanyEnvironment.find(level, head.below());
		if (species == null) return;
		Block.popResource(level, head, new ItemStack(species.item()));
		// The item always pops, but a trace is placed only when the head space is empty, the block
		// below has a sturdy top face and fortification automation allows it.
		if (level.isEmptyBlock(head)
				&& level.getBlockState(head.below()).isFaceSturdy(
						level, head.below(), Direction.UP)
				&& FortificationHooks.ready()
				&& FortificationHooks.get().automation(level, head.below(), head)) {
			Block trace = BuiltInRegistries.BLOCK.getValue(
					IndustryCatalog.id("ancient_pollen_trace"));
			level.setBlock(head, trace.defaultBlockState().setValue(
					AncientTraceBlock.SPECIES, species.index()), Block.UPDATE_ALL);
		}
	}

	public static void interact(ServerPlayer player, Sniffer sniffer) {
		if (!BotanyInteractions.allowed(player, sniffer.blockPosition())) return;
		ServerLevel level = player.level();
		BotanyState.Entry entry = BotanyState.get(level.getServer()).entry(player.getUUID());
		// A baby sniffer is refused before the cooldown check. The 200-tick cooldown applies to
		// both the happy and the tracking commands.
		if (sniffer.isBaby()) {
			player.sendSystemMessage(AncientBotany.text("baby"), true);
			return;
		} else if (level.getGameTime() < NEXT_COMMAND.getOrDefault(sniffer, 0L)) {
			player.sendSystemMessage(AncientBotany.text("rest"), true);
			return;
		} else if (player.isShiftKeyDown()) {
			// Making the sniffer happy needs 4 cultivated species, while tracking needs only 2.
			if (entry.count() < 4) {
				player.sendSystemMessage(AncientBotany.text("happy_locked"), true);
			} else if (busy(sniffer)) {
				player.sendSystemMessage(AncientBotany.text("busy"), true);
			} else {
				NEXT_COMMAND.put(sniffer, level.getGameTime() + 200L);
				sniffer.getBrain().setMemory(MemoryModuleType.SNIFFER_HAPPY, true);
				sniffer.transitionTo(Sniffer.State.FEELING_HAPPY);
				level.sendParticles(ParticleTypes.HAPPY_VILLAGER, sniffer.getX(),
						sniffer.getY() + 1.8, sniffer.getZ(), 12, .8, .3, .8, 0);
				player.sendSystemMessage(AncientBotany.text("happy"), true);
			}
			return;
		} else if (entry.count() < 2) {
			player.sendSystemMessage(AncientBotany.text("track_locked"), true);
			return;
		} else if (busy(sniffer)) {
			player.sendSystemMessage(AncientBotany.text("busy"), true);
			return;
		}

		BlockPos target = null;
		var candidates = new ArrayList<BlockPos>();
		// Scans a 17 by 4 by 17 box around the sniffer (offsets -8..8, -2..1, -8..8) for ground
		// that is loaded, has air above, holds a species and may be built on. The ground must also
		// be at least 2 blocks away, which means a distSqr of at least 4.
		for (BlockPos ground : BlockPos.betweenClosed(
				sniffer.blockPosition().offset(-8, -2, -8),
				sniffer.blockPosition().offset(8, 1, 8))) {
			if (level.hasChunkAt(ground) && level.isEmptyBlock(ground.above())
					&& BotanyEnvironment.find(level, ground) != null
					&& BotanyInteractions.allowed(player, ground)
					&& ground.distSqr(sniffer.blockPosition()) >= 4) {
				// betweenClosed reuses one mutable position, so each hit is copied with immutable
				// before it is stored.
				candidates.add(ground.immutable());
			}
		}
		candidates.sort(Comparator.comparingDouble(
				p -> p.distSqr(sniffer.blockPosition())));
		// Only the 16 nearest candidates go through the sniffer's own canDig check, which limits
		// the work done per command.
		for (BlockPos at : candidates.stream().limit(16).toList()) {
			if (((BotanySnifferAccess)sniffer).forest$canDig(at)) {
				target = at;
				break;
			}
		}
		// The cooldown is set even when no target is found, so failed commands also have to wait.
		NEXT_COMMAND.put(sniffer, level.getGameTime() + 200L);
		if (target == null) {
			player.sendSystemMessage(AncientBotany.text("no_target"), true);
			return;
		}
		sniffer.getBrain().setMemory(MemoryModuleType.SNIFFER_SNIFFING_TARGET, target);
		sniffer.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
				new WalkTarget(target, 1.25F, 0));
		sniffer.transitionTo(Sniffer.State.SEARCHING);
		// Draws eight particles along the line from the sniffer to the target block's centre, at f
		// = 0.125, 0.25 and so on up to 1.0, all at the target's height plus 1.15.
		for (int step = 1; step <= 8; step++) {
			double f = step / 8.0;
			level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
					sniffer.getX() + (target.getX() + .5 - sniffer.getX()) * f,
					target.getY() + 1.15,
					sniffer.getZ() + (target.getZ() + .5 - sniffer.getZ()) * f,
					1, 0, 0, 0, 0);
		}
		player.sendSystemMessage(AncientBotany.text("tracking"), true);
	}

	/**
	 * Counts as busy when canSniff is false, a sniff cooldown is active, or any sniffing, digging,
	 * happy or target memory is present.
	 */
	private static boolean busy(Sniffer s) {
		Brain<Sniffer> b = s.getBrain();
		return !s.canSniff()
				|| b.hasMemoryValue(MemoryModuleType.SNIFF_COOLDOWN)
				|| b.hasMemoryValue(MemoryModuleType.IS_SNIFFING)
				|| b.hasMemoryValue(MemoryModuleType.SNIFFER_DIGGING)
				|| b.hasMemoryValue(MemoryModuleType.SNIFFER_HAPPY)
				|| b.hasMemoryValue(MemoryModuleType.SNIFFER_SNIFFING_TARGET);
	}

	private BotanySniffer() {
	}
}
