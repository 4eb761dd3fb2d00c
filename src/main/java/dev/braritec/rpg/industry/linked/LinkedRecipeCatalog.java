/*
 * Turns every retort recipe into a recipe-catalog entry: each input becomes a counted item
 * display, water inputs carry water potion contents, blaze powder is added as the fuel slot, the
 * output shows its count and the copper retort item is the station. The list is rebuilt on every
 * call and returned unmodifiable.
 */
package dev.braritec.rpg.industry.linked;

import dev.braritec.rpg.recipecatalog.CatalogProtocol;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public final class LinkedRecipeCatalog {
  public static List<CatalogProtocol.Entry> entries() {
    List<CatalogProtocol.Entry> result = new ArrayList<>();
    for (LinkedRetortRecipes.Recipe recipe : LinkedRetortRecipes.all()) {
      List<SlotDisplay> ingredients = new ArrayList<>();
      for (LinkedRetortRecipes.Input input : recipe.inputs()) {
        ItemStack stack = new ItemStack(input.item(), input.count());
        if (input.water()) {
          stack.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.WATER));
        }
        ingredients.add(new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(stack)));
      }
      // Fuel is always one blaze powder, the same item the machine menu checks for in slot 3.
      ingredients.add(new SlotDisplay.ItemSlotDisplay(Items.BLAZE_POWDER));
      result.add(new CatalogProtocol.Entry("braritec_rpg:linked_retort/" + recipe.id(),
        3,
        ingredients,
        new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(new ItemStack(recipe.output(), recipe.count()))),
        new SlotDisplay.ItemSlotDisplay(LinkedCatalog.item("copper_retort")),
        2,
        ""));
    }
    return List.copyOf(result);
  }

  private LinkedRecipeCatalog() {}
}
