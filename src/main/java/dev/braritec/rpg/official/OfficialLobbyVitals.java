/*
 * Snapshot of a player's health, hunger values, energy and thirst, taken with capture and written
 * back with restore. Exhaustion and the food tick timer are read and restored through the
 * OfficialFoodNeedsAccess cast on FoodData, and energy and thirst go through
 * OfficialLobbyService.platform(). CODEC and the compact constructor enforce the same value
 * ranges.
 */
package dev.braritec.rpg.official;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.energy.PlayerEnergyData;
import dev.braritec.rpg.thirst.PlayerThirstData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;

record OfficialLobbyVitals(
        float health,
        int food,
        float saturation,
        float exhaustion,
        int foodTickTimer,
        PlayerEnergyData energy,
        PlayerThirstData thirst
) {
    /**
     * Ranges are health 0.01..1,000,000, food 0..20, saturation 0..20, exhaustion 0..40 and
     * food_timer 0..80, with food_timer defaulting to 0 when missing.
     */
    static final Codec<OfficialLobbyVitals> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.floatRange(0.01F, 1_000_000.0F)
                            .fieldOf("health").forGetter(OfficialLobbyVitals::health),
                    Codec.intRange(0, 20)
                            .fieldOf("food").forGetter(OfficialLobbyVitals::food),
                    Codec.floatRange(0.0F, 20.0F)
                            .fieldOf("saturation")
                            .forGetter(OfficialLobbyVitals::saturation),
                    Codec.floatRange(0.0F, 40.0F)
                            .fieldOf("exhaustion")
                            .forGetter(OfficialLobbyVitals::exhaustion),
                    Codec.intRange(0, 80)
                            .optionalFieldOf("food_timer", 0)
                            .forGetter(OfficialLobbyVitals::foodTickTimer),
                    PlayerEnergyData.CODEC.fieldOf("energy")
                            .forGetter(OfficialLobbyVitals::energy),
                    PlayerThirstData.CODEC.fieldOf("thirst")
                            .forGetter(OfficialLobbyVitals::thirst)
            ).apply(instance, OfficialLobbyVitals::new));

    /**
     * Repeats the codec ranges for directly built snapshots, also rejecting NaN or infinite
     * floats, health of zero or less, and null energy or thirst data.
     */
    OfficialLobbyVitals {
        if (!Float.isFinite(health) || health <= 0.0F || health > 1_000_000.0F
                || food < 0 || food > 20 || !Float.isFinite(saturation)
                || saturation < 0.0F || saturation > 20.0F
                || !Float.isFinite(exhaustion) || exhaustion < 0.0F
                || exhaustion > 40.0F
                || foodTickTimer < 0 || foodTickTimer > 80
                || energy == null || thirst == null) {
            throw new IllegalArgumentException("Invalid Survival lobby snapshot");
        }
    }

    /**
     * Health is raised to at least 0.01 so that a player at 0 health still produces a snapshot the
     * constructor accepts, for example 0 becomes 0.01.
     */
    static OfficialLobbyVitals capture(ServerPlayer player) {
        FoodData food = player.getFoodData();
        return new OfficialLobbyVitals(
                Math.max(0.01F, player.getHealth()),
                food.getFoodLevel(),
                food.getSaturationLevel(),
                ((OfficialFoodNeedsAccess) food).forestExhaustion(),
                ((OfficialFoodNeedsAccess) food).forestFoodTickTimer(),
                OfficialLobbyService.platform().energy(player),
                OfficialLobbyService.platform().thirst(player)
        );
    }

    void restore(ServerPlayer player) {
        // Saved health is capped at the player's current maximum, so a saved 30 with a maximum of
        // 20 restores 20.
        player.setHealth(Math.min(health, player.getMaxHealth()));
        FoodData currentFood = player.getFoodData();
        currentFood.setFoodLevel(food);
        // Saturation is capped at the restored food level, so food 6 with saved saturation 9.5
        // restores saturation 6.
        currentFood.setSaturation(Math.min(saturation, food));
        ((OfficialFoodNeedsAccess) currentFood).forestRestoreFoodProgress(
                exhaustion,
                foodTickTimer
        );
        OfficialLobbyService.platform().restoreNeeds(player, energy, thirst);
    }
}
