/*
 * Builds a deterministic room sequence for a dungeon run. The first room is always a standard
 * guard post and the last is always a deadly miniboss vault. Middle rooms are picked from four
 * variable types by hashing the seed, structure id and wave, never repeating the previous type.
 * Risk rises with the wave's position and shifts with the spawn band derived from average MMR.
 */
package dev.braritec.rpg.challenge;

import dev.braritec.rpg.spawn.NightSpawnBand;

import java.util.ArrayList;
import java.util.List;

public final class DungeonRunPlanner {

    public enum RoomType {
        GUARD_POST("guard_post"), ARROW_GALLERY("arrow_gallery"), FROSTED_FLOOR("frosted_floor"),
        SPORE_CELLAR("spore_cellar"), ENDURANCE_HALL("endurance_hall"), MINIBOSS_VAULT("miniboss_vault");

        private final String id;

        RoomType(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    public enum Risk {
        LOW, STANDARD, HIGH, DEADLY
    }

    public record Room(int wave, RoomType type, Risk risk) {
        /**
         * Extra mobs per room: none at low or standard risk, one at high, two at deadly except the
         * vault, which adds none.
         */
        public int extraMobs() {
            return switch (risk) {
                case LOW, STANDARD -> 0;
                case HIGH -> 1;
                case DEADLY -> type == RoomType.MINIBOSS_VAULT ? 0 : 2;
            };
        }
    }

    public record Plan(String structureId, long seed, NightSpawnBand band, List<Room> rooms) {
        public Plan {
            rooms = List.copyOf(rooms);
        }

        /**
         * Waves are 1-based, so wave 1 maps to index 0.
         */
        public Room room(int wave) {
            if (wave < 1 || wave > rooms.size()) {
                throw new IllegalArgumentException("Invalid dungeon room");
            }
            return rooms.get(wave - 1);
        }
    }

    private DungeonRunPlanner() {
    }

    public static Plan plan(String structureId, long seed, int totalWaves, int averageMmr) {
        // Requiring 2 to 8 waves guarantees both fixed rooms exist; with exactly 2 there are no
        // middle rooms.
        if (structureId == null || structureId.isBlank() || seed < 0L || totalWaves < 2 || totalWaves > 8) {
            throw new IllegalArgumentException("Invalid dungeon plan query");
        }
        NightSpawnBand band = NightSpawnBand.fromAverageMmr(averageMmr);
        List<Room> rooms = new ArrayList<>(totalWaves);
        rooms.add(new Room(1, RoomType.GUARD_POST, Risk.STANDARD));
        RoomType previous = RoomType.GUARD_POST;
        for (int wave = 2; wave < totalWaves; wave++) {
            RoomType selected = selectRoom(structureId, seed, wave, previous);
            rooms.add(new Room(wave, selected, riskFor(wave, totalWaves, band)));
            previous = selected;
        }
        rooms.add(new Room(totalWaves, RoomType.MINIBOSS_VAULT, Risk.DEADLY));
        return new Plan(structureId, seed, band, rooms);
    }

    private static RoomType selectRoom(String structureId, long seed, int wave, RoomType previous) {
        RoomType[] variable = {RoomType.ARROW_GALLERY, RoomType.FROSTED_FLOOR, RoomType.SPORE_CELLAR, RoomType.ENDURANCE_HALL};
        // Folds the structure hash into the high half and multiplies the wave by a large odd
        // constant so neighbouring waves land far apart.
        long mixed = seed ^ ((long) structureId.hashCode() << 32) ^ wave * -7046029254386353131L;
        // XORing the high half into the low half keeps all bits in play, and `floorMod` keeps the
        // index non-negative.
        int index = Math.floorMod((int) (mixed ^ (mixed >>> 32)), variable.length);
        // Stepping to the next type avoids repeating the previous room; wave 2 never shifts
        // because a guard post is not in the array.
        if (variable[index] == previous) {
            index = (index + 1) % variable.length;
        }
        return variable[index];
    }

    private static Risk riskFor(int wave, int totalWaves, NightSpawnBand band) {
        // Example: wave 4 of 6 gives 12 / 6 = 2 (high); the high band makes it 3 (deadly), the low
        // band 1 (standard). Middle waves score below 3 before the band bonus, so deadly needs the
        // high band.
        int score = wave * 3 / Math.max(2, totalWaves);
        if (band == NightSpawnBand.HIGH) {
            score++;
        }
        if (band == NightSpawnBand.LOW) {
            score--;
        }
        return score <= 0 ? Risk.LOW : score >= 3 ? Risk.DEADLY : score >= 2 ? Risk.HIGH : Risk.STANDARD;
    }
}
