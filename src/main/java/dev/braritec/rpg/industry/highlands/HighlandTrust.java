/*
 * Keeps one animal's trust per player, keyed by UUID string, for at most four players, plus the
 * care and music cooldowns that HighlandStudy sets. visit raises a level toward 3, hurt resets
 * one, and put keeps only the newest four. Save and load round-trip players and cooldowns but not
 * musicUntil.
 */
package dev.braritec.rpg.industry.highlands;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Per-animal trust for at most four players. */
public final class HighlandTrust {
    private static final Codec<Map<String, Familiar>> CODEC = Codec.unboundedMap(Codec.STRING, Familiar.CODEC);
    /**
     * Insertion order doubles as recency because put removes before reinserting, so the first key
     * is the oldest.
     */
    private final Map<String, Familiar> visitors = new LinkedHashMap<>();

    public long nextCare;
    public long nextMusic;
    public long musicUntil;

    public static HighlandTrust of(Object holder) {
        return ((Carrier)holder).forest$highland();
    }

    /**
     * Unknown players read as level 0 with no cooldown, and that default is not stored.
     */
    public Familiar get(UUID player) { return visitors.getOrDefault(player.toString(), new Familiar(0, 0)); }
    public int size() { return visitors.size(); }

    /**
     * Succeeds at most once per 1200 game ticks and stops at level 3.
     */
    public boolean visit(UUID player, long now) {
        Familiar old = get(player);
        if (old.level != 3 && now >= old.nextVisit) {
            put(player, new Familiar(old.level + 1, now + 1200));
            return true;
        }
        return false;
    }

    /**
     * Only players already present drop to level 0, with the same 1200-tick wait.
     */
    public void hurt(UUID player, long now) {
        if (visitors.containsKey(player.toString())) {
            put(player, new Familiar(0, now + 1200));
        }
    }

    /**
     * Evicts the oldest until fewer than four remain, then adds this player last.
     */
    private void put(UUID player, Familiar value) {
        visitors.remove(player.toString());
        while (visitors.size() >= 4) visitors.remove(visitors.keySet().iterator().next());
        visitors.put(player.toString(), value);
    }

    /**
     * Nothing is written when no player is stored, so the cooldowns are then not saved.
     */
    public void save(ValueOutput out) {
        if (!visitors.isEmpty()) {
            ValueOutput child = out.child("forest_highland_trust");
            child.store("visitors", CODEC, visitors);
            child.putLong("next_care", nextCare);
            child.putLong("next_music", nextMusic);
        }
    }

    public void load(ValueInput input) {
        visitors.clear();
        ValueInput child = input.childOrEmpty("forest_highland_trust");
        child.read("visitors", CODEC).orElse(Map.of()).forEach((id, familiar) -> {
            // Malformed UUID keys are skipped.
            try { put(UUID.fromString(id), familiar); }
            catch (IllegalArgumentException ignored) { }
        });
        nextCare = child.getLongOr("next_care", 0);
        nextMusic = child.getLongOr("next_music", 0);
        musicUntil = 0;
    }

    public record Familiar(int level, long nextVisit) {
        static final Codec<Familiar> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, 3).fieldOf("level").forGetter(Familiar::level),
                Codec.LONG.fieldOf("next_visit").forGetter(Familiar::nextVisit)
        ).apply(instance, Familiar::new));
    }

    public interface Carrier {
        HighlandTrust forest$highland();
    }
}
