/*
 * Decides the lowest bench tier at which a crafting result may be taken, and adds bench-related
 * tooltip lines. required walks a long chain of catalog checks, and the first match wins. permits
 * compares that tier with the one a menu reports through Access, with a few exceptions based on
 * the grid contents. tooltip reuses required to name the bench that is needed. A per-thread tier,
 * set with context and read with current, gives code without a menu the bench in use.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.adventure.DiscoveryCatalog;
import dev.braritec.rpg.creature.bestiary.BestiaryEffigyItem;
import dev.braritec.rpg.creature.bestiary.BestiaryRecipes;
import dev.braritec.rpg.demolition.TntCatalog;
import dev.braritec.rpg.endgame.ecos.EcosCatalog;
import dev.braritec.rpg.fortification.FortificationCatalog;
import dev.braritec.rpg.fortification.FortificationTooltip;
import dev.braritec.rpg.industry.artifact.ArtifactItem;
import dev.braritec.rpg.industry.artisan.ArtisanService;
import dev.braritec.rpg.industry.atlas.AtlasNotebookMenu;
import dev.braritec.rpg.industry.camp.CampMenu;
import dev.braritec.rpg.industry.city.DrinkFlaskItem;
import dev.braritec.rpg.industry.city.GolemCatalog;
import dev.braritec.rpg.industry.echo.EchoMenu;
import dev.braritec.rpg.industry.endfield.EndFieldMenu;
import dev.braritec.rpg.industry.forging.MaterialStations;
import dev.braritec.rpg.industry.geology.GeologyMenu;
import dev.braritec.rpg.industry.illager.IllagerMenu;
import dev.braritec.rpg.industry.investigation.InvestigationMenu;
import dev.braritec.rpg.industry.legends.LegendsItem;
import dev.braritec.rpg.industry.linked.LinkedCatalog;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.music.BardComposerMenu;
import dev.braritec.rpg.industry.naval.OceanArchiveMenu;
import dev.braritec.rpg.industry.pale.PaleMenu;
import dev.braritec.rpg.industry.piglin.PiglinRelationsMenu;
import dev.braritec.rpg.industry.rail.StationMenu;
import dev.braritec.rpg.industry.sky.SkyMenu;
import dev.braritec.rpg.industry.trial.TrialMenu;
import dev.braritec.rpg.settlement.CivicCommunityMenu;
import dev.braritec.rpg.settlement.WanderingMenu;
import dev.braritec.rpg.settlement.brewing.BrewMenu;
import dev.braritec.rpg.settlement.enchantstudy.StudyMenu;
import dev.braritec.rpg.settlement.fletching.FletchingMenu;
import dev.braritec.rpg.wayplate.WayplateColor;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Bench tier gates for crafting results and the matching tooltips. */
public final class BenchRules {
	/**
	 * Every thread starts at 0. A value that is set stays on that thread until context(0) removes
	 * it.
	 */
	private static final ThreadLocal<Integer> TIER = ThreadLocal.withInitial(() -> 0);

	/** The bench tier set for crafting on the current thread. */
	public static int current() {
		return TIER.get();
	}

	/**
	 * Zero removes the entry rather than storing it, so current() falls back to the initial 0 and
	 * no stale value stays on the thread.
	 */
	public static void context(int tier) {
		if (tier == 0) {
			TIER.remove();
		} else {
			TIER.set(tier);
		}
	}

	/** The tier opened by a bench menu; any other menu is tier 0. */
	public static int menuTier(AbstractContainerMenu menu) {
		// Menus that implement Access report their own tier. Every other menu counts as tier 0, so
		// only results that require 0 pass there, apart from the grid exceptions in permits.
		return menu instanceof Access access ? access.forest$benchTier() : 0;
	}

