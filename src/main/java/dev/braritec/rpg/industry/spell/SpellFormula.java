/*
 * Describes a spell as a form, an affinity, an effect and a mode, along with which combinations
 * are allowed and the grade, costs, timings and ranges each implies. Formulas are built from three
 * ingredient stacks and saved by engrave under the forest_spell custom-data key on a resonance
 * weapon. read loads them back and rejects an unknown schema, unknown names and invalid
 * combinations. A fixed set of combinations get their own translated name; every other combination
 * is named from its three parts.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.resonance.ResonanceWeapon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.CustomData;

public record SpellFormula(Form form, Affinity affinity, Effect effect, Mode mode) {
    public enum Mode { NORMAL, FOCUSED, DIFFUSE }
    public SpellFormula(Form f, Affinity a, Effect e) { this(f, a, e, Mode.NORMAL); }
    /**
     * Scales an area by mode: a base of 4 becomes 3 when focused and 5.4 when diffuse.
     */
    public double radius(double base) { return base * (mode == Mode.FOCUSED ? .75 : mode == Mode.DIFFUSE ? 1.35 : 1); }

    public enum Form {
        CONTACT(Items.COPPER_INGOT, 1), DART(Items.QUARTZ, 1), BEAM(Items.BLAZE_ROD, 1),
        /**
         * stones is the per-form base that stones() builds on.
         */
        BURST(Items.GUNPOWDER, 3), CLOUD(Items.GLASS_BOTTLE, 3), PULSE(Items.AMETHYST_SHARD, 3), VEIL(Items.HONEYCOMB, 2);
        public final Item ingredient; public final int stones;
        Form(Item i, int s) { ingredient = i; stones = s; }
    }
    public enum Affinity {
        /**
         * TIDE's ingredient is any potion item, so every check also demands plain water.
         */
        EMBER(Items.BLAZE_POWDER), FROST(Items.SNOWBALL), SPARK(Items.REDSTONE), ROOT(Items.MOSS_BLOCK), TIDE(Items.POTION), ECHO(Items.AMETHYST_SHARD);
        public final Item ingredient; Affinity(Item i) { ingredient = i; }
    }
    public enum Effect {
        IMPACT(Items.FLINT), WEAR(Items.FERMENTED_SPIDER_EYE), BIND(Items.STRING), REPULSE(Items.SLIME_BALL),
        GUARD(Items.IRON_INGOT), RESTORE(Items.GLISTERING_MELON_SLICE), REVEAL(Items.GLOWSTONE_DUST),
        ACTIVATE(Items.COMPARATOR), TRANSLATE(Items.ENDER_PEARL);
        public final Item ingredient; Effect(Item i) { ingredient = i; }
    }
    public static String id(Enum<?> e) { return e.name().toLowerCase(Locale.ROOT); }
    public String key() { return id(form) + "_" + id(affinity) + "_" + id(effect); }
    public Component name() {
        // Combinations listed in named() get their own key; any other fills the shared formula key
        // with the three part words.
        return named().contains(key()) ? Component.translatable("spell.braritec_rpg.name." + key())
                : Component.translatable("spell.braritec_rpg.formula", word(form), word(affinity), word(effect));
    }
    private static Set<String> named() { return Set.of("dart_ember_impact", "dart_ember_wear", "pulse_frost_bind", "beam_spark_impact", "burst_tide_repulse", "cloud_root_wear", "contact_root_restore", "contact_tide_restore", "dart_root_restore", "pulse_root_guard", "veil_frost_guard", "beam_echo_reveal", "contact_spark_activate", "burst_echo_bind", "veil_echo_translate"); }
    public static Component word(Enum<?> e) { String group = e instanceof Form ? "form" : e instanceof Affinity ? "affinity" : "effect"; return Component.translatable("spell.braritec_rpg." + group + "." + id(e)); }

    public boolean valid() {
        // Non-NORMAL modes never apply to VEIL, and DIFFUSE applies only to BURST, CLOUD and
        // PULSE.
        if (mode != Mode.NORMAL && (form == Form.VEIL || (mode == Mode.DIFFUSE && form != Form.BURST && form != Form.CLOUD && form != Form.PULSE))) return false;
        // First gate: the effect must accept the affinity. ECHO passes for every effect except
        // RESTORE.
        boolean element = switch (effect) {
            case IMPACT -> true; case WEAR -> Set.of(Affinity.EMBER, Affinity.ROOT, Affinity.ECHO).contains(affinity);
            case BIND -> Set.of(Affinity.FROST, Affinity.ROOT, Affinity.ECHO).contains(affinity);
            case REPULSE -> Set.of(Affinity.SPARK, Affinity.TIDE, Affinity.ECHO).contains(affinity);
            case GUARD -> Set.of(Affinity.FROST, Affinity.ROOT, Affinity.TIDE, Affinity.ECHO).contains(affinity);
            case RESTORE -> affinity == Affinity.ROOT || affinity == Affinity.TIDE;
            case REVEAL -> Set.of(Affinity.SPARK, Affinity.ROOT, Affinity.ECHO).contains(affinity);
            case ACTIVATE -> affinity == Affinity.SPARK || affinity == Affinity.ECHO;
            case TRANSLATE -> affinity == Affinity.ECHO;
        };
        if (!element) return false;
        // Second gate: the effect must suit the form. VEIL carries only GUARD, RESTORE, REVEAL and
        // TRANSLATE, and TRANSLATE needs VEIL.
        return switch (effect) {
            case IMPACT, WEAR, BIND, REPULSE -> form != Form.VEIL;
            case GUARD -> form != Form.BEAM && form != Form.CLOUD;
            case RESTORE -> form != Form.BEAM && form != Form.CLOUD;
            case REVEAL -> true; case ACTIVATE -> form == Form.CONTACT || form == Form.DART || form == Form.BEAM; case TRANSLATE -> form == Form.VEIL;
        };
    }
    /**
     * Any non-NORMAL mode is grade 3. Otherwise TRANSLATE, ACTIVATE or BEAM gives 3, an area form
     * or any effect but IMPACT gives 2, and only CONTACT or DART with IMPACT gives 1. So dart
     * ember impact is 1 and dart ember wear is 2.
     */
    public int grade() { if (mode != Mode.NORMAL) return 3; return effect == Effect.TRANSLATE || effect == Effect.ACTIVATE || form == Form.BEAM ? 3 : form == Form.BURST || form == Form.CLOUD || form == Form.PULSE || effect != Effect.IMPACT ? 2 : 1; }
    /**
     * Lapis doubles with each grade: 2, 4, 8.
     */
    public int lapis() { return grade() == 1 ? 2 : grade() == 2 ? 4 : 8; }
    /**
     * Form base plus effect surcharge plus one for any non-NORMAL mode; a diffuse burst tide
     * restore costs 3 + 1 + 1 = 5.
     */
    public int stones() { return form.stones + (effect == Effect.TRANSLATE ? 2 : effect == Effect.RESTORE || effect == Effect.GUARD ? 1 : 0) + (mode == Mode.NORMAL ? 0 : 1); }
    /**
     * Non-NORMAL modes add 25 percent, rounded up, so a focused GUARD takes ceil(200 * 1.25) =
     * 250. IMPACT and REVEAL use the default, which is 40 for area forms and 12 otherwise.
     */
    public int recovery() { int base = switch (effect) { case WEAR -> 60; case BIND, REPULSE -> 60; case GUARD -> 200; case RESTORE -> 160; case ACTIVATE -> 40; case TRANSLATE -> 160; default -> form == Form.BURST || form == Form.CLOUD || form == Form.PULSE ? 40 : 12; }; return (int) Math.ceil(base * (mode == Mode.NORMAL ? 1 : 1.25)); }
    /**
     * PULSE follows radius(), so focused gives 2.25 and diffuse 4.05. Other forms scale the
     * opposite way: a wand DART at 18 becomes 21.6 focused or 14.4 diffuse.
     */
    public double range(ResonanceWeapon weapon) { if (form == Form.PULSE) return radius(3); double base = baseRange(weapon); return base * (mode == Mode.FOCUSED ? 1.2 : mode == Mode.DIFFUSE ? .8 : 1); }
    /**
     * VEIL reaches 0 unless it carries TRANSLATE (4). DART, BEAM, BURST and CLOUD reach 18 from a
     * wand and 24 from any other kind, and only these forms consult the weapon.
     */
    private double baseRange(ResonanceWeapon weapon) { return form == Form.CONTACT ? 3 : form == Form.VEIL ? effect == Effect.TRANSLATE ? 4 : 0 : form == Form.PULSE ? 3 : weapon.resonanceKind() == ResonanceWeapon.Kind.WAND ? 18 : 24; }
    /**
     * CLOUD always lasts 80 whatever its effect; otherwise only GUARD, WEAR and BIND have a
     * duration, and the rest give 0.
     */
    public int duration() { return form == Form.CLOUD ? 80 : effect == Effect.GUARD ? 100 : effect == Effect.WEAR ? 60 : effect == Effect.BIND ? 30 : 0; }
    /**
     * Grades 1, 2 and 3 map to minimum tiers 0, 2 and 6.
     */
    public int minimumTier() { return grade() == 1 ? 0 : grade() == 2 ? 2 : 6; }

    /**
     * Accepts only a potion item whose potion is plain water and that carries no custom effects.
     */
    public static boolean water(ItemStack s) { PotionContents contents = s.get(DataComponents.POTION_CONTENTS); return s.is(Items.POTION) && contents != null && contents.potion().filter(v -> v.is(Potions.WATER)).isPresent() && contents.customEffects().isEmpty(); }
    public static boolean affinityIngredient(ItemStack s) { return Arrays.stream(Affinity.values()).anyMatch(v -> s.is(v.ingredient) && (v != Affinity.TIDE || water(s))) || prepared(s) != null; }
    /**
     * Maps a registry path of the form linked_prepared_<affinity>_focused or _diffuse back to its
     * affinity; any other item gives null.
     */
    private static Affinity prepared(ItemStack s) { String key = BuiltInRegistries.ITEM.getKey(s.getItem()).getPath(); for (Affinity a : Affinity.values()) if (key.equals("linked_prepared_" + id(a) + "_focused") || key.equals("linked_prepared_" + id(a) + "_diffuse")) return a; return null; }
    public static SpellFormula ingredients(ItemStack form, ItemStack affinity, ItemStack effect) {
        Form f = Arrays.stream(Form.values()).filter(v -> form.is(v.ingredient)).findFirst().orElse(null);
        Affinity a = Arrays.stream(Affinity.values()).filter(v -> affinity.is(v.ingredient) && (v != Affinity.TIDE || water(affinity))).findFirst().orElse(null);
        Effect e = Arrays.stream(Effect.values()).filter(v -> effect.is(v.ingredient)).findFirst().orElse(null);
        var mode = Mode.NORMAL;
        // A prepared item is tried only when no plain ingredient matched. A _focused suffix picks
        // FOCUSED, and any other prepared match is DIFFUSE.
        if (a == null) { a = prepared(affinity); if (a != null) mode = BuiltInRegistries.ITEM.getKey(affinity.getItem()).getPath().endsWith("_focused") ? Mode.FOCUSED : Mode.DIFFUSE; }
        // Returns null if any slot is unrecognised; validity is not checked here, so callers must
        // call valid().
        return f == null || a == null || e == null ? null : new SpellFormula(f, a, e, mode);
    }
    /**
     * read accepts schema 1 only; names are stored lowercase and read uppercases them.
     */
    public CompoundTag tag() { CompoundTag t = new CompoundTag(); t.putInt("schema", 1); t.putString("form", id(form)); t.putString("affinity", id(affinity)); t.putString("effect", id(effect)); t.putString("mode", id(mode)); return t; }
    private static <E extends Enum<E>> E parse(Class<E> type, String id) {
        try {
            // Unknown names throw inside valueOf and come back as null.
            return Enum.valueOf(type, id.toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            return null;
        }
    }
    /**
     * A missing mode defaults to normal, so tags without one still load. An unknown mode, an
     * unknown name or an invalid combination yields null.
     */
    public static SpellFormula read(ItemStack stack) { CustomData data = stack.get(DataComponents.CUSTOM_DATA); if (data == null) return null; CompoundTag t = data.copyTag().getCompoundOrEmpty("forest_spell"); if (t.getIntOr("schema", 0) != 1) return null; Form f = parse(Form.class, t.getStringOr("form", "")); Affinity a = parse(Affinity.class, t.getStringOr("affinity", "")); Effect e = parse(Effect.class, t.getStringOr("effect", "")); if (f == null || a == null || e == null) return null; Mode m = parse(Mode.class, t.getStringOr("mode", "normal")); if (m == null) return null; var value = new SpellFormula(f, a, e, m); return value.valid() ? value : null; }
    /**
     * Works on a one-item copy, so the source stack is left as it was. Throws if the formula is
     * invalid or the item is not a ResonanceWeapon.
     */
    public ItemStack engrave(ItemStack source) { if (!valid() || !(source.getItem() instanceof ResonanceWeapon)) throw new IllegalArgumentException("Invalid spell weapon"); ItemStack out = source.copyWithCount(1); CustomData.update(DataComponents.CUSTOM_DATA, out, t -> t.put("forest_spell", tag())); return out; }
    /**
     * Lists only NORMAL-mode formulas, never focused or diffuse variants; the returned list cannot
     * be modified.
     */
    public static List<SpellFormula> all() { ArrayList<SpellFormula> out = new ArrayList<>(); for (Form f : Form.values()) for (Affinity a : Affinity.values()) for (Effect e : Effect.values()) { var value = new SpellFormula(f, a, e); if (value.valid()) out.add(value); } return List.copyOf(out); }
}
