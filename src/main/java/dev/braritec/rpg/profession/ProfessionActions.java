/*
 * Turns player actions (breaking and placing blocks, crafting, brewing, enchanting and anvil use)
 * into profession experience events, and sorts blocks and items into professions. Each public hook
 * first checks ProfessionWork.ready() and ProfessionWork.invalid(player), then classifies the
 * block or item by its registry path, tags, components or class, and finally calls
 * ProfessionEvidence.event with a key, base points and a unit count. Per-player counters live in
 * the ProfessionWork activity tag: crafting leftovers under "craft_quantities" and technical-block
 * credits under "installation_credits". Crafting a technical block adds credits there, and placing
 * one spends them. Per-item state lives in the stack's custom data, for potion quality,
 * enchantment history and productive wear.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.industry.CraftedSpawnerItem;
import dev.braritec.rpg.industry.city.GolemCatalog;
import dev.braritec.rpg.industry.city.PlotBuilding;
import dev.braritec.rpg.industry.jewelry.JewelItem;
import dev.braritec.rpg.industry.lapidary.FacetItem;
import dev.braritec.rpg.industry.spell.BoneEffigyItem;
import dev.braritec.rpg.industry.spell.CarmineSealItem;
import dev.braritec.rpg.industry.spell.CountermagicItem;
import dev.braritec.rpg.industry.spell.EchoDecoyItem;
import dev.braritec.rpg.settlement.enchantstudy.StudyService;
import dev.braritec.rpg.storage.StorageChestBlock;

import java.util.ArrayList;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stateless holder of static hooks and classifiers. Callers invoke the hooks, and all state lives
 * in ProfessionWork, the world ledgers and the stacks themselves.
 */
public final class ProfessionActions {

    /**
     * Thin pass-through so every award in this class goes through ProfessionEvidence.event. The
     * returned int is whatever that method returns, and the callers here ignore it.
     */
    public static int event(ServerPlayer player, Profession profession, String key, int basePoints, int units) {
        return ProfessionEvidence.event(player, profession, key, basePoints, units);
    }

    /**
     * Returns only the registry path with the namespace dropped, so an item from any namespace
     * whose path matches an entry in the sets below is classified the same way.
     */
    public static String id(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
    }

