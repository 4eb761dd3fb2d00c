/*
 * Persists each lesson's progress evidence for the player who owns it: distinct harvest stamps, a
 * one-time craft flag and a capped travel total. The data lives in world saved data, and get loads
 * it or creates it only when no data file exists on disk. The mutators acted and witnessed accept
 * a change only from the lesson's owner, and each replaces the whole Proof rather than editing it.
 * They also mark the data dirty so it is saved. The readers return zero for a lesson owned by
 * someone else.
 */
package dev.braritec.rpg.industry.origin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

public final class OriginEvidence extends SavedData {
    /**
     * The schema field accepts only 1, and at most 32,768 proofs are read, which matches the cap
     * the mutators enforce on new lessons.
     */
    public static final Codec<OriginEvidence> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, 1).fieldOf("schema").forGetter(s -> 1),
            Proof.CODEC.listOf(0, 32_768)
                    .fieldOf("proofs").forGetter(s -> List.copyOf(s.proofs.values())))
            .apply(i, (schema, proofs) -> new OriginEvidence(proofs)));
    private static final Identifier ID = Identifier.parse("braritec_rpg:origin_harvest_evidence");
    private static final SavedDataType<OriginEvidence> TYPE = new SavedDataType<>(
            ID, OriginEvidence::new, CODEC, null);
    /**
     * There is one Proof per lesson UUID, and the lesson belongs to the player stored in that
     * Proof.
     */
    private final Map<UUID, Proof> proofs = new HashMap<>();

    public OriginEvidence() {
    }

    /**
     * A duplicate lesson makes the whole load fail instead of keeping one of the two proofs.
     */
    private OriginEvidence(List<Proof> loaded) {
        for (var p : loaded) {
            if (proofs.putIfAbsent(p.lesson(), p) != null) {
                throw new IllegalArgumentException("Duplicate origin lesson evidence");
            }
        }
    }

    public static OriginEvidence get(MinecraftServer server) {
        var storage = server.getDataStorage();
        var found = storage.get(TYPE);
        if (found != null) {
            return found;
        }
        // Refuse to start over when a saved file exists but could not be loaded
        try {
            // The private getDataFile is reached by reflection. If it cannot be reached, get
            // throws rather than creating a fresh, empty store.
            var method = SavedDataStorage.class.getDeclaredMethod("getDataFile", Identifier.class);
            method.setAccessible(true);
            if (Files.exists((Path) method.invoke(storage, ID))) {
                throw new IllegalStateException("Original harvest evidence needs recovery");
            }
        } catch (ReflectiveOperationException invalid) {
            throw new IllegalStateException("Cannot establish harvest evidence recovery path", invalid);
        }
        return storage.computeIfAbsent(TYPE);
    }

    public int count(UUID player, UUID lesson) {
        var proof = proofs.get(lesson);
        // Returns 0 when there is no proof or when the proof belongs to another player; crafts and
        // travelled follow the same rule.
        return proof != null && proof.player().equals(player) ? proof.harvests().size() : 0;
    }

    public int crafts(UUID player, UUID lesson) {
        var proof = proofs.get(lesson);
        return proof != null && proof.player().equals(player) ? proof.crafts() : 0;
    }

    public long travelled(UUID player, UUID lesson) {
        var proof = proofs.get(lesson);
        return proof != null && proof.player().equals(player) ? proof.travelled() : 0;
    }

    public boolean acted(UUID player, UUID lesson, boolean craft, int distance, int goal) {
        // Rejects a negative distance, a goal outside 10,000–100,000, and a non-craft call with
        // zero distance.
        if (distance < 0 || goal < 10_000 || goal > 100_000 || !craft && distance == 0) {
            return false;
        }
        var before = proofs.get(lesson);
        // A lesson owned by another player is never taken over, and no new lesson is added once
        // 32,768 exist.
        if (before != null && !before.player().equals(player)
                || before == null && proofs.size() >= 32_768) {
            return false;
        }
        var crafts = before == null ? 0 : before.crafts();
        var travelled = before == null ? 0L : before.travelled();
        // Craft is a flag that becomes 1 and stays there. Travel adds up but is capped at goal.
        // For example, 19,500 travelled plus a distance of 800 with goal 20,000 gives 20,000, and
        // a later non-craft call changes nothing.
        var nextCraft = craft ? 1 : crafts;
        var nextTravel = Math.min(goal, travelled + distance);
        // An unchanged proof returns false without calling setDirty, so repeated calls do not
        // force a save.
        if (nextCraft == crafts && nextTravel == travelled) {
            return false;
        }
        proofs.put(lesson, new Proof(player, lesson,
                before == null ? List.of() : before.harvests(), nextCraft, nextTravel));
        setDirty();
        return true;
    }

    /**
     * Appends one harvest stamp and carries crafts and travel over unchanged. It refuses a maximum
     * outside 2–16, a stamp already recorded, or a list already at maximum (for example four
     * stamps with maximum 4). It also refuses another player's lesson, or a new lesson beyond
     * 32,768.
     */
    public boolean witnessed(UUID player, UUID lesson, OriginRecord.Stamp actual, int maximum) {
        if (maximum < 2 || maximum > 16) {
            return false;
        }
        var before = proofs.get(lesson);
        if (before != null && (!before.player().equals(player)
                || before.harvests().contains(actual) || before.harvests().size() >= maximum)) {
            return false;
        }
        if (before == null && proofs.size() >= 32_768) {
            return false;
        }
        var all = new ArrayList<>(before == null ? List.<OriginRecord.Stamp>of() : before.harvests());
        all.add(actual);
        proofs.put(lesson, new Proof(player, lesson, all,
                before == null ? 0 : before.crafts(), before == null ? 0 : before.travelled()));
        setDirty();
        return true;
    }

    public record Proof(UUID player, UUID lesson,
                        List<OriginRecord.Stamp> harvests,
                        int crafts, long travelled) {
        public static final Codec<Proof> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(Proof::player),
                UUIDUtil.CODEC.fieldOf("lesson").forGetter(Proof::lesson),
                OriginRecord.Stamp.CODEC.listOf(0, 16)
                        .fieldOf("harvests").forGetter(Proof::harvests),
                Codec.intRange(0, 1).fieldOf("crafts").forGetter(Proof::crafts),
                Codec.LONG.fieldOf("travelled").forGetter(Proof::travelled))
                .apply(i, Proof::new));

        /**
         * Makes an immutable copy of harvests and rejects null ids, crafts other than 0 or 1,
         * travel outside 0–100,000, more than 16 stamps, or repeated stamps. The codec also builds
         * through this constructor, so a saved file that breaks these rules fails to load.
         */
        public Proof {
            harvests = List.copyOf(harvests);
            if (player == null || lesson == null || crafts < 0 || crafts > 1
                    || travelled < 0 || travelled > 100_000
                    || harvests.size() > 16
                    || new HashSet<>(harvests).size() != harvests.size()) {
                throw new IllegalArgumentException("Origin harvest evidence");
            }
        }
    }
}
