/*
 * Handles garden clicks and harvests on the server. use sends a main-hand brush or shears click to
 * one of several actions: inspecting or re-forming a garden block, inoculating a log, propagating
 * a flower, or starting a garden experiment. harvest collects mature garden blocks. Every branch
 * passes allowed before it changes the world, reads conditions from GardenEnvironment.missing, and
 * writes progress through GardenState, which journal and the form count then read. Each change
 * places the block before shrinking the offhand item, so a refused placement costs nothing.
 */
package dev.braritec.rpg.industry.botany;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionWork;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;

/** Server-side culti-variety and inoculation policy. */
public final class GardenService {
	/**
	 * Requires a living player outside instant-build mode and a loaded chunk within 8 blocks
	 * (squared distance 64). Both the botany check and the fortification check must also consent.
	 */
	public static boolean allowed(ServerPlayer p, BlockPos pos) {
		return p.isAlive() && p.level().hasChunkAt(pos)
			&& p.blockPosition().distSqr(pos) <= 64
			&& !p.getAbilities().instabuild
			&& BotanyInteractions.allowed(p, pos)
			&& FortificationHooks.get().build(p, pos);
	}

	public static GardenState state(ServerPlayer p) {
		return GardenState.get(p.level().getServer());
	}

	private static void say(ServerPlayer p, String key, Object... a) {
		p.sendSystemMessage(GardenCatalog.text(key, a), true);
	}

	public static InteractionResult use(ServerPlayer p, ItemStack stack,
			InteractionHand hand, BlockHitResult hit) {
		// A null result marks a click this method does not handle: an off-hand click, or a tool
		// other than a brush or shears.
		if (hand != InteractionHand.MAIN_HAND) return null;
		if (!stack.is(Items.BRUSH) && !stack.is(Items.SHEARS))
			return null;
		BlockPos pos = hit.getBlockPos();
		ServerLevel l = p.level();
		BlockState s = l.getBlockState(pos);
		Block b = s.getBlock();
		ItemStack off = p.getOffhandItem();
		if (b instanceof GardenBlock g) {
			if (!allowed(p, pos)) return InteractionResult.FAIL;
			// Sneaking with a brush on a mature block (age 2) cycles FORM modulo the player's
			// unlocked form count, so with 2 forms, form 1 becomes 0. Any other click reports the
			// age, the first unmet condition and the habitat count.
			if (stack.is(Items.BRUSH) && p.isShiftKeyDown()
				&& s.getValue(GardenBlock.AGE) == 2) {
				int forms = state(p).record(p.getUUID()).forms();
				l.setBlockAndUpdate(pos, s.setValue(
					GardenBlock.FORM, (s.getValue(
					GardenBlock.FORM) + 1) % forms));
				say(p, "forms", GardenCatalog.text("form." + l
					.getBlockState(pos).getValue(
					GardenBlock.FORM)), forms);
			} else say(p, "inspect", g.variety.name(),
				s.getValue(GardenBlock.AGE), GardenCatalog.text(
				"need." + GardenEnvironment.missing(l, pos,
				g.variety.habitat())), state(p).record(p.getUUID())
				.habitats());
			return InteractionResult.SUCCESS;
		}
		boolean log = s.is(BlockTags.LOGS)
			&& !(b instanceof GardenBlock);
		boolean flower = GardenEnvironment.ordinaryFlower(b);
		// Log inoculation always checks habitat 2's conditions, so the log needs cover and a
		// nearby fern or moss. A plain click only explains, and sneaking commits.
		if (log && stack.is(Items.BRUSH) && (off.is(Items.BROWN_MUSHROOM)
			|| off.is(Items.RED_MUSHROOM))) {
			if (!allowed(p, pos)) return InteractionResult.FAIL;
			GardenCatalog.Variety v = GardenCatalog.ALL.get(off.is(
				Items.BROWN_MUSHROOM) ? 6 : 7);
			String reason = GardenEnvironment.missing(l, pos, 2);
			if (!reason.equals("ready")) {
				say(p, "need." + reason);
				return InteractionResult.SUCCESS;
			}
			if (!p.isShiftKeyDown()) {
				say(p, "inoculate_help");
				return InteractionResult.SUCCESS;
			}
			if (!l.setBlock(pos, v.block().defaultBlockState(), Block.UPDATE_ALL))
				return InteractionResult.FAIL;
			off.shrink(1);
			// Passing grown as false sets only the discovered bit; the cultivated bit comes from a
			// ready harvest.
			state(p).record(p.getUUID(), v.index(), false);
			dev.braritec.rpg.profession
				.ProfessionEvidence.event(p, dev.braritec.rpg
				.profession.Profession.BOTANY,
				"garden_inoculation", 8, 1);
			say(p, "inoculated", v.name());
			return InteractionResult.SUCCESS;
		}
		if (!flower) return null;
		if (!allowed(p, pos)) return InteractionResult.FAIL;
		// Both halves of a tall flower must be permitted. A click on the upper half is moved to
		// the lower half, so the later checks and the light test use the base.
		if (b instanceof DoublePlantBlock) {
			if (s.getValue(DoublePlantBlock.HALF)
				== DoubleBlockHalf.UPPER) pos = pos.below();
			if (!allowed(p, pos) || !allowed(p, pos.above()))
				return InteractionResult.FAIL;
		}
		// Propagation tests only water and a light level of 9 or more, not diversity or shade. It
		// then spends one bone meal and one point of shears durability to give one copy of the
		// flower.
		if (stack.is(Items.SHEARS) && off.is(Items.BONE_MEAL)) {
			if (!BotanyEnvironment.watered(l, pos)) {
				say(p, "need.water");
				return InteractionResult.SUCCESS;
			}
			if (l.getRawBrightness(pos, 0) < 9) {
				say(p, "need.sun");
				return InteractionResult.SUCCESS;
			}
			off.shrink(1);
			stack.hurtAndBreak(1, p, InteractionHand.MAIN_HAND);
			BotanyInteractions.give(p, new ItemStack(b.asItem()));
			dev.braritec.rpg.profession.ProfessionEvidence.event(
				p, dev.braritec.rpg.profession.Profession.BOTANY,
				"propagation", 8, 1);
			say(p, "propagated");
			return InteractionResult.SUCCESS;
		}
		if (!stack.is(Items.BRUSH)) return null;
		GardenCatalog.Variety v = GardenCatalog.flower(b);
		if (v == null) {
			say(p, "ordinary_help");
			return InteractionResult.SUCCESS;
		}
		// The reason is computed before the sneak test so that a plain click can preview it. A
		// sneaking click then needs "ready" and then bone meal, in that order.
		String reason = GardenEnvironment.missing(l, pos,
			v.habitat());
		if (!p.isShiftKeyDown()) {
			say(p, "experiment_help", v.name(), GardenCatalog.text(
				"need." + reason));
			return InteractionResult.SUCCESS;
		}
		if (!reason.equals("ready")) {
			say(p, "need." + reason);
			return InteractionResult.SUCCESS;
		}
		if (!off.is(Items.BONE_MEAL)) {
			say(p, "feed");
			return InteractionResult.SUCCESS;
		}
		if (!l.setBlock(pos, v.block().defaultBlockState(), Block.UPDATE_ALL))
			return InteractionResult.FAIL;
		off.shrink(1);
		state(p).record(p.getUUID(), v.index(), false);
		dev.braritec.rpg.profession
			.ProfessionEvidence.event(p, dev.braritec.rpg
			.profession.Profession.BOTANY, "garden_experiment",
			12, 1);
		say(p, "experiment", v.name());
		return InteractionResult.SUCCESS;
	}

