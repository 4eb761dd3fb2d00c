/*
 * Tracks a meal from the moment a player starts eating to the moment it is consumed, then reshapes
 * the saturation the game granted using diet history, cooking quality and cookware. beginFood
 * snapshots saturation, the food's profile, quality flags and any tinned cookware into the shared
 * PENDING map, keyed by player UUID. finishFood must come after it: it removes that entry, updates
 * diet data and rewrites saturation. It also adds hydration and effects, and shows at most one
 * hint. Entries are discarded when the player leaves or the server stops, and the dieta command
 * reports the stored diet.
 */
package dev.braritec.rpg.nutrition;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.agriculture.AgriculturalQuality;
import dev.braritec.rpg.balance.BalanceCampaignService;
import dev.braritec.rpg.feedback.ContextualFeedbackService;
import dev.braritec.rpg.mineral.FantasyMineralContent;
import dev.braritec.rpg.profession.ProfessionMasteryRules;
import dev.braritec.rpg.profession.ProfessionQuality;
import dev.braritec.rpg.thirst.PlayerThirstService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;

/** Orchestrates meal profiles, diet history, and recipe-specific benefits. */
public final class NutritionService {
    /**
     * One in-flight meal per player, and a second beginFood before finishing overwrites the first.
     */
    private static final Map<UUID, PendingFood> PENDING = new HashMap<>();
    private static boolean initialized;
    private NutritionService() {}

    public static void initialize() {
        // Guards against registering the command and event listeners twice.
        if (initialized) return;
        initialized = true;
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher.register(
                Commands.literal("dieta").executes(context -> show(context.getSource().getPlayerOrException()))));
        // Dropping the entry on leave keeps a half-eaten meal from leaking into a later session.
        ServerPlayerEvents.LEAVE.register(player -> PENDING.remove(player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PENDING.clear());
        BraritecRpgMod.LOGGER.info("Nutricion variada y cocina contextual registradas.");
    }

    public static void beginFood(ServerPlayer player, ItemStack stack) {
        // Saturation is read before the game applies the food, so finishFood can measure the gain.
        // A profile that resolves to null, or a cooking bonus outside 0..1000, makes the
        // PendingFood constructor throw here.
        PENDING.put(player.getUUID(), new PendingFood(player.getFoodData().getSaturationLevel(), NutritionCatalog.profile(stack),
                AgriculturalQuality.isHighQuality(stack), ProfessionQuality.cookingBonus(stack, player),
                stack.is(FantasyMineralContent.TINNED_COOKWARE_FOODS) ? cookware(player) : ItemStack.EMPTY));
    }

