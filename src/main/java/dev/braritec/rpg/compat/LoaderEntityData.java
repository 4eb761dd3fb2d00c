/*
 * Converts one entity's saved data between two layouts. The first is a flat compound of namespaced
 * attachment records, which is what toForge reads and toFabric returns. The second is a
 * persistent-data compound holding a FORGE_ROOT sub-compound of flat fields plus a few top-level
 * keys. toForge stores the whole source under ARCHIVE and writes renamed fields, flattening nested
 * records; toFabric starts from that archive, overlays previous, then rebuilds records from the
 * fields. Both directions share the DIRECT and PERSISTENT maps and the copy/rename/record helpers,
 * and every step removes its targets before writing so absent input clears stale output.
 */
package dev.braritec.rpg.compat;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class LoaderEntityData {
	public static final String STAMP = "braritec_rpg:loader_entity_data";
	public static final String ATTACHMENTS = "fabric:attachments";
	public static final String FORGE_ROOT = "braritec_rpg_forge";
	/**
	 * toForge keeps a full copy of its source here, so toFabric can restore entries that have no
	 * field mapping.
	 */
	public static final String ARCHIVE = "braritec_rpg_portable_attachments";
	private static final String PREFIX = "braritec_rpg:";
	/**
	 * Each id maps to the field profession_<id>_xp in one direction and back to <id> inside the
	 * mastery record in the other.
	 */
	private static final List<String> PROFESSIONS = List.of("mining", "smithing", "cooking", "alchemy", "agriculture", "fishing", "engineering");
	/**
	 * Each id maps to attr_<id>; toFabric also sums these values into attribute_points_spent.
	 */
	private static final List<String> ATTRIBUTES = List.of("strength", "vitality", "dexterity", "agility", "willpower", "intelligence", "luck");
	/**
	 * Attachment id without PREFIX, mapped to a key inside FORGE_ROOT; the value is copied whole
	 * in both directions.
	 */
	private static final Map<String, String> DIRECT = Map.ofEntries(
		Map.entry("enemy_profile", "rpg_profile"),
		Map.entry("enemy_loot_state", "rpg_loot"),
		Map.entry("mounted_formation", "rpg_formation"),
		Map.entry("mob_threat_snapshot", "rpg_threat"),
		Map.entry("enemy_kin_call_used", "rpg_kin"),
		Map.entry("progressive_help", "progressive_help"),
		Map.entry("profession_activity", "profession_activity"),
		Map.entry("overflow_rewards", "overflow_rewards"),
		Map.entry("player_specialization", "specialization"),
		Map.entry("diet", "diet_history"),
		Map.entry("neutral_mob_profile", "neutral_profile"),
		Map.entry("inventory_locks", "inventory_locks"),
		Map.entry("death_waypoint_history", "death_waypoint_history")
	);
	/**
	 * Like DIRECT, but the Forge keys sit at the top level of the persistent compound rather than
	 * under FORGE_ROOT.
	 */
	private static final Map<String, String> PERSISTENT = Map.of(
		"copper_golem_chests", "braritec_rpg_copper_chest_memory",
		"ocean_vessel", "braritec_rpg_ocean_vessel_tier"
	);

	/**
	 * Works on a copy of persistent, so the caller's tag is not modified. If FORGE_ROOT was
	 * absent, root starts as a new detached tag and is attached at the end only when non-empty.
	 */
	public static CompoundTag toForge(CompoundTag source, CompoundTag persistent) {
		var output = persistent.copy();
		var root = output.getCompoundOrEmpty(FORGE_ROOT);
		output.put(ARCHIVE, source.copy());
		// Removing first means an attachment missing from source also erases any older value under
		// its key.
		DIRECT.forEach((id, key) -> {
			root.remove(key);
			copy(source, PREFIX + id, root, key);
		});
		PERSISTENT.forEach((id, key) -> {
			output.remove(key);
			copy(source, PREFIX + id, output, key);
		});
		if (source.contains(PREFIX + "starter_kit_receipt")) {
			// The int receipt becomes a boolean: 3 gives true, while 0 or any negative value gives
			// false.
			root.putBoolean("onboarding_committed", source.getIntOr(PREFIX + "starter_kit_receipt", 0) > 0);
		}
		// A missing attachment clears the Forge fields it would have written.
		if (!source.contains(PREFIX + "player_progression")) {
			// Iterates a snapshot of the keys because removing from root.keySet() while looping
			// over it would fail.
			for (var key : List.copyOf(root.keySet())) if (key.startsWith("attr_") || Set.of("rpg_rank", "attribute_points", "highest_level", "free_balance_respec").contains(key)) root.remove(key);
		}
		if (!source.contains(PREFIX + "profession_mastery")) {
			// profession_activity is excluded because it comes from a DIRECT entry, not from
			// mastery.
			for (var key : List.copyOf(root.keySet())) if (key.startsWith("profession_") && !key.equals("profession_activity")) root.remove(key);
		}
		if (!source.contains(PREFIX + "train_links")) output.remove("braritec_rpg_train_links");
		if (!source.contains(PREFIX + "companion_data")) {
			output.remove("braritec_rpg_companion");
			output.remove("braritec_rpg_companion_genes");
		}
		var progression = source.getCompoundOrEmpty(PREFIX + "player_progression");
		if (!progression.isEmpty()) {
			root.putInt("schema", 6);
			// rename maps source names to Forge names; keys missing from progression are skipped
			// rather than cleared.
			rename(progression, root, Map.of("rpg_rank", "rpg_rank", "attribute_points_available", "attribute_points", "highest_vanilla_level", "highest_level", "free_balance_respec", "free_balance_respec"));
			var attrs = progression.getCompoundOrEmpty("primary_attributes");
			for (var id : ATTRIBUTES) copy(attrs, id, root, "attr_" + id);
		}
		var profession = source.getCompoundOrEmpty(PREFIX + "profession_mastery");
		if (!profession.isEmpty()) {
			// From schema 3 on, the whole record is also kept under profession_mastery_v3 so
			// toFabric can restore it unchanged. A missing schema_version counts as 1, so such a
			// record drops that copy and relies on the flat fields.
			if (profession.getIntOr("schema_version", 1) >= 3) root.put("profession_mastery_v3", profession.copy()); else root.remove("profession_mastery_v3");
			root.putInt("profession_schema", profession.getIntOr("schema_version", 1));
			for (var id : PROFESSIONS) copy(profession, id, root, "profession_" + id + "_xp");
			rename(profession, root, Map.of("schema_version", "profession_schema", "active_mask", "profession_active_mask", "paused_mask", "profession_paused_mask", "legacy_experience_before_250", "profession_legacy_experience"));
		}
		// translate clears every target field first, so an absent attachment leaves none of its
		// fields behind.
		translate(source, root, "player_thirst", Map.of("thirst_level", "thirst", "drain_units", "thirst_drain", "dehydration_ticks", "dehydration_ticks"));
		translate(source, root, "player_energy", Map.of("energy_level", "energy", "exhausted", "energy_exhausted"));
		translate(source, root, "new_player_pvp_protection", Map.of("remaining_online_ticks", "pvp_ticks", "forfeited", "pvp_forfeited"));
		translate(source, root, "alchemy_knowledge", Map.of("ingredient_mask", "alchemy_ingredients"));
		// Stage lists are ordered; the stage is stored as its index, so "attuned" becomes 2.
		campaignToForge(source, root, "nether", List.of("dormant", "expedition", "attuned", "mastered"), Map.of("biome_mask", "biomes", "conquest_mask", "conquests", "last_safe_position", "safe_pos", "rescue_cooldown_until", "rescue_cooldown"));
		campaignToForge(source, root, "ocean", List.of("dormant", "voyage", "attuned", "mastered"), Map.ofEntries(
			Map.entry("region_mask", "regions"), Map.entry("front_mask", "fronts"), Map.entry("salvage_kills", "salvage_kills"),
			Map.entry("ruin_kills", "ruin_kills"), Map.entry("monument_kills", "monument_kills"), Map.entry("elder_defeated", "elder_defeated"),
			Map.entry("last_surface_position", "surface_pos"), Map.entry("rescue_cooldown_until", "rescue_cooldown"),
			Map.entry("salvage_retry_until", "salvage_retry"), Map.entry("ruin_retry_until", "ruin_retry")
		));
		if (source.contains(PREFIX + "train_links")) {
			// The links are wrapped with version 1, and toFabric reads them back only when that
			// version matches.
			var links = new CompoundTag();
			links.putInt("version", 1);
			copy(source, PREFIX + "train_links", links, "links");
			output.put("braritec_rpg_train_links", links);
		}
		var companion = source.getCompoundOrEmpty(PREFIX + "companion_data");
		if (!companion.isEmpty()) {
			// The record is split across two compounds. Writing into the existing ones keeps any
			// keys that are not mapped here.
			var orders = output.getCompoundOrEmpty("braritec_rpg_companion");
			rename(companion, orders, Map.of("mode", "mode", "home_dimension", "home_dimension", "home_position", "home"));
			output.put("braritec_rpg_companion", orders);
			var genes = output.getCompoundOrEmpty("braritec_rpg_companion_genes");
			rename(companion, genes, Map.of("vitality_gene", "vitality", "speed_gene", "speed", "defense_gene", "defense", "generation", "generation", "breeding_reserve", "breeding_reserve", "revision", "revision"));
			output.put("braritec_rpg_companion_genes", genes);
		}
		if (!root.isEmpty()) output.put(FORGE_ROOT, root);
		return output;
	}

	/**
	 * Layers, in order: the archived attachments, then previous (current values win over archived
	 * ones), then values rebuilt from Forge fields, which win over both.
	 */
	public static CompoundTag toFabric(CompoundTag persistent, CompoundTag previous) {
		var output = persistent.getCompoundOrEmpty(ARCHIVE).copy();
		previous.keySet().forEach(key -> output.put(key, previous.get(key).copy()));
		var root = persistent.getCompoundOrEmpty(FORGE_ROOT);
		DIRECT.forEach((id, key) -> {
			output.remove(PREFIX + id);
			copy(root, key, output, PREFIX + id);
		});
		PERSISTENT.forEach((id, key) -> {
			output.remove(PREFIX + id);
			copy(persistent, key, output, PREFIX + id);
		});
		if (root.contains("onboarding_committed")) output.putInt(PREFIX + "starter_kit_receipt", root.getBooleanOr("onboarding_committed", false) ? 1 : 0);
		// The presence of rpg_rank alone decides whether progression is rebuilt or removed. record
		// stamps schema_version 4 on the existing or new record.
		if (root.contains("rpg_rank")) {
			var progression = record(output, "player_progression", 4);
			rename(root, progression, Map.of("rpg_rank", "rpg_rank", "attribute_points", "attribute_points_available", "highest_level", "highest_vanilla_level", "free_balance_respec", "free_balance_respec"));
			var attrs = progression.getCompoundOrEmpty("primary_attributes");
			var spent = 0;
			for (var id : ATTRIBUTES) {
				copy(root, "attr_" + id, attrs, id);
				// Attributes absent from root add 0. For example, strength 3 and vitality 2 with
				// nothing else give 5 spent.
				spent += attrs.getIntOr(id, 0);
			}
			// Put back because getCompoundOrEmpty may have returned a new tag that is not attached
			// to progression.
			progression.put("primary_attributes", attrs);
			progression.putInt("attribute_points_spent", spent);
		} else output.remove(PREFIX + "player_progression");
		// A stored v3 copy wins over the flat fields. Otherwise the record is rebuilt from the
		// flat fields when profession_schema exists, and removed when it does not.
		if (root.contains("profession_mastery_v3")) output.put(PREFIX + "profession_mastery", root.getCompoundOrEmpty("profession_mastery_v3").copy());
		else if (root.contains("profession_schema")) {
			var mastery = record(output, "profession_mastery", root.getIntOr("profession_schema", 2));
			for (var id : PROFESSIONS) copy(root, "profession_" + id + "_xp", mastery, id);
			rename(root, mastery, Map.of("profession_active_mask", "active_mask", "profession_paused_mask", "paused_mask", "profession_legacy_experience", "legacy_experience_before_250"));
		} else output.remove(PREFIX + "profession_mastery");
		fromForge(root, output, "player_thirst", 2, Map.of("thirst", "thirst_level", "thirst_drain", "drain_units", "dehydration_ticks", "dehydration_ticks"));
		fromForge(root, output, "player_energy", 1, Map.of("energy", "energy_level", "energy_exhausted", "exhausted"));
		fromForge(root, output, "new_player_pvp_protection", 1, Map.of("pvp_ticks", "remaining_online_ticks", "pvp_forfeited", "forfeited"));
		fromForge(root, output, "alchemy_knowledge", 1, Map.of("alchemy_ingredients", "ingredient_mask"));
		campaignToFabric(root, output, "nether", List.of("dormant", "expedition", "attuned", "mastered"), Map.of("biomes", "biome_mask", "conquests", "conquest_mask", "safe_pos", "last_safe_position", "rescue_cooldown", "rescue_cooldown_until"));
		campaignToFabric(root, output, "ocean", List.of("dormant", "voyage", "attuned", "mastered"), Map.ofEntries(
			Map.entry("regions", "region_mask"), Map.entry("fronts", "front_mask"), Map.entry("salvage_kills", "salvage_kills"),
			Map.entry("ruin_kills", "ruin_kills"), Map.entry("monument_kills", "monument_kills"), Map.entry("elder_defeated", "elder_defeated"),
			Map.entry("surface_pos", "last_surface_position"), Map.entry("rescue_cooldown", "rescue_cooldown_until"),
			Map.entry("salvage_retry", "salvage_retry_until"), Map.entry("ruin_retry", "ruin_retry_until")
		));
		var links = persistent.getCompoundOrEmpty("braritec_rpg_train_links");
		// Removed first, so a missing or other-version links tag leaves no train_links attachment.
		output.remove(PREFIX + "train_links");
		if (links.getIntOr("version", 0) == 1) copy(links, "links", output, PREFIX + "train_links");
		var companion = output.getCompoundOrEmpty(PREFIX + "companion_data");
		// Companion fields are merged only into a non-empty companion_data record already present
		// from the archive or previous. Without one, the Forge companion compounds are ignored.
		if (!companion.isEmpty()) {
			rename(persistent.getCompoundOrEmpty("braritec_rpg_companion"), companion, Map.of("mode", "mode", "home_dimension", "home_dimension", "home", "home_position"));
			rename(persistent.getCompoundOrEmpty("braritec_rpg_companion_genes"), companion, Map.of("vitality", "vitality_gene", "speed", "speed_gene", "defense", "defense_gene", "generation", "generation", "breeding_reserve", "breeding_reserve", "revision", "revision"));
		}
		return output;
	}

	/**
	 * Fetches or creates the attachment record, sets its schema_version, and re-puts it so a new
	 * record is attached, then returns it for filling.
	 */
	private static CompoundTag record(CompoundTag attachments, String id, int schema) {
		var data = attachments.getCompoundOrEmpty(PREFIX + id);
		data.putInt("schema_version", schema);
		attachments.put(PREFIX + id, data);
		return data;
	}

	/**
	 * Direction toward Forge: clears the target field names in root, then copies whichever source
	 * fields the record has.
	 */
	private static void translate(CompoundTag attachments, CompoundTag root, String id, Map<String, String> fields) {
		fields.values().forEach(root::remove);
		rename(attachments.getCompoundOrEmpty(PREFIX + id), root, fields);
	}

	private static void fromForge(CompoundTag root, CompoundTag attachments, String id, int schema, Map<String, String> fields) {
		// Direction toward Fabric: if any mapped Forge field exists, the record is stamped and
		// filled; if none exists, it is removed. For example, with only energy present,
		// player_energy gets schema 1 and energy_level.
		if (fields.keySet().stream().anyMatch(root::contains)) rename(root, record(attachments, id, schema), fields);
		else attachments.remove(PREFIX + id);
	}

	private static void rename(CompoundTag from, CompoundTag to, Map<String, String> fields) {
		fields.forEach((source, target) -> copy(from, source, to, target));
	}

	/**
	 * A missing key is skipped. The value is copied so the two trees never share a tag.
	 */
	private static void copy(CompoundTag from, String key, CompoundTag to, String target) {
		var value = from.get(key);
		if (value != null) to.put(target, value.copy());
	}

	private static void campaignToForge(CompoundTag attachments, CompoundTag root, String family, List<String> stages, Map<String, String> fields) {
		// Clears the stage, value and has-flag fields for every mapping before reading, so an
		// empty progression leaves nothing behind.
		root.remove(family + "_stage");
		fields.values().forEach(key -> {
			root.remove(family + "_" + key);
			root.remove(family + "_has_" + key);
		});
		var progression = attachments.getCompoundOrEmpty(PREFIX + family + "_progression");
		if (progression.isEmpty()) return;
		// A missing stage defaults to the first entry, giving index 0. A name not in the list
		// throws.
		var stage = stages.indexOf(progression.getStringOr("stage", stages.getFirst()));
		if (stage < 0) throw new IllegalArgumentException("Unknown campaign stage");
		root.putInt(family + "_stage", stage);
		fields.forEach((source, target) -> {
			// Positions are stored as an [x, y, z] int array and packed into a long with
			// BlockPos.asLong. The has-flag is false only when the position is the origin. A value
			// that is not an int array makes orElseThrow throw.
			if (source.endsWith("position") && progression.contains(source)) {
				var xyz = progression.getIntArray(source).orElseThrow();
				var position = new BlockPos(xyz[0], xyz[1], xyz[2]);
				root.putLong(family + "_" + target, position.asLong());
				root.putBoolean(family + "_has_" + target, !position.equals(BlockPos.ZERO));
			} else copy(progression, source, root, family + "_" + target);
		});
	}

	private static void campaignToFabric(CompoundTag root, CompoundTag attachments, String family, List<String> stages, Map<String, String> fields) {
		// No stage field means no campaign, so the record is removed.
		if (!root.contains(family + "_stage")) {
			attachments.remove(PREFIX + family + "_progression");
			return;
		}
		var progression = record(attachments, family + "_progression", 1);
		var stage = root.getIntOr(family + "_stage", 0);
		// Indices outside the stage list throw; for ocean, 1 becomes "voyage".
		if (stage < 0 || stage >= stages.size()) throw new IllegalArgumentException("Unknown campaign stage");
		progression.putString("stage", stages.get(stage));
		fields.forEach((source, target) -> {
			if (target.endsWith("position") && root.contains(family + "_" + source)) {
				// Unpacks the long written by campaignToForge back into an [x, y, z] array.
				var position = BlockPos.of(root.getLongOr(family + "_" + source, 0L));
				progression.putIntArray(target, new int[]{position.getX(), position.getY(), position.getZ()});
			} else copy(root, family + "_" + source, progression, target);
		});
	}

	/**
	 * Only static members, so instances are not allowed.
	 */
	private LoaderEntityData() {}
}
