/*
 * Builds, once per server, an index from item registry ids to the recipe entries that consume or
 * produce each item, and answers paged client queries against it. The constructor walks every
 * recipe in id order and turns each display into an Entry. Brewing and special recipes are
 * expanded by hand, and entries from the mod's own catalogs, mill recipes and profession services
 * are appended afterwards. Every entry passes through add, which resolves its slot displays to
 * items and files the entry under each distinct input and output item id. get caches the result
 * per server until invalidate drops it, and query reads from that cache after checking the
 * player's open menu.
 */
package dev.braritec.rpg.recipecatalog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import dev.braritec.rpg.industry.BenchRules;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.electric.ElectricCatalog;
import dev.braritec.rpg.industry.ferment.MaturationCatalog;
import dev.braritec.rpg.industry.linked.LinkedRecipeCatalog;
import dev.braritec.rpg.industry.mill.MillRecipes;
import dev.braritec.rpg.industry.mill.PressRecipeCatalog;
import dev.braritec.rpg.industry.spell.ScrollCatalog;
import dev.braritec.rpg.industry.spell.SpellCatalog;
import dev.braritec.rpg.industry.textile.TextileCatalog;
import dev.braritec.rpg.industry.turret.RuneCatalog;
import dev.braritec.rpg.industry.utility.UtilityBrewingRecipe;
import dev.braritec.rpg.profession.ProfessionServices;
import dev.braritec.rpg.recipecatalog.CatalogProtocol.Entry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.crafting.BannerDuplicateRecipe;
import net.minecraft.world.item.crafting.BookCloningRecipe;
import net.minecraft.world.item.crafting.BrewingRecipe;
import net.minecraft.world.item.crafting.DecoratedPotRecipe;
import net.minecraft.world.item.crafting.FireworkRocketRecipe;
import net.minecraft.world.item.crafting.FireworkStarFadeRecipe;
import net.minecraft.world.item.crafting.FireworkStarRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.MapExtendingRecipe;
import net.minecraft.world.item.crafting.NormalCraftingRecipe;
import net.minecraft.world.item.crafting.PotionIngredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RepairItemRecipe;
import net.minecraft.world.item.crafting.ShieldDecorationRecipe;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.item.crafting.display.SmithingRecipeDisplay;
import net.minecraft.world.item.crafting.display.StonecutterRecipeDisplay;

/** Server-side recipe graph. */
public final class RecipeCatalog {
    /**
     * Weakly keyed by server, so the map does not by itself keep a stopped server's catalog
     * reachable; after invalidate, the next get rebuilds the whole catalog.
     */
    private static final Map<MinecraftServer, RecipeCatalog> CACHE = new WeakHashMap<>();
    /**
     * Maps an item registry id to the entries that list that item among their inputs. Each list
     * keeps insertion order: sorted recipe-manager entries first, then the catalogs in constructor
     * order.
     */
    private final Map<Integer, List<Entry>> uses = new HashMap<>();
    /**
     * Same layout as uses, but keyed by the item ids an entry's result can resolve to.
     */
    private final Map<Integer, List<Entry>> makes = new HashMap<>();
    /**
     * Ids of recipe-manager recipes that produced at least one entry; entries from the mod
     * catalogs, mill recipes and services are never recorded here or in undescribed.
     */
    private final Set<String> covered = new HashSet<>();
    private final List<String> undescribed = new ArrayList<>();
    private final DynamicOps<JsonElement> ops;

    public static void invalidate(MinecraftServer server) { CACHE.remove(server); }
    /**
     * The first call per server runs the full constructor, which walks every recipe and, for
     * repair recipes, every registered item.
     */
    public static RecipeCatalog get(MinecraftServer server) { return CACHE.computeIfAbsent(server, RecipeCatalog::new); }
    /**
     * true reads uses and false reads makes; an unknown item yields an immutable empty list, while
     * a known item yields the stored list itself.
     */
    public List<Entry> entries(int item, boolean input) { return (input ? uses : makes).getOrDefault(item, List.of()); }
    public Set<String> coveredRecipes() { return Set.copyOf(covered); }
    public List<String> undescribedRecipes() { return List.copyOf(undescribed); }

