/*
 * Raises the grade of potions and tipped arrows at an anvil, using glowstone dust. quote checks
 * the player, the location, the items and the effects, prices one step up from the current grade,
 * and calls composed to build the result. composed rebuilds the potion contents one grade at a
 * time, stepping up each effect's amplifier and duration.
 */
package dev.braritec.rpg.enchanting;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.mastery.MasterPreparations;
import dev.braritec.rpg.industry.mastery.RunicArtRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;

public final class PreparationGrades {
    public static ItemStack composed(ItemStack source, int targetGrade) {
        PotionContents contents = source.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        ArrayList<MobEffectInstance> effects = new ArrayList<>();
        contents.getAllEffects().forEach(effects::add);
        if (effects.isEmpty()) return ItemStack.EMPTY;
        // The grade is the highest amplifier plus one, so a potion whose strongest effect is Speed
        // II is grade 2.
        int initial = effects.stream().mapToInt(e -> e.getAmplifier() + 1).max().orElse(1);
        if (initial > 50) return ItemStack.EMPTY;
        // The target is kept between the current grade and 50. A target at or below the current
        // grade takes no steps, but the result still loses its base potion.
        targetGrade = Math.clamp(targetGrade, initial, 50);
        for (int old = initial; old < targetGrade; old++) {
            int next = old + 1;
            List<MobEffectInstance> prior = List.copyOf(effects);
            effects.clear();
            for (MobEffectInstance e : prior) {
                // Each step raises every amplifier by one, up to 49. Non-instant durations scale
                // by (1 + 0.02·next) / (1 + 0.02·old), capped at 192000 ticks. Example: 3600 ticks
                // going from grade 2 to 3 becomes ceil(3600 × 1.06 / 1.04) = 3670.
                effects.add(new MobEffectInstance(e.getEffect(),
                        e.getEffect().value().isInstantaneous() ? e.getDuration()
                                : (int) Math.min(192000D,
                                Math.ceil(e.getDuration() * (1.0 + next * .02D) / (1.0 + old * .02D))),
                        Math.min(49, e.getAmplifier() + 1), e.isAmbient(), e.isVisible(), e.showIcon()));
            }
        }
        ItemStack result = source.copyWithCount(1);
        Optional<String> name = contents.customName()
                .or(() -> contents.potion().map(h -> h.value().name()));
        // The base potion is dropped and its effects are stored as custom effects. The custom
        // color is kept, and the custom name, or else the potion's name, becomes the custom name.
        result.set(DataComponents.POTION_CONTENTS,
                new PotionContents(Optional.empty(), contents.customColor(),
                        List.copyOf(effects), name));
        return result;
    }

    public static boolean operation(ItemStack source, ItemStack reagent) {
        return (source.is(Items.POTION) || source.is(Items.SPLASH_POTION)
                || source.is(Items.LINGERING_POTION) || source.is(Items.TIPPED_ARROW))
                && reagent.is(Items.GLOWSTONE_DUST);
    }

    public static RunicGrades.Quote quote(ServerPlayer player, BlockPos anvil, ItemStack source, ItemStack reagent) {
        // A quote needs a single item, a valid RunicGrades context, the anvil within reach,
        // living-tool access and fortification use rights; otherwise it returns null.
        if (!operation(source, reagent) || source.getCount() != 1 || !RunicGrades.context(player)
                || !player.isWithinBlockInteractionRange(anvil, 0)
                || !LivingTools.access(player, anvil, false)
                || !FortificationHooks.get().use(player, anvil)) return null;
        PotionContents contents = source.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        ArrayList<MobEffectInstance> effects = new ArrayList<>();
        contents.getAllEffects().forEach(effects::add);
        int old = effects.stream().mapToInt(e -> e.getAmplifier() + 1).max().orElse(0);
        // Allows at most four effects, each with a positive, finite duration, and a current grade
        // from 1 up to below RunicGrades.MAX.
        if (effects.isEmpty() || effects.size() > 4 || old < 1 || old >= RunicGrades.MAX || effects.stream()
                .anyMatch(e -> e.getDuration() <= 0 || e.isInfiniteDuration())) return null;
        // Effects outside the minecraft namespace are refused, except this mod's effects whose
        // path matches a MasterPreparations.Kind id.
        if (effects.stream().anyMatch(e -> {
            Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value());
            return !id.getNamespace().equals("minecraft")
                    && (!id.getNamespace().equals("braritec_rpg") || Arrays.stream(MasterPreparations.Kind.values())
                    .noneMatch(k -> k.id.equals(id.getPath())));
        })) return null;
        int grade = old + 1;
        // The glowstone needed rises by one every five grades: grade 4 needs 2 and grade 5 needs
        // 3.
        int amount = 2 + grade / 5;
        // Players with infinite materials skip the reagent, experience and library checks. For
        // other players, grades above 5 also need the required experience level and a library
        // found by RunicGrades.
        if (!player.hasInfiniteMaterials() && (reagent.getCount() < amount || (grade > 5
                && (player.experienceLevel < RunicGrades.requirement(grade)
                || RunicGrades.library(player, anvil, grade) == null)))) return null;
        ItemStack result = composed(source, grade);
        // The fee is promotionBaseFee plus half the new grade rounded up, so grade 7 adds 4. The
        // level cost is 1 up to grade 5.
        return new RunicGrades.Quote(result,
                RunicArtRules.get().promotionBaseFee() + ((grade + 1) / 2),
                amount, grade > 5 ? RunicGrades.requirement(grade) : 1);
    }

    private PreparationGrades() {}
}
