/*
 * Keeps, per target UUID, the game tick until which that target cannot be controlled again, and
 * saves it with the world under a schema fixed at 1. reserve and apply both drop expired entries
 * first, then refuse while the target is still immune or 4,096 entries are held. apply also runs
 * the supplied action and records the window only if the action reports success. get returns the
 * loaded state but will not start a fresh one while a data file is already on disk.
 */
package dev.braritec.rpg.industry.siege;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

/** Saved per-target control immunity windows. */
public final class BallistaControlState extends SavedData {
	private static final Codec<Map<String, Long>> CODEC = Codec.unboundedMap(
		Codec.STRING, Codec.LONG);
	private static final Codec<BallistaControlState> STATE_CODEC = RecordCodecBuilder.create(i ->
		i.group(Codec.intRange(1, 1).fieldOf("schema").forGetter(s -> 1),
				CODEC.fieldOf("until").forGetter(s -> Map.copyOf(s.until)))
			.apply(i, (schema, values) -> new BallistaControlState(values)));
	public static final SavedDataType<BallistaControlState> TYPE = new SavedDataType<>(
		Identifier.fromNamespaceAndPath("braritec_rpg", "siege_control"), BallistaControlState::new,
		STATE_CODEC, null);
	private final Map<String, Long> until = new HashMap<>();
	private BallistaControlState() { }
	private BallistaControlState(Map<String, Long> values) { if (values.size() > 4_096)
		throw new IllegalArgumentException("Siege control capacity");
		// Loading rejects keys that do not parse as UUIDs and end ticks outside 0 to
		// 1,000,000,000,000, the same ceiling that reserve and apply keep new entries under.
		values.forEach((id, end) -> { UUID.fromString(id); if (end < 0 || end > 1_000_000_000_000L)
			throw new IllegalArgumentException("Siege control time"); until.put(id, end); }); }
	public static BallistaControlState get(MinecraftServer s) { var storage = s.getDataStorage();
		var current = storage.get(TYPE); if (current != null) return current;
		try { Method method = SavedDataStorage.class.getDeclaredMethod("getDataFile",
			Identifier.class);
			// If no state came back yet a data file exists, throwing keeps computeIfAbsent from
			// creating an empty state in its place; the path comes from the private getDataFile
			// through reflection.
			method.setAccessible(true); if (Files.exists((Path) method.invoke(storage,
			Identifier.parse("braritec_rpg:siege_control"))))
			throw new IllegalStateException("Original siege control data requires recovery");
		} catch (ReflectiveOperationException invalid) {
			throw new IllegalStateException("Cannot establish siege recovery path", invalid); }
		return storage.computeIfAbsent(TYPE); }
	public boolean immune(UUID target, long now) { return until.getOrDefault(target.toString(), 0L) > now; }
	public boolean reserve(UUID target, long now, int duration, int recovery) {
		// The last test keeps now + duration + recovery at or below the loader's ceiling. Example:
		// now 1000, duration 40 and recovery 200 store 1240, so immune holds through tick 1239 and
		// ends at 1240.
		if (target == null || now < 0 || duration < 0 || duration > 2_400
			|| recovery < 1 || recovery > 2_400 || now > 1_000_000_000_000L - duration - recovery)
			throw new IllegalArgumentException("Control reservation bounds");
		until.entrySet().removeIf(e -> e.getValue() <= now);
		if (immune(target, now) || until.size() >= 4_096) return false;
		until.put(target.toString(), now + duration + recovery); setDirty(); return true;
	}
	public boolean apply(UUID target, long now, int duration, int recovery, BooleanSupplier action) {
		if (target == null || action == null || now < 0 || duration < 0 || duration > 2_400
			|| recovery < 1 || recovery > 2_400
			|| now > 1_000_000_000_000L - duration - recovery)
			throw new IllegalArgumentException("Control effect bounds");
		until.entrySet().removeIf(e -> e.getValue() <= now);
		// The action runs only after the immunity and capacity checks pass, and a false result
		// leaves the map unchanged.
		if (immune(target, now) || until.size() >= 4_096 || !action.getAsBoolean()) return false;
		until.put(target.toString(), now + duration + recovery); setDirty(); return true; }
}