    /**
     * Counts as mineable any block whose path ends in "_ore", plus a fixed list of natural stones.
     * The path comes from the block registry, so the namespace is ignored here too.
     */
    public static boolean mining(BlockState state) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return id.endsWith("_ore") || Set.of("stone", "deepslate", "tuff", "andesite", "diorite",
                "granite", "netherrack", "blackstone", "basalt", "end_stone", "ancient_debris", "obsidian",
                "crying_obsidian", "calcite", "dripstone_block").contains(id);
    }

    /**
     * Machines, redstone parts, rails, sensors and storage blocks are technical. This decides both
     * the Engineering classification of crafted block items and whether placing a block spends an
     * installation credit.
     */
    public static boolean technical(BlockState state) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return state.getBlock() instanceof AbstractFurnaceBlock
                || id.equals("electric_support_catapult") || id.equals("electric_siege_ram")
                || id.equals("electric_mooring_ballista") || state.is(BlockTags.RAILS)
                || Set.of("redstone_wire", "repeater", "comparator", "piston", "sticky_piston", "observer",
                        "dispenser", "dropper", "hopper", "daylight_detector", "crafter", "target",
                        "furnace", "blast_furnace", "smoker").contains(id)
                || id.endsWith("_sensor") || id.contains("herding_core") || id.contains("pulse_indicator")
                || state.getBlock() instanceof StorageChestBlock || id.equals("storage_indexer");
    }

    /**
     * Shape classes (stairs, slabs, walls), stone, plank and log tags, or PlotBuilding's own test
     * mark a block as building material. placed() additionally excludes technical blocks from that
     * count.
     */
    public static boolean structural(BlockState state) {
        return state.getBlock() instanceof StairBlock || state.getBlock() instanceof SlabBlock
                || state.getBlock() instanceof WallBlock || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.PLANKS) || state.is(BlockTags.LOGS) || PlotBuilding.structural(state);
    }

    /**
     * The checks run in a fixed order, and each plant branch returns early. Plants therefore never
     * reach the felling, mining or botany awards below, and the playerPlaced guard only applies to
     * the later branches.
     */
    public static void broken(ServerPlayer player, BlockPos pos, BlockState state, ItemStack tool, boolean playerPlaced) {
        if (!ProfessionWork.ready() || ProfessionWork.invalid(player)) {
            return;
        }
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        // Breaking a sapling only tells ProfessionForestry it was removed and never awards points.
        if (state.getBlock() instanceof SaplingBlock) {
            ProfessionForestry.get(player.level()).removed(player.level(), pos);
            return;
        }
        // Breaking an immature crop returns with no award, so only fully grown crops give a
        // harvest event and a bonus roll.
        if (state.getBlock() instanceof CropBlock crop) {
            if (crop.isMaxAge(state)) {
                harvest(player, state, ordinaryCrop(state));
                extraHarvest(player, pos, ordinaryCrop(state));
            }
            return;
        }
        if (state.is(Blocks.NETHER_WART)) {
            // Age 3 is the highest age nether wart reaches, so only ripe wart is credited.
            if (state.getValue(NetherWartBlock.AGE) == 3) {
                event(player, Profession.AGRICULTURE, "harvest:nether_wart", 4, 1);
                extraHarvest(player, pos, Items.NETHER_WART);
            }
            return;
        }
        // These plants earn Agriculture only when the game did not mark them as player placed, so
        // placing a block and breaking it again earns nothing.
        if (Set.of("sugar_cane", "bamboo", "cactus", "kelp", "kelp_plant", "melon",
                "pumpkin", "brown_mushroom", "red_mushroom").contains(id)) {
            if (!playerPlaced) {
                event(player, Profession.AGRICULTURE, "crop:" + id, 4, 1);
                // The bonus drop is the harvested product rather than the block where they differ:
                // melon gives a slice and the kelp body gives kelp. Everything else uses the
                // block's own item.
                Item product = state.is(Blocks.MELON) ? Items.MELON_SLICE
                        : state.is(Blocks.KELP_PLANT) ? Items.KELP
                        : state.getBlock().asItem();
                extraHarvest(player, pos, product);
            }
            return;
        }
        // Past this point every award is for natural blocks only. Player-placed logs, ores and
        // flowers give nothing.
        if (playerPlaced) {
            return;
        }
        if (state.is(BlockTags.LOGS) && tool.is(ItemTags.AXES)) {
            event(player, Profession.WOODWORKING, "felling:" + id, 2, 1);
            ProfessionForestry.get(player.level()).harvested(player, pos);
        } else if (mining(state) && tool.isCorrectToolForDrops(state)) {
            event(player, Profession.MINING, "extract:" + id,
                    id.equals("ancient_debris") || id.contains("resonant") || id.contains("starsteel") || id.contains("ender") ? 8
                            : id.endsWith("_ore") ? 6 : 2, 1);
        } else if (state.is(BlockTags.FLOWERS) || id.equals("moss_block")
                || id.equals("azalea") || id.equals("flowering_azalea")) {
            event(player, Profession.BOTANY, "gather:" + id, 2, 1);
        }
    }

    /**
     * Drops one extra product where the block was broken. The bonus is read as a chance out of
     * 10000: a bonus of 250 succeeds when nextInt(10000) returns 0 to 249, a 2.5% chance. An AIR
     * product never drops.
     */
    public static void extraHarvest(ServerPlayer player, BlockPos pos, Item product) {
        // The agriculture bonus is a chance out of 10000.
        if (product != Items.AIR && ProfessionWork.ready() && !ProfessionWork.invalid(player)
                && player.getRandom().nextInt(10000)
                        < ProfessionWork.bonus(player, Profession.AGRICULTURE)) {
            Block.popResource(player.level(), pos, new ItemStack(product));
        }
    }

    /**
     * Maps the four vanilla crops to their produce. Any other CropBlock gets AIR, which makes
     * extraHarvest skip the bonus drop but still lets harvest() award points.
     */
    public static Item ordinaryCrop(BlockState state) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return switch (id) {
            case "wheat" -> Items.WHEAT;
            case "carrots" -> Items.CARROT;
            case "potatoes" -> Items.POTATO;
            case "beetroots" -> Items.BEETROOT;
            default -> Items.AIR;
        };
    }

    /**
     * Re-checks maturity so it is safe to call from places other than broken(). The discovery
     * record uses the full namespaced id, while the event key uses only the path.
     */
    public static void harvest(ServerPlayer player, BlockState state, Item product) {
        if (!(state.getBlock() instanceof CropBlock crop) || !crop.isMaxAge(state)) {
            return;
        }
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        ProfessionEvidence.discovery(player, Profession.AGRICULTURE, "documented_crop", id);
        event(player, Profession.AGRICULTURE, "harvest:" + BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath(), 4, 1);
    }

    /**
     * Only the readiness check comes before the ledger update. The placement is recorded in
     * ProfessionWorldLedger even for players who then fail the invalid check and receive no
     * awards.
     */
    public static void placed(ServerPlayer player, BlockPos pos, BlockState state) {
        if (!ProfessionWork.ready()) {
            return;
        }
        // A block counts toward building only if it is structural and not technical, so a furnace
        // made of stone does not count.
        boolean building = structural(state) && !technical(state);
        // The ledger returns how many building units this placement completed. That number becomes
        // the unit count of one "net_building" event worth 12 base points.
        int completed = ProfessionWorldLedger.get(player.level().getServer()).place(player, pos, building);
        if (ProfessionWork.invalid(player)) {
            return;
        }
        if (state.getBlock() instanceof SaplingBlock) {
            ProfessionForestry.get(player.level()).planted(player, pos);
        }
        if (completed > 0) {
            event(player, Profession.CONSTRUCTION, "net_building", 12, completed);
        }
        if (technical(state)) {
            // Installing a technical block consumes one credit earned by crafting it.
            CompoundTag activity = ProfessionWork.activity(player).copy();
            CompoundTag credits = activity.getCompoundOrEmpty("installation_credits");
            String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            int remaining = credits.getIntOr(id, 0);
            // With no credit left the block is still placed and ledgered as a building, but
            // nothing is marked installed and no Engineering points are given. Each credit is
            // keyed by the full namespaced block id that crafted() wrote.
            if (remaining > 0) {
                credits.putInt(id, remaining - 1);
                activity.put("installation_credits", credits);
                ProfessionWorldLedger.get(player.level().getServer()).installed(player, pos);
                ProfessionWork.store(player, ProfessionWork.data(player), activity);
                event(player, Profession.ENGINEERING, "installation:" + id, 8, 1);
            }
        }
    }

    /**
     * Lists items whose recipes can be run backwards, such as storage blocks and their ingots or
     * gems. crafted() gives these no credit unless they come out of a furnace or blast furnace.
     */
    public static boolean reversible(ItemStack result) {
        return Set.of("bone", "hay_block", "wheat", "melon", "melon_slice",
                "honeycomb_block", "honeycomb", "raw_iron_block", "raw_gold_block", "raw_copper_block",
                "copper_block", "copper_ingot", "coal", "coal_block", "iron_block", "gold_block",
                "diamond_block", "emerald_block", "netherite_block", "lapis_block", "redstone_block",
                "redstone", "lapis_lazuli", "diamond", "emerald", "netherite_ingot", "raw_iron", "raw_gold",
                "raw_copper").contains(id(result));
    }

    /**
     * Picks the profession a crafted item belongs to. The tests run top to bottom and the first
     * match wins, so the order matters: a wooden sword has a TOOL component and lands in the
     * smithing group, which then returns Woodworking because of its "wooden_" prefix. A null
     * result means no profession, and crafted() gives nothing.
     */
    public static Profession principal(ItemStack result) {
        String id = id(result);
        if (Set.of("electric_support_catapult", "electric_siege_ram", "ram_head_iron",
                "ram_head_netherite", "ram_head_resonant", "electric_mooring_ballista",
                "mooring_bolt").contains(id)) {
            return Profession.ENGINEERING;
        }
        if (result.getItem() instanceof JewelItem || result.getItem() instanceof FacetItem) {
            return Profession.RESONANCE_ARTIFICE;
        }
        if (Set.of("drying_rack", "lined_leather", "ventilated_leather", "spindle_yarn", "woven_fabric", "woven_tunic", "woven_trousers").contains(id)) {
            return Profession.TAILORING;
        }
        if (id.equals("electric_spinning_wheel")) {
            return Profession.WOODWORKING;
        }
        if (result.getItem() instanceof EchoDecoyItem || result.getItem() instanceof CountermagicItem
                || result.getItem() instanceof CarmineSealItem || result.getItem() instanceof BoneEffigyItem) {
            return Profession.ENCHANTING;
        }
        if (id.equals("spell_forge")) {
            return Profession.RESONANCE_ARTIFICE;
        }
        if (id.equals("brush")) {
            return Profession.ARCHAEOLOGY;
        }
        if (id.equals("profession_bandage")) {
            return Profession.MEDICINE;
        }
        if (result.getItem() instanceof CraftedSpawnerItem
                || GolemCatalog.ALL.stream().anyMatch(entry -> entry.item().equals(id))) {
            return Profession.ENGINEERING;
        }
        if (id.equals("bow") || id.equals("crossbow")) {
            return Profession.WOODWORKING;
        }
        // Ingots, nuggets and anything with a tool or equippable component are sorted by material.
        // Wooden items go to Woodworking, leather and wool items to Tailoring, elytra to Aviation
        // and the rest to Smithing.
        if (id.endsWith("_ingot") || id.endsWith("_nugget") || result.has(DataComponents.TOOL)
                || result.has(DataComponents.EQUIPPABLE)) {
            if (id.startsWith("wooden_") || id.equals("bow") || id.equals("crossbow")) {
                return Profession.WOODWORKING;
            }
            if (id.startsWith("leather_") || id.contains("wool") || id.equals("elytra")) {
                return id.equals("elytra") ? Profession.AVIATION : Profession.TAILORING;
            }
            return Profession.SMITHING;
        }
        // Any item with a food component is credited to Cooking, before the alchemy, dye or block
        // checks below can see it.
        if (result.has(DataComponents.FOOD)) {
            return Set.of("glistering_melon_slice", "golden_carrot").contains(id)
                    ? Profession.COOKING : Profession.COOKING;
        }
        if (Set.of("glistering_melon_slice", "blaze_powder", "magma_cream", "fermented_spider_eye").contains(id)) {
            return Profession.ALCHEMY;
        }
        if (id.equals("firework_rocket") || id.equals("firework_star") || id.equals("tnt") || id.endsWith("_tnt")) {
            return Profession.PYROTECHNICS;
        }
        if (id.endsWith("_dye") && !Set.of("white_dye", "black_dye").contains(id)) {
            return Profession.BOTANY;
        }
        if (id.equals("fishing_rod") || id.equals("conduit")) {
            return Profession.FISHING;
        }
        if (id.equals("map") || id.equals("compass") || id.equals("cartographers_atlas")) {
            return Profession.EXPLORATION;
        }
        if (id.equals("beehive") || id.equals("candle") || id.endsWith("_candle") || id.equals("honeycomb_block")) {
            return Profession.BEEKEEPING;
        }
        if (id.equals("bone_meal") || id.equals("hay_block")) {
            return Profession.AGRICULTURE;
        }
        if (id.equals("painting")) {
            return Profession.ARTISTRY;
        }
        if (id.equals("note_block") || id.equals("jukebox")) {
            return Profession.MUSIC;
        }
        if (id.equals("paper") || id.equals("book") || id.equals("writable_book") || id.equals("bookshelf")) {
            return Profession.SCRIBING;
        }
        if (id.equals("saddle") || id.equals("lead") || id.endsWith("_carpet") || id.endsWith("_banner")) {
            return Profession.TAILORING;
        }
        if (id.equals("amethyst_lens")) {
            return Profession.POTTERY;
        }
        if (id.endsWith("_bed")) {
            return Profession.WOODWORKING;
        }
        if (id.contains("pulse") || id.contains("resonan") || id.contains("amethyst_lens")
                || id.contains("copper_clockwork")) {
            return Profession.RESONANCE_ARTIFICE;
        }
        if (id.equals("flower_pot") || id.equals("decorated_pot") || id.equals("glass")
                || id.contains("glass_pane") || id.equals("brick")) {
            return Profession.POTTERY;
        }
        // Block items not named earlier fall back on the block's default state. Technical blocks
        // go to Engineering, wooden planks, stairs, slabs, chests and barrels to Woodworking, and
        // every other block to Construction.
        if (result.getItem() instanceof BlockItem blockItem) {
            var state = blockItem.getBlock().defaultBlockState();
            if (technical(state)) {
                return Profession.ENGINEERING;
            }
            return state.is(BlockTags.PLANKS) || state.is(BlockTags.WOODEN_STAIRS)
                    || state.is(BlockTags.WOODEN_SLABS) || id.equals("chest") || id.equals("barrel")
                            ? Profession.WOODWORKING : Profession.CONSTRUCTION;
        }
        if (id.endsWith("_boat") || id.endsWith("_chest_boat")) {
            return Profession.WOODWORKING;
        }
        // Arrows are the last named case. Any item that matched nothing above returns null.
        return Set.of("arrow", "spectral_arrow", "tipped_arrow").contains(id) ? Profession.WOODWORKING : null;
    }

    /**
     * Base points for one crafting award. Resonance items give 12 for pulse indicators and utility
     * cores and 8 otherwise. Damageable items and pyrotechnics give 8. Listed dishes or any item
     * in the "braritec_rpg" namespace give 8 when classed as Cooking. Everything else gives 4.
     */
    public static int craftXp(ItemStack stack) {
        if (principal(stack) == Profession.RESONANCE_ARTIFICE) {
            return (id(stack).contains("pulse_indicator") || id(stack).contains("utility_core")) ? 12 : 8;
        }
        if (stack.isDamageableItem()) {
            return 8;
        }
        if (principal(stack) == Profession.PYROTECHNICS) {
            return 8;
        }
        if (principal(stack) == Profession.COOKING
                && (Set.of("golden_apple", "golden_carrot", "rabbit_stew", "mushroom_stew", "suspicious_stew",
                "beetroot_soup", "cake", "pumpkin_pie").contains(id(stack))
                || BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals("braritec_rpg"))) {
            return 8;
        }
        return 4;
    }

    // Number of crafted items needed for one award.
    public static int quantum(ItemStack stack) {
        // The order decides which batch size applies: anything ending in "arrow" takes 16 before
        // the other rules are checked.
        String id = id(stack);
        if (id.endsWith("arrow") || id.equals("rail")) {
            return 16;
        }
        if (id.equals("bone_meal") || id.equals("firework_rocket")) {
            return 3;
        }
        if (id.endsWith("_planks")) {
            return 4;
        }
        // Plain Construction or Woodworking blocks award once per 8 crafted. Blocks with a block
        // entity, such as chests, are excluded and award per item.
        if (stack.getItem() instanceof BlockItem blockItem
                && (principal(stack) == Profession.CONSTRUCTION || principal(stack) == Profession.WOODWORKING)
                && !(blockItem.getBlock() instanceof EntityBlock)) {
            return 8;
        }
        return 1;
    }

    /**
     * Calls with a count of zero or less are ignored. count is the number of items produced in
     * this crafting event.
     */
    public static void crafted(ServerPlayer player, ItemStack result, int count) {
        if (!ProfessionWork.ready() || ProfessionWork.invalid(player) || count <= 0) {
            return;
        }
        String id = id(result);
        // Recipes that can be undone or repeated without real work give no credit.
        if ((reversible(result) && !(player.containerMenu instanceof FurnaceMenu)
                && !(player.containerMenu instanceof BlastFurnaceMenu)) || id.endsWith("_nugget")
                || (id.equals("iron_ingot") && !(player.containerMenu instanceof FurnaceMenu)
                && !(player.containerMenu instanceof BlastFurnaceMenu))
                || (id.equals("gold_ingot") && player.containerMenu instanceof AbstractCraftingMenu)
                || id.endsWith("_block") && Set.of("iron_block", "gold_block", "diamond_block",
                "emerald_block", "coal_block", "netherite_block").contains(id)) {
            return;
        }
        // Smelting iron, gold or copper ingots in a furnace or blast furnace overrides the recipe
        // profession with Mining.
        Profession trade = principal(result);
        if ((id.equals("iron_ingot") || id.equals("gold_ingot") || id.equals("copper_ingot"))
                && (player.containerMenu instanceof FurnaceMenu
                || player.containerMenu instanceof BlastFurnaceMenu)) {
            trade = Profession.MINING;
        }
        if (trade == null) {
            return;
        }
        // Cooked results are marked with the player's Cooking bonus before any batching, so every
        // cooked stack carries quality even when this craft produces no award.
        if (trade == Profession.COOKING) {
            ProfessionQuality.markCooked(result, ProfessionWork.bonus(player, trade));
            ProfessionEvidence.discovery(player, trade, "culinary_recipe",
                    BuiltInRegistries.ITEM.getKey(result.getItem()).toString());
        }
        CompoundTag activity = ProfessionWork.activity(player).copy();
        CompoundTag units = activity.getCompoundOrEmpty("craft_quantities");
        String key = BuiltInRegistries.ITEM.getKey(result.getItem()).toString();
        // At most 512 distinct items are tracked. Once full, a new item is neither counted nor
        // awarded, while items already tracked keep counting.
        if (!units.contains(key) && units.size() >= 512) {
            return;
        }
        // The leftover from earlier crafts carries forward. With 3 stored planks and 10 more
        // crafted, accumulated is 13 and the quantum is 4, so awards is 3 and 1 is stored. Each
        // call adds at most 4096 items.
        int accumulated = units.getIntOr(key, 0) + Math.min(count, 4096);
        int quantum = quantum(result);
        int awards = accumulated / quantum;
        units.putInt(key, accumulated % quantum);
        activity.put("craft_quantities", units);
        // Crafting a technical block adds one installation credit per item. The total per block is
        // capped at 4096, and placed() spends these credits.
        if (trade == Profession.ENGINEERING && result.getItem() instanceof BlockItem block
                && technical(block.getBlock().defaultBlockState())) {
            CompoundTag credits = activity.getCompoundOrEmpty("installation_credits");
            credits.putInt(key, Math.min(4096, credits.getIntOr(key, 0) + Math.min(count, 4096)));
            activity.put("installation_credits", credits);
        }
        // The batch counters and credits are saved before the event fires, so they are updated
        // even when awards is zero.
        ProfessionWork.store(player, ProfessionWork.data(player), activity);
        if (awards > 0) {
            event(player, trade, "craft:" + id, craftXp(result), awards);
        }
    }

    /**
     * Awards Alchemy for a brewed potion that has at least one effect and that
     * ProfessionQuality.firstBrewCredit accepts. Effectless potions give nothing.
     */
    public static void brewed(ServerPlayer player, ItemStack result) {
        if (!ProfessionWork.ready() || ProfessionWork.invalid(player)) {
            return;
        }
        PotionContents contents = result.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        ArrayList<MobEffectInstance> effects = new ArrayList<>();
        contents.getAllEffects().forEach(effects::add);
        if (effects.isEmpty() || !ProfessionQuality.firstBrewCredit(result)) {
            return;
        }
        String identity = ProfessionQuality.brewIdentity(result);
        CustomData current = result.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = current.copyTag();
        // The duration scale is only reworked when the stack's stored identity differs from the
        // current brew identity. A potion already processed for this identity keeps its scale,
        // though it can still earn the event below.
        if (!identity.equals(tag.getStringOr("forest_potion_quality_identity", ""))) {
            // Quality bonuses are in basis points; the previous one is removed before applying the new one.
            int bonus = ProfessionWork.bonus(player, Profession.ALCHEMY);
            // The previous bonus is clamped to 0..1000 basis points and divided out to recover the
            // base scale. A stored 500 with a scale of 1.05 gives a base of 1.0.
            int previous = Math.clamp(tag.getIntOr("forest_potion_quality_bp", 0), 0, 1000);
            float scale = result.getOrDefault(DataComponents.POTION_DURATION_SCALE, 1f) / (1f + previous / 10_000f);
            boolean temporary = effects.stream().anyMatch(effect -> effect.getDuration() > 0
                    && !effect.getEffect().value().isInstantaneous());
            // Only potions with a timed, non-instant effect get a bonus, and it never falls below
            // the previous one. With previous 500 and a player bonus of 300 the result is 500,
            // giving 1.05. With a player bonus of 800 the scale becomes 1.08. A potion with only
            // instant effects is set back to its base scale.
            int applied = temporary ? Math.max(previous, bonus) : 0;
            result.set(DataComponents.POTION_DURATION_SCALE, scale * (1f + applied / 10_000f));
            CustomData.update(DataComponents.CUSTOM_DATA, result, writable -> {
                writable.putString("forest_potion_quality_identity", identity);
                writable.putInt("forest_potion_quality_bp", applied);
            });
        }
        boolean advanced = result.is(Items.LINGERING_POTION) || effects.stream().anyMatch(effect -> effect.getAmplifier() > 0);
        event(player, Profession.ALCHEMY, "brew:" + identity, advanced ? 12 : 8, 1);
    }

    /**
     * Counts wear earned by productive work in the stack's custom data. The total is capped at the
     * item's maximum damage, and zero, negative or non-damageable calls do nothing.
     */
    public static void productiveWear(ItemStack stack, int units) {
        if (units <= 0 || !stack.isDamageableItem()) {
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt("forest_profession_productive_wear",
                Math.min(stack.getMaxDamage(), tag.getIntOr("forest_profession_productive_wear", 0) + units)));
    }

    /**
     * Keeps, per enchantment id, the highest level already credited on this stack. Points are
     * given only when some enchantment is above its recorded level, so removing an enchantment and
     * applying it again at the same level earns nothing.
     */
    public static void enchanted(ServerPlayer player, ItemStack result) {
        if (!ProfessionWork.ready() || ProfessionWork.invalid(player)) {
            return;
        }
        CustomData current = result.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = current.copyTag();
        CompoundTag history = tag.getCompoundOrEmpty("forest_profession_enchant_history");
        ItemEnchantments enchants = StudyService.enchants(result);
        boolean newResult = false;
        for (var entry : enchants.entrySet()) {
            String key = entry.getKey().unwrapKey().orElseThrow().identifier().toString();
            int level = entry.getIntValue();
            if (level > history.getIntOr(key, 0)) {
                newResult = true;
                history.putInt(key, level);
            }
        }
        if (!newResult) {
            return;
        }
        // A stack that has the old credited flag but no history has its history filled in now
        // without an award, so it is not credited a second time.
        boolean legacy = tag.getBooleanOr("forest_profession_enchant_credited", false)
                && !tag.contains("forest_profession_enchant_history");
        CustomData.update(DataComponents.CUSTOM_DATA, result, writable -> {
            writable.put("forest_profession_enchant_history", history);
            writable.putBoolean("forest_profession_enchant_credited", true);
        });
        if (!legacy) {
            event(player, Profession.ENCHANTING, "paid_enchantment", 8, 1);
        }
    }

    /**
     * Records the stack's current enchantment levels as already credited, keeping the higher of
     * the stored and present level. It never gives points, so a later enchanted() call only pays
     * for levels above these.
     */
    public static void rememberEnchantments(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag history = tag.getCompoundOrEmpty("forest_profession_enchant_history");
        for (var entry : StudyService.enchants(stack).entrySet()) {
            var enchantment = entry.getKey();
            history.putInt(enchantment.unwrapKey().orElseThrow().identifier().toString(),
                    Math.max(entry.getIntValue(), history.getIntOr(enchantment.unwrapKey().orElseThrow().identifier().toString(), 0)));
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, writable -> {
            writable.put("forest_profession_enchant_history", history);
            writable.putBoolean("forest_profession_enchant_credited", true);
        });
    }

    public static void anvil(ServerPlayer player, ItemStack before, ItemStack result) {
        if (!ProfessionWork.ready() || ProfessionWork.invalid(player) || before.isEmpty() || result.isEmpty()) {
            return;
        }
        // Only repairs of wear gained from productive work are credited.
        int repaired = Math.max(0, before.getDamageValue() - result.getDamageValue());
        // Repaired durability counts only up to the productive wear recorded on the input.
        // Repairing 100 damage on an item with 30 productive wear credits 30.
        int legitimate = Math.min(repaired, before.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getIntOr("forest_profession_productive_wear", 0));
        // Less than 8 credited wear gives no repair award. Points are 4 plus one per 16 wear,
        // capped at 12: 40 wear gives 6, and 128 or more gives 12.
        if (legitimate >= 8) {
            // The credited wear is taken off the result's counter, never going below zero, so the
            // same wear cannot be repaid twice.
            CustomData.update(DataComponents.CUSTOM_DATA, result, tag -> tag.putInt(
                    "forest_profession_productive_wear",
                    Math.max(0, tag.getIntOr("forest_profession_productive_wear", 0) - legitimate)));
            Profession trade = ProfessionBenefits.durabilityTrade(result);
            if (trade != null) {
                event(player, trade, "productive_repair", Math.clamp(4 + legitimate / 16, 4, 12), 1);
            }
        } else if (!StudyService.enchants(before).equals(StudyService.enchants(result))) {
            enchanted(player, result);
        }
    }

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ProfessionActions() {}
}
