/*
 * Keeps a saved, server-wide list of lines between two block positions, each tied to a spider, an
 * owner and a dimension. lines is the insertion-ordered master map by id. bySpider is a derived
 * index rebuilt in full after every change, so every mutator must call index and then setDirty.
 * snapshot and restore round-trip the same codec through NBT.
 */
package dev.braritec.rpg.creature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class WeaverSensorState extends SavedData {
	/**
	 * Encodes at most 1024 lines, and a missing list decodes as empty.
	 */
	public static final Codec<WeaverSensorState> CODEC = RecordCodecBuilder.create(i -> i.group(
		Line.CODEC.listOf(0, 1024).optionalFieldOf("lines", List.of()).forGetter(s -> List.copyOf(s.lines.values()))
	).apply(i, WeaverSensorState::new));
	private static final SavedDataType<WeaverSensorState> TYPE = new SavedDataType<>(
		Identifier.fromNamespaceAndPath("example_rpg", "weaver_sensors"), WeaverSensorState::new,
		CODEC, DataFixTypes.LEVEL);
	public final Map<UUID, Line> lines = new LinkedHashMap<>();
	/**
	 * Never saved; it is rebuilt from lines by index.
	 */
	private final Map<UUID, List<Line>> bySpider = new HashMap<>();

	public WeaverSensorState() {
	}

	private WeaverSensorState(List<Line> saved) {
		saved.forEach(v -> lines.put(v.id(), v));
		index();
	}

	public static WeaverSensorState get(MinecraftServer s) {
		return s.getDataStorage().computeIfAbsent(TYPE);
	}

	private void index() {
		bySpider.clear();
		for (Line line : lines.values()) {
			bySpider.computeIfAbsent(line.spider(), k -> new ArrayList<>()).add(line);
		}
	}

	/**
	 * Returns a copy, so callers cannot change the index.
	 */
	public List<Line> lines(UUID spider) {
		return List.copyOf(bySpider.getOrDefault(spider, List.of()));
	}

	/**
	 * Rejects the line if there are already 1024 lines in total, 2 for its spider or 8 for its
	 * owner. It is also rejected if either endpoint equals an endpoint of any line in the same
	 * dimension; for example, A to B is refused when another line ends at B. Returns whether the
	 * line was stored.
	 */
	public boolean add(Line line) {
		if (lines.size() >= 1024
			|| lines(line.spider()).size() >= 2
			|| lines.values().stream().filter(l -> l.owner().equals(line.owner())).count() >= 8
			|| lines.values().stream().anyMatch(l -> l.dimension().equals(line.dimension()) && (l.first().equals(line.first())
				|| l.second().equals(line.first()) || l.first().equals(line.second()) || l.second().equals(line.second())))) {
			return false;
		}
		lines.put(line.id(), line);
		index();
		setDirty();
		return true;
	}

	/**
	 * Only existing ids are updated; unknown ids are ignored.
	 */
	public void replace(Line line) {
		if (lines.containsKey(line.id())) {
			lines.put(line.id(), line);
			index();
			setDirty();
		}
	}

	public void remove(UUID id) {
		if (lines.remove(id) != null) {
			index();
			setDirty();
		}
	}

	public CompoundTag snapshot(MinecraftServer s) {
		return (CompoundTag) CODEC.encodeStart(s.registryAccess().createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
	}

	/**
	 * A failed decode throws before the current lines are cleared, so bad data leaves the state as
	 * it was.
	 */
	public void restore(MinecraftServer s, CompoundTag tag) {
		WeaverSensorState decoded = CODEC.parse(s.registryAccess().createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
		lines.clear();
		lines.putAll(decoded.lines);
		index();
		setDirty();
	}

	/**
	 * strings must be from 2 to 6 to decode, and decorative defaults to false.
	 */
	public record Line(UUID id, UUID spider, UUID owner, String dimension, BlockPos first, BlockPos second,
						 int strings, boolean decorative) {
		public static final Codec<Line> CODEC = RecordCodecBuilder.create(i -> i.group(
			UUIDUtil.CODEC.fieldOf("id").forGetter(Line::id),
			UUIDUtil.CODEC.fieldOf("spider").forGetter(Line::spider),
			UUIDUtil.CODEC.fieldOf("owner").forGetter(Line::owner),
			Codec.STRING.fieldOf("dimension").forGetter(Line::dimension),
			BlockPos.CODEC.fieldOf("first").forGetter(Line::first),
			BlockPos.CODEC.fieldOf("second").forGetter(Line::second),
			Codec.intRange(2, 6).fieldOf("strings").forGetter(Line::strings),
			Codec.BOOL.optionalFieldOf("decorative", false).forGetter(Line::decorative)
		).apply(i, Line::new));

		/**
		 * Returns a copy with decorative flipped; it is stored only after being passed to replace.
		 */
		public Line mode() {
			return new Line(id, spider, owner, dimension, first, second, strings, !decorative);
		}
	}
}