	/**
	 * Returns false for non-garden blocks, refused spots or a failed reset. An immature block only
	 * shows the inspect message and returns true.
	 */
	public static boolean harvest(ServerPlayer p, BlockPos pos,
			BlockState s) {
		if (!(s.getBlock() instanceof GardenBlock g)
			|| !allowed(p, pos)) return false;
		if (s.getValue(GardenBlock.AGE) < 2) {
			say(p, "inspect", g.variety.name(),
				s.getValue(GardenBlock.AGE), GardenCatalog.text(
				"need." + GardenEnvironment.missing(p.level(),
				pos, g.variety.habitat())), state(p).record(
				p.getUUID()).habitats());
			return true;
		}
		// Resets the block to age 0 first, so a failed reset yields nothing. The cultivated bit is
		// set only when the spot is still ready at harvest time.
		if (!p.level().setBlock(pos,
			s.setValue(GardenBlock.AGE, 0), Block.UPDATE_ALL)) return false;
		GardenState data = state(p);
		// Takes the form count before recording and compares it afterwards, to announce a newly
		// unlocked form.
		int previous = data.record(p.getUUID()).forms();
		data.record(p.getUUID(), g.variety.index(),
			GardenEnvironment.missing(p.level(), pos,
			g.variety.habitat()).equals("ready"));
		BotanyInteractions.give(p, new ItemStack(g.variety.log()
			? g.variety.source().asItem() : g.variety.item()));
		dev.braritec.rpg.profession
			.ProfessionEvidence.event(p, dev.braritec.rpg
			.profession.Profession.BOTANY, "garden_harvest", 4, 1);
		// ProfessionWork.bonus is compared with a roll in 0..9999, so a bonus of 500 gives a
		// one-in-twenty chance of a second item.
		if (p.getRandom().nextInt(10000) < ProfessionWork.bonus(p,
			Profession.BOTANY)) BotanyInteractions.give(p,
			new ItemStack(g.variety.log() ? g.variety.source()
			.asItem() : g.variety.item()));
		say(p, "harvest", g.variety.name(), data.record(
			p.getUUID()).habitats());
		if (previous < data.record(p.getUUID()).forms())
			p.sendSystemMessage(GardenCatalog.text("unlocked."
				+ data.record(p.getUUID()).forms()));
		return true;
	}

	/**
	 * Summarises progress as the counts of set bits in both masks plus the habitat count. It then
	 * lists each variety as grown if cultivated, growing if only discovered, or unknown.
	 */
	public static Component journal(ServerPlayer p) {
		GardenState.Record r = state(p).record(p.getUUID());
		MutableComponent out = Component.empty().append(
			GardenCatalog.text("progress", Integer.bitCount(
			r.discovered()), Integer.bitCount(r.cultivated()),
			r.habitats())).append("\n");
		for (GardenCatalog.Variety v : GardenCatalog.ALL)
			out.append(v.name()).append(": ").append(
				GardenCatalog.text((r.cultivated() & 1
				<< v.index()) != 0 ? "grown" : (r.discovered()
				& 1 << v.index()) != 0 ? "growing" : "unknown"))
				.append("\n");
		return out.append(GardenCatalog.text("form_help"));
	}

	private GardenService() { }
}
