/*
 * Hooks the crop scoring into gameplay through three server-side hooks and one growth hook.
 * Sneak-using bone meal on farmland composts the plot. Breaking a mature tracked crop grants bonus
 * produce and records the harvest. The agricultura command reports the soil under the player. A
 * natural growth bonus is installed into the cultivation rules. Every path reads the plot from the
 * server-wide AgricultureState and builds the score from the plot, the current season, the biome's
 * base temperature and a greenhouse check, using the live balance config.
 */
package dev.braritec.rpg.agriculture;

import java.util.Locale;

import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.industry.botany.CultivationProducts;
import dev.braritec.rpg.industry.botany.CultivationRules;
import dev.braritec.rpg.industry.botany.GardenService;
import dev.braritec.rpg.profession.ProfessionMasteryService;
import dev.braritec.rpg.season.SeasonClimateService;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.PitcherCropBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class AgricultureService {
    /**
     * Guards against registering the callbacks twice if initialize is called again.
     */
    private static boolean initialized;

    private AgricultureService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        CultivationRules.installLegacy(AgricultureService::naturalGrowthBonusPercent);
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Cultivation product items (kind non-negative) pass straight through, so this handler
            // never consumes their interaction.
            if (CultivationProducts.kind(player.getItemInHand(hand)) >= 0) {
                return InteractionResult.PASS;
            }
            // The compost path needs every one of these conditions: server side, a server player,
            // sneaking, bone meal in the used hand, and farmland targeted. Anything else passes.
            if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                    && player.isShiftKeyDown()
                    && player.getItemInHand(hand).is(Items.BONE_MEAL)
                    && level.getBlockState(hit.getBlockPos()).is(Blocks.FARMLAND)) {
                if (!GardenService.allowed(serverPlayer, hit.getBlockPos())) {
                    return InteractionResult.FAIL;
                }
                SoilPlot before = plot((ServerLevel) level, hit.getBlockPos());
                // Fertility is capped at 4. A full plot still reports success but keeps the bone
                // meal.
                if (before.fertility() >= 4) {
                    serverPlayer.sendSystemMessage(Component.translatable(
                            "agriculture.braritec_rpg.fertility_full"), true);
                    return InteractionResult.SUCCESS_SERVER;
                }
                // The state is updated before the item is used up, and the returned plot supplies
                // the new fertility shown in the message.
                SoilPlot after = AgricultureState.get(level.getServer())
                        .compost(dimension((ServerLevel) level), hit.getBlockPos(), level.getGameTime());
                // Creative players compost without spending bone meal.
                if (!player.getAbilities().instabuild) {
                    player.getItemInHand(hand).shrink(1);
                }
                serverPlayer.sendSystemMessage(Component.translatable(
                        "agriculture.braritec_rpg.composted",
                        after.fertility(), 4), true);
                ProgressiveHelpService.onMilestone(serverPlayer, HelpMilestone.CROP_OR_COMPOST_INTERACTION);
                ProfessionMasteryService.recordCompost(serverPlayer, hit.getBlockPos());
                return InteractionResult.SUCCESS_SERVER;
            }
            return InteractionResult.PASS;
        });
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            // Creative-mode breaks never grant bonuses or update plot history.
            if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer
                    && !player.getAbilities().instabuild) {
                harvest(serverLevel, serverPlayer, pos, state);
            }
        });
        // The command takes no arguments, and getPlayerOrException rejects non-player sources.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(Commands.literal("agricultura")
                        .executes(context -> inspect(context.getSource().getPlayerOrException()))));
    }

    /**
     * Only growing crops of a known family sitting on farmland get a bonus; mature crops and
     * anything else get 0. The percentage comes from the same score that harvests use.
     */
    public static int naturalGrowthBonusPercent(ServerLevel level, BlockPos cropPos, BlockState state) {
        if (!(state.getBlock() instanceof CropBlock crop) || crop.isMaxAge(state)) {
            return 0;
        }
        CropFamily family = CropFamily.from(state.getBlock());
        BlockPos farmland = cropPos.below();
        if (family == null || !level.getBlockState(farmland).is(Blocks.FARMLAND)) {
            return 0;
        }
        return AgricultureRules.growthBonusPercent(
                score(level, cropPos, farmland, family),
                RpgServerConfigService.current(level.getServer()).agriculture());
    }

    private static void harvest(ServerLevel level, ServerPlayer player, BlockPos cropPos, BlockState state) {
        // Only fully grown crop blocks count, so breaking a young crop neither pays out nor
        // records a harvest.
        boolean mature = state.getBlock() instanceof CropBlock crop
                ? crop.isMaxAge(state)
                : state.is(Blocks.PITCHER_CROP)
                        && state.getValue(PitcherCropBlock.AGE) == PitcherCropBlock.MAX_AGE;
        if (!mature) {
            return;
        }
        CropFamily family = CropFamily.from(state.getBlock());
        Item produce = produce(state.getBlock());
        BlockPos farmland = cropPos.below();
        if (family == null || produce == null || !level.getBlockState(farmland).is(Blocks.FARMLAND)) {
            return;
        }
        int score = score(level, cropPos, farmland, family);
        RpgServerConfig.AgricultureBalance balance = RpgServerConfigService.current(level.getServer()).agriculture();
        int bonus = AgricultureRules.bonusYield(score, balance);
        // Only the bonus items are granted here. Nothing is created when the bonus is 0.
        int total = bonus;
        if (total > 0) {
            ItemStack stack = new ItemStack(produce, total);
            if (AgricultureRules.highQuality(score, balance)) {
                AgriculturalQuality.mark(stack);
            }
            // If the inventory cannot take the whole stack, the stack is dropped at the player
            // instead.
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false, Prediction.SERVER_ONLY);
            }
            player.sendSystemMessage(Component.translatable(
                    AgricultureRules.highQuality(score, balance)
                            ? "agriculture.braritec_rpg.harvest_quality"
                            : "agriculture.braritec_rpg.harvest_bonus", total), true);
            ProgressiveHelpService.onMilestone(player, HelpMilestone.AGRICULTURE_BONUS_EARNED);
        }
        // The harvest is recorded even when no bonus was given. This keeps the rotation history
        // and last family current for every mature harvest.
        AgricultureState.get(level.getServer()).harvest(dimension(level), farmland, family, level.getGameTime());
    }

    private static int inspect(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        // The block below the player is checked first, then the player's own block. This covers
        // standing either on top of farmland or inside its slightly lowered top.
        BlockPos farmland = player.blockPosition().below();
        if (!level.getBlockState(farmland).is(Blocks.FARMLAND)) {
            farmland = player.blockPosition();
            if (!level.getBlockState(farmland).is(Blocks.FARMLAND)) {
                player.sendSystemMessage(Component.translatable("agriculture.braritec_rpg.inspect_none"));
                return 1;
            }
        }
        SoilPlot plot = plot(level, farmland);
        player.sendSystemMessage(Component.translatable("agriculture.braritec_rpg.inspect",
                plot.fertility(),
                4,
                Component.translatable("agriculture.braritec_rpg.family."
                        + plot.lastFamily().name().toLowerCase(Locale.ROOT)),
                isGreenhouse(level, farmland.above())
                        ? Component.translatable("agriculture.braritec_rpg.greenhouse.yes")
                        : Component.translatable("agriculture.braritec_rpg.greenhouse.no")));
        return 1;
    }

    private static int score(
            ServerLevel level,
            BlockPos cropPos,
            BlockPos farmland,
            CropFamily family
    ) {
        return AgricultureRules.score(plot(level, farmland), family,
                SeasonClimateService.snapshot(level).season(),
                level.getBiome(cropPos).value().getBaseTemperature(),
                isGreenhouse(level, cropPos),
                RpgServerConfigService.current(level.getServer()).agriculture());
    }

    private static SoilPlot plot(ServerLevel level, BlockPos farmland) {
        return AgricultureState.get(level.getServer()).plot(dimension(level), farmland);
    }

    private static String dimension(ServerLevel level) {
        // The dimension identifier string is combined with the packed position to key each plot.
        return level.dimension().identifier().toString();
    }

    /**
     * The roof test looks for an impermeable block 2 to 5 blocks above the crop. The walls test
     * checks each horizontal direction at distances 2 and 3, at heights 0 to 2. At least 3 of the
     * 4 sides need a wall. Any unloaded block in either scan makes the result false rather than
     * guessing. For example, a roof 3 blocks up with glass on the north, east and south sides
     * qualifies even if the west side is open.
     */
    public static boolean isGreenhouse(ServerLevel level, BlockPos cropPos) {
        boolean roof = false;
        for (int dy = 2; dy <= 5; dy++) {
            BlockPos check = cropPos.above(dy);
            if (!level.isLoaded(check)) {
                return false;
            }
            if (level.getBlockState(check).is(BlockTags.IMPERMEABLE)) {
                roof = true;
                break;
            }
        }
        if (!roof) {
            return false;
        }
        int sides = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            boolean side = false;
            for (int distance = 2; distance <= 3 && !side; distance++) {
                for (int dy = 0; dy <= 2; dy++) {
                    BlockPos check = cropPos.relative(direction, distance).above(dy);
                    if (!level.isLoaded(check)) {
                        return false;
                    }
                    if (level.getBlockState(check).is(BlockTags.IMPERMEABLE)) {
                        side = true;
                        break;
                    }
                }
            }
            if (side) {
                sides++;
            }
        }
        return sides >= 3;
    }

    /**
     * Returns the item given as bonus produce. The two flower crops give their seed or pod items,
     * and unknown blocks give null, which makes harvest skip them.
     */
    private static Item produce(Block block) {
        if (block == Blocks.WHEAT) {
            return Items.WHEAT;
        }
        if (block == Blocks.CARROTS) {
            return Items.CARROT;
        }
        if (block == Blocks.POTATOES) {
            return Items.POTATO;
        }
        if (block == Blocks.BEETROOTS) {
            return Items.BEETROOT;
        }
        if (block == Blocks.TORCHFLOWER_CROP) {
            return Items.TORCHFLOWER_SEEDS;
        }
        if (block == Blocks.PITCHER_CROP) {
            return Items.PITCHER_POD;
        }
        return null;
    }
}
