/*
 * Adds nutrition and effect lines to item tooltips through the Fabric tooltip callback.
 * appendFoodTooltip skips menu icon stacks and adds a cookware or cake note. For items with a food
 * component it then adds displayed hunger, saturation and thirst, diet groups, prepared benefit,
 * mineral drink notes, consumable and stew effects, and the cooking quality bonus, in that order.
 * Status effect lines are dropped when their name already appears in the tooltip, so the order of
 * these appends decides which of two matching lines is kept. The decimal, duration and roman
 * helpers format the numbers these lines show.
 */
package dev.braritec.rpg.client.nutrition;

import dev.braritec.rpg.industry.camp.CampMenu;
import dev.braritec.rpg.mineral.FantasyMineralContent;
import dev.braritec.rpg.nutrition.NutritionCatalog;
import dev.braritec.rpg.profession.ProfessionQuality;
import dev.braritec.rpg.settlement.CivicCommunityMenu;
import dev.braritec.rpg.settlement.WanderingMenu;
import dev.braritec.rpg.settlement.brewing.BrewMenu;
import dev.braritec.rpg.settlement.enchantstudy.StudyMenu;
import dev.braritec.rpg.settlement.fletching.FletchingMenu;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.RemoveStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.TeleportRandomlyConsumeEffect;

public final class FoodTooltipClient {
    /**
     * Guards against registering the callback twice if initialize is called again.
     */
    private static boolean initialized;

