/*
 * Runs the server-side pottery actions. use() routes main-hand clicks: a book on a pot catalogues
 * its faces and opens the workshop menu, a brush on a pot restores the face that was hit, a sherd
 * on a cartography table catalogues it, and a sneaking click with a book on a lectern builds a
 * gallery. Each edit reads faces from PotteryCatalog, changes the list, rebuilds the decorations
 * and writes them through update(). Per-player collection progress lives in PotteryState and is
 * keyed by UUID. Each action rechecks allowed() and takes its materials before changing the pot.
 */
package dev.braritec.rpg.industry.archaeology;

import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.utility.UtilityWorldOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.PotDecorations;
import net.minecraft.world.phys.BlockHitResult;

public final class PotteryService {
	private static void say(ServerPlayer p, String key, Object... args) {
		p.sendSystemMessage(PotteryCatalog.text(key, args));
	}

	/**
	 * The squared-distance limit of 64 allows up to 8 blocks from the block's center: 8 blocks
	 * away gives 64 and passes, while 9 gives 81 and fails.
	 */
	public static boolean allowed(ServerPlayer p, BlockPos pos) {
		return !UtilityWorldOps.guard(p.level(), pos) && pos.distToCenterSqr(p.position()) <= 64
				&& ExcavationService.allowed(p, pos);
	}

	/**
	 * Messages are sent only when data.discover returns true. A completed culture also announces
	 * its unlocked finish, numbered culture+1.
	 */
	public static void discover(ServerPlayer p, ItemInstance piece) {
		int motif = PotteryCatalog.motif(piece);
		PotteryState data = PotteryState.get(p.level().getServer());
		if (data.discover(p.getUUID(), motif)) {
			int culture = PotteryCatalog.culture(motif);
			say(p, "discovered", PotteryCatalog.item(PotteryCatalog.MOTIFS.get(motif)).getDefaultInstance().getHoverName(),
					PotteryCatalog.text("culture." + culture), data.count(p.getUUID(), culture),
					PotteryCatalog.CULTURES.get(culture).size());
			if (data.complete(p.getUUID(), culture)) {
				say(p, "unlocked", PotteryCatalog.text("finish." + (culture + 1)));
			}
		}
	}

	/**
	 * setChanged marks the pot for saving, and UPDATE_ALL on the block update notifies neighbours and
	 * sends the new decorations to clients.
	 */
	public static void update(DecoratedPotBlockEntity pot, PotDecorations value) {
		((PotteryAccess) pot).forest$setDecorations(value);
		pot.setChanged();
		Level level = pot.getLevel();
		if (level != null) {
			level.sendBlockUpdated(pot.getBlockPos(), pot.getBlockState(), pot.getBlockState(), Block.UPDATE_ALL);
		}
	}

	/**
	 * Maps the clicked side to a face index relative to the pot's front. A pot facing north has
	 * its front to the south, so south gives 0, east (counterclockwise of south) gives 1, north
	 * gives 2 and west gives 3, while top and bottom give -1.
	 */
	public static int face(DecoratedPotBlockEntity pot, Direction hit) {
		if (hit.getAxis().isVertical()) {
			return -1;
		}
		Direction front = pot.getDirection().getOpposite();
		return hit == front ? 0 : hit == front.getCounterClockWise() ? 1
				: hit == front.getOpposite() ? 2 : 3;
	}

