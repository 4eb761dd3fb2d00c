/*
 * Keeps world saved data on which encounter keys have been claimed and, for each coral key, the
 * game time before which it cannot be claimed again. Both collections are capped, each successful
 * claim marks the data dirty so it gets saved, and the codec stores encounters as a list and coral
 * as a string-to-long map.
 */
package dev.braritec.rpg.creature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class CreatureLedger extends SavedData {
    public static final int MAX_ENCOUNTERS = 16_384;
    public static final int MAX_CORAL_CELLS = 32_768;

    public static final Codec<CreatureLedger> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.STRING.listOf().fieldOf("encounters").forGetter(ledger -> List.copyOf(ledger.encounters)),
        Codec.unboundedMap(Codec.STRING, Codec.LONG).fieldOf("coral").forGetter(ledger -> ledger.coral)
    ).apply(instance, CreatureLedger::new));
    public static final SavedDataType<CreatureLedger> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("braritec_rpg", "creatures_219"), CreatureLedger::new, CODEC, null);

    private final Set<String> encounters = new HashSet<>();
    private final Map<String, Long> coral = new HashMap<>();

    public CreatureLedger() {}
    private CreatureLedger(List<String> encounters, Map<String, Long> coral) {
        this.encounters.addAll(encounters);
        this.coral.putAll(coral);
    }

    /**
     * Returns the level's stored ledger, or a new empty one made with the public constructor.
     */
    public static CreatureLedger get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
    /**
     * Null keys, claimed keys and a full set all read as unavailable. Nothing here removes
     * encounters, so after 16,384 claims no new key can be claimed.
     */
    public boolean availableEncounter(String key) { return key != null && encounters.size() < MAX_ENCOUNTERS && !encounters.contains(key); }
    public boolean claimEncounter(String key) {
        if (!availableEncounter(key)) return false;
        encounters.add(key);
        setDirty();
        return true;
    }
    public boolean claimCoral(String key, long now) {
        // A key is free once now reaches its stored time, and unknown keys default to 0. A claim
        // at tick 1,000 blocks the key until 7,000.
        if (now < 0 || now < coral.getOrDefault(key, 0L)) return false;
        // When the map is full, expired entries are purged first; if none have expired, the claim
        // fails.
        if (coral.size() >= MAX_CORAL_CELLS) coral.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (coral.size() >= MAX_CORAL_CELLS) return false;
        coral.put(key, now + 6_000L);
        setDirty();
        return true;
    }
}
