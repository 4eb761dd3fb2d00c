// Stand-in for Minecraft's net.minecraft.world.food.FoodData: a player's food level, saturation and exhaustion.
package net.minecraft.world.food;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int level) {
        this.foodLevel = level;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setSaturation(float level) {
        this.saturationLevel = level;
    }

    public float getExhaustionLevel() {
        return exhaustionLevel;
    }

    public void setExhaustion(float level) {
        this.exhaustionLevel = level;
    }

    public boolean needsFood() {
        return foodLevel < 20;
    }

    /** Food points and a saturation modifier: the saturation gained is nutrition times the modifier, twice. */
    public void eat(int nutrition, float saturationModifier) {
        add(nutrition, nutrition * saturationModifier * 2.0F);
    }

    public void eat(FoodProperties food) {
        add(food.nutrition(), food.saturation());
    }

    private void add(int nutrition, float saturation) {
        foodLevel = Math.max(0, Math.min(foodLevel + nutrition, 20));
        saturationLevel = Math.max(0.0F, Math.min(saturationLevel + saturation, foodLevel));
    }

    public void addExhaustion(float amount) {
        exhaustionLevel = Math.min(exhaustionLevel + amount, 40.0F);
    }

    /** Exhaustion past 4 takes a point of saturation, or of food once saturation is gone (not in peaceful); a fed hurt player heals, at a cost. */
    public void tick(ServerPlayer player) {
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else if (player.level().getDifficulty() != net.minecraft.world.Difficulty.PEACEFUL) foodLevel = Math.max(foodLevel - 1, 0);
        }
        // Only the slow heal every 80 ticks runs here; the game also heals faster from saturation
        // at full food and hurts a starving player, neither done here.
        if (foodLevel >= 18 && player.isHurt()) {
            if (++tickTimer >= 80) {
                player.heal(1.0F);
                addExhaustion(6.0F);
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }

    /**
     * The heal timer is neither read nor written here, though the game saves it as foodTickTimer.
     */
    public void readAdditionalSaveData(ValueInput input) {
        foodLevel = input.getIntOr("foodLevel", 20);
        saturationLevel = input.getFloatOr("foodSaturationLevel", 5.0F);
        exhaustionLevel = input.getFloatOr("foodExhaustionLevel", 0.0F);
    }

    public void addAdditionalSaveData(ValueOutput output) {
        output.putInt("foodLevel", foodLevel);
        output.putFloat("foodSaturationLevel", saturationLevel);
        output.putFloat("foodExhaustionLevel", exhaustionLevel);
    }
}