	/**
	 * Takes one item from the first matching slot in inventory order. If no slot matches, it names
	 * the missing material and changes nothing.
	 */
	private static boolean consume(ServerPlayer p, Item item) {
		for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
			ItemStack stack = p.getInventory().getItem(i);
			if (stack.is(item)) {
				stack.shrink(1);
				p.getInventory().setChanged();
				return true;
			}
		}
		say(p, "material", item.getDefaultInstance().getHoverName());
		return false;
	}

	/**
	 * The off-hand item decides the action. A sherd or brick replaces the face, costing the item
	 * plus one clay ball, returning the old face, and keeping its dye and the pot's finish. A dye
	 * recolours the face, and a clay ball removes the colour. Every success marks the face
	 * restored, damages the brush and wobbles the pot.
	 */
	public static boolean restore(ServerPlayer p, DecoratedPotBlockEntity pot, int side) {
		if (side < 0 || side > 3 || !allowed(p, pot.getBlockPos())
				|| !p.getMainHandItem().is(Items.BRUSH)) {
			return false;
		}
		ItemStack material = p.getOffhandItem();
		ArrayList<ItemStack> faces = new ArrayList<>(PotteryCatalog.faces(pot.getDecorations()));
		ItemStack old = faces.get(side);
		int m = PotteryCatalog.motif(material);
		var dye = material.get(DataComponents.DYE);
		ItemStack next;
		// Replacing a face with the same item is rejected before any clay is taken.
		if (m >= 0 || material.is(Items.BRICK)) {
			if (old.is(material.getItem())) {
				say(p, "same_face");
				return false;
			}
			if (!consume(p, Items.CLAY_BALL)) {
				return false;
			}
			// The copy is taken before the shrink, so the new face keeps the material's
			// components.
			next = material.copyWithCount(1);
			material.shrink(1);
			DyedItemColor pigment = old.get(DataComponents.DYED_COLOR);
			if (pigment != null) {
				next.set(DataComponents.DYED_COLOR, pigment);
			}
			// The finish is read from the whole pot before the face changes, so the new face
			// carries it and finish() still finds it.
			int finish = PotteryCatalog.finish(pot.getDecorations());
			if (finish > 0) {
				CustomData.update(DataComponents.CUSTOM_DATA, next, tag -> tag.putInt("forest_pottery_finish", finish));
			}
			// The removed face goes back to the player, and a blank side returns as a brick.
			BotanyInteractions.give(p, old);
			discover(p, next);
		} else if (dye != null) {
			if (old.get(DataComponents.DYED_COLOR) instanceof DyedItemColor color
					&& color.rgb() == (dye.getTextureDiffuseColor() & 16777215)) {
				say(p, "same_face");
				return false;
			}
			next = old.copy();
			next.set(DataComponents.DYED_COLOR, new DyedItemColor(dye.getTextureDiffuseColor() & 16777215));
			material.shrink(1);
		} else if (material.is(Items.CLAY_BALL)) {
			// Clay on an undyed face changes nothing, so it is refused.
			if (!old.has(DataComponents.DYED_COLOR)) {
				say(p, "same_face");
				return false;
			}
			next = old.copy();
			next.remove(DataComponents.DYED_COLOR);
			material.shrink(1);
		} else {
			say(p, "brush_help");
			return false;
		}
		// Every successful branch sets this flag, which makes restored() true and lets the pot
		// count toward galleries.
		CustomData.update(DataComponents.CUSTOM_DATA, next, tag -> tag.putBoolean("forest_pottery_restored", true));
		faces.set(side, next);
		update(pot, PotteryCatalog.decorations(faces));
		// The brush takes damage only after the pot has been updated.
		p.getMainHandItem().hurtAndBreak(1, p, EquipmentSlot.MAINHAND);
		pot.wobble(DecoratedPotBlockEntity.WobbleStyle.POSITIVE);
		say(p, "restored");
		return true;
	}

	/**
	 * Finish 0 costs a clay ball, and finishes 1–5 cost honeycomb and need culture finish-1
	 * complete. An unfinished pot reads as 0, so clay only works on a pot that already has a
	 * finish. All four faces are written, so blank sides become explicit bricks carrying the data.
	 */
	public static boolean finish(ServerPlayer p, DecoratedPotBlockEntity pot, int finish) {
		if (!allowed(p, pot.getBlockPos()) || finish < 0 || finish > 5) {
			return false;
		}
		if (finish > 0 && !PotteryState.get(p.level().getServer()).complete(p.getUUID(), finish - 1)) {
			say(p, "locked");
			return false;
		}
		if (PotteryCatalog.finish(pot.getDecorations()) == finish) {
			say(p, "same_face");
			return false;
		}
		if (!consume(p, finish == 0 ? Items.CLAY_BALL : Items.HONEYCOMB)) {
			return false;
		}
		// faces() builds new stacks, so mutating them here only changes the list passed to
		// decorations().
		List<ItemStack> faces = PotteryCatalog.faces(pot.getDecorations());
		for (ItemStack s : faces) {
			CustomData.update(DataComponents.CUSTOM_DATA, s, tag -> {
				tag.putInt("forest_pottery_finish", finish);
				tag.putBoolean("forest_pottery_restored", true);
			});
		}
		update(pot, PotteryCatalog.decorations(faces));
		say(p, "finished", PotteryCatalog.text("finish." + finish));
		return true;
	}

	/**
	 * Needs at least one complete culture. A rotation turns [F,R,B,L] into [L,F,R,B], so the old
	 * left face becomes the front, and a mirror swaps right and left.
	 */
	public static boolean arrange(ServerPlayer p, DecoratedPotBlockEntity pot, boolean mirror) {
		if (!allowed(p, pot.getBlockPos())) {
			return false;
		}
		if (!PotteryState.get(p.level().getServer()).anyComplete(p.getUUID())) {
			say(p, "locked");
			return false;
		}
		List<ItemStack> before = PotteryCatalog.faces(pot.getDecorations());
		ArrayList<ItemStack> after = new ArrayList<>(before);
		if (mirror) {
			Collections.swap(after, 1, 3);
		} else {
			Collections.rotate(after, 1);
		}
		// Comparing the rebuilt decorations rejects changes with no effect, such as four identical
		// faces or a mirror when right and left already match, before any clay is taken.
		if (PotteryCatalog.decorations(before).equals(PotteryCatalog.decorations(after))) {
			say(p, "same_face");
			return false;
		}
		if (!consume(p, Items.CLAY_BALL)) {
			return false;
		}
		update(pot, PotteryCatalog.decorations(after));
		say(p, "arranged");
		return true;
	}

	/**
	 * Returns null when no pottery interaction applies, off-hand clicks included, and FAIL when
	 * the target is not allowed.
	 */
	public static InteractionResult use(ServerPlayer p, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
		if (hand != InteractionHand.MAIN_HAND) {
			return null;
		}
		BlockPos pos = hit.getBlockPos();
		ServerLevel l = p.level();
		if (l.getBlockEntity(pos) instanceof DecoratedPotBlockEntity pot) {
			// Opening the workshop first catalogues all four faces.
			if (ExcavationService.book(stack)) {
				if (!allowed(p, pos)) {
					return InteractionResult.FAIL;
				}
				for (ItemStack piece : PotteryCatalog.faces(pot.getDecorations())) {
					discover(p, piece);
				}
				p.openMenu(new SimpleMenuProvider((id, inv, who) -> new PotteryMenu(id, inv, p, pot),
						PotteryCatalog.text("workshop")));
				return InteractionResult.SUCCESS;
			}
			if (stack.is(Items.BRUSH)) {
				if (!allowed(p, pos)) {
					return InteractionResult.FAIL;
				}
				int side = face(pot, hit.getDirection());
				// A click on the top or bottom only sends a hint, but the result is still SUCCESS.
				if (side < 0) {
					say(p, "side");
				} else {
					restore(p, pot, side);
				}
				return InteractionResult.SUCCESS;
			}
		}
		// This case is also reached for a pot when the held stack is neither the book nor a brush.
		if (PotteryCatalog.motif(stack) >= 0 && l.getBlockState(pos).is(Blocks.CARTOGRAPHY_TABLE)) {
			if (!allowed(p, pos)) {
				return InteractionResult.FAIL;
			}
			discover(p, stack);
			say(p, "catalogued");
			return InteractionResult.SUCCESS;
		}
		if (p.isShiftKeyDown() && stack.is(Items.BOOK)
				&& l.getBlockEntity(pos) instanceof LecternBlockEntity lectern) {
			if (!allowed(p, pos)) {
				return InteractionResult.FAIL;
			}
			exhibit(p, lectern);
			return InteractionResult.SUCCESS;
		}
		return null;
	}

	/**
	 * Scans a 13×7×13 box centered on the lectern. A pot counts if its chunk is loaded, digging is
	 * allowed there, it is restored, it shows at least two distinct motifs, and its sherd layout
	 * has not been seen yet. At least 3 such pots are required, and the book covers the nearest 8.
	 */
	public static boolean exhibit(ServerPlayer p, LecternBlockEntity lectern) {
		BlockPos pos = lectern.getBlockPos();
		if (!allowed(p, pos) || !p.getMainHandItem().is(Items.BOOK) || lectern.hasBook()) {
			say(p, "empty_lectern");
			return false;
		}
		ArrayList<DecoratedPotBlockEntity> pots = new ArrayList<>();
		HashSet<PotDecorations> stories = new HashSet<>();
		ServerLevel l = p.level();
		// restored pots with at least two distinct motifs, one per sherd layout
		for (BlockPos q : BlockPos.betweenClosed(pos.offset(-6, -3, -6), pos.offset(6, 3, 6))) {
			if (l.hasChunkAt(q) && ExcavationService.allowed(p, q)
					&& l.getBlockEntity(q) instanceof DecoratedPotBlockEntity pot
					&& PotteryCatalog.restored(pot.getDecorations()) && PotteryCatalog.faces(pot.getDecorations()).stream()
							.mapToInt(PotteryCatalog::motif).filter(m -> m >= 0).distinct().count() >= 2
					&& stories.add(undecorated(pot.getDecorations()))) {
				pots.add(pot);
			}
		}
		// Sorting by distance means the limit of 8 keeps the closest pots.
		pots.sort(Comparator.comparingDouble(pot -> pot.getBlockPos().distSqr(pos)));
		if (pots.size() < 3) {
			say(p, "gallery_need", pots.size());
			return false;
		}
		ArrayList<Component> pages = new ArrayList<>();
		// The intro states the exhibit count, capped at 8 to match the pages written below.
		pages.add(PotteryCatalog.text("exhibition_intro", p.getName(), Math.min(8, pots.size())));
		for (DecoratedPotBlockEntity pot : pots.stream().limit(8).toList()) {
			BlockPos q = pot.getBlockPos();
			pages.add(PotteryCatalog.text("exhibit", PotteryCatalog.identity(pot.getDecorations()),
					q.getX() + ", " + q.getY() + ", " + q.getZ())
					.copy().append("\n\n").append(PotteryCatalog.story(pot.getDecorations()))
					.append("\n\n").append(PotteryCatalog.text("finish." + PotteryCatalog.finish(pot.getDecorations()))));
		}
		ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
		book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
				Filterable.passThrough("Forest · Galería"), p.getName().getString(), 0,
				pages.stream().map(Filterable::passThrough).toList(), true));
		// The book is taken from the hand only after every check has passed.
		p.getMainHandItem().shrink(1);
		lectern.setBook(book, p);
		lectern.setChanged();
		// Sets HAS_BOOK so the block state matches the lectern now holding the book.
		l.setBlockAndUpdate(pos, lectern.getBlockState().setValue(LecternBlock.HAS_BOOK, true));
		// Subtracting the intro page gives the number of exhibits.
		say(p, "exhibited", pages.size() - 1);
		return true;
	}

	/**
	 * Rebuilding each face from its item alone drops dye, finish and flags. Pots with the same
	 * sherds in the same positions compare equal, but a rotated layout does not.
	 */
	private static PotDecorations undecorated(PotDecorations d) {
		return PotteryCatalog.decorations(PotteryCatalog.faces(d).stream().map(s -> new ItemStack(s.getItem())).toList());
	}

	/**
	 * For each culture it lists progress, then either the unlocked finish or the first motif not
	 * yet owned with its source hint. orElseThrow throws if complete() is false while has()
	 * reports every motif owned.
	 */
	public static Component journal(ServerPlayer p) {
		MutableComponent out = Component.empty().append("\n").append(PotteryCatalog.text("intro")).append("\n")
				.append(PotteryCatalog.text("brush_help")).append("\n").append(PotteryCatalog.text("workshop_help"))
				.append("\n").append(PotteryCatalog.text("gallery_help")).append("\n");
		PotteryState data = PotteryState.get(p.level().getServer());
		for (int c = 0; c < 5; c++) {
			out.append(PotteryCatalog.text("collection", PotteryCatalog.text("culture." + c),
					data.count(p.getUUID(), c), PotteryCatalog.CULTURES.get(c).size())).append("\n");
			if (data.complete(p.getUUID(), c)) {
				out.append(PotteryCatalog.text("unlocked", PotteryCatalog.text("finish." + (c + 1))));
			} else {
				String missing = PotteryCatalog.CULTURES.get(c).stream()
						.filter(m -> !data.has(p.getUUID(), PotteryCatalog.MOTIFS.indexOf(m))).findFirst().orElseThrow();
				out.append(PotteryCatalog.text("missing", PotteryCatalog.item(missing)
						.getDefaultInstance().getHoverName(), PotteryCatalog.text("source." + c)));
			}
			out.append("\n");
		}
		return out;
	}

	private PotteryService() {
	}
}
