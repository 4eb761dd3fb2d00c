/*
 * Immutable journal of up to 32 waypoints and an ordered route, stored under one key in an item's
 * custom data. read parses and filters the stored compound. Every change builds a new record,
 * whose compact constructor normalises the lists and the route progress again, and store rewrites
 * the whole compound. exportPage and importPage copy points between an atlas and a map page, using
 * shared to drop the token and visited flags.
 */
package dev.braritec.rpg.industry.atlas;

import dev.braritec.rpg.navigation.AtlasPageGeometry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public record AtlasJournal(String token, List<AtlasJournal.Point> points, List<String> route, int next, boolean following) {
	public static final String KEY = "forest_atlas_journal_v1";
	public static final int LIMIT = 32;

	public record Point(String id, String dimension, int x, int y, int z, boolean planar, String name, String note, boolean visited, String kind) {
		public Point visited(boolean value) { return new Point(id, dimension, x, y, z, planar, name, note, value, kind); }
		public Point text(String label, String text) { return new Point(id, dimension, x, y, z, planar, clean(label, 24), clean(text, 50), visited, kind); }
		/**
		 * The page covers a half-open square 128 × 2^scale blocks wide around its centre. For
		 * example, at scale 1 with centre 0, x must lie in [−128, 128). long arithmetic prevents
		 * overflow at large scales.
		 */
		public boolean inside(AtlasPageGeometry geometry) {
			long size = 1L << geometry.scale();
			return dimension.equals(geometry.dimension().toString()) && x >= geometry.centerX() - 64L * size && x < geometry.centerX() + 64L * size
					&& z >= geometry.centerZ() - 64L * size && z < geometry.centerZ() + 64L * size;
		}
	}

	/**
	 * The invariants every instance keeps: at most 32 points in an immutable list, and route
	 * entries that are distinct ids of existing points, at most 32. next is clamped to 0..route
	 * size, and following is true only while next points at a real stop. For example, route size 3
	 * with next 5 becomes next 3 with following false.
	 */
	public AtlasJournal {
		points = List.copyOf(points.stream().limit(LIMIT).toList());
		Set<String> identifiers = points.stream().map(Point::id).collect(Collectors.toSet());
		route = route.stream().filter(identifiers::contains).distinct().limit(LIMIT).toList();
		next = Math.clamp(next, 0, route.size()); following = following && next < route.size();
	}

	// Strips control, formatting and section-sign characters and caps the length in code points.
	public static String clean(String value, int limit) {
		// The length limit is applied before strip, so leading or trailing spaces use up part of
		// the limit and the result can be shorter than it.
		return value.codePoints().filter(character -> !Character.isISOControl(character) && character != '§'
				&& Character.getType(character) != Character.FORMAT).limit(limit)
				.collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString().strip();
	}

	private static boolean uuid(String value) {
		// The round-trip comparison accepts only the canonical lowercase 36-character form.
		try { return value.length() == 36 && UUID.fromString(value).toString().equals(value); }
		catch (IllegalArgumentException ex) { return false; }
	}

	/**
	 * Reads slots p0..p31. A gap or an invalid entry is skipped rather than ending the loop. A
	 * point is dropped if its id is not a UUID or repeats, if its dimension does not parse, or if
	 * it is out of bounds. A missing x or z defaults to Integer.MIN_VALUE and so fails the bound
	 * check; y defaults to 0. Empty route slots are removed by the constructor, because no point
	 * id is empty.
	 */
	public static AtlasJournal read(ItemStack stack) {
		CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompoundOrEmpty(KEY);
		String token = data.getStringOr("token", ""); if (!uuid(token)) token = "";
		List<Point> points = new ArrayList<>(); Set<String> ids = new HashSet<>();
		for (int index = 0; index < LIMIT; index++) { CompoundTag tag = data.getCompoundOrEmpty("p" + index);
			String id = tag.getStringOr("id", ""); String dimension = tag.getStringOr("dimension", ""); int x = tag.getIntOr("x", Integer.MIN_VALUE);
			int z = tag.getIntOr("z", Integer.MIN_VALUE); int y = tag.getIntOr("y", 0);
			if (uuid(id) && ids.add(id) && dimension.length() <= 256 && Identifier.tryParse(dimension) != null && Math.abs((long)x) <= 30_000_000
					&& Math.abs((long)z) <= 30_000_000 && Math.abs((long)y) <= 2048) {
				// An unknown kind falls back to "map".
				String kind = tag.getStringOr("kind", "map"); if (!Set.of("map", "here", "lodestone").contains(kind)) kind = "map";
				points.add(new Point(id, dimension, x, y, z, tag.getBooleanOr("planar", true), clean(tag.getStringOr("name", ""), 24),
						clean(tag.getStringOr("note", ""), 50), tag.getBooleanOr("visited", false), kind));
			} }
		List<String> route = new ArrayList<>(); for (int index = 0; index < LIMIT; index++) route.add(data.getStringOr("r" + index, ""));
		return new AtlasJournal(token, points, route, data.getIntOr("next", 0), data.getBooleanOr("following", false));
	}

	/**
	 * Builds a new compound with points and route renumbered from 0, so index slots left over from
	 * an earlier, longer journal disappear.
	 */
	public void store(ItemStack stack) {
		CompoundTag root = new CompoundTag(); root.putString("token", token); root.putInt("next", next); root.putBoolean("following", following);
		for (int index = 0; index < points.size(); index++) { Point point = points.get(index); CompoundTag tag = new CompoundTag();
			tag.putString("id", point.id); tag.putString("dimension", point.dimension); tag.putInt("x", point.x); tag.putInt("y", point.y); tag.putInt("z", point.z);
			tag.putBoolean("planar", point.planar); tag.putString("name", point.name); tag.putString("note", point.note); tag.putBoolean("visited", point.visited);
			tag.putString("kind", point.kind); root.put("p" + index, tag); }
		for (int index = 0; index < route.size(); index++) root.putString("r" + index, route.get(index));
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(KEY, root));
	}

	public AtlasJournal identified() { return token.isEmpty() ? new AtlasJournal(UUID.randomUUID().toString(), points, route, next, following) : this; }
	public Point point(String id) { return points.stream().filter(point -> point.id.equals(id)).findFirst().orElse(null); }
	public AtlasJournal add(Point point) { if (points.size() >= LIMIT || point(point.id) != null) return this; List<Point> updated = new ArrayList<>(points); updated.add(point); return new AtlasJournal(token, updated, route, next, following); }
	public AtlasJournal replace(Point point) { return new AtlasJournal(token, points.stream().map(old -> old.id.equals(point.id) ? point : old).toList(), route, next, following); }
	/**
	 * Removing a point also removes it from the route and resets progress to the start with
	 * following off.
	 */
	public AtlasJournal delete(String id) { return new AtlasJournal(token, points.stream().filter(point -> !point.id.equals(id)).toList(), route.stream().filter(value -> !value.equals(id)).toList(), 0, false); }
	public AtlasJournal append(String id) { if (point(id) == null || route.contains(id)) return this; List<String> updated = new ArrayList<>(route); updated.add(id); return new AtlasJournal(token, points, updated, 0, false); }
	public AtlasJournal shared() { return new AtlasJournal("", points.stream().map(point -> point.visited(false)).toList(), route, 0, false); }

	/**
	 * Any journal on the page is removed first, so a page without geometry ends up blank. Only
	 * points inside the page are exported, and the constructor then drops route stops that fall
	 * outside it.
	 */
	public static void exportPage(ItemStack atlas, ItemStack page) {
		Optional<AtlasPageGeometry> geometry = AtlasPageGeometry.read(atlas, page.get(DataComponents.MAP_ID));
		CustomData.update(DataComponents.CUSTOM_DATA, page, tag -> tag.remove(KEY));
		if (geometry.isEmpty()) return; AtlasJournal source = read(atlas);
		new AtlasJournal("", source.points.stream().filter(point -> point.inside(geometry.get())).toList(), source.route, 0, false).shared().store(page);
	}

	/**
	 * Incoming points arrive unvisited, and add skips ids already present and anything past 32.
	 * The incoming route is taken only when the atlas has none, and then progress resets;
	 * otherwise the atlas keeps its own route and progress.
	 */
	public static void importPage(ItemStack atlas, ItemStack page) {
		AtlasJournal current = read(atlas).identified(); AtlasJournal incoming = read(page).shared(); AtlasJournal result = current;
		for (Point point : incoming.points) result = result.add(point);
		if (current.route.isEmpty()) result = new AtlasJournal(result.token, result.points, incoming.route, 0, false);
		result.store(atlas);
	}
}
