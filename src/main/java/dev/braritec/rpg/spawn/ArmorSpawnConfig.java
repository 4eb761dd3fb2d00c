/*
 * Holds validated armor spawn budgets: per-tier ceilings, memory and recovery times, a veteran
 * percentage, and health, damage and experience bonuses for reinforced and veteran mobs. get loads
 * the budgets once per server from the config file through ProgressBalanceSettings.armor and
 * caches the result. A failed load is cached as an empty Optional, so it is logged once and not
 * retried until clear drops that server's entry.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.industry.forging.ProgressBalanceSettings;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

public record ArmorSpawnConfig(Map<String, Integer> ceilings, int memorySeconds, int recoverySeconds,
                               int veteranPercent, int reinforcedHealth, int reinforcedDamage,
                               int veteranHealth, int veteranDamage, int reinforcedExperience,
                               int veteranExperience) {
    /**
     * These values pass the constructor checks; for example, veteranPercent 10 is within 0–10 and
     * does not exceed the resonant_obsidian ceiling of 50.
     */
    public static final ArmorSpawnConfig DEFAULT = new ArmorSpawnConfig(Map.of("copper",5,"bronze",5,
            "iron",15,"steel",15,"diamond",25,"obsidian",25,"netherite",35,"resonant_obsidian",50),
            120,120,10,20,10,40,20,15,30);
    /**
     * Size 8 plus containsAll means the map holds exactly the eight tier keys and no others. The
     * null check runs before the ceilings.get unboxing, so that lookup is never null. Map.copyOf
     * stores an unmodifiable copy.
     */
    public ArmorSpawnConfig { if (ceilings==null || ceilings.size()!=8
            || !ceilings.keySet().containsAll(Set.of("copper","bronze","iron","steel","diamond",
                    "obsidian","netherite","resonant_obsidian"))
            || ceilings.values().stream().anyMatch(v -> v==null || v<0 || v>50)
            || memorySeconds<1 || memorySeconds>300 || recoverySeconds<1 || recoverySeconds>300
            || veteranPercent<0 || veteranPercent>10 || veteranPercent>ceilings.get("resonant_obsidian")
            || reinforcedHealth<0 || reinforcedHealth>60
            || reinforcedDamage<0 || reinforcedDamage>20 || veteranHealth<0 || veteranHealth>100
            || veteranDamage<0 || veteranDamage>30 || reinforcedExperience<0 || reinforcedExperience>50
            || veteranExperience<0 || veteranExperience>100) throw new IllegalArgumentException("Armor director budgets"); ceilings=Map.copyOf(ceilings); }
    // Uses the default experience values
    public ArmorSpawnConfig(Map<String, Integer> ceilings, int memorySeconds, int recoverySeconds,
                            int veteranPercent, int reinforcedHealth, int reinforcedDamage,
                            int veteranHealth, int veteranDamage) {
        // Fills in the experience bonuses 15 and 30, matching DEFAULT.
        this(ceilings, memorySeconds, recoverySeconds, veteranPercent, reinforcedHealth, reinforcedDamage,
             veteranHealth, veteranDamage, 15, 30);
    }
    /**
     * Weak keys let an entry go once its server is no longer referenced.
     */
    private static final Map<MinecraftServer, Optional<ArmorSpawnConfig>> CACHE = new WeakHashMap<>();
    /**
     * Any exception yields an empty Optional, and the log records only the exception's class name.
     */
    public static Optional<ArmorSpawnConfig> get(MinecraftServer server) { return CACHE.computeIfAbsent(server, s -> { try { Path p = s.getFile("config/forest-spawn-armor.json"); return Optional.of(ProgressBalanceSettings.armor(p)); } catch (Exception bad) { LoggerFactory.getLogger("ForestSpawnDirector").error("Armor variants unavailable; invalid original settings retained ({})", bad.getClass().getSimpleName()); return Optional.empty(); } }); }
    /**
     * Removing the entry makes the next get reread the file.
     */
    public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
