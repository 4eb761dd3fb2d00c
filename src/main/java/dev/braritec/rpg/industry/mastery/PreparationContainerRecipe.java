/*
 * Adds brewing recipes that turn a custom-effect preparation potion into a splash or lingering
 * container. Each Kind names an input bottle, reagent, output bottle and a factor applied to the
 * potion's duration scale. matches() checks both slots and that the bottle's contents are
 * convertible, and assemble() copies the bottle onto the new item and multiplies its duration
 * scale. One serializer per kind rebuilds the recipe from the kind alone, as it carries no other
 * data.
 */
package dev.braritec.rpg.industry.mastery;

import com.mojang.serialization.MapCodec;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.crafting.BrewingInput;
import net.minecraft.world.item.crafting.BrewingRecipe;
import net.minecraft.world.item.crafting.PotionIngredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/** Brewing recipe that turns master preparations into splash or lingering containers. */
public final class PreparationContainerRecipe extends BrewingRecipe {
    /**
     * Lingering takes a splash potion as input, so a lingering container is only reached through
     * the splash step first.
     */
    public enum Kind {
        SPLASH("master_splash", Items.POTION, Items.GUNPOWDER, Items.SPLASH_POTION, 1.0F),
        LINGERING("master_lingering", Items.SPLASH_POTION, Items.DRAGON_BREATH, Items.LINGERING_POTION, 0.25F);

        public final String id;
        public final Item input;
        public final Item reagent;
        public final Item output;
        public final float scale;

        Kind(String id, Item input, Item reagent, Item output, float scale) {
            this.id = id;
            this.input = input;
            this.reagent = reagent;
            this.output = output;
            this.scale = scale;
        }
    }

    public static final Map<Kind, RecipeSerializer<BrewingRecipe>> SERIALIZERS =
            new EnumMap<>(Kind.class);

    static {
        for (Kind kind : Kind.values()) {
            // Unit codecs encode nothing; both the data codec and the network codec rebuild the
            // recipe solely from the captured kind.
            SERIALIZERS.put(kind, new RecipeSerializer<>(
                    MapCodec.unit(() -> new PreparationContainerRecipe(kind)),
                    StreamCodec.unit(false).map(ignored -> new PreparationContainerRecipe(kind), ignored -> false)));
        }
    }

    private final Kind kind;

    public PreparationContainerRecipe(Kind kind) {
        // The template item only serves as the recipe's declared result; the real output is built
        // in assemble() from the actual input.
        super(PotionIngredient.of(kind.input), PotionIngredient.of(kind.reagent),
                MasterPreparations.template(MasterPreparations.Kind.INTERFERENCE, kind.output, 1));
        this.kind = kind;
    }

    public static boolean convertible(ItemStack stack) {
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        // Only bottles with no base potion and one to four custom effects qualify, so ordinary
        // vanilla potions are rejected.
        if (contents.potion().isPresent() || contents.customEffects().isEmpty()
                || contents.customEffects().size() > 4) {
            return false;
        }
        float scale = stack.getOrDefault(DataComponents.POTION_DURATION_SCALE, 1.0F);
        // A non-finite, zero or negative duration scale is refused before it could be multiplied
        // further in assemble().
        if (!Float.isFinite(scale) || scale <= 0.0F) return false;
        for (MobEffectInstance effect : contents.customEffects()) {
            // Amplifiers must lie in 0 to 49, and infinite or non-positive durations are refused.
            if (effect.getAmplifier() < 0 || effect.getAmplifier() > 49
                    || effect.isInfiniteDuration() || effect.getDuration() <= 0) {
                return false;
            }
            Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value());
            // Vanilla effects always pass; mod effects pass only when their path equals the id of
            // a MasterPreparations kind, and any other namespace fails.
            if (!id.getNamespace().equals("minecraft")
                    && (!id.getNamespace().equals("braritec_rpg")
                    || Arrays.stream(MasterPreparations.Kind.values()).noneMatch(k -> k.id.equals(id.getPath())))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Level-free check used by assemble(), so output is only produced when the input still
     * qualifies.
     */
    public boolean matches(BrewingInput input) {
        return input.getItem(0).is(kind.input) && input.getItem(1).is(kind.reagent)
                && convertible(input.getItem(0));
    }

    @Override
    public boolean matches(BrewingInput input, Level level) {
        return matches(input);
    }

    @Override
    public ItemStack assemble(BrewingInput input) {
        // Returns an empty stack instead of throwing when the input no longer qualifies.
        if (!matches(input)) return ItemStack.EMPTY;
        ItemStack source = input.getItem(0);
        // transmuteCopy keeps the source's components, including the effects, on the new item with
        // a count of 1.
        ItemStack output = source.transmuteCopy(kind.output, 1);
        // The scales multiply along the chain, e.g. a scale of 1.0 stays 1.0 after the splash step
        // and becomes 0.25 after the lingering step.
        output.set(DataComponents.POTION_DURATION_SCALE,
                source.getOrDefault(DataComponents.POTION_DURATION_SCALE, 1.0F) * kind.scale);
        return output;
    }

    public RecipeSerializer<BrewingRecipe> getSerializer() {
        return SERIALIZERS.get(kind);
    }
}
