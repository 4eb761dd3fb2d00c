/*
 * Implements three shapeless crafting recipes chosen by Kind. RESIN turns a thick potion, two
 * resin clumps and a clay ball into two resin_finish items and hands back a glass bottle. DYE
 * recolours a route tile, and GLOW makes a non-glowing tile glow using a glow ink sac. Matching
 * drops empty cells, then pairs each ingredient index with its own stack through accepts. Tile
 * results are written as block-state properties on the item stack.
 */
package dev.braritec.rpg.industry.utility;

import com.mojang.serialization.MapCodec;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

public final class UtilityCraftRecipe extends CustomRecipe {
    public enum Kind { RESIN, DYE, GLOW }
    /**
     * Filled in the static block below with one unit serializer per kind, so no recipe data is
     * read. Both getSerializer and UtilityContent read from it.
     */
    public static final Map<Kind, RecipeSerializer<UtilityCraftRecipe>> SERIALIZERS = new EnumMap<>(Kind.class);
    static { for (Kind kind : Kind.values()) SERIALIZERS.put(kind, new RecipeSerializer<>(MapCodec.unit(() -> new UtilityCraftRecipe(kind)), StreamCodec.unit(new UtilityCraftRecipe(kind)))); }
    public final Kind kind;
    public UtilityCraftRecipe(Kind kind) { this.kind = kind; }
    @Override public boolean equals(Object other) { return other instanceof UtilityCraftRecipe recipe && recipe.kind == kind; }
    @Override public int hashCode() { return kind.hashCode(); }
    /**
     * Looks the item up in the registry at call time, so it gives the tile and finish items only
     * after they are registered.
     */
    public static Item item(String id) { return BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(id)); }
    /**
     * True only for block items whose block is a ResinRouteTile, which covers every id in
     * ResinRouteTile.IDS.
     */
    public static boolean tile(ItemStack stack) { return stack.getItem() instanceof BlockItem block && block.getBlock() instanceof ResinRouteTile; }

    /**
     * The index is an ingredient position, not a grid cell. For RESIN, 0 is the thick potion, 1
     * and 2 are the resin clumps and 3 is the clay ball. For DYE and GLOW, 0 is the tile and 1 the
     * dye or ink sac. GLOW refuses a tile whose stored glowing value is already "true", and a tile
     * with no BLOCK_STATE counts as not glowing.
     */
    public boolean accepts(int index, ItemStack stack) { return switch (kind) { case RESIN -> switch (index) { case 0 -> UtilityBrewingRecipe.exact(stack, Potions.THICK); case 1,2 -> stack.is(Items.RESIN_CLUMP); case 3 -> stack.is(Items.CLAY_BALL); default -> false; }; case DYE -> index == 0 ? tile(stack) : stack.getItem() instanceof DyeItem && stack.has(DataComponents.DYE); case GLOW -> index == 0 ? tile(stack) && !stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY).properties().getOrDefault("glowing", "false").equals("true") : stack.is(Items.GLOW_INK_SAC); }; }
    /**
     * Uses the same order as accepts. This RESIN potion ingredient admits any potion; the thick
     * requirement is checked only in accepts. The DYE entry lists one dye item per colour.
     */
    public List<Ingredient> ingredients() { return switch (kind) { case RESIN -> List.of(Ingredient.of(Items.POTION), Ingredient.of(Items.RESIN_CLUMP), Ingredient.of(Items.RESIN_CLUMP), Ingredient.of(Items.CLAY_BALL)); case DYE, GLOW -> List.of(Ingredient.of(ResinRouteTile.IDS.stream().map(UtilityCraftRecipe::item).toArray(Item[]::new)), kind == Kind.GLOW ? Ingredient.of(Items.GLOW_INK_SAC) : Ingredient.of(Arrays.stream(DyeColor.values()).map(color -> Items.DYE.pick(color)).toArray(Item[]::new))); }; }
    public PlacementInfo placementInfo() { return PlacementInfo.create(ingredients()); }
    public boolean isSpecial() { return false; }
    public boolean showNotification() { return true; }
    public CraftingBookCategory category() { return CraftingBookCategory.MISC; }
    // Backtracking search that gives every ingredient slot its own distinct stack.
    private boolean assign(List<ItemStack> items, int slot, boolean[] used) { if (slot == items.size()) return true; for (int i = 0; i < items.size(); i++) if (!used[i] && accepts(slot, items.get(i))) { used[i] = true; if (assign(items, slot + 1, used)) return true; used[i] = false; } return false; }
    /**
     * The arrangement does not matter: empty cells are dropped, the stack count must equal the
     * ingredient count, and assign tries each stack at each index. For example, clay, resin, thick
     * potion, resin passes for RESIN.
     */
    public boolean matches(CraftingInput input, Level level) { List<ItemStack> items = input.items().stream().filter(stack -> !stack.isEmpty()).toList(); return items.size() == ingredients().size() && assign(items, 0, new boolean[items.size()]); }
    /**
     * RESIN ignores the grid and always yields two resin_finish. Otherwise the first tile is
     * copied at count 1 and its existing properties are kept. Then either glowing is set to true
     * or color is set to the dye's serialized name, so a dyed glowing tile stays glowing. A dye
     * without a DYE component gives white.
     */
    public ItemStack assemble(CraftingInput input) { if (kind == Kind.RESIN) return new ItemStack(item("resin_finish"), 2); ItemStack result = input.items().stream().filter(UtilityCraftRecipe::tile).findFirst().orElse(ItemStack.EMPTY).copyWithCount(1); if (result.isEmpty()) return result; HashMap<String, String> state = new HashMap<>(result.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY).properties()); if (kind == Kind.GLOW) state.put("glowing", "true"); else input.items().stream().filter(stack -> stack.getItem() instanceof DyeItem).findFirst().ifPresent(stack -> state.put("color", stack.getOrDefault(DataComponents.DYE, DyeColor.WHITE).getSerializedName())); result.set(DataComponents.BLOCK_STATE, new BlockItemStateProperties(state)); return result; }
    /**
     * Only RESIN leaves anything behind: each potion cell becomes a glass bottle. Every other
     * cell, including dyes and ink sacs, is consumed.
     */
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) { NonNullList<ItemStack> result = NonNullList.withSize(input.size(), ItemStack.EMPTY); if (kind == Kind.RESIN) for (int i = 0; i < input.size(); i++) if (input.getItem(i).is(Items.POTION)) result.set(i, new ItemStack(Items.GLASS_BOTTLE)); return result; }
    /**
     * Builds on ingredients() but shows a thick potion in RESIN slot 0 instead of any potion. DYE
     * and GLOW show the first tile id as the result at count 1, and RESIN shows two resin_finish.
     */
    public List<RecipeDisplay> display() { ArrayList<SlotDisplay> inputs = new ArrayList<>(); for (int i = 0; i < ingredients().size(); i++) inputs.add(kind == Kind.RESIN && i == 0 ? new SlotDisplay.ItemStackSlotDisplay(UtilityBrewingRecipe.template(Potions.THICK)) : ingredients().get(i).display()); return List.of(new ShapelessCraftingRecipeDisplay(inputs, new SlotDisplay.ItemStackSlotDisplay(new ItemStackTemplate(kind == Kind.RESIN ? item("resin_finish") : item(ResinRouteTile.IDS.getFirst()), kind == Kind.RESIN ? 2 : 1)), new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE))); }
    public RecipeSerializer<UtilityCraftRecipe> getSerializer() { return SERIALIZERS.get(kind); }
}
