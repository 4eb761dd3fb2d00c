/*
 * Turns what a watching player aims at into wildlife study records and builds the journal that
 * shows them. Every tenth tick, tick() records the nearest aimed mob of a known kind with the
 * bitmask from behaviors(), then casts the view ray to spot a track; use() handles a brush click
 * on a track or on a chiseled stone brick desk. All progress lives in the server-wide
 * WildlifeState keyed by player UUID, and record() is the one place that writes to it.
 */
package dev.braritec.rpg.industry.wildlife;

import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.shore.ShoreStudy;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.fox.Fox;
import net.minecraft.world.entity.animal.panda.Panda;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class WildlifeStudy {
	public static MutableComponent text(String key, Object... arguments) {
		return Component.translatable("wildlife.braritec_rpg." + key, arguments);
	}

	public static WildlifeState state(ServerPlayer player) {
		return WildlifeState.get(player.level().getServer());
	}

	/**
	 * Builds a bitmask of what the mob is doing now: bit 1 is always set for a sighting, 2
	 * feeding, 4 sheltering or roosting, 8 a resting bat among other resting bats, 0x10 in its
	 * kind's habitat, and 0x20 young nearby or, for a bat, flight after dark; a feeding fox in its
	 * habitat gives 1|2|0x10 = 0x13.
	 */
	public static int behaviors(Mob mob) {
		int bits = 1;
		int kind = WildlifeEnvironment.kind(mob);
		ServerLevel level = (ServerLevel) mob.level();
		WildlifeData data = WildlifeData.of(mob);
		if (data.doing(mob, "feed") || data.doing(mob, "browse")
				|| mob instanceof Panda panda && panda.isEating()
				|| mob instanceof Fox fox && !fox.getMainHandItem().isEmpty() && fox.getMainHandItem().has(DataComponents.FOOD)
				|| mob instanceof Bat && !((Bat)mob).isResting() && data.doing(mob, "forage_flight")) bits |= 2;
		// Kind 4 takes the bat branch and reads the mob as a Bat; other kinds count an explicit
		// shelter action or a fox asleep in shelter.
		if (kind == 4 ? ((Bat)mob).isResting() && WildlifeEnvironment.roost(level, mob.blockPosition())
				: data.doing(mob, "shelter") || mob instanceof Fox fox && fox.isSleeping() && WildlifeEnvironment.shelter(level, mob.blockPosition())) bits |= 4;
		if (WildlifeEnvironment.habitat(level, mob.blockPosition(), kind)) bits |= 0x10;
		// A baby animal counts by itself; an adult counts when a baby of the same type is within
		// six blocks.
		if (mob instanceof Animal animal && (animal.isBaby() || !level.getEntitiesOfClass(Animal.class, animal.getBoundingBox().inflate(6), other ->
				other.getType() == animal.getType() && other.isBaby()).isEmpty())) bits |= 0x20;
		if (mob instanceof Bat bat) {
			if (!level.getEntitiesOfClass(Bat.class, bat.getBoundingBox().inflate(6), other -> other != bat && other.isAlive() && other.isResting()).isEmpty() && bat.isResting()) bits |= 8;
			if (level.isDarkOutside() && !bat.isResting()) bits |= 0x20;
		}
		return bits;
	}

	private static void record(ServerPlayer player, int kind, int bits, BlockPos pos) {
		// Only a true return from observe() sends the action bar message, whose number is the
		// count of set bits in observed().
		if (state(player).observe(player.getUUID(), kind, bits, GlobalPos.of(player.level().dimension(), pos))) player.sendSystemMessage(text("observed",
				text("species." + kind), Integer.bitCount(state(player).entry(player.getUUID()).observed())), true);
	}

	public static void tick(ServerPlayer player) {
		// Returning early on most ticks keeps the entity scan and ray cast to one tick in ten.
		if (player.tickCount % 10 != 0 || !ShoreStudy.watching(player)) return;
		// Of all eligible aimed mobs within 24 blocks, only the closest by squared distance is
		// recorded.
		player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(24), mob -> !CreativeMobContexts.test(mob)
				&& WildlifeEnvironment.kind(mob) >= 0 && ShoreStudy.aimed(player, mob))
				.stream().min(Comparator.comparingDouble(player::distanceToSqr)).ifPresent(mob ->
				record(player, WildlifeEnvironment.kind(mob), behaviors(mob), mob.blockPosition()));
		// Only clip the view ray when every chunk along it is loaded.
		var from = player.getEyePosition(); var end = from.add(player.getViewVector(1).scale(24));
		// Samples 25 points, i/24 of the way along the ray, and skips the track check for this
		// tick if any lies in an unloaded chunk.
		for (int i = 0; i <= 24; i++) if (!player.level().hasChunkAt(BlockPos.containing(from.lerp(end, i / 24.0)))) return;
		var hit = player.level().clip(new ClipContext(from, end, ClipContext.Block.OUTLINE,
				ClipContext.Fluid.NONE, player));
		if (hit.getType() == HitResult.Type.BLOCK && ShoreStudy.access(player, hit.getBlockPos()))
			WildlifeTracks.at(player.level(), hit.getBlockPos()).ifPresent(track -> {
			WildlifeTracks.show(player, track);
			// A track seen by eye is recorded as behaviour bit 8 at the block it lies on.
			record(player, track.kind(), 8, track.floor());
		});
	}

	public static Component journal(ServerPlayer player) {
		WildlifeState.Entry entry = state(player).entry(player.getUUID());
		MutableComponent out = text("title").append("\n").append(text("progress", Integer.bitCount(entry.observed()))).append("\n");
		// Walks kinds 0 to 4; a kind whose slot 0 is unknown shows only the unobserved
		// placeholder.
		for (int k = 0; k < 5; k++) {
			if (!entry.knows(k, 0))
				out.append("\n").append(Component.translatable("purpose.braritec_rpg.collections.unobserved"));
			else {
				out.append("\n").append(text("species." + k)).append("\n");
				GlobalPos site = entry.firstSites().get(Integer.toString(k));
				if (site != null) out.append(text("site", site.dimension().identifier().toString(),
						site.pos().getX(), site.pos().getY(), site.pos().getZ())).append("\n");
				// Each known kind lists six behaviour slots, named once known and otherwise shown
				// as pending.
				for (int n = 0; n < 6; n++)
					out.append(entry.knows(k, n) ? text("event." + k + "." + n)
							: Component.translatable("purpose.braritec_rpg.collections.pending_behavior")).append(": ")
							.append(text(entry.knows(k, n) ? "recorded" : "unknown")).append("\n");
				if (entry.knows(k, 0)) out.append(text("note." + k)).append("\n");
			}
		}
		return out.append("\n").append(text("historical"));
	}

	public static InteractionResult use(ServerPlayer player, ItemStack held, InteractionHand hand, BlockHitResult hit) {
		// Null is returned for clicks this method does not handle: anything but a main-hand brush,
		// or a block that is neither desk nor track.
		if (hand != InteractionHand.MAIN_HAND || !held.is(Items.BRUSH)) return null;
		BlockPos pos = hit.getBlockPos();
		boolean desk = player.level().getBlockState(pos).is(Blocks.CHISELED_STONE_BRICKS);
		Optional<WildlifeTracks.Track> trace = desk ? Optional.empty() : WildlifeTracks.at(player.level(), pos);
		if (!desk && trace.isEmpty()) return null;
		// A squared distance above 64 means the block is more than eight blocks away.
		if (player.blockPosition().distSqr(pos) > 64 || !ShoreStudy.access(player, pos)) return InteractionResult.FAIL;
		if (trace.isPresent()) {
			var track = trace.get(); record(player, track.kind(), 8, pos); WildlifeTracks.show(player, track);
			// Picks the dominant axis of the heading, x from cos and z from sin, so heading 0
			// reads east and pi/2 reads south; a tie goes to the x axis.
			String direction = Math.abs(Math.cos(track.heading())) >= Math.abs(Math.sin(track.heading())) ?
					Math.cos(track.heading()) >= 0 ? "east" : "west" : Math.sin(track.heading()) >= 0 ? "south" : "north";
			player.sendSystemMessage(text("trace", text("species." + track.kind()),
					(player.level().getGameTime() - track.tick()) / 20, text("direction." + direction)));
		} else {
			ItemStack off = player.getOffhandItem();
			// A blank book in the off hand is used up and replaced by a written copy of the
			// journal; otherwise the journal goes to chat.
			if (off.is(Items.BOOK) && ArtService.blank(off)) {
				var book = LibraryDocuments.book(LibraryDocuments.plain(player, text("title")),
						player.getName().getString(), LibraryDocuments.pages(LibraryDocuments.plain(player, journal(player))), 0);
				off.shrink(1); BotanyInteractions.give(player, book);
			} else player.sendSystemMessage(journal(player));
			player.sendSystemMessage(text("controls"));
		}
		return InteractionResult.SUCCESS;
	}

	private WildlifeStudy() {}
}
