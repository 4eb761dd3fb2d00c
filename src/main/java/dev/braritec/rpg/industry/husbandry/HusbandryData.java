/*
 * Holds the husbandry record attached to each entity, reached by casting the entity to Carrier. It
 * keeps the two parents' ids, names and looks, a generation count, a keeper, a stable position and
 * a preference flag. save writes these under a "forest_husbandry" child and load reads them back,
 * trimming strings and keeping only values that fit together.
 */
package dev.braritec.rpg.industry.husbandry;

import dev.braritec.rpg.industry.library.LibraryDocuments;

import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class HusbandryData {
	public interface Carrier {
		HusbandryData forest$husbandry();
	}

	public static HusbandryData of(Object entity) {
		// An entity that does not implement Carrier throws ClassCastException here.
		return ((Carrier) entity).forest$husbandry();
	}
	/**
	 * A null id means unset; save then omits the entry, and load returns null when it is absent.
	 */
	public UUID first, second, keeper;
	public String firstName = "", secondName = "";
	public String firstLook = "", secondLook = "";
	public int generation;
	public boolean preferred;
	public GlobalPos stable;
	public boolean installed;
	/**
	 * This is runtime only: it is never saved, load resets it to "idle", and HusbandryGoal sets it
	 * while a goal runs.
	 */
	public String activity = "idle";

	private static String bounded(String text, int maxChars) {
		return LibraryDocuments.shorten(text, maxChars);
	}

	public void save(ValueOutput output) {
		ValueOutput root = output.child("forest_husbandry");
		if (first != null) root.store("first", UUIDUtil.CODEC, first);
		if (second != null) root.store("second", UUIDUtil.CODEC, second);
		if (keeper != null) root.store("keeper", UUIDUtil.CODEC, keeper);
		if (stable != null) root.store("stable", GlobalPos.CODEC, stable);
		// Names are cut to 64 characters and looks to 96, the same limits load applies.
		root.putString("first_name", bounded(firstName, 64));
		root.putString("second_name", bounded(secondName, 64));
		root.putString("first_look", bounded(firstLook, 96));
		root.putString("second_look", bounded(secondLook, 96));
		root.putInt("generation", Math.clamp(generation, 0, 1_000_000));
		root.putBoolean("preferred", preferred);
	}

	public void load(ValueInput input) {
		ValueInput root = input.childOrEmpty("forest_husbandry");
		first = root.read("first", UUIDUtil.CODEC).orElse(null);
		second = root.read("second", UUIDUtil.CODEC).orElse(null);
		keeper = root.read("keeper", UUIDUtil.CODEC).orElse(null);
		// A stable is only kept together with a keeper, so a stored stable without a keeper is
		// dropped.
		stable = keeper == null ? null : root.read("stable", GlobalPos.CODEC).orElse(null);
		firstName = bounded(root.getStringOr("first_name", ""), 64);
		secondName = bounded(root.getStringOr("second_name", ""), 64);
		firstLook = bounded(root.getStringOr("first_look", ""), 96);
		secondLook = bounded(root.getStringOr("second_look", ""), 96);
		// A generation only counts when both parents are known. For example, a stored 0 with both
		// parents loads as 1, and a missing parent forces 0.
		generation = first != null && second != null ? Math.clamp(root.getIntOr("generation", 0), 1, 1_000_000) : 0;
		// preferred is forced false when there is no keeper.
		preferred = keeper != null && root.getBooleanOr("preferred", false);
		activity = "idle";
	}
}