	/** The minimum bench tier for a recipe output, or zero for ordinary crafting. */
	public static int required(ItemStack result) {
		// A registered material station takes priority over every rule below.
		MaterialStations.Spec station = MaterialStations.of(result);
		if (station != null && station.register()) {
			return station.tier();
		}
		var tube = BuiltInRegistries.ITEM.getKey(result.getItem());
		// substring(7) drops the "linked_" prefix before the machine lookup. Matching machines and
		// the affinity lens need tier 2.
		if (tube.getNamespace().equals("braritec_rpg") && tube.getPath().startsWith("linked_")
				&& (LinkedCatalog.MACHINES.contains(tube.getPath().substring(7))
				|| tube.getPath().equals("linked_affinity_lens")))
			return 2;
		if (result.getItem() instanceof LegendsItem legend)
			return legend.kind.station;
		if (result.getItem() instanceof ArtifactItem artifact)
			return artifact.kind.station;
		if (result.getItem() instanceof BestiaryEffigyItem) {
			var effigyId = BuiltInRegistries.ITEM.getKey(result.getItem());
			return BestiaryRecipes.station(effigyId.getPath());
		}
		if (result.getItem() instanceof LivingTools living)
			return living.station();
		var ecos = BuiltInRegistries.ITEM.getKey(result.getItem());
		// substring(5) strips "ecos_", so EcosCatalog receives only the part of the path after
		// that prefix.
		if (ecos.getNamespace().equals("braritec_rpg") && ecos.getPath().startsWith("ecos_"))
			return EcosCatalog.station(ecos.getPath().substring(5));
		if (ArtisanService.instrument(result))
			return 0;
		// Empty stacks stop here, so the catalog lookups that follow never see one.
		if (result.isEmpty()) {
			return 0;
		}
		// A negative result from this catalog and from the later ones means the catalog has no
		// rule, so the search continues.
		int discovered = DiscoveryCatalog.required(result);
		if (discovered >= 0)
			return discovered;
		if (result.getItem() instanceof CraftedSpawnerItem cage)
			return cage.cage.station();
		if (TntCatalog.gated(result))
			return TntCatalog.required(result);
		int balance = RecipeBalance.required(result);
		if (balance >= 0)
			return balance;
		var id = BuiltInRegistries.ITEM.getKey(result.getItem());
		// Items outside the mod's namespace that no earlier check claimed need no bench.
		if (!id.getNamespace().equals("braritec_rpg")) {
			return 0;
		}

		String path = id.getPath();
		// A golem item and the drink flask of the same material both take that material's
		// infrastructure station tier.
		for (var spec : GolemCatalog.ALL) {
			if (path.equals(spec.item()) || path.equals(DrinkFlaskItem.id(spec.material())))
				return InfrastructureCatalog.station(spec.material());
		}
		int infrastructure = InfrastructureCatalog.required(path);
		if (infrastructure >= 0)
			return infrastructure;
		int fortified = FortificationCatalog.station(path);
		if (fortified >= 0)
			return fortified;
		// Benches return 0 here, before the name patterns below run. Without this check,
		// obsidian_crafting_table would match the obsidian_ rule and need 5.
		for (var bench : IndustryCatalog.BENCHES) {
			if (bench.id().equals(path)) {
				return 0;
			}
		}
		// From here on, name patterns are tested in order. Wayplates come first, so a plate path
		// that also contained "resonant" would still get 7.
		if (WayplateColor.isPlate(path))
			return 7;
		if (path.contains("resonant") || path.equals("challenge_generator")) {
			return 6;
		}
		if (path.equals("starsteel_ingot") || path.startsWith("starsteel_")) {
			return 5;
		}
		// obsidian_plate is exempt and falls through to 0. Every other obsidian_ path needs 5.
		if (path.startsWith("obsidian_") && !path.equals("obsidian_plate")) {
			return 5;
		}
		// Base steel stock (ingot, billet and block) stays at 0. Any other steel_ path needs tier
		// 3.
		if (path.startsWith("steel_") && !path.equals("steel_ingot") && !path.equals("steel_billet")
				&& !path.equals("steel_block")) {
			return 3;
		}
		return 0;
	}

	public static boolean permits(AbstractContainerMenu menu, ItemStack result) {
		// A flask result is refused whenever any grid slot holds an item whose flask units are
		// above zero, whatever the bench tier.
		if (result.getItem() instanceof DrinkFlaskItem && menu instanceof AbstractCraftingMenu crafting
				&& crafting.getInputGridSlots().stream().anyMatch(slot -> DrinkFlaskItem.units(slot.getItem()) > 0))
			return false;
		// The same refusal applies to reservoir bucket results when any grid slot holds reservoir
		// units.
		if (result.getItem() instanceof ReservoirBucketItem
				&& menu instanceof AbstractCraftingMenu crafting
				&& crafting.getInputGridSlots().stream().anyMatch(slot -> ReservoirBucketItem.units(slot.getItem()) > 0))
			return false;
		// A bench at or above the required tier allows the result, and a requirement of 0 passes
		// in every menu.
		if (required(result) <= menuTier(menu)) {
			return true;
		}
		// A single result whose item already lies in the grid is allowed below the required tier.
		return result.getCount() == 1
				&& menu instanceof AbstractCraftingMenu crafting
				&& crafting.getInputGridSlots().stream().anyMatch(slot -> ItemStack.isSameItem(slot.getItem(), result));
	}

