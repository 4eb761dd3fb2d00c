/*
 * Lists the creative test eggs: one per mob the mod adds or reshapes, each with the context that
 * CreativeMobContexts.place needs to build it correctly. The catalogue is assembled once, in a
 * fixed order, from the mod's own tables: the forest creatures, the bestiary kinds (constructs are
 * troops, mounts are mounts, the bound skeleton needs a necromancer, ocean habitats need water),
 * the ecos species (bosses need their arena, neutral species are companions), the chorus drake,
 * the material guardian golems, the void artisans, the bone guardian, every canonical profile, every
 * regional boss, and the reinforced and resonant veteran armor variants of the mobs that have a
 * veteran tactics family. Entries whose entity type is not registered are left out, so a table that
 * names a missing mob does not produce a broken egg.
 *
 * The eggs are for testing in creative mode only. A dispenser never hatches them: on every server
 * start each egg gets the plain dispense behaviour, so a dispenser drops the egg as an item
 * instead of the vanilla spawn-egg behaviour creating an unowned, unchecked mob.
 */
package dev.braritec.rpg.industry.forging;

import dev.braritec.rpg.creature.CreatureKind;
import dev.braritec.rpg.creature.bestiary.BestiaryKind;
import dev.braritec.rpg.creature.bestiary.CanonicalProfiles;
import dev.braritec.rpg.creature.bestiary.CanonicalTestBoss;
import dev.braritec.rpg.endgame.ecos.EcosCatalog;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.VoidArtisans;
import dev.braritec.rpg.industry.city.GolemCatalog;
import dev.braritec.rpg.industry.drake.DrakeTypes;
import dev.braritec.rpg.spawn.ArmorSpawnRules;
import dev.braritec.rpg.spawn.ArmorVeteranTactics;
import dev.braritec.rpg.spawn.SpecialEncounterCatalog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.DispenserBlock;

public final class MobEggCatalog {
	/**
	 * How an egg's mob is placed and owned. NATURAL mobs are placed as they are; the others take
	 * the matching branch of CreativeMobContexts.place.
	 */
	public enum Context {
		NATURAL,
		/** Placed only into water. */
		WATER,
		/** Owned by the player and counted against the temporary troop budget. */
		TROOP,
		/** Owned and tamed by the player. */
		MOUNT,
		/** Needs the drake settings enabled; owned by the player. */
		DRAKE,
		/** Needs an End arena with its fixtures; recorded as a creative site. */
		ECOS_BOSS,
		/** Starts as the player's companion. */
		ECOS_COMPANION,
		/** Spawned through the regional boss runtime in a clear arena. */
		REGIONAL_BOSS,
		/** Raised through the necromancy rules. */
		BONE_GUARDIAN,
		/** Bound to a nearby test necromancer of the same player. */
		BOUND_SKELETON,
		/** A summoned mob that must be tied to its summoner. */
		CANONICAL_SUMMON
	}

	/**
	 * One egg. id is unique and names the egg item (id + "_spawn_egg"); entity is the namespaced
	 * entity type; profile is a canonical profile or regional boss id, or empty; variant is an
	 * ArmorSpawnRules.Variant name, or empty.
	 */
	public record Entry(String id, String entity, Context context, String profile, String variant) {
		public Entry {
			Objects.requireNonNull(id);
			Objects.requireNonNull(entity);
			Objects.requireNonNull(context);
			Objects.requireNonNull(profile);
			Objects.requireNonNull(variant);
			if (!id.matches("[a-z0-9_]{1,100}")) throw new IllegalArgumentException("Invalid egg id: " + id);
		}

		public Identifier eggId() {
			return IndustryCatalog.id(id + "_spawn_egg");
		}

		public EntityType<?> type() {
			return BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(entity));
		}

