/*
 * Defines the recipe lists for the millstone, spinning wheel and screw press and the rules that
 * match them against a block entity's inputs 0 and 1 and outputs 4 and 5. all builds a list per
 * kind, gated by PressConfig and TextileConfig when a server is given; select picks the first
 * recipe whose inputs are present, fits checks that outputs have room, and complete then moves the
 * items. List order therefore decides which recipe wins.
 */
package dev.braritec.rpg.industry.mill;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.textile.TextileConfig;
import dev.braritec.rpg.profession.Profession;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Recipe definitions for the millstone, spinning wheel and screw press. */
public final class MillRecipes {
  /**
   * One batch: count of first and secondCount of second go in, yield of result and one remainder
   * come out; a secondCount of 0 or AIR marks an absent part.
   */
  public record Recipe(
      String id,
      Item first,
      int count,
      Item second,
      int secondCount,
      Item result,
      int yield,
      Item remainder) {
    /** Main output of one batch. */
    public net.minecraft.world.item.ItemStack product() { return new net.minecraft.world.item.ItemStack(result, yield); }
    /** Leftover container, empty if the recipe has none. */
    public net.minecraft.world.item.ItemStack container() { return remainder == Items.AIR ? net.minecraft.world.item.ItemStack.EMPTY : new net.minecraft.world.item.ItemStack(remainder); }
  }
  private MillRecipes() {}
  public static boolean machine(String kind) {
    return kind.equals("millstone") || kind.equals("spinning_wheel") || kind.equals("screw_press");
  }
  public static Profession profession(String kind) {
    // Any other kind, including unknown ones, maps to cooking.
    return kind.equals("spinning_wheel") ? Profession.TAILORING : kind.equals("screw_press") ? Profession.ENGINEERING : Profession.COOKING;
  }
  public static String workAction(String kind) {
    return kind.equals("spinning_wheel") ? "spinning" : kind.equals("screw_press") ? "pressing" : "milling";
  }
  public static List<Recipe> all() { return all("millstone"); }
  public static List<Recipe> all(String kind) { return all(kind, TextileConfig.DEFAULT); }
  public static List<Recipe> all(MinecraftServer server, String kind) {
    // A missing or disabled config yields an empty list, so select returns null for that machine.
    if (kind.equals("screw_press")) return PressConfig.get(server).filter(PressConfig::enabled).map(MillRecipes::pressing).orElse(List.of());
    // The millstone ignores server config and always uses the built-in list.
    return kind.equals("spinning_wheel") ? TextileConfig.get(server).filter(TextileConfig::enabled).map(c -> all(kind, c)).orElse(List.of()) : all(kind);
  }
  public static boolean available(ElectricBlockEntity be) {
    // The millstone is always available; the other two need an enabled config.
    if (be.kind().equals("screw_press")) return PressConfig.get(be.getLevel().getServer()).filter(PressConfig::enabled).isPresent();
    return !be.kind().equals("spinning_wheel") || TextileConfig.get(be.getLevel().getServer()).filter(TextileConfig::enabled).isPresent();
  }
  private static List<Recipe> pressing(PressConfig cfg) {
    // One recipe per seed, id briquette_ plus the seed's registry path, needing cfg.seeds() seeds
    // and cfg.kelp() dried kelp for one pressed briquette.
    return PressCatalog.SEEDS.stream().map(seed -> new Recipe("briquette_" + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(seed).getPath(), seed, cfg.seeds(), Items.DRIED_KELP, cfg.kelp(), MillCatalog.item("pressed_briquette"), 1, Items.AIR)).toList();
  }
  private static List<Recipe> all(String kind, TextileConfig cfg) {
    if (kind.equals("screw_press")) return pressing(PressConfig.DEFAULT);
    if (kind.equals("spinning_wheel")) {
      java.util.ArrayList<Recipe> out = new java.util.ArrayList<>();
      // Every dye color of wool spins one block into woolYield yarn.
      for (DyeColor color : DyeColor.values()) out.add(new Recipe("yarn_" + color.getSerializedName(), Items.WOOL.pick(color), 1, Items.AIR, 0, MillCatalog.item("spindle_yarn"), cfg.woolYield(), Items.AIR));
      out.add(new Recipe("yarn_string", Items.STRING, cfg.stringCost(), Items.AIR, 0, MillCatalog.item("spindle_yarn"), 1, Items.AIR));
      out.add(new Recipe("woven_fabric", MillCatalog.item("spindle_yarn"), cfg.fabricYarn(), Items.AIR, 0, MillCatalog.item("woven_fabric"), 1, Items.AIR));
      return java.util.List.copyOf(out);
    }
    // Dough takes 3 flour and a water bucket, makes 3 dough and leaves an empty bucket for slot 5;
    // unknown kinds get no recipes.
    return kind.equals("millstone") ? List.of(
        new Recipe("flour", Items.WHEAT, 3, Items.AIR, 0, MillCatalog.item("flour"), 3, Items.AIR),
        new Recipe("dough", MillCatalog.item("flour"), 3, Items.WATER_BUCKET, 1, MillCatalog.item("dough"), 3, Items.BUCKET)) : List.of();
  }
  private static boolean ingredient(ItemStack s, Item item, int count) {
    // A count of 0 demands an empty slot, so single-input recipes fail while slot 1 holds
    // anything; stacks with component patches never match.
    return count == 0 ? s.isEmpty() : s.is(item) && s.getCount() >= count && s.getComponentsPatch().isEmpty();
  }
  public static String blocked(ElectricBlockEntity be) {
    // Explains a missing recipe: component_input when either input carries components, which
    // ingredient rejects.
    return be.getItem(0).getComponentsPatch().isEmpty() && be.getItem(1).getComponentsPatch().isEmpty()
        ? "ingredients" : "component_input";
  }
  public static Recipe select(ElectricBlockEntity be) {
    // First match in list order wins; null when nothing matches.
    for (Recipe r : all(be.getLevel().getServer(), be.kind()))
      if (ingredient(be.getItem(0), r.first(), r.count()) && ingredient(be.getItem(1), r.second(), r.secondCount())) return r;
    return null;
  }
  private static boolean fits(ItemStack existing, ItemStack product) {
    // An empty product or empty slot always fits; otherwise 62 items with stack limit 64 plus 3
    // gives 65, so the batch does not fit.
    return product.isEmpty() || existing.isEmpty()
        || ItemStack.isSameItemSameComponents(existing, product)
            && existing.getCount() + product.getCount() <= existing.getMaxStackSize();
  }
  public static boolean fits(ElectricBlockEntity be, Recipe recipe) {
    return fits(be.getItem(4), recipe.product()) && fits(be.getItem(5), recipe.container());
  }
  public static boolean accepts(int slot, ItemStack stack) { return accepts("millstone", slot, stack); }
  public static boolean accepts(String kind, int slot, ItemStack stack) {
    // Built from the default-config lists, so an item is accepted even while the server config
    // disables its machine.
    return !stack.isEmpty() && all(kind).stream().anyMatch(r -> slot == 0 && stack.is(r.first())
        || slot == 1 && r.secondCount() > 0 && stack.is(r.second()));
  }
  /** Consumes one batch of inputs and stores the outputs in slots 4 and 5. */
  public static void complete(ElectricBlockEntity be, Recipe recipe) {
    // Checks neither ingredients nor room; put grows outputs without a cap, so select and fits
    // must hold first.
    be.getItem(0).shrink(recipe.count());
    if (recipe.secondCount() > 0) be.getItem(1).shrink(recipe.secondCount());
    put(be, 4, recipe.product());
    put(be, 5, recipe.container());
  }
  private static void put(ElectricBlockEntity be, int slot, ItemStack product) {
    if (product.isEmpty()) return;
    // product comes fresh from product() or container(), so it is stored directly.
    if (be.getItem(slot).isEmpty()) be.setItem(slot, product);
    else be.getItem(slot).grow(product.getCount());
  }
}
