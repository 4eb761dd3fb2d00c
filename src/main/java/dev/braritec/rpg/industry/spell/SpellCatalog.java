/*
 * Produces the recipe-catalog entries for spell engraving. Every formula from
 * `SpellFormula.all()`, plus its valid FOCUSED and DIFFUSE variants, becomes one entry. Its inputs
 * are any wand or staff of any tier, the form, affinity and effect ingredients, and the lapis
 * count from SpellConfig. Its results are the engraved wands and staffs of every tier at or above
 * the formula's minimum, shown at the spell forge. The lapis figures depend on the server's
 * config.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.linked.LinkedCatalog;
import dev.braritec.rpg.recipecatalog.CatalogProtocol.Entry;
import dev.braritec.rpg.resonance.ResonanceTier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public final class SpellCatalog {
	private SpellCatalog() { }

	public static List<Entry> entries(MinecraftServer server) {
		ArrayList<Entry> entries = new ArrayList<>();
		ArrayList<SlotDisplay> weapons = new ArrayList<>();
		// Weapon ids follow the pattern lowercased tier name, "_", then "wand" or "staff", in tier
		// order.
		for (ResonanceTier tier : ResonanceTier.values()) {
			for (String family : List.of("wand", "staff")) {
				weapons.add(new SlotDisplay.ItemSlotDisplay(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(
						tier.name().toLowerCase(Locale.ROOT) + "_" + family))));
			}
		}
		// Base formulas are kept as returned, and each variant joins them only if `valid()`
		// accepts it.
		ArrayList<SpellFormula> formulas = new ArrayList<>(SpellFormula.all());
		for (SpellFormula base : SpellFormula.all()) {
			for (SpellFormula.Mode mode : List.of(SpellFormula.Mode.FOCUSED, SpellFormula.Mode.DIFFUSE)) {
				SpellFormula variant = new SpellFormula(base.form(), base.affinity(), base.effect(), mode);
				if (variant.valid()) formulas.add(variant);
			}
		}
		for (SpellFormula f : formulas) {
			// Only NORMAL mode uses the affinity's plain ingredient; other modes use the prepared
			// linked item named from the affinity id and the mode id.
			ItemStack affinity = new ItemStack(f.mode() == SpellFormula.Mode.NORMAL
					? f.affinity().ingredient : LinkedCatalog.item("prepared_" + SpellFormula.id(f.affinity()) + "_" + SpellFormula.id(f.mode())));
			// The plain TIDE ingredient gets water potion contents, so its slot shows that
			// specific stack.
			if (f.affinity() == SpellFormula.Affinity.TIDE && f.mode() == SpellFormula.Mode.NORMAL)
				affinity.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.WATER));
			List<SlotDisplay> inputs = List.of(new SlotDisplay.Composite(weapons),
					new SlotDisplay.ItemSlotDisplay(f.form().ingredient),
					new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(affinity)),
					new SlotDisplay.ItemSlotDisplay(f.effect().ingredient),
					new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(
							new ItemStack(Items.LAPIS_LAZULI, SpellConfig.get(server).lapis(f)))));
			ArrayList<SlotDisplay> results = new ArrayList<>();
			for (ResonanceTier tier : ResonanceTier.values()) {
				// A tier counts only when its ordinal reaches the formula's minimum: a minimum of
				// 1 skips the first tier.
				if (tier.ordinal() >= f.minimumTier())
					for (String family : List.of("wand", "staff")) {
						Item item = BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(
								tier.name().toLowerCase(Locale.ROOT) + "_" + family));
						results.add(new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(f.engrave(new ItemStack(item)))));
					}
			}
			// The id carries both the key and the mode id, so a base formula and its variants
			// never share an entry. The trailing field reads "spell:grade:stones:seconds", with
			// recovery ticks divided by 20, so 60 ticks shows 3.0.
			entries.add(new Entry("braritec_rpg:spell_engraving/" + f.key() + "/" + SpellFormula.id(f.mode()), 3, inputs,
					new SlotDisplay.Composite(results), new SlotDisplay.ItemSlotDisplay(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("spell_forge"))),
					0, "spell:" + f.grade() + ":" + f.stones() + ":" + f.recovery() / 20.0));
		}
		return List.copyOf(entries);
	}
}
