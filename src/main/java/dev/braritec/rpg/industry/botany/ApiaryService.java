/*
 * Handles player interactions with hives and region-tagged honey products, and reports each
 * player's regional progress. use returns null when a click does not apply here, and SUCCESS or
 * FAIL when it does. Brushing a hive records its visited-region mask in ApiaryState through
 * register, may award colony evidence, and prints the hive's stats. Tagged honey or honeycomb used
 * on a campfire, crafting table or cartography table glazes food, makes a candle, or seals a
 * signed item, and each path is guarded by allowed. journal shows the same per-player mask as
 * known and unknown lines.
 */
package dev.braritec.rpg.industry.botany;

import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.library.LibraryService;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionWorldLedger;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class ApiaryService {
    public static boolean allowed(ServerPlayer player, BlockPos pos) { return GardenService.allowed(player, pos); }
    /**
     * There is one ApiaryState per server, shared across all levels.
     */
    public static ApiaryState state(ServerPlayer player) { return ApiaryState.get(player.level().getServer()); }
    // A full hive (honey level 5) reports its dominant region, otherwise -1.
    public static int flavour(Level level, BlockPos pos) { return level.getBlockState(pos).getValueOrElse(BeehiveBlock.HONEY_LEVEL, 0) == 5 && level.getBlockEntity(pos) instanceof ApiaryHiveAccess hive ? hive.forest$flavour() : -1; }
    /**
     * Harvested items are tagged only when flavour finds a full, flavoured hive; otherwise
     * presentation returns the stack as is.
     */
    public static ItemStack harvestPresentation(ItemStack stack, Level level, BlockPos pos) { return ApiaryProducts.presentation(stack, flavour(level, pos)); }
    public static void register(ServerPlayer player, int mask) {
        // record returns true only when the mask adds a bit, so this evidence is granted only when
        // a new region is recorded. The message then re-reads the stored mask, so a known mask of
        // 0b0101 reports 2.
        if (state(player).record(player.getUUID(), mask)) { ProfessionEvidence.event(player, Profession.BEEKEEPING, "pollination_maintenance", 4, 1);
            player.sendSystemMessage(ApiaryProducts.text("registered", Integer.bitCount(state(player).known(player.getUUID())))); }
    }
    public static InteractionResult use(ServerPlayer player, ItemStack held, InteractionHand hand, BlockHitResult hit) {
        // Off-hand calls are ignored so that the offhand item can serve as the second ingredient
        // in every branch below.
        if (hand != InteractionHand.MAIN_HAND) return null; BlockPos pos = hit.getBlockPos();
        BlockState state = player.level().getBlockState(pos); ItemStack off = player.getOffhandItem();
        if (held.is(Items.BRUSH) && player.level().getBlockEntity(pos) instanceof BeehiveBlockEntity be && be instanceof ApiaryHiveAccess hive) {
            // Permission is checked before anything is recorded or printed.
            if (!allowed(player, pos)) return InteractionResult.FAIL;
            register(player, hive.forest$visited());
            // Colony evidence needs occupants, at least one visited region, a hive not already
            // flagged, and a ledger entry saying the hive was placed. The flag is set before the
            // event, so each hive grants the evidence only once.
            if (be.getOccupantCount() > 0 && hive.forest$visited() != 0 && !hive.forest$professionColony() && ProfessionWorldLedger.get(player.level().getServer()).placed(player.level(), pos)) {
                hive.forest$professionColony(true); ProfessionEvidence.event(player, Profession.BEEKEEPING, "established_colony", 12, 1); }
            int flavour = flavour(player.level(), pos);
            // Prints the honey level, the number of bees, the count of visited-region bits, and
            // "mixed" whenever flavour is -1.
            player.sendSystemMessage(ApiaryProducts.text("inspect", state.getValue(BeehiveBlock.HONEY_LEVEL), be.getOccupantCount(), Integer.bitCount(hive.forest$visited()), flavour < 0 ? ApiaryProducts.text("mixed") : ApiaryProducts.region(flavour)));
            // Reads the first four batch entries, one per region index.
            int[] batch = hive.forest$batch(); for (int i=0; i<4; i++) player.sendSystemMessage(ApiaryProducts.text("batch", ApiaryProducts.region(i), batch[i]));
            player.sendSystemMessage(ApiaryProducts.text("garden_hint")); return InteractionResult.SUCCESS;
        }
        // Every remaining branch needs a region-tagged honey bottle or honeycomb; untagged items
        // fall through with null.
        int origin = ApiaryProducts.origin(held); if (origin < 0) return null;
        if (held.is(Items.HONEY_BOTTLE) && state.getBlock() instanceof CampfireBlock) {
            if (!allowed(player, pos)) return InteractionResult.FAIL; int servings = ApiaryProducts.servings(off);
            // Help replies return SUCCESS, so a wrong setup uses up the click without changing any
            // items. The campfire must be lit, and the offhand must hold enough of a glazeable,
            // blank food.
            if (!state.getValue(CampfireBlock.LIT) || servings == 0 || off.getCount() < servings || !ArtService.blank(off)) { player.sendSystemMessage(ApiaryProducts.text("cook_help")); return InteractionResult.SUCCESS; }
            // The result is built before the shrinks, while off still holds the food. For example,
            // 6 cookies leave 2 in the offhand and yield 4 glazed cookies.
            ItemStack result = ApiaryProducts.glazed(off.getItem(), origin, servings); held.shrink(1); off.shrink(servings);
            // The emptied honey bottle comes back as a glass bottle.
            BotanyInteractions.give(player, result); BotanyInteractions.give(player, new ItemStack(Items.GLASS_BOTTLE));
            player.sendSystemMessage(ApiaryProducts.text("cooked")); return InteractionResult.SUCCESS;
        }
        if (held.is(Items.HONEYCOMB) && state.is(Blocks.CRAFTING_TABLE)) {
            if (!allowed(player, pos)) return InteractionResult.FAIL;
            if (!off.is(Items.STRING) || !ArtService.blank(off)) { player.sendSystemMessage(ApiaryProducts.text("candle_help")); return InteractionResult.SUCCESS; }
            // One honeycomb and one string make one candle, coloured by the region through
            // ApiaryProducts.candle.
            held.shrink(1); off.shrink(1); ItemStack result = new ItemStack(ApiaryProducts.candle(origin)); result.set(DataComponents.CUSTOM_NAME, ApiaryProducts.text("candle", ApiaryProducts.region(origin)));
            BotanyInteractions.give(player, result); return InteractionResult.SUCCESS;
        }
        if (held.is(Items.HONEYCOMB) && state.is(Blocks.CARTOGRAPHY_TABLE)) {
            if (!allowed(player, pos)) return InteractionResult.FAIL;
            // Only a single signed item can be sealed.
            if (!LibraryService.signed(off) || off.getCount() != 1) { player.sendSystemMessage(ApiaryProducts.text("seal_help")); return InteractionResult.SUCCESS; }
            int previous = off.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getIntOr("forest_apiary_seal", -1);
            // Any stored seal of 0 or more blocks a second seal, so each item carries at most one
            // region seal.
            if (previous >= 0) { player.sendSystemMessage(ApiaryProducts.text("sealed_already")); return InteractionResult.SUCCESS; }
            // A lore already at 30 lines returns FAIL before anything is consumed.
            ArrayList<Component> lines = new ArrayList<>(off.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines()); if (lines.size() >= 30) return InteractionResult.FAIL;
            held.shrink(1); CustomData.update(DataComponents.CUSTOM_DATA, off, tag -> tag.putInt("forest_apiary_seal", origin));
            lines.add(ApiaryProducts.text("seal", ApiaryProducts.region(origin))); off.set(DataComponents.LORE, new ItemLore(lines)); player.sendSystemMessage(ApiaryProducts.text("sealed")); return InteractionResult.SUCCESS;
        }
        return null;
    }
    /**
     * Bit i of the mask marks region i, so 0b1010 shows progress 2 with regions 1 and 3 known.
     */
    public static Component journal(ServerPlayer player) { int mask = state(player).known(player.getUUID()); MutableComponent out = Component.empty().append(ApiaryProducts.text("progress", Integer.bitCount(mask))).append("\n");
        for (int i=0; i<4; i++) out.append(ApiaryProducts.text("entry", ApiaryProducts.region(i), ApiaryProducts.text((mask & 1 << i) != 0 ? "known" : "unknown"))).append("\n"); return out.append(ApiaryProducts.text("garden_hint")); }
    private ApiaryService() {}
}