    /**
     * Returns false when no beginFood preceded this call, leaving saturation untouched. Example:
     * before 2, after 8 gives a gain of 6, and 50% retained with a multiplier of 1 makes 3. Adding
     * 0.5 variety plus 0.5 high quality gives 2+3+0.5+0.5 = 6, capped at the food level.
     */
    public static boolean finishFood(ServerPlayer player) {
        PendingFood pending = PENDING.remove(player.getUUID());
        if (pending == null) return false;
        DietData previous = NutritionAttachments.get(player);
        DietRules.Outcome outcome = DietRules.consume(previous, pending.profile().groupMask());
        NutritionAttachments.set(player, outcome.updated());
        BalanceCampaignService.recordFood(player);
        FoodData food = player.getFoodData();
        // Clamped so a saturation drop during eating never becomes a negative gain.
        float gained = Math.max(0.0F, food.getSaturationLevel() - pending.saturationBefore());
        float adjustedGain = gained * outcome.saturationRetainedPercent() / 100.0F
                * ProfessionMasteryRules.qualityMultiplier(pending.cookingBonusBasisPoints());
        boolean tinned = !pending.cookware().isEmpty();
        // Capping at the food level keeps saturation from exceeding hunger, and the outer max on
        // the next line keeps it non-negative.
        float adjusted = Math.min(food.getFoodLevel(), pending.saturationBefore() + adjustedGain + outcome.varietyBonus()
                + outcome.preparedMealBonus() + (pending.highQuality() ? 0.5F : 0.0F) + (tinned ? 0.5F : 0.0F));
        food.setSaturation(Math.max(0.0F, adjusted));
        if (tinned) wearCookware(pending.cookware());
        if (pending.profile().extraHydration() > 0) PlayerThirstService.hydrateFromMeal(player, pending.profile().extraHydration());
        applyBenefit(player, pending.profile().benefit());
        // Only the first matching hint is sent, in this order: balanced, fatigue, variety,
        // quality. The balanced hint fires only when the diet was below four groups before this
        // meal.
        if (outcome.balanced() && previous.diversity() < 4) ContextualFeedbackService.hint(player, "nutrition.balanced", 10000L,
                "nutrition.braritec_rpg.balanced");
        else if (outcome.saturationRetainedPercent() < 100) ContextualFeedbackService.hint(player, "nutrition.fatigue", 10000L,
                "nutrition.braritec_rpg.fatigue", outcome.saturationRetainedPercent());
        else if (outcome.varietyBonus() > 0.0F) ContextualFeedbackService.hint(player, "nutrition.variety", 10000L,
                "nutrition.braritec_rpg.variety", outcome.diversity());
        else if (pending.highQuality()) ContextualFeedbackService.hint(player, "nutrition.quality", 10000L,
                "agriculture.braritec_rpg.quality_eaten");
        return true;
    }

    private static ItemStack cookware(ServerPlayer player) {
        // Picks the first unbroken tinned cookware outside the equipment slots, or EMPTY when none
        // exists.
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.is(FantasyMineralContent.TINNED_COOKWARE) && !stack.isBroken()) return stack;
        }
        return ItemStack.EMPTY;
    }
    private static void wearCookware(ItemStack cookware) {
        int next = cookware.getDamageValue() + 1;
        // Example: with max damage 64, a stack at 63 reaches 64 and is removed instead of being
        // damaged.
        if (next >= cookware.getMaxDamage()) cookware.shrink(1); else cookware.setDamageValue(next);
    }

    public static int energyRecoveryBonus(ServerPlayer player) {
        // Grants 1 once diversity reaches 4, the same ceiling shown by the dieta command.
        return NutritionAttachments.get(player).diversity() >= 4 ? 1 : 0;
    }

    private static void applyBenefit(ServerPlayer player, NutritionCatalog.Benefit benefit) {
        switch (benefit) {
            // Durations are in ticks, so 600 is 30 seconds and the haste case's 1200 is 60
            // seconds.
            case WATER_BREATHING -> player.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 600, 0));
            case SPEED -> player.addEffect(new MobEffectInstance(MobEffects.SPEED, 600, 0));
            case HASTE -> player.addEffect(new MobEffectInstance(MobEffects.HASTE, 1200, 0));
            default -> {}
        }
    }

    private static int show(ServerPlayer player) {
        DietData diet = NutritionAttachments.get(player);
        player.sendSystemMessage(Component.translatable("command.braritec_rpg.diet.status",
                diet.diversity(), 4, diet.repetitionStreak(), energyRecoveryBonus(player)));
        // Returning 1 reports the command as successful.
        return 1;
    }

    private record PendingFood(float saturationBefore, NutritionCatalog.Profile profile, boolean highQuality,
            int cookingBonusBasisPoints, ItemStack cookware) {
        private PendingFood {
            // Rejects negative saturation, a missing profile, a bonus outside 0..1000 or a null
            // cookware reference, where EMPTY stands for none.
            if (saturationBefore < 0 || profile == null || cookingBonusBasisPoints < 0 || cookingBonusBasisPoints > 1_000
                    || cookware == null) {
                throw new IllegalArgumentException("Invalid pending food");
            }
        }
    }
}
