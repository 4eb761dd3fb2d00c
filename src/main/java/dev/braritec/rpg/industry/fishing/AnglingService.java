/*
 * Turns a vanilla fish catch into a named species item and records it in the player's
 * `AnglingState`. It also runs the cartography-table desk where a player reads the journal, takes
 * assignments and hands in diplomas. `prepare` builds a plan from the hook, or null if the catch
 * is left alone; `landed` then applies it. `journal` renders progress for both chat and books.
 */
package dev.braritec.rpg.industry.fishing;

import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.botany.GardenService;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.profession.ProfessionFishing;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

public final class AnglingService {

	public record CatchPlan(ServerPlayer player, int habitat, int species,
			int length, ItemStack bait, ItemStack result) {
	}

	public static AnglingState state(ServerPlayer p) {
		return AnglingState.get(p.level().getServer());
	}

	/**
	 * Only a living, non-creative, non-spectator owner within 32 blocks of an open-water hook
	 * qualifies. The catch must be a single plain fish stack with no added components.
	 */
	public static CatchPlan prepare(FishingHook hook, ItemStack original) {
		if (!(hook
				.getPlayerOwner() instanceof ServerPlayer p)
				|| !p.isAlive() || p.getAbilities().instabuild
				|| p.isSpectator() || p.level() != hook.level()
				|| p.distanceToSqr(hook) > 1024D
				|| !hook.isOpenWaterFishing()
				|| !AnglingCatalog.nativeFish(original) || original.getCount() != 1
				|| !ItemStack.isSameItemSameComponents(original,
						new ItemStack(original.getItem())))
			return null;
		var q = hook.blockPosition();
		if (!p.level().hasChunkAt(q) || !p.level().getFluidState(q).is(FluidTags.WATER)
				|| !BotanyInteractions.allowed(p, q))
			return null;
		int habitat = AnglingCatalog.habitat(p.level(), q);
		if (habitat < 0)
			return null;
		var bait = p.getOffhandItem();
		int bt = AnglingCatalog.bait(bait, habitat);
		int species = AnglingCatalog.choose(habitat, bt,
				p.getRandom());
		var definition = AnglingCatalog.SPECIES.get(species);
		// Length is uniform over the inclusive range; for species 0 (18 to 55) that is `18 +
		// nextInt(38)`.
		int length = definition.minimum() + p.getRandom()
				.nextInt(definition.maximum() - definition.minimum() + 1);
		var result = new ItemStack(definition.food());
		result.set(DataComponents.CUSTOM_NAME, definition.name());
		result.set(DataComponents.LORE,
				new ItemLore(List.of(
						AnglingCatalog.text("origin",
								AnglingCatalog.habitatName(habitat)),
						AnglingCatalog.text("food",
								definition.food().getDefaultInstance().getHoverName()))));
		CustomData.update(DataComponents.CUSTOM_DATA, result, t -> {
			t.putInt("forest_angling_species", species);
			t.putInt("forest_angling_habitat", habitat);
		});
		// The bait kept is the live offhand stack, so `landed` shrinks the player's own item; bait
		// that did not count is replaced by EMPTY and is not consumed.
		return new CatchPlan(p, habitat, species, length,
				bt < 0 ? ItemStack.EMPTY : bait, result);
	}

	/**
	 * `before` is read before `caught` updates the entry. That lets the first catch of a species
	 * earn 40 XP (else 8 with bait, 6 without) and lets the ready message fire only on the catch
	 * that makes the entry ready.
	 */
	public static void landed(CatchPlan plan) {
		boolean baited = !plan.bait.isEmpty();
		if (baited)
			plan.bait.shrink(1);
		var p = plan.player;
		var data = state(p);
		var before = data.entry(p.getUUID());
		data.caught(p.getUUID(), plan.species, plan.habitat, plan.length);
		if (ProfessionFishing.owner() == p)
			ProfessionFishing.xp(
					before.catches().get(plan.species) == 0 ? 40
							: baited ? 8 : 6);
		p.sendSystemMessage(
				AnglingCatalog.text("caught",
						AnglingCatalog.SPECIES.get(plan.species).name(),
						plan.length, AnglingCatalog.habitatName(plan.habitat)),
				true);
		if (!before.ready() && data.entry(p.getUUID()).ready())
			p.sendSystemMessage(AnglingCatalog.text("ready"));
	}