    private FoodTooltipClient() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ItemTooltipCallback.EVENT.register(FoodTooltipClient::appendFoodTooltip);
    }

    private static void appendFoodTooltip(
            ItemStack stack,
            Item.TooltipContext context,
            TooltipFlag flag,
            List<Component> lines
    ) {
        // Menu icon stacks are display-only and get no food details.
        if (BrewMenu.isIcon(stack)
                || StudyMenu.isIcon(stack)
                || FletchingMenu.isIcon(stack)
                || WanderingMenu.isIcon(stack)
                || CivicCommunityMenu.isIcon(stack)
                || CampMenu.isIcon(stack)) {
            return;
        }
        // Added whether or not the stack is food, before the food check.
        if (stack.is(FantasyMineralContent.TINNED_COOKWARE)) {
            lines.add(Component.translatable(
                    "tooltip.braritec_rpg.mineral.tinned_cookware"
            ).withStyle(ChatFormatting.GRAY));
        }
        var food = stack.get(DataComponents.FOOD);
        if (food == null) {
            // Reached only when the stack has no food component, so a cake gets its own note and
            // nothing else.
            if (stack.is(Items.CAKE)) {
                lines.add(Component.translatable(
                        "tooltip.braritec_rpg.food.cake"
                ).withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        var profile = NutritionCatalog.profile(stack);
        var mineralDrink = stack.is(FantasyMineralContent.ELECTROLYTE_DRINK)
                || stack.is(FantasyMineralContent.PURIFYING_DRAUGHT);
        // Honey bottles and the two mineral drinks show one more hunger than their food component,
        // e.g. nutrition 6 is shown as 7.
        int hunger = food.nutrition() + (stack.is(Items.HONEY_BOTTLE) || mineralDrink ? 1 : 0);
        // The mineral items use fixed thirst values (6, 3, and -1 for the salted ration).
        // Everything else gets 1 plus the profile's extra hydration, plus 3 for a honey bottle,
        // e.g. a honey bottle with no extra hydration shows 4.
        int thirst = stack.is(FantasyMineralContent.ELECTROLYTE_DRINK)
                ? 6
                : stack.is(FantasyMineralContent.PURIFYING_DRAUGHT)
                ? 3
                : stack.is(FantasyMineralContent.SALTED_RATION)
                ? -1
                : 1 + profile.extraHydration() + (stack.is(Items.HONEY_BOTTLE) ? 3 : 0);
        lines.add(Component.translatable(
                "tooltip.braritec_rpg.food.values",
                hunger,
                decimal(food.saturation()),
                thirst
        ).withStyle(ChatFormatting.GRAY));
        // The diet line is added even when the mask is empty, in which case it carries an empty
        // group list.
        lines.add(dietLine(profile.groupMask()));
        appendPreparedBenefit(profile.benefit(), lines);
        if (stack.is(FantasyMineralContent.ELECTROLYTE_DRINK)) {
            lines.add(Component.translatable(
                    "tooltip.braritec_rpg.mineral.electrolyte"
            ).withStyle(ChatFormatting.AQUA));
        }
        if (stack.is(FantasyMineralContent.PURIFYING_DRAUGHT)) {
            lines.add(Component.translatable(
                    "tooltip.braritec_rpg.mineral.purifying"
            ).withStyle(ChatFormatting.GREEN));
        }
        if (stack.is(FantasyMineralContent.SALTED_RATION)) {
            lines.add(Component.translatable(
                    "tooltip.braritec_rpg.mineral.salted_ration"
            ).withStyle(ChatFormatting.GOLD));
        }
        appendConsumableEffects(stack, lines);
        appendSuspiciousStewEffects(stack, lines);
        var bonus = ProfessionQuality.cookingBonus(stack);
        if (bonus > 0) {
            lines.add(Component.translatable(
                    "tooltip.braritec_rpg.food.profession_quality",
                    bonus / 100F
            ).withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * Each bit of the mask is one food group, e.g. mask 5 (1 + 4) renders protein + vegetable.
     */
    private static Component dietLine(int mask) {
        var groups = Component.empty();
        appendGroup(groups, mask, 1, "protein");
        appendGroup(groups, mask, 2, "grain");
        appendGroup(groups, mask, 4, "vegetable");
        appendGroup(groups, mask, 8, "fruit");
        appendGroup(groups, mask, 16, "aquatic");
        appendGroup(groups, mask, 32, "treat");
        return Component.translatable(
                "tooltip.braritec_rpg.food.diet",
                groups
        ).withStyle(ChatFormatting.DARK_GREEN);
    }

    private static void appendGroup(
            MutableComponent target,
            int mask,
            int group,
            String key
    ) {
        if ((mask & group) == 0) {
            return;
        }
        // The separator is chosen from the rendered text so far, so only the first matching group
        // goes in without " + ".
        if (!target.getString().isEmpty()) {
            target.append(Component.literal(" + "));
        }
        target.append(Component.translatable(
                "tooltip.braritec_rpg.food.group." + key
        ));
    }

    private static void appendPreparedBenefit(
            NutritionCatalog.Benefit benefit,
            List<Component> lines
    ) {
        // The switch has no default, so a new Benefit constant fails to compile here until it is
        // mapped.
        var key = switch (benefit) {
            case NONE -> null;
            case WATER_BREATHING -> "water_breathing";
            case SPEED -> "speed";
            case HASTE -> "haste";
        };
        if (key != null) {
            lines.add(Component.translatable(
                    "tooltip.braritec_rpg.food.benefit." + key
            ).withStyle(ChatFormatting.AQUA));
        }
    }

    private static void appendConsumableEffects(
            ItemStack stack,
            List<Component> lines
    ) {
        var consumable = stack.get(DataComponents.CONSUMABLE);
        if (consumable == null) {
            return;
        }
        // Only the three handled consume effect types add lines; any other effect type is ignored.
        for (var effect : consumable.onConsumeEffects()) {
            if (effect instanceof ApplyStatusEffectsConsumeEffect statusEffects) {
                for (var instance : statusEffects.effects()) {
                    appendStatusEffect(
                            instance,
                            statusEffects.probability(),
                            lines
                    );
                }
            } else if (effect instanceof TeleportRandomlyConsumeEffect teleport) {
                // Diameter goes through decimal, so 16.0 shows as "16".
                lines.add(Component.translatable(
                        "tooltip.braritec_rpg.food.teleport",
                        decimal(teleport.diameter())
                ).withStyle(ChatFormatting.LIGHT_PURPLE));
            } else if (effect instanceof RemoveStatusEffectsConsumeEffect removed) {
                for (var status : removed.effects()) {
                    lines.add(Component.translatable(
                            "tooltip.braritec_rpg.food.removes",
                            status.value().getDisplayName()
                    ).withStyle(ChatFormatting.GREEN));
                }
            }
        }
    }

    private static void appendSuspiciousStewEffects(
            ItemStack stack,
            List<Component> lines
    ) {
        var stew = stack.get(DataComponents.SUSPICIOUS_STEW_EFFECTS);
        if (stew == null) {
            return;
        }
        // Stew effects always pass probability 1, so they use the plain status line without a
        // chance.
        for (var entry : stew.effects()) {
            appendStatusEffect(
                    entry.createEffectInstance(),
                    1F,
                    lines
            );
        }
    }

    private static void appendStatusEffect(
            MobEffectInstance effect,
            float probability,
            List<Component> lines
    ) {
        var name = Component.translatable(effect.getDescriptionId());
        if (effect.getAmplifier() > 0) {
            name.append(" " + roman(effect.getAmplifier() + 1));
        }
        // Skip effects whose name already appears in the tooltip.
        var visibleName = name.getString();
        // The search covers every line already in the list, including ones added earlier by other
        // callbacks; blank names skip the check so they are never suppressed.
        if (!visibleName.isBlank()
                && lines.stream().anyMatch(line -> line.getString().contains(visibleName))) {
            return;
        }
        var color = effect.getEffect().value().getCategory()
                == MobEffectCategory.HARMFUL
                ? ChatFormatting.RED
                : ChatFormatting.BLUE;
        // Probabilities at or above 0.9999 count as certain to absorb float error; otherwise the
        // chance is shown as a percentage, e.g. 0.3 shows "30".
        var line = probability >= 0.9999F
                ? Component.translatable(
                "tooltip.braritec_rpg.food.status",
                name,
                duration(effect.getDuration())
        )
                : Component.translatable(
                "tooltip.braritec_rpg.food.status_chance",
                name,
                duration(effect.getDuration()),
                decimal(probability * 100F)
        );
        // Copied before styling so the color goes on a new component instead of the one built
        // above.
        lines.add(line.copy().withStyle(color));
    }

    private static String decimal(float value) {
        // Values within 0.001 of a whole number print as integers (1.9996 gives "2"); others print
        // one decimal with a dot regardless of locale (0.65 gives "0.7" or "0.6" depending on
        // float rounding).
        return Math.abs(value - Math.round(value)) < 0.001F
                ? Integer.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    private static String duration(int ticks) {
        // Negative durations, which Minecraft uses for infinite effects, are shown as the infinity
        // sign.
        if (ticks < 0) {
            return "\u221E";
        }
        // 20 ticks per second; 1810 ticks is 90 s and renders "1:30", while 600 ticks renders "30
        // s".
        var seconds = Math.max(0, ticks / 20);
        return seconds >= 60
                ? String.format(
                Locale.ROOT,
                "%d:%02d",
                seconds / 60,
                seconds % 60
        )
                : seconds + " s";
    }

    private static String roman(int level) {
        // Only levels 2 to 5 get numerals; anything else prints as a plain number, e.g. level 6
        // shows "6".
        return switch (level) {
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> Integer.toString(level);
        };
    }
}
