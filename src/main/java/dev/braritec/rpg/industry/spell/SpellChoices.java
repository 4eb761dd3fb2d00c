/*
 * Builds the spell-consultation screens shown at a spell forge. `formulas` expands every formula
 * into its valid modes and filters them by role. `formula` and `brief` render long and short
 * descriptions against the held weapon, or against a reference wand. `open`, `catalog`, `choice`
 * and `details` chain ContextActionMenu screens through callbacks, each carrying the table
 * position, role and page so that "back" returns to the same place. Every screen stays open only
 * while `SpellForgeMenu.valid` holds for that player and table. `document` and `comparison`
 * assemble a static overview per role.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.artifact.ArtifactKind;
import dev.braritec.rpg.industry.lapidary.FacetBinding;
import dev.braritec.rpg.industry.lapidary.FacetService;
import dev.braritec.rpg.industry.living.ContextActionMenu;
import dev.braritec.rpg.industry.living.ContextActionMenu.Action;
import dev.braritec.rpg.industry.mastery.CombatRunes;
import dev.braritec.rpg.resonance.ResonanceTier;
import dev.braritec.rpg.resonance.ResonanceWeapon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SpellChoices {
	public enum Role { DAMAGE, CONTROL, SUPPORT, EXPLORATION, ALL }

	private SpellChoices() { }

	private static Component text(String key, Object... args) { return Component.translatable("purpose.braritec_rpg.spell." + key, args); }

	/**
	 * Every Mode is tried for each formula, including NORMAL, and only valid combinations whose
	 * effect fits the role survive. ALL keeps every valid combination.
	 */
	public static List<SpellFormula> formulas(Role role) {
		ArrayList<SpellFormula> all = new ArrayList<>();
		for (SpellFormula f : SpellFormula.all()) {
			for (SpellFormula.Mode mode : SpellFormula.Mode.values()) {
				SpellFormula v = new SpellFormula(f.form(), f.affinity(), f.effect(), mode);
				if (v.valid() && switch (role) {
					case DAMAGE -> v.effect() == SpellFormula.Effect.IMPACT || v.effect() == SpellFormula.Effect.WEAR;
					case CONTROL -> v.effect() == SpellFormula.Effect.BIND || v.effect() == SpellFormula.Effect.REPULSE;
					case SUPPORT -> v.effect() == SpellFormula.Effect.GUARD || v.effect() == SpellFormula.Effect.RESTORE;
					case EXPLORATION -> v.effect() == SpellFormula.Effect.REVEAL || v.effect() == SpellFormula.Effect.ACTIVATE
							|| v.effect() == SpellFormula.Effect.TRANSLATE;
					case ALL -> true;
				}) all.add(v);
			}
		}
		// The order is grade first, then key, then mode in enum order, so paging and the "first
		// two" in `document` are stable.
		return all.stream().sorted(Comparator.comparingInt(SpellFormula::grade)
				.thenComparing(SpellFormula::key).thenComparing(SpellFormula::mode)).toList();
	}
	private record Preview(ItemStack tool, boolean reference) { }
	/**
	 * The held item is used only if it is a ResonanceWeapon whose tier ordinal reaches the
	 * formula's minimum. Otherwise the preview uses the wand of exactly that minimum tier, for
	 * example the third tier's wand for a minimum of 2. `reference` records which case applied.
	 */
	private static Preview preview(ServerPlayer p, SpellFormula f) {
		ItemStack tool = p.getMainHandItem();
		boolean reference = !(tool.getItem() instanceof ResonanceWeapon) || ((ResonanceWeapon) tool.getItem()).resonanceTier().ordinal() < f.minimumTier();
		if (reference) tool = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(ResonanceTier.values()[f.minimumTier()].name().toLowerCase(Locale.ROOT) + "_wand")));
		return new Preview(f.engrave(tool), reference);
	}

	public static Component formula(ServerPlayer p, SpellFormula f) {
		Preview preview = preview(p, f);
		ItemStack tool = preview.tool();
		FacetBinding facet = FacetService.active(p, tool, f);
		// An active facet adds its extra stones; without one the formula's count stands.
		int stones = f.stones() + (facet == null ? 0 : facet.extraStones());
		int recovery = CombatRunes.recovery(tool, f.recovery());
		MutableComponent out = Component.empty().append(f.name()).append("\n")
				.append(text("mode", Component.translatable("linked.braritec_rpg.mode." + SpellFormula.id(f.mode())))).append("\n")
				.append(text(preview.reference() ? "reference_tool" : "observed_tool", tool.getHoverName()));
		// The rules line appears only when the preview tool is a ResonanceWeapon. Draw and
		// recovery are converted from ticks to seconds, facet range is added to the weapon range,
		// and CONTACT, DART and BEAM forms report one target while other forms use the configured
		// target count.
		if (tool.getItem() instanceof ResonanceWeapon weapon)
			out.append("\n").append(text("rules", tool.getHoverName(), f.grade(), SpellConfig.get(p.level().getServer()).lapis(f), stones,
					SpellRuntime.draw(tool, p) / 20.0, f.range(weapon) + (facet == null ? 0 : facet.rangeDelta()), recovery / 20.0,
					switch (f.form()) { case CONTACT, DART, BEAM -> 1; default -> SpellConfig.get(p.level().getServer()).targets(); }));
		out.append("\n").append(SpellRuntime.text("effect.help." + SpellFormula.id(f.effect()))).append("\n")
				.append(text("ingredients", f.form().ingredient.getDefaultInstance().getHoverName(),
						(f.mode() == SpellFormula.Mode.NORMAL ? f.affinity().ingredient
								: BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("linked_prepared_" + SpellFormula.id(f.affinity()) + "_" + SpellFormula.id(f.mode()))))
								.getDefaultInstance().getHoverName(), f.effect().ingredient.getDefaultInstance().getHoverName()))
				.append("\n").append(text("limits")).append("\n").append(text("variants"));
		return out;
	}

	/**
	 * This is a shorter form of `formula` used for catalog buttons. It computes stones, recovery
	 * and range the same way but omits targets and ingredients.
	 */
	private static Component brief(ServerPlayer p, SpellFormula f) {
		Preview preview = preview(p, f);
		ItemStack tool = preview.tool();
		FacetBinding facet = FacetService.active(p, tool, f);
		int stones = f.stones() + (facet == null ? 0 : facet.extraStones());
		int recovery = CombatRunes.recovery(tool, f.recovery());
		MutableComponent out = f.name().copy().append("\n")
				.append(text("mode", Component.translatable("linked.braritec_rpg.mode." + SpellFormula.id(f.mode())))).append("\n")
				.append(text(preview.reference() ? "reference_tool" : "observed_tool", tool.getHoverName()));
		if (tool.getItem() instanceof ResonanceWeapon weapon)
			out.append("\n").append(text("brief_rules", stones, SpellRuntime.draw(tool, p) / 20.0,
					f.range(weapon) + (facet == null ? 0 : facet.rangeDelta()), recovery / 20.0))
					.append("\n").append(text("brief_inscription", SpellConfig.get(p.level().getServer()).lapis(f), f.grade()));
		return out.append("\n").append(SpellRuntime.text("effect.help." + SpellFormula.id(f.effect()))).append("\n")
				.append(text("details_hint"));
	}
	/**
	 * Lists two fixed artifact kinds for each role, with cost, and with channel and cooldown
	 * converted from ticks to seconds.
	 */
	public static Component comparison(Role role) {
		MutableComponent out = Component.empty().append(text("compare"));
		for (ArtifactKind k : switch (role) {
			case DAMAGE -> List.of(ArtifactKind.LIGHTNING, ArtifactKind.BEACON);
			case CONTROL -> List.of(ArtifactKind.HORN, ArtifactKind.SEEDS);
			case SUPPORT -> List.of(ArtifactKind.REGENERATION, ArtifactKind.SHIELDING);
			case EXPLORATION -> List.of(ArtifactKind.FEATHER, ArtifactKind.BOOTS);
			case ALL -> List.of(ArtifactKind.REGENERATION, ArtifactKind.HORN);
		}) out.append("\n").append(text("artifact", Component.translatable("item.braritec_rpg." + k.id), k.cost, k.channel() / 20.0, k.cooldown / 20.0));
		return out.append("\n").append(text("comparison_limits"));
	}

	public static Component document(ServerPlayer p) {
		MutableComponent out = Component.empty().append(text("intro"));
		// ALL is skipped here, and each other role shows its first two NORMAL formulas in sorted
		// order, followed by its artifact comparison.
		for (Role role : Role.values()) if (role != Role.ALL) {
			out.append("\n\n").append(text("role." + role.name().toLowerCase(Locale.ROOT)));
			for (SpellFormula f : formulas(role).stream().filter(f -> f.mode() == SpellFormula.Mode.NORMAL).limit(2).toList())
				out.append("\n").append(formula(p, f));
			out.append("\n").append(comparison(role));
		}
		return out.append("\n").append(text("catalog_access"));
	}

	/**
	 * The root menu offers one book per role, ALL included, and each opens page 0 of that role's
	 * catalog.
	 */
	public static void open(ServerPlayer p, BlockPos table) {
		ArrayList<Action> actions = new ArrayList<>();
		for (Role role : Role.values())
			actions.add(new Action(Items.BOOK, text("role." + role.name().toLowerCase(Locale.ROOT)),
					text("role.help." + role.name().toLowerCase(Locale.ROOT)), () -> catalog(p, table, role, 0)));
		ContextActionMenu.open(p, text("title"), text("intro"), actions, () -> SpellForgeMenu.valid(p, table));
	}

	private static void catalog(ServerPlayer p, BlockPos table, Role role, int page) {
		List<SpellFormula> list = formulas(role);
		ArrayList<Action> actions = new ArrayList<>();
		// Pages hold six formulas: page 1 shows sorted positions 6 to 11.
		for (SpellFormula f : list.stream().skip(page * 6L).limit(6).toList())
			actions.add(new Action(f.effect().ingredient, f.name(), brief(p, f), () -> choice(p, table, role, page, f)));
		// The next arrow appears while later formulas remain. With 13 formulas, page 0 (6 < 13)
		// and page 1 (12 < 13) show it, and page 2 (18) does not.
		if ((page + 1) * 6 < list.size())
			actions.add(new Action(Items.ARROW, text("next"), text("catalog_count", list.size(), page + 1), () -> catalog(p, table, role, page + 1)));
		actions.add(new Action(Items.BOOK, text("back"), text("intro"), () -> open(p, table)));
		ContextActionMenu.open(p, text("role." + role.name().toLowerCase(Locale.ROOT)), actions, () -> SpellForgeMenu.valid(p, table));
	}

	/**
	 * Shows the brief card plus a details link. "Back" reopens the same catalog page, so the
	 * reader's place is kept.
	 */
	private static void choice(ServerPlayer p, BlockPos table, Role role, int page, SpellFormula formula) {
		List<Action> actions = List.of(Action.inspection(formula.effect().ingredient, formula.name(), brief(p, formula)),
				new Action(Items.BOOK, text("details"), text("details_hint"), () -> details(p, table, role, page, formula)),
				new Action(Items.BOOK, text("back"), text("consult_free"), () -> catalog(p, table, role, page)));
		ContextActionMenu.open(p, formula.name(), actions, () -> SpellForgeMenu.valid(p, table));
	}

	/**
	 * Shows the full description and the role comparison; "back" returns to the choice screen for
	 * the same formula.
	 */
	private static void details(ServerPlayer p, BlockPos table, Role role, int page, SpellFormula formula) {
		List<Action> actions = List.of(Action.inspection(formula.effect().ingredient, formula.name(), formula(p, formula)),
				Action.inspection(Items.AMETHYST_SHARD, text("compare"), comparison(role)),
				new Action(Items.BOOK, text("back"), text("consult_free"), () -> choice(p, table, role, page, formula)));
		ContextActionMenu.open(p, formula.name(), actions, () -> SpellForgeMenu.valid(p, table));
	}
}