	public static Component journal(ServerPlayer p) {
		var e = state(p).entry(p.getUUID());
		var out = Component.empty()
				.append(AnglingCatalog.text("progress", e.total(),
						Integer.bitCount(e.habitats()), Integer.bitCount(e.completed())))
				.append("\n");
		for (var fish : AnglingCatalog.SPECIES)
			if (e.catches().get(fish.id()) > 0)
				out.append(AnglingCatalog.text("entry", fish.name(),
						e.catches().get(fish.id()), e.largest().get(fish.id()))).append("\n");
		// A completed mask of 63 means all six habitat bits are set. Habitat 5 asks for 2 fish
		// instead of 3 plus the extra reef line.
		if (e.active() < 0)
			out.append(AnglingCatalog.text(e.completed() == 63 ? "all_done" : "no_assignment"));
		else out.append(AnglingCatalog.text("assignment",
				AnglingCatalog.habitatName(e.active()),
				AnglingCatalog.SPECIES.get(AnglingCatalog.target(e.active())).name(),
				e.first(), e.active() == 5 ? 2 : 3)).append(e.active() == 5
						? AnglingCatalog.text("reef_extra", e.second()) : Component.empty());
		return out.append("\n").append(AnglingCatalog.text("desk_controls"));
	}

	/**
	 * Gives null when the click is not a main-hand rod on a cartography table, and FAIL when the
	 * position is not allowed.
	 */
	public static InteractionResult use(ServerPlayer p, ItemStack rod, InteractionHand hand,
			BlockHitResult hit) {
		if (hand != InteractionHand.MAIN_HAND || !rod.is(Items.FISHING_ROD)
				|| !p.level().getBlockState(hit.getBlockPos()).is(Blocks.CARTOGRAPHY_TABLE))
			return null;
		if (!GardenService.allowed(p, hit.getBlockPos()))
			return InteractionResult.FAIL;
		var off = p.getOffhandItem();
		var data = state(p);
		// A plain click writes the journal into a blank book from the offhand, or prints it to
		// chat when there is none.
		if (!p.isShiftKeyDown()) {
			if (off.is(Items.BOOK) && ArtService.blank(off)) {
				var book = LibraryDocuments.book(
						LibraryDocuments.plain(p, AnglingCatalog.text("book_title")),
						p.getName().getString(),
						LibraryDocuments.pages(LibraryDocuments.plain(p, journal(p))), 0);
				off.shrink(1);
				BotanyInteractions.give(p, book);
			} else
				p.sendSystemMessage(journal(p));
			return InteractionResult.SUCCESS;
		}
		// Shift-click with an empty offhand asks the state for the next habitat assignment; a
		// negative result means none remain.
		if (off.isEmpty()) {
			int n = data.next(p.getUUID());
			p.sendSystemMessage(n < 0 ? AnglingCatalog.text("all_done")
					: AnglingCatalog.text("accepted", AnglingCatalog.habitatName(n)));
			p.sendSystemMessage(journal(p));
			return InteractionResult.SUCCESS;
		}
		if (!off.is(Items.PAPER) || !ArtService.blank(off)) {
			p.sendSystemMessage(AnglingCatalog.text("desk_controls"));
			return InteractionResult.SUCCESS;
		}
		var e = data.entry(p.getUUID());
		if (!e.ready()) {
			p.sendSystemMessage(AnglingCatalog.text("not_ready"));
			return InteractionResult.SUCCESS;
		}
		// The diploma text is built from the entry read before `complete`, hence the +1 on the
		// completed count. The paper is spent only after `complete` succeeds.
		var title = AnglingCatalog.text("diploma_title");
		var content = AnglingCatalog.text("diploma", p.getName(),
				AnglingCatalog.habitatName(e.active()), Integer.bitCount(e.completed()) + 1);
		var diploma = LibraryDocuments.book(LibraryDocuments.plain(p, title),
				p.getName().getString(), LibraryDocuments.pages(LibraryDocuments.plain(p, content)),
				0);
		if (data.complete(p.getUUID()) < 0)
			return InteractionResult.FAIL;
		off.shrink(1);
		BotanyInteractions.give(p, diploma);
		p.sendSystemMessage(AnglingCatalog.text("submitted"));
		return InteractionResult.SUCCESS;
	}

	private AnglingService() {
	}
}