    /**
     * Returns null when the open menu is not a RecipeBookMenu, when its container id differs from
     * the request, or when the item id is not below the item registry size.
     */
    public static CatalogProtocol.Response query(ServerPlayer player, CatalogProtocol.Request r) {
        if (!(player.containerMenu instanceof RecipeBookMenu) || player.containerMenu.containerId != r.menu()
                || r.item() >= BuiltInRegistries.ITEM.size()) return null;
        var rows = get(player.level().getServer()).entries(r.item(), r.uses());
        // Clamps the page to the last row, so with 4 rows a request for page 9 answers page 3;
        // with no rows the page is 0 and the entry is empty.
        int page = rows.isEmpty() ? 0 : Math.min(r.page(), rows.size() - 1);
        return new CatalogProtocol.Response(r.menu(), r.serial(), r.item(), r.uses(), page, rows.size(),
                rows.isEmpty() ? Optional.empty() : Optional.of(rows.get(page)));
    }

    private RecipeCatalog(MinecraftServer server) {
        // Registry-aware JSON ops let describeSpecial encode recipes and parse ingredients and
        // results that refer to registry entries.
        ops = RegistryOps.create(JsonOps.INSTANCE, server.overworld().registryAccess());
        // Context used by every resolveForStacks call to turn slot displays into concrete stacks.
        var context = SlotDisplayContext.fromLevel(server.overworld());
        // Sorting by identifier string keeps entry order, and so page numbers, the same between
        // builds of the same recipe set.
        for (var holder : server.getRecipeManager().getRecipes().stream()
                .sorted(Comparator.comparing(h -> h.id().identifier().toString())).toList()) {
            var recipe = holder.value();
            String id = holder.id().identifier().toString();
            // Counts the entries made for this recipe and numbers display entries: a recipe "a:b"
            // with two displays yields ids "a:b#0" and "a:b#1".
            int n = 0;
            for (var display : recipe.display()) {
                var slots = inputs(display, recipe);
                // A display with more than nine input slots adds no entry; if all of a recipe's
                // displays are skipped, n stays 0 and the recipe falls through to describeSpecial.
                if (slots.size() > 9) continue;
                // Shaped displays keep their own grid width; every other display is laid out three
                // wide.
                int width = display instanceof ShapedCraftingRecipeDisplay s ? s.width() : 3;
                var result = display.result();
                var station = display.craftingStation();
                int tier = 0;
                // Only displays whose station resolves to a crafting table get a tier: the largest
                // BenchRules.required value over the stacks the result can resolve to, or 0 when
                // there are none.
                if (station.resolveForStacks(context).stream().anyMatch(s -> s.is(Items.CRAFTING_TABLE))) {
                    tier = result.resolveForStacks(context).stream().mapToInt(BenchRules::required).max().orElse(0);
                    // A positive tier swaps the station for the bench whose tier equals it; if no
                    // bench in BENCHES has that tier, orElseThrow aborts the whole build.
                    if (tier > 0) {
                        int required = tier;
                        station = new SlotDisplay.ItemSlotDisplay(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(
                                IndustryCatalog.BENCHES.stream().filter(b -> b.tier() == required).findFirst().orElseThrow().id())));
                    }
                }
                // Duration is in ticks, and integer division by 20 truncates to whole seconds: 200
                // ticks show 10 s and 30 ticks show 1 s.
                String note = display instanceof FurnaceRecipeDisplay f ? "Cocción: " + f.duration() / 20 + " s · necesita combustible" : "";
                // A group with this prefix replaces any furnace note. substring(18) drops exactly
                // the 18-character prefix and the remaining colons become spaces, so
                // "forest_profession:smith:armor" becomes "smith armor".
                if (recipe instanceof NormalCraftingRecipe n0 && n0.group().startsWith("forest_profession:"))
                    note = "Especialización: " + n0.group().substring(18).replace(':', ' ');
                add(new Entry(id + "#" + n++, width, slots, result, station, tier, note), context);
            }
            // Brewing gets one entry with the bare recipe id, no "#" suffix. A utility recipe
            // needing three reagents shows a stack of three poisonous potatoes in place of its
            // reagent.
            if (recipe instanceof BrewingRecipe b) {
                add(new Entry(id, 3, List.of(potion(b.getInput()),
                        b instanceof UtilityBrewingRecipe u && u.reagentCount() == 3
                                ? new SlotDisplay.ItemStackSlotDisplay(new ItemStackTemplate(Items.POISONOUS_POTATO, 3))
                                : potion(b.getReagent())), new SlotDisplay.ItemStackSlotDisplay(b.getOutput()),
                        new SlotDisplay.ItemSlotDisplay(Items.BREWING_STAND), 0,
                        "Alquimia · conserva las condiciones de la mezcla · necesita polvo de blaze"), context);
                // Counting this entry keeps the recipe out of describeSpecial and lets it be
                // recorded as covered.
                n++;
            }
            // Special expansion runs only when neither the displays nor the brewing branch
            // produced an entry.
            if (n == 0) n += describeSpecial(id, recipe, context);
            if (n > 0) covered.add(id); else undescribed.add(id);
        }
        // Catalog entries come after all recipe-manager entries in every list, in this fixed
        // order.
        for (var entry : SpellCatalog.entries(server)) add(entry, context);
        for (var entry : ScrollCatalog.entries(server)) add(entry, context);
        for (var entry : RuneCatalog.entries(server)) add(entry, context);
        for (var entry : TextileCatalog.entries(server)) add(entry, context);
        for (var entry : PressRecipeCatalog.entries(server)) add(entry, context);
        for (var entry : MaturationCatalog.entries(server)) add(entry, context);
        for (var entry : LinkedRecipeCatalog.entries()) add(entry, context);
        for (var recipe : MillRecipes.all()) {
            var ins = new ArrayList<SlotDisplay>();
            // The first mill input always appears with its count; the second appears only when its
            // count is positive.
            ins.add(new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(new ItemStack(recipe.first(), recipe.count()))));
            if (recipe.secondCount() > 0) ins.add(new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(
                    new ItemStack(recipe.second(), recipe.secondCount()))));
            var outs = new ArrayList<SlotDisplay>();
            outs.add(new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(recipe.product())));
            // Outputs form one composite, so the entry is filed under both the product and any
            // non-empty container item.
            if (!recipe.container().isEmpty()) outs.add(new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(recipe.container())));
            add(new Entry("braritec_rpg:milling/" + recipe.id(), 3, ins, new SlotDisplay.Composite(outs),
                    new SlotDisplay.ItemSlotDisplay(ElectricCatalog.item("millstone")),
                    0, "mill:processing"), context);
        }
        for (var service : ProfessionServices.all()) {
            var ins = new ArrayList<SlotDisplay>();
            // Copying into a TreeMap sorts inputs by key, so slot order does not depend on the
            // iteration order of service.inputs().
            for (var stack : new TreeMap<>(service.inputs()).entrySet())
                ins.add(new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(
                        new ItemStack(ProfessionServices.item(stack.getKey()), stack.getValue()))));
            var outs = new ArrayList<SlotDisplay>();
            for (var stack : new TreeMap<>(service.outputs()).entrySet())
                outs.add(new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(
                        new ItemStack(ProfessionServices.item(stack.getKey()), stack.getValue()))));
            // A service with a non-empty document also lists a written book among its outputs, so
            // the entry is filed under that item too.
            if (!service.document().isEmpty()) outs.add(new SlotDisplay.ItemSlotDisplay(Items.WRITTEN_BOOK));
            // The station item is looked up by service.context() in the default namespace; the
            // entry's tier is the service's own tier.
            add(new Entry("braritec_rpg:profession_service/" + service.id(), 3, ins,
                    new SlotDisplay.Composite(outs), new SlotDisplay.ItemSlotDisplay(BuiltInRegistries.ITEM.getValue(
                    Identifier.withDefaultNamespace(service.context()))), service.tier(),
                    "profession:" + service.trade() + ":" + service.level()), context);
        }
    }

    /**
     * The sets deduplicate item ids, so an entry is filed once per item even when several slots or
     * alternatives resolve to the same item; empty stacks are ignored.
     */
    private void add(Entry entry, ContextMap context) {
        var in = new HashSet<Integer>();
        var out = new HashSet<Integer>();
        // Every alternative of every slot counts: a slot accepting any of three plank types files
        // the entry under all three.
        for (var s : entry.inputs()) s.resolveForStacks(context).forEach(i -> { if (!i.isEmpty()) in.add(BuiltInRegistries.ITEM.getId(i.getItem())); });
        entry.result().resolveForStacks(context).forEach(i -> { if (!i.isEmpty()) out.add(BuiltInRegistries.ITEM.getId(i.getItem())); });
        in.forEach(i -> uses.computeIfAbsent(i, id -> new ArrayList<>()).add(entry));
        out.forEach(i -> makes.computeIfAbsent(i, id -> new ArrayList<>()).add(entry));
    }

    /**
     * Known display types supply their slots directly, with smithing ordered template, base,
     * addition; any other display falls back to the recipe's placement ingredients.
     */
    public static List<SlotDisplay> inputs(RecipeDisplay display, Recipe<?> recipe) {
        if (display instanceof ShapedCraftingRecipeDisplay s) return s.ingredients();
        if (display instanceof ShapelessCraftingRecipeDisplay s) return s.ingredients();
        if (display instanceof FurnaceRecipeDisplay f) return List.of(f.ingredient());
        if (display instanceof StonecutterRecipeDisplay s) return List.of(s.input());
        if (display instanceof SmithingRecipeDisplay s) return List.of(s.template(), s.base(), s.addition());
        return recipe.placementInfo().ingredients().stream().map(Ingredient::display).toList();
    }

    /**
     * Without a potion restriction, the plain ingredient display is returned. Otherwise it builds
     * the cross product of items and potions: 3 bottle items times 2 potions give 6 stacks in one
     * composite.
     */
    private static SlotDisplay potion(PotionIngredient ingredient) {
        if (ingredient.potions().isEmpty() || ingredient.potions().get().potions().isEmpty())
            return ingredient.ingredient().display();
        var stacks = new ArrayList<SlotDisplay>();
        ingredient.ingredient().items().forEach(item -> ingredient.potions().get().potions().get().stream()
                .forEach(potion -> {
                    var stack = new ItemStack(item);
                    stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
                    stacks.add(new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(stack)));
                }));
        return new SlotDisplay.Composite(stacks);
    }

    /**
     * Returns how many entries were added; a result of 0 makes the constructor record the recipe
     * as undescribed.
     */
    private int describeSpecial(String id, Recipe<?> recipe, ContextMap context) {
        // Adds one entry per damageable item, showing two copies of that item in and the same item
        // out, with the id suffixed by the item's registry key.
        if (recipe instanceof RepairItemRecipe) {
            int count = 0;
            for (var item : BuiltInRegistries.ITEM) {
                if (!item.getDefaultInstance().isDamageableItem()) continue;
                var damaged = new SlotDisplay.ItemSlotDisplay(item);
                add(new Entry(id + "/" + BuiltInRegistries.ITEM.getKey(item), 3, List.of(damaged, damaged), damaged,
                        new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE), 0,
                        "Dos piezas dañadas iguales · reparación combinada; revisa encantamientos antes de fabricar"), context);
                count++;
            }
            return count;
        }
        // Template and addition are resolved to their first stack only, then the recipe is
        // assembled against each base item; bases whose result is empty are skipped and not
        // counted.
        if (recipe instanceof SmithingRecipe smithing) {
            var template = Ingredient.optionalIngredientToDisplay(smithing.templateIngredient());
            var addition = Ingredient.optionalIngredientToDisplay(smithing.additionIngredient());
            var templateStack = template.resolveForFirstStack(context);
            var additionStack = addition.resolveForFirstStack(context);
            int count = 0;
            for (var base : smithing.baseIngredient().items().toList()) {
                var baseStack = new ItemStack(base);
                var result = smithing.assemble(new SmithingRecipeInput(templateStack, baseStack, additionStack));
                if (result.isEmpty()) continue;
                add(new Entry(id + "/" + BuiltInRegistries.ITEM.getKey(baseStack.getItem()), 3,
                        List.of(template, new SlotDisplay.ItemSlotDisplay(base), addition),
                        new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(result)),
                        new SlotDisplay.ItemSlotDisplay(Items.SMITHING_TABLE), 0,
                        "Mejora de equipo · una sola aplicación; conserva componentes de la pieza base"), context);
                count++;
            }
            return count;
        }
        // The remaining recipe types are encoded to JSON so their fields can be read by name.
        // getOrThrow aborts the build if encoding fails, and getAsJsonObject requires the encoded
        // form to be an object.
        var data = Recipe.DIRECT_CODEC.encodeStart(ops, recipe).getOrThrow().getAsJsonObject();
        if (recipe instanceof DecoratedPotRecipe) {
            var empty = SlotDisplay.Empty.INSTANCE;
            var result = ItemStackTemplate.CODEC.parse(ops, data.get("result")).getOrThrow();
            // Places the four sherd slots in a 3x3 cross: back at index 1, left at 3, right at 5
            // and front at 7, with the corners and centre empty.
            add(new Entry(id, 3, List.of(empty, ingredient(data, "back"), empty, ingredient(data, "left"),
                    empty, ingredient(data, "right"), empty, ingredient(data, "front"), empty),
                    new SlotDisplay.ItemStackSlotDisplay(result), new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE), 0,
                    "Cuatro lados · cada fragmento conserva su motivo; ladrillo para un lado sin motivo"), context);
            return 1;
        }
        if (recipe instanceof MapExtendingRecipe) {
            var paper = ingredient(data, "material");
            var map = ingredient(data, "map");
            // The map sits at the centre, index 4, with eight paper slots around it; the entry's
            // result is the map ingredient's display.
            add(new Entry(id, 3, List.of(paper, paper, paper, paper, map, paper, paper, paper, paper), map,
                    new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE), 0,
                    "Ampliación del mapa · hasta su escala máxima · conserva sus datos"), context);
            return 1;
        }
        if (recipe instanceof BookCloningRecipe)
            return dynamic(id, data, List.of(ingredient(data, "source"), ingredient(data, "material")),
                    "Copia un libro firmado · el original permanece; límite de generaciones", context);
        if (recipe instanceof BannerDuplicateRecipe) {
            var banner = ingredient(data, "banner");
            return dynamic(id, data, List.of(banner, banner),
                    "Un estandarte con patrón y uno vacío del mismo color · el original permanece", context);
        }
        if (recipe instanceof ShieldDecorationRecipe)
            return dynamic(id, data, List.of(ingredient(data, "target"), ingredient(data, "banner")),
                    "Aplica el patrón a un escudo sin decorar · conserva su equipo", context);
        if (recipe instanceof FireworkStarFadeRecipe)
            return dynamic(id, data, List.of(ingredient(data, "target"), ingredient(data, "dye")),
                    "Añade color de desvanecimiento a una estrella · admite varios tintes", context);
        // Each rocket duration from 1 to 3 adds two ids, "/d" with that many fuel slots and
        // "/d/estrella" with a star added, giving six entries in all.
        if (recipe instanceof FireworkRocketRecipe) {
            var shell = ingredient(data, "shell");
            var fuel = ingredient(data, "fuel");
            int count = 0;
            for (int duration = 1; duration <= 3; duration++) {
                var inputs = new ArrayList<SlotDisplay>();
                inputs.add(shell);
                for (int i = 0; i < duration; i++) inputs.add(fuel);
                count += dynamic(id + "/" + duration, data, inputs, "Cohete: duración " + duration
                        + " · estrellas opcionales para explosiones", context);
                inputs.add(ingredient(data, "star"));
                count += dynamic(id + "/" + duration + "/estrella", data, inputs,
                        "Cohete: duración " + duration + " · añade las explosiones de la estrella; admite varias", context);
            }
            return count;
        }
        // One base entry uses fuel and dye, then one entry per addition. Each parses that
        // addition's JSON as one extra ingredient, in shape order followed by trail and twinkle.
        if (recipe instanceof FireworkStarRecipe) {
            var shared = List.of(ingredient(data, "fuel"), ingredient(data, "dye"));
            int count = dynamic(id, data, shared, "Estrella · colores combinables; forma y efectos opcionales", context);
            // LinkedHashMap keeps shapes in the order the encoded JSON lists them, with trail and
            // twinkle appended last.
            var additions = new LinkedHashMap<String, JsonElement>();
            data.getAsJsonObject("shapes").entrySet().forEach(shape -> additions.put(shape.getKey(), shape.getValue()));
            additions.put("trail", data.get("trail"));
            additions.put("twinkle", data.get("twinkle"));
            for (var addition : additions.entrySet()) {
                var inputs = new ArrayList<>(shared);
                inputs.add(Ingredient.CODEC.parse(ops, addition.getValue())
                        .getOrThrow().display());
                count += dynamic(id + "/" + addition.getKey(), data, inputs, "Estrella · una forma como máximo; estela y centelleo combinables", context);
            }
            return count;
        }
        return 0;
    }

    /**
     * Parses the named field of the encoded recipe as an ingredient; getOrThrow aborts the build
     * when the field cannot be parsed.
     */
    private SlotDisplay ingredient(JsonObject data, String key) {
        return Ingredient.CODEC.parse(ops, data.get(key)).getOrThrow().display();
    }

    /**
     * Every dynamic entry reads its result from the "result" field and uses a crafting table,
     * width 3 and tier 0; returning 1 lets callers sum counts directly.
     */
    private int dynamic(String id, JsonObject data, List<SlotDisplay> inputs,
                        String note, ContextMap context) {
        var result = ItemStackTemplate.CODEC.parse(ops, data.get("result")).getOrThrow();
        add(new Entry(id, 3, inputs, new SlotDisplay.ItemStackSlotDisplay(result),
                new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE), 0, note), context);
        return 1;
    }

    /**
     * Throws on every call; catalogs are built only through the server constructor that get uses.
     */
    private RecipeCatalog() {
        throw new UnsupportedOperationException();
    }
}
