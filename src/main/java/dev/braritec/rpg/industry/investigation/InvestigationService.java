/*
 * Static logic for four per-player investigation cases, numbered 0 to 3. kind() ties each case to
 * a place: a brewing stand in an igloo, a cauldron in a swamp hut, desert-well archaeology, or a
 * fence or rail in a mineshaft. A sneaking use of a book accepted by ExcavationService.book starts
 * or resumes a case and opens the menu. The player then collects two clue bits with a spyglass in
 * observe(). After that, one work step is recorded by brewed, prepare, excavated or placed,
 * depending on the kind, and it counts only once both clues are held. conclude() checks
 * everything, charges a book, finishes the case and gives a report book and a souvenir; copy()
 * prints the report again.
 */
package dev.braritec.rpg.industry.investigation;

import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.archaeology.ExcavationState;
import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class InvestigationService {
    public static Component text(String key, Object... args) {
        return Component.translatable("investigation.braritec_rpg." + key, args);
    }

    /**
     * Known vanilla dimension ids get their own text key. Every other dimension shares the "other"
     * key.
     */
    public static Component realm(String dimension) {
        String name = switch (dimension) {
            case "minecraft:overworld" -> "overworld";
            case "minecraft:the_nether" -> "nether";
            case "minecraft:the_end" -> "end";
            default -> "other";
        };
        return text("realm." + name);
    }

    public static InvestigationState state(ServerPlayer player) {
        return InvestigationState.get(player.level().getServer());
    }

    /**
     * 64 is 8 squared, so the player must be within 8 blocks of the block's center.
     * PetService.access must also allow the position.
     */
    public static boolean access(ServerPlayer player, BlockPos pos) {
        return pos.distToCenterSqr(player.position()) <= 64
                && PetService.access(player, pos);
    }

    private static String dimension(ServerPlayer player) {
        return player.level().dimension().identifier().toString();
    }

    /**
     * 2304 is 48 squared. The position must be within 48 blocks of the case's anchor, in the same
     * dimension, and within reach. A null case always fails.
     */
    public static boolean nearby(ServerPlayer player, InvestigationState.Case caseData, BlockPos pos) {
        return caseData != null && caseData.dimension().equals(dimension(player))
                && BlockPos.of(caseData.anchor()).distSqr(pos) <= 2304
                && access(player, pos);
    }

    /**
     * The chunk must be loaded before the structure lookup. The check passes if pos lies inside a
     * piece of any of the named vanilla structures.
     */
    private static boolean structure(ServerPlayer player, BlockPos pos, String... ids) {
        return player.level().hasChunkAt(pos) && player.level().structureManager()
                .getStructureWithPieceAt(pos, holder -> Arrays.stream(ids)
                        .anyMatch(id -> holder.is(ResourceKey.create(Registries.STRUCTURE,
                                Identifier.withDefaultNamespace(id)))))
                .isValid();
    }

    /**
     * Rules are tested in order and the first match wins, giving -1 when none apply. Kind 2 also
     * matches an excavation site of culture 1 that this player has already documented, even
     * without a brushable block.
     */
    public static int kind(ServerPlayer player, BlockPos pos) {
        BlockState blockState = player.level().getBlockState(pos);
        if (blockState.is(Blocks.BREWING_STAND) && structure(player, pos, "igloo")) {
            return 0;
        }
        if (blockState.is(BlockTags.CAULDRONS) && structure(player, pos, "swamp_hut")) {
            return 1;
        }
        if (player.level().getBlockEntity(pos) instanceof BrushableBlockEntity brush
                && ExcavationService.provenance(brush).equals("minecraft:archaeology/desert_well")) {
            return 2;
        }
        ExcavationState.Site old = ExcavationState.get(player.level().getServer()).at(dimension(player), pos);
        if (old != null && old.culture == 1 && old.documented.contains(player.getStringUUID())) {
            return 2;
        }
        if ((blockState.is(BlockTags.FENCES) || blockState.is(BlockTags.RAILS))
                && structure(player, pos, "mineshaft", "mineshaft_mesa")) {
            return 3;
        }
        return -1;
    }

    public static boolean start(ServerPlayer player, BlockPos pos, int kind) {
        // The block must really be a site of the requested kind, so a caller cannot start an
        // arbitrary case.
        if (kind < 0 || kind > 3 || !access(player, pos) || kind(player, pos) != kind) {
            return false;
        }
        if (kind == 2 && ExcavationService.document(player, pos) == null) {
            return false;
        }
        InvestigationState data = state(player);
        InvestigationState.Case previous = data.get(player.getUUID(), kind);
        // A finished case somewhere else, in another dimension or more than 48 blocks away, is
        // archived to make room. If archiving fails, the start fails. A finished case at this site
        // is kept and simply reopened.
        if (previous != null && previous.complete()
                && (!previous.dimension().equals(dimension(player))
                || BlockPos.of(previous.anchor()).distSqr(pos) > 2304)) {
            if (!data.archive(player.getUUID(), kind)) {
                return false;
            }
            previous = null;
        }
        // A new case starts at this position with no clues when there is no case or the unfinished
        // one is far away. In the far-away case its progress is replaced and the player is told it
        // was relocated. A nearby unfinished case is left untouched.
        if (previous == null || !previous.complete()
                && (!previous.dimension().equals(dimension(player))
                || BlockPos.of(previous.anchor()).distSqr(pos) > 2304)) {
            data.put(player.getUUID(), kind, new InvestigationState.Case(
                    dimension(player), pos.asLong(), 0, pos.asLong(), false, false));
            if (previous != null) {
                player.sendSystemMessage(text("relocated"));
            }
        }
        return true;
    }

    public static void open(ServerPlayer player, BlockPos pos, int kind) {
        player.openMenu(new SimpleMenuProvider((id, inv, who) -> new InvestigationMenu(id, inv, player, pos, kind),
                text("title")));
    }

    /**
     * Returning null leaves the interaction to other handling. Off-hand uses are always passed on.
     */
    public static InteractionResult block(ServerPlayer player, ItemStack stack,
            InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND) {
            return null;
        }
        BlockPos pos = hit.getBlockPos();
        if (player.isShiftKeyDown() && ExcavationService.book(stack)) {
            int kind = kind(player, pos);
            // This is not a case site, so the book's normal use continues.
            if (kind < 0) {
                return null;
            }
            if (!start(player, pos, kind)) {
                return InteractionResult.FAIL;
            }
            open(player, pos, kind);
            return InteractionResult.SUCCESS;
        }
        if (stack.is(Items.SPYGLASS) && observe(player, pos)) {
            // For a brushable block, null is returned even when a clue was found, so the normal
            // interaction still runs.
            return player.level().getBlockEntity(pos) instanceof BrushableBlockEntity
                    ? null : InteractionResult.SUCCESS;
        }
        if (stack.is(Items.MUSHROOM_STEW) && prepare(player, pos, stack)) {
            return InteractionResult.SUCCESS;
        }
        return null;
    }

    /**
     * Checks all four cases, so one block can give clues for several cases at once. Finished cases
     * and cases whose anchor is out of range are skipped.
     */
    public static boolean observe(ServerPlayer player, BlockPos pos) {
        if (!access(player, pos)) {
            return false;
        }
        boolean found = false;
        BlockState blockState = player.level().getBlockState(pos);
        InvestigationState data = state(player);
        for (int caseKind = 0; caseKind < 4; caseKind++) {
            InvestigationState.Case caseData = data.get(player.getUUID(), caseKind);
            if (caseData == null || caseData.complete() || !nearby(player, caseData, pos)) {
                continue;
            }
            // Bit 1 is the first clue and bit 2 is the second. 0 means this block is not evidence
            // for the case.
            int bit = 0;
            if (caseKind == 0 && structure(player, pos, "igloo")) {
                if (pos.asLong() == caseData.anchor() && blockState.is(Blocks.BREWING_STAND)) {
                    bit = 1;
                } else if (blockState.is(Blocks.IRON_BARS)) {
                    bit = 2;
                }
            }
            if (caseKind == 1 && structure(player, pos, "swamp_hut")) {
                if (blockState.is(Blocks.POTTED_RED_MUSHROOM)) {
                    bit = 1;
                } else if (pos.asLong() == caseData.anchor() && blockState.is(BlockTags.CAULDRONS)) {
                    bit = 2;
                }
            }
            if (caseKind == 2) {
                // The first clue is the sand at the anchor. The second is sandstone within 6
                // blocks of the anchor (36 is 6 squared) with water close by.
                if (pos.asLong() == caseData.anchor()
                        && (blockState.is(Blocks.SUSPICIOUS_SAND) || blockState.is(Blocks.SAND))) {
                    bit = 1;
                } else if ((blockState.is(Blocks.SANDSTONE) || blockState.is(Blocks.SANDSTONE_SLAB))
                        && BlockPos.of(caseData.anchor()).distSqr(pos) <= 36 && waterNear(player, pos)) {
                    bit = 2;
                }
            }
            if (caseKind == 3 && structure(player, pos, "mineshaft", "mineshaft_mesa")) {
                if (blockState.is(BlockTags.FENCES)) {
                    bit = 1;
                } else if (blockState.is(Blocks.COBWEB) && player.level()
                        .getBlockState(pos.below()).isFaceSturdy(player.level(), pos.below(), Direction.UP)) {
                    bit = 2;
                }
            }
            if (bit != 0) {
                // A new bit is recorded. Seeing the second clue again at a different position
                // before the work is done records it again with the new position, which matters
                // because placed() compares against target.
                if ((caseData.clues() & bit) == 0 || bit == 2 && !caseData.work()
                        && caseData.target() != pos.asLong()) {
                    data.put(player.getUUID(), caseKind, caseData.observe(bit, pos.asLong()));
                }
                // The message is sent even when the clue was already recorded. Bit 1 maps to
                // suffix 0 and bit 2 to suffix 1.
                player.sendSystemMessage(text("clue." + caseKind + "." + (bit == 1 ? 0 : 1)));
                found = true;
            }
        }
        return found;
    }

    private static boolean waterNear(ServerPlayer player, BlockPos pos) {
        // Scans 2 blocks each way horizontally, 2 down and 1 up: 5 by 4 by 5, or 100 positions.
        // Unloaded chunks are skipped.
        for (BlockPos spot : BlockPos.betweenClosed(pos.offset(-2, -2, -2), pos.offset(2, 1, 2))) {
            if (player.level().hasChunkAt(spot) && player.level().getBlockState(spot).is(Blocks.WATER)) {
                return true;
            }
        }
        return false;
    }

    public static boolean ready(ServerPlayer player, int kind, BlockPos pos) {
        InvestigationState.Case caseData = state(player).get(player.getUUID(), kind);
        // nearby() returns false for a null case before complete() is called, so a missing case
        // cannot throw here. clues 3 means both bits are set.
        return nearby(player, caseData, pos) && !caseData.complete() && caseData.clues() == 3;
    }

    public static void brewed(ServerLevel level, BlockPos pos) {
        for (ServerPlayer player : level.players()) {
            // Only the brewing stand at the case's own anchor counts. Every player in the level is
            // checked separately.
            if (ready(player, 0, pos) && state(player).get(player.getUUID(), 0).anchor() == pos.asLong()) {
                state(player).put(player.getUUID(), 0, state(player).get(player.getUUID(), 0).worked());
                player.sendSystemMessage(text("worked.0"));
            }
        }
    }

    public static boolean prepare(ServerPlayer player, BlockPos pos, ItemStack stew) {
        // The stew must be used on the anchor cauldron while it holds water, with both clues
        // found, and ExcavationService.allowed must permit it.
        if (!stew.is(Items.MUSHROOM_STEW) || !ready(player, 1, pos)
                || state(player).get(player.getUUID(), 1).anchor() != pos.asLong()
                || !player.level().getBlockState(pos).is(Blocks.WATER_CAULDRON)
                || !ExcavationService.allowed(player, pos)) {
            return false;
        }
        InvestigationState.Case caseData = state(player).get(player.getUUID(), 1);
        // Checked before anything is consumed, so using the cauldron again costs no stew.
        if (caseData.work()) {
            return false;
        }
        // One stew is taken and its bowl is given back.
        stew.shrink(1);
        BotanyInteractions.give(player, new ItemStack(Items.BOWL));
        state(player).put(player.getUUID(), 1, caseData.worked());
        player.sendSystemMessage(text("worked.1"));
        return true;
    }

    public static void excavated(ServerPlayer player, BlockPos pos, String source) {
        // Only loot from the desert well table dug at the case's own anchor records the work.
        if (!source.equals("minecraft:archaeology/desert_well") || !ready(player, 2, pos)) {
            return;
        }
        InvestigationState.Case caseData = state(player).get(player.getUUID(), 2);
        if (caseData.anchor() != pos.asLong()) {
            return;
        }
        state(player).put(player.getUUID(), 2, caseData.worked());
        player.sendSystemMessage(text("worked.2"));
    }

    public static void placed(ServerPlayer player, BlockPos pos) {
        // A rail must be present at the stored target position, which observe() sets from the
        // second clue.
        if (!ready(player, 3, pos) || !player.level().getBlockState(pos).is(BlockTags.RAILS)) {
            return;
        }
        InvestigationState.Case caseData = state(player).get(player.getUUID(), 3);
        if (caseData.target() != pos.asLong()) {
            return;
        }
        state(player).put(player.getUUID(), 3, caseData.worked());
        player.sendSystemMessage(text("worked.3"));
    }

    public static boolean conclude(ServerPlayer player, int kind, int choice, BlockPos at) {
        if (kind < 0 || kind > 3 || choice < 0 || choice > 2 || !access(player, at)) {
            return false;
        }
        InvestigationState data = state(player);
        InvestigationState.Case caseData = data.get(player.getUUID(), kind);
        if (caseData == null || caseData.complete()) {
            return false;
        }
        // Every failure here shares one message: being out of range, missing a clue, or missing
        // the work step.
        if (!nearby(player, caseData, at) || caseData.clues() != 3 || !caseData.work()) {
            player.sendSystemMessage(text("unfinished"));
            return false;
        }
        // Index of the right answer for each case kind
        int[] correct = {1, 2, 0, 1};
        // For example, case 1 accepts only choice 2, which is slot 22 in the menu.
        if (choice != correct[kind]) {
            player.sendSystemMessage(text("reconsider"));
            return false;
        }
        if (!ArtService.payBlank(player, Map.of(Items.BOOK, 1))) {
            return false;
        }
        // The case is marked finished before rewards are given, so a second conclude fails at the
        // complete() check. The evidence key joins dimension, anchor and kind, so it differs for
        // each site and case.
        data.put(player.getUUID(), kind, caseData.finished());
        ProfessionEvidence.completed(player, Profession.INVESTIGATION, "case_complete",
                caseData.dimension() + ":" + caseData.anchor() + ":" + kind, 60);
        BotanyInteractions.give(player, report(player, kind));
        // Indexed by kind: 0 flower pot, 1 brown candle looked up by id, 2 decorated pot, 3
        // lantern.
        ItemStack souvenir = new ItemStack(new Item[]{Items.FLOWER_POT,
                BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("brown_candle")),
                Items.DECORATED_POT, Items.LANTERN}[kind]);
        souvenir.set(DataComponents.CUSTOM_NAME, text("souvenir." + kind));
        souvenir.set(DataComponents.LORE, new ItemLore(List.of(text("souvenir.help"))));
        BotanyInteractions.give(player, souvenir);
        player.sendSystemMessage(text("complete"));
        return true;
    }

    /**
     * Callers must make sure a case exists, because the anchor is read without a null check. The
     * body holds the title, realm, coordinates, both clues and the ending, split into pages, with
     * the player as author.
     */
    public static ItemStack report(ServerPlayer player, int kind) {
        InvestigationState.Case caseData = state(player).get(player.getUUID(), kind);
        BlockPos pos = BlockPos.of(caseData.anchor());
        String body = LibraryDocuments.plain(player, text("name." + kind)) + "\n"
                + LibraryDocuments.plain(player, realm(caseData.dimension())) + "\n"
                + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + "\n\n"
                + LibraryDocuments.plain(player, text("clue." + kind + ".0")) + "\n\n"
                + LibraryDocuments.plain(player, text("clue." + kind + ".1")) + "\n\n"
                + LibraryDocuments.plain(player, text("ending." + kind));
        return LibraryDocuments.book(LibraryDocuments.plain(player, text("name." + kind)),
                player.getName().getString(), LibraryDocuments.pages(body), 0);
    }

    public static boolean copy(ServerPlayer player, int kind, BlockPos at) {
        InvestigationState.Case caseData = state(player).get(player.getUUID(), kind);
        // Needs a finished case and charges one book for each copy. Checks run in order, so the
        // book is charged only after access and case state pass.
        if (!access(player, at) || caseData == null || !caseData.complete()
                || !ArtService.payBlank(player, Map.of(Items.BOOK, 1))) {
            return false;
        }
        BotanyInteractions.give(player, report(player, kind));
        return true;
    }

    private InvestigationService() {
    }
}
