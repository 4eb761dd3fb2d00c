/*
 * Defines the five enemy rarity tiers and chooses one from a weighted roll. Each tier carries a
 * string id, an ability slot count and a test-only attribute budget. CODEC and fromId convert
 * between tiers and their ids, and fromRoll turns a roll in [0, 10000) into a tier using the
 * weights of a RewardBalance.
 */
package dev.braritec.rpg.enemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import dev.braritec.rpg.config.RpgServerConfig;

import java.util.Arrays;
import java.util.Optional;

public enum EnemyRarity {
    COMMON("comun", 0, 3),
    UNCOMMON("poco_comun", 1, 5),
    RARE("raro", 2, 7),
    MYTHIC("mitico", 3, 10),
    LEGENDARY("legendario", 4, 14);

    /**
     * Decoding looks the string up with fromId and returns a DataResult error that names an
     * unknown id. Encoding writes id().
     */
    public static final Codec<EnemyRarity> CODEC = Codec.STRING.comapFlatMap(id -> fromId(id)
            .map(DataResult::success)
            .orElseGet(() -> DataResult.error(() -> "Unknown enemy rarity: " + id)), EnemyRarity::id);

    private final String id;
    private final int abilitySlots;
    private final int testOnlyAttributeBudget;

    EnemyRarity(String id, int abilitySlots, int testOnlyAttributeBudget) {
        this.id = id;
        this.abilitySlots = abilitySlots;
        this.testOnlyAttributeBudget = testOnlyAttributeBudget;
    }

    public String id() {
        return id;
    }

    public int abilitySlots() {
        return abilitySlots;
    }

    public int testOnlyAttributeBudget() {
        return testOnlyAttributeBudget;
    }

    public boolean hasProceduralName() {
        return this == MYTHIC || this == LEGENDARY;
    }

    public boolean hasTitle() {
        return this == LEGENDARY;
    }

    public static Optional<EnemyRarity> fromId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst();
    }

    public static EnemyRarity fromRoll(int roll, boolean legendaryAllowed) {
        return fromRoll(roll, legendaryAllowed, RpgServerConfig.RewardBalance.defaults());
    }

    public static EnemyRarity fromRoll(int roll, boolean legendaryAllowed, RpgServerConfig.RewardBalance balance) {
        if (roll < 0 || roll >= 10_000) {
            throw new IllegalArgumentException("Rarity roll must be in [0, 10000)");
        }
        if (balance == null) {
            throw new IllegalArgumentException("Rarity balance is required");
        }
        // The weights add up into cumulative upper bounds, and a disallowed legendary weight is
        // folded into common. With sample weights 6000, 2500, 1000, 400 and 100 and legendary
        // disallowed, the bounds are 6100, 8600, 9600 and 10000, so a roll of 9700 gives MYTHIC.
        int common = balance.commonWeight() + (legendaryAllowed ? 0 : balance.legendaryWeight());
        int uncommon = common + balance.uncommonWeight();
        int rare = uncommon + balance.rareWeight();
        int mythic = rare + balance.mythicWeight();
        if (roll < common) {
            return COMMON;
        }
        if (roll < uncommon) {
            return UNCOMMON;
        }
        if (roll < rare) {
            return RARE;
        }
        // When legendary is disallowed, every roll at or past the rare bound is MYTHIC, including
        // rolls beyond the weight total.
        if (roll < mythic || !legendaryAllowed) {
            return MYTHIC;
        }
        return LEGENDARY;
    }
}
