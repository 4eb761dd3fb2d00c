/*
 * Defines two fixed brewing recipes whose serializers carry no data. The poison recipe turns an
 * awkward potion plus poisonous potatoes into poison, and the recovery recipe turns a mundane
 * potion plus nether wart into awkward. The recovery flag selects the input potion, reagent,
 * result and reagent count everywhere. exact() accepts only a plain potion of the given type, and
 * the resin crafting recipe reuses it for thick potions.
 */
package dev.braritec.rpg.industry.utility;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.predicates.PotionsPredicate;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.BrewingInput;
import net.minecraft.world.item.crafting.BrewingRecipe;
import net.minecraft.world.item.crafting.PotionIngredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public final class UtilityBrewingRecipe extends BrewingRecipe {
    /**
     * Both codecs are units, so nothing is read from data. Each decode rebuilds the recipe from
     * the fixed flag, and the stream side writes only the constant false.
     */
    public static final RecipeSerializer<BrewingRecipe> POTATO = new RecipeSerializer(MapCodec.unit(() -> new UtilityBrewingRecipe(false)), StreamCodec.unit(false).map(value -> new UtilityBrewingRecipe(false), recipe -> false));
    public static final RecipeSerializer<BrewingRecipe> RECOVERY = new RecipeSerializer(MapCodec.unit(() -> new UtilityBrewingRecipe(true)), StreamCodec.unit(false).map(value -> new UtilityBrewingRecipe(true), recipe -> false));
    private final boolean recovery;
    /**
     * The super arguments describe the ingredients to the base class. The matches methods below
     * also enforce the reagent count.
     */
    public UtilityBrewingRecipe(boolean recovery) { super(PotionIngredient.of(Items.POTION, PotionsPredicate.ofPotion(recovery ? Potions.MUNDANE : Potions.AWKWARD)), PotionIngredient.of(recovery ? Items.NETHER_WART : Items.POISONOUS_POTATO), template(recovery ? Potions.AWKWARD : Potions.POISON)); this.recovery = recovery; }
    public static ItemStackTemplate template(Holder<Potion> type) { return new ItemStackTemplate(Items.POTION, DataComponentPatch.builder().set(DataComponents.POTION_CONTENTS, new PotionContents(type)).build()); }
    public static ItemStack potion(Holder<Potion> type) { ItemStack stack = new ItemStack(Items.POTION); stack.set(DataComponents.POTION_CONTENTS, new PotionContents(type)); return stack; }
    /**
     * Fails for a non-potion item, a potion of another type, or a potion with any custom effect. A
     * stack with no contents falls back to EMPTY, which holds no potion. For example, an awkward
     * potion carrying an extra effect does not count as AWKWARD.
     */
    public static boolean exact(ItemStack stack, Holder<Potion> type) { PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY); return stack.is(Items.POTION) && contents.potion().filter(type::equals).isPresent() && contents.customEffects().isEmpty(); }
    /**
     * Slot 0 holds the bottle and slot 1 the reagent. Poison needs at least 3 potatoes and
     * recovery 1 wart, so 2 potatoes do not match.
     */
    public boolean matches(BrewingInput input) { return exact(input.getItem(0), recovery ? Potions.MUNDANE : Potions.AWKWARD) && input.getItem(1).is(recovery ? Items.NETHER_WART : Items.POISONOUS_POTATO) && input.getItem(1).getCount() >= (recovery ? 1 : 3); }
    public boolean matches(BrewingInput input, Level level) { return matches(input); }
    /**
     * Copying the input bottle keeps its other components, and only the potion contents are
     * overwritten.
     */
    public ItemStack assemble(BrewingInput input) { ItemStack result = input.getItem(0).copyWithCount(1); result.set(DataComponents.POTION_CONTENTS, new PotionContents(recovery ? Potions.AWKWARD : Potions.POISON)); return result; }
    public RecipeSerializer<BrewingRecipe> getSerializer() { return recovery ? RECOVERY : POTATO; }
    /**
     * Matches the minimum reagent count that matches(BrewingInput) checks.
     */
    public int reagentCount() { return recovery ? 1 : 3; }
}
