/*
 * Holds the fixed wave-defense tables and pure helper rules. `Difficulty` gives each of the ten
 * levels its wave count, emerald reward, strength, time limit and the formulas for enemy count,
 * health scaling and species per slot. The static helpers look up a difficulty by id, turn a
 * cleared count into the highest unlocked level, convert wall-clock millis to a UTC day number and
 * decide whether a reservation may be made again.
 */
package dev.braritec.rpg.classarena;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;

public final class WaveRules {
    public static final int MAX_LEVEL = 10, ARENAS = 3;

    /**
     * Constructor arguments run id, label, level, waves, emeralds, strength, minutes. From FOUR
     * on, only emeralds and strength grow: emeralds by 4 and strength by 0.25 per level.
     */
    public enum Difficulty {
        EASY("1","Nivel 1",1,5,8,1.0,8), NORMAL("2","Nivel 2",2,7,16,1.25,11),
        HARD("3","Nivel 3",3,9,24,1.5,14), FOUR("4","Nivel 4",4,9,28,1.75,14),
        FIVE("5","Nivel 5",5,9,32,2.0,14), SIX("6","Nivel 6",6,9,36,2.25,14),
        SEVEN("7","Nivel 7",7,9,40,2.5,14), EIGHT("8","Nivel 8",8,9,44,2.75,14),
        NINE("9","Nivel 9",9,9,48,3.0,14), TEN("10","Nivel 10",10,9,52,3.25,14);
        public final String id,label; public final int level,waves,emeralds,minutes; public final double strength;
        Difficulty(String id,String label,int level,int waves,int emeralds,double strength,int minutes){ this.id=id;this.label=label;this.level=level;this.waves=waves;this.emeralds=emeralds;this.strength=strength;this.minutes=minutes; }
        /**
         * Trace: wave 4 with 3 entrants gives 3 + 4 + 2 × 2 = 11 enemies. A wave beyond this
         * difficulty's count, or more than four entrants, throws.
         */
        public int enemies(int wave,int entrants){ if (wave<1||wave>waves||entrants<1||entrants>4) throw new IllegalArgumentException("Invalid wave roster"); return 3+wave+2*(entrants-1); }
        /**
         * Each extra entrant adds 35% to the base strength; HARD with 2 entrants gives 1.5 × 1.35
         * = 2.025.
         */
        public double healthScale(int entrants){ return strength*(1+0.35*(entrants-1)); }
        /**
         * Checks run in order, so the final wave's index 0 is always the boss (vindicator from
         * level 3, else husk). Later checks apply only to the remaining slots; for example, index
         * 20 on wave 5 of level 3 is a vindicator before the %4 rule is reached.
         */
        public String species(int wave,int index){ if (wave==waves&&index==0) return level>=3?"vindicator":"husk"; if (level>=3&&wave>=5&&index%5==0) return "vindicator"; if (index%4==0&&wave>=2) return this==EASY?"skeleton":"pillager"; return index%3==0?"husk":"zombie"; }
    }

    private WaveRules(){}
    /**
     * The three word ids map to the first three levels; any other string must equal a numeric id.
     * Null or unknown ids return null.
     */
    public static Difficulty find(String id){ return id==null?null:switch(id){case "facil"->Difficulty.EASY;case "normal"->Difficulty.NORMAL;case "dificil"->Difficulty.HARD;default->Arrays.stream(Difficulty.values()).filter(d->d.id.equals(id)).findFirst().orElse(null);}; }
    /**
     * Trace: 0 cleared unlocks level 1, and 10 cleared stays at 10. Negative counts or counts
     * above 10 throw.
     */
    public static int unlocked(int cleared){ if (cleared<0||cleared>MAX_LEVEL) throw new IllegalArgumentException("Invalid progression"); return Math.min(MAX_LEVEL,cleared+1); }
    /**
     * Days are counted in UTC, so the boundary falls at UTC midnight whatever the server's zone.
     */
    public static long day(long epochMillis){ return Instant.ofEpochMilli(epochMillis).atZone(ZoneOffset.UTC).toLocalDate().toEpochDay(); }
    /**
     * A pending return, ACTIVE or VICTORY always blocks. Otherwise REFUNDED frees it at once, and
     * any other state waits until a later day than the reserved one.
     */
    public static boolean available(long today,long reservedDay,String state,boolean returnPending){ return returnPending||state.equals("ACTIVE")||state.equals("VICTORY") ? false : state.equals("REFUNDED")||today>reservedDay; }
}
