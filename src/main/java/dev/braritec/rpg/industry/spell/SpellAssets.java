/*
 * Builds the fixed, ordered list of glyph asset ids: one per Form, then Affinity, then Effect
 * constant, each with its category prefix. The list is computed once, when the class initialises.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.industry.spell.SpellFormula.Affinity;
import dev.braritec.rpg.industry.spell.SpellFormula.Effect;
import dev.braritec.rpg.industry.spell.SpellFormula.Form;

import java.util.ArrayList;
import java.util.List;

public final class SpellAssets {
	public static final List<String> IDS = buildIds();

	private SpellAssets() { }

	private static List<String> buildIds() {
		ArrayList<String> ids = new ArrayList<>();
		for (Form f : Form.values()) ids.add("spell_glyph_form_" + SpellFormula.id(f));
		for (Affinity f : Affinity.values()) ids.add("spell_glyph_affinity_" + SpellFormula.id(f));
		for (Effect f : Effect.values()) ids.add("spell_glyph_effect_" + SpellFormula.id(f));
		// `List.copyOf` returns an unmodifiable list, so callers cannot change the shared ids.
		return List.copyOf(ids);
	}
}