		public Item create() {
			return new ForestSpawnEgg(this, new Item.Properties()
					.setId(ResourceKey.create(Registries.ITEM, eggId()))
					.spawnEgg(type()));
		}
	}

	/**
	 * Vanilla hostiles that may carry armor variants; the veteran tactics table has the final say.
	 */
	private static final List<String> ARMORED = List.of("zombie", "husk", "drowned", "wither_skeleton", "piglin",
			"zombified_piglin", "hoglin", "zoglin", "skeleton", "stray", "bogged", "pillager", "witch", "blaze", "spider",
			"cave_spider", "slime", "magma_cube", "creeper");

	public static final List<Entry> ALL = build();

	private MobEggCatalog() {}

	public static MutableComponent text(String key, Object... args) {
		return Component.translatable("forging.braritec_rpg.egg." + key, args);
	}

	/**
	 * Replaces whatever dispense behaviour the eggs have with the plain one, which drops the egg.
	 */
	public static void dispensers() {
		DefaultDispenseItemBehavior drop = new DefaultDispenseItemBehavior();
		for (Entry entry : ALL) {
			Identifier id = entry.eggId();
			if (BuiltInRegistries.ITEM.containsKey(id)) DispenserBlock.registerBehavior(BuiltInRegistries.ITEM.getValue(id), drop);
		}
	}

	private static List<Entry> build() {
		Map<String, Entry> out = new LinkedHashMap<>();
		for (CreatureKind kind : CreatureKind.values())
			add(out, kind.id, "braritec_rpg:" + kind.id, kind == CreatureKind.PARROTFISH ? Context.WATER : Context.NATURAL, "", "");
		for (BestiaryKind kind : BestiaryKind.values()) {
			Context context = kind == BestiaryKind.BOUND_SKELETON ? Context.BOUND_SKELETON
					: kind.role == BestiaryKind.Role.CONSTRUCT ? Context.TROOP
					: kind.role == BestiaryKind.Role.MOUNT ? Context.MOUNT
					: kind.habitat.startsWith("ocean_") ? Context.WATER : Context.NATURAL;
			add(out, kind.id, "braritec_rpg:" + kind.id, context, "", "");
		}
		for (EcosCatalog.Species species : EcosCatalog.Species.values()) {
			Identifier id = EcosCatalog.id(species.id);
			add(out, id.getPath(), id.toString(), species.boss ? Context.ECOS_BOSS
					: species.neutral ? Context.ECOS_COMPANION : Context.NATURAL, "", "");
		}
		add(out, DrakeTypes.ID.getPath(), DrakeTypes.ID.toString(), Context.DRAKE, "", "");
		for (GolemCatalog.Spec golem : GolemCatalog.custom())
			add(out, golem.id(), IndustryCatalog.id(golem.id()).toString(), Context.TROOP, "", "");
		for (String artisan : VoidArtisans.IDS) add(out, artisan, IndustryCatalog.id(artisan).toString(), Context.NATURAL, "", "");
		// The bone guardian is a skeleton raised by the necromancy rules, not a type of its own.
		add(out, "bone_guardian", "minecraft:skeleton", Context.BONE_GUARDIAN, "", "");
		for (CanonicalProfiles.Definition definition : CanonicalProfiles.all())
			add(out, "canonical_" + definition.id(), definition.entity(), canonical(definition), definition.id(), "");
		for (SpecialEncounterCatalog.Entry boss : SpecialEncounterCatalog.bosses())
			add(out, "boss_" + boss.id(), boss.speciesId(), Context.REGIONAL_BOSS, boss.id(), "");
		List<String> armored = new ArrayList<>();
		for (String path : ARMORED) armored.add("minecraft:" + path);
		for (BestiaryKind kind : BestiaryKind.values())
			if (kind.role == BestiaryKind.Role.HOSTILE && kind.origin != BestiaryKind.Origin.INTERNAL) armored.add("braritec_rpg:" + kind.id);
		for (CreatureKind kind : CreatureKind.values()) armored.add("braritec_rpg:" + kind.id);
		for (String entity : armored) {
			if (ArmorVeteranTactics.family(entity).isEmpty()) continue;
			String path = Identifier.parse(entity).getPath();
			for (ArmorSpawnRules.Variant variant : ArmorSpawnRules.Variant.values()) {
				if (variant == ArmorSpawnRules.Variant.NORMAL) continue;
				add(out, path + "_" + variant.name().toLowerCase(Locale.ROOT), entity, Context.NATURAL, "", variant.name());
			}
		}
		return List.copyOf(out.values());
	}

	/**
	 * A profile's own context is kept when it is one the placement understands; a vex profile is
	 * a summon, and a water profile needs water.
	 */
	private static Context canonical(CanonicalProfiles.Definition definition) {
		switch (definition.context()) {
			case "WATER": return Context.WATER;
			case "TROOP": return Context.TROOP;
			case "MOUNT": return Context.MOUNT;
			case "CANONICAL_SUMMON": return Context.CANONICAL_SUMMON;
			default: break;
		}
		if (definition.entity().equals("minecraft:vex")) return Context.CANONICAL_SUMMON;
		return CanonicalTestBoss.water(definition) ? Context.WATER : Context.NATURAL;
	}

	/**
	 * The first entry for an id wins, and an entity type that is not registered gives no egg.
	 */
	private static void add(Map<String, Entry> out, String id, String entity, Context context, String profile, String variant) {
		Identifier type = Identifier.tryParse(entity);
		if (type == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(type) || out.containsKey(id)) return;
		out.put(id, new Entry(id, entity, context, profile, variant));
	}
}