	/**
	 * Appends lines in a fixed order: fortification, rope, core, durability, reservoir, ladder,
	 * baton, adjacency, TNT and wayplate, then the upgrade cost and finally the required bench.
	 */
	public static void tooltip(ItemStack stack, List<Component> lines) {
		// Menu icon stacks get no lines from this method at all.
		if (BardComposerMenu.isIcon(stack) || BrewMenu.isIcon(stack) || StudyMenu.isIcon(stack)
				|| FletchingMenu.isIcon(stack) || WanderingMenu.isIcon(stack)
				|| CivicCommunityMenu.isIcon(stack) || GeologyMenu.isIcon(stack)
				|| EndFieldMenu.isIcon(stack) || PiglinRelationsMenu.isIcon(stack)
				|| OceanArchiveMenu.isIcon(stack) || PaleMenu.isIcon(stack)
				|| EchoMenu.isIcon(stack) || TrialMenu.isIcon(stack)
				|| IllagerMenu.isIcon(stack) || InvestigationMenu.isIcon(stack)
				|| SkyMenu.isIcon(stack) || CampMenu.isIcon(stack) || StationMenu.isIcon(stack) || AtlasNotebookMenu.isIcon(stack)) {
			return;
		}
		FortificationTooltip.add(stack, lines);
		if (stack.is(Items.LEAD))
			lines.add(Component.translatable("rope.braritec_rpg.tooltip").withStyle(ChatFormatting.GRAY));
		if (stack.is(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("arcane_herding_core"))))
			lines.add(Component.translatable("infrastructure.braritec_rpg.core").withStyle(ChatFormatting.GRAY));
		// Shows remaining over maximum durability, turning red once more than three quarters is
		// used. For example, max 100 and damage 76 give 304 > 300, so the line is red and reads 24
		// of 100.
		if (stack.isDamageableItem())
			lines.add(Component.translatable("infrastructure.braritec_rpg.durability", Math.max(0, stack.getMaxDamage() - stack.getDamageValue()), stack.getMaxDamage())
					.withStyle(stack.getDamageValue() * 4 > stack.getMaxDamage() * 3 ? ChatFormatting.RED : ChatFormatting.GRAY));
		if (stack.getItem() instanceof ReservoirBucketItem bucket)
			bucket.tooltip(stack, lines);
		// Climbing speed is shown as a rounded percentage of 0.2, so a speed of 0.3 reads 150.
		if (stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() instanceof TierLadderBlock ladder)
			lines.add(Component.translatable("infrastructure.braritec_rpg.ladder", Math.round(ladder.climbingSpeed() / 0.2 * 100.0))
					.withStyle(ChatFormatting.GRAY));
		if (stack.getItem() instanceof CommandBatonItem baton)
			baton.tooltip(lines);
		if (stack.is(Items.SMITHING_TABLE) || stack.is(Items.CRAFTER))
			lines.add(Component.translatable("industry.braritec_rpg.adjacent").withStyle(ChatFormatting.GRAY));
		TntCatalog.tooltip(stack, lines);
		if (WayplateColor.isPlate(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath())) {
			lines.add(Component.translatable("wayplate.braritec_rpg.tooltip_pair").withStyle(ChatFormatting.GRAY));
			lines.add(Component.translatable("wayplate.braritec_rpg.tooltip_access").withStyle(ChatFormatting.GRAY));
		}
		// The tier is computed once, using the same rules the crafting gate applies.
		int required = required(stack);
		String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
		if (BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals("braritec_rpg")) {
			// A matching bench adds the hover names of its previous bench, material and component.
			// Iron, diamond and netherite, which have several predecessors, also add a note about
			// alternatives.
			for (var bench : IndustryCatalog.BENCHES) {
				if (bench.id().equals(path)) {
					// Every bench material must be a key of UPGRADES, or upgrade is null here.
					var upgrade = BenchProgression.UPGRADES.get(bench.material());
					lines.add(Component.translatable("industry.braritec_rpg.upgrade_cost",
							BuiltInRegistries.ITEM.getValue(Identifier.parse(upgrade.previous())).getDefaultInstance().getHoverName(),
							BuiltInRegistries.ITEM.getValue(Identifier.parse(upgrade.material())).getDefaultInstance().getHoverName(),
							BuiltInRegistries.ITEM.getValue(Identifier.parse(upgrade.component())).getDefaultInstance().getHoverName())
							.withStyle(ChatFormatting.GRAY));
					if (BenchProgression.predecessors(bench.material()).size() > 1)
						lines.add(Component.translatable("industry.braritec_rpg.upgrade_alternatives").withStyle(ChatFormatting.GRAY));
				}
			}
		}
		// Tier n names the nth bench, so a required tier of 3 reads its name from BENCHES.get(2).
		// Spawner and crafting table items skip this line.
		if (required > 0 && !path.startsWith("spawner_") && !path.endsWith("_crafting_table")) {
			lines.add(Component.translatable("industry.braritec_rpg.requires", Component.translatable("block.braritec_rpg." + IndustryCatalog.BENCHES.get(required - 1).id()))
					.withStyle(ChatFormatting.GRAY));
		}
	}

	private BenchRules() {
	}

	/**
	 * Bench menus implement this so that menuTier can read their tier without knowing their
	 * classes.
	 */
	public interface Access {
		int forest$benchTier();
	}
}
