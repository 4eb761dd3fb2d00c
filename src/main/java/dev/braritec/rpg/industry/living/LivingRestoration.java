/*
 * Handles a brush or book used on a lectern that is the desk of an observed restoration site,
 * opening a menu of three repair tasks plus a certify action. block decides whether the click
 * belongs here, and ready tests one repair position against a per-site block rule. locate reports
 * that position, and finish certifies once all three repairs are ready. A certification is
 * recorded per dimension, site origin and player in LivingRestorationState before the certificate
 * and the profession evidence are given.
 */
package dev.braritec.rpg.industry.living;

import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

/** Lectern menu for checking and certifying restored sites. */
public final class LivingRestoration {
    public static InteractionResult block(ServerPlayer p, ItemStack st,
                                          InteractionHand hand, BlockHitResult hit) {
        // Situation handling runs first, and any non-null result from it ends processing here.
        var priority = LivingSituations.block(p, st, hand, hit);
        if (priority != null) return priority;
        // A fixed copy of the position is what the menu lambdas below capture.
        BlockPos q = hit.getBlockPos().immutable();
        // Only a main-hand brush, book or writable book used on a lectern qualifies; anything else
        // returns null, as do lecterns that turn out not to be a site desk.
        if (hand != InteractionHand.MAIN_HAND
                || !(st.is(Items.BRUSH) || st.is(Items.BOOK)
                || st.is(Items.WRITABLE_BOOK))
                || !p.level().getBlockState(q).is(Blocks.LECTERN))
            return null;
        // Access is checked before the site is observed, so a player without permission gets the
        // message and a failed interaction.
        if (!LivingTools.access(p, q, false)) {
            p.sendOverlayMessage(Component.translatable(
                    "purpose.braritec_rpg.status.reason.permission"));
            return InteractionResult.FAIL;
        }
        var reading = LivingSiteObservation.at(p.level(), q);
        // A pending reading fails with an unobserved status instead of acting on an unknown site.
        if (reading.pending()) {
            p.sendOverlayMessage(ComponentPending());
            return InteractionResult.FAIL;
        }
        LivingSitePiece piece = reading.piece();
        if (piece == null) return null;
        var site = LivingSiteCatalog.get(piece.kind());
        // The lectern must sit exactly at the template position plus the site's desk offset, and
        // other lecterns inside the site fall through with null.
        if (!piece.templatePosition().offset(site.desk()).equals(q))
            return null;
        var actions = new ArrayList<ContextActionMenu.Action>();
        // The index is copied into an effectively final local for the lambda. Each task's on or
        // off help line is evaluated when the menu is built, not live.
        for (int n = 0; n < 3; n++) {
            int index = n;
            actions.add(new ContextActionMenu.Action(Items.MAP,
                    LivingTools.text("site.task." + site.id() + "." + n),
                    LivingTools.text("site.task_help", status(p, piece, n)),
                    () -> locate(p, piece, index)));
        }
        actions.add(new ContextActionMenu.Action(Items.PAPER,
                LivingTools.text("site.certify"),
                LivingTools.text("site.certify_help"),
                () -> finish(p, piece, q)));
        // The menu stays usable only while the player is within interaction range of the desk and
        // still has access.
        ContextActionMenu.open(p, LivingTools.text("site." + site.id()),
                actions, () -> p.isWithinBlockInteractionRange(q, 0.0)
                        && LivingTools.access(p, q, false));
        return InteractionResult.SUCCESS;
    }

    /**
     * Checks repair n, from 0 to 2, at the template position plus the site's nth repair offset.
     */
    private static boolean ready(ServerPlayer p, LivingSitePiece piece,
                                 int n) {
        var site = LivingSiteCatalog.get(piece.kind());
        BlockPos q = piece.templatePosition()
                .offset(site.repairs().get(n));
        // A position in an unloaded chunk counts as not ready instead of being read.
        if (!p.level().hasChunkAt(q)) return false;
        BlockState state = p.level().getBlockState(q);
        // The water checks use the fluid state, so a waterlogged block also passes.
        // railway_junction and stranded_shipyard apply one rule to all three repairs.
        return switch (site.id()) {
            case "watermill_weir" -> switch (n) {
                case 0 -> state.getFluidState().is(FluidTags.WATER);
                case 1 -> state.is(BlockTags.LOGS);
                default -> state.getBlock() instanceof CropBlock;
            };
            case "railway_junction" -> state.is(BlockTags.RAILS);
            case "stranded_shipyard" -> state.is(BlockTags.PLANKS);
            case "caravanserai" -> switch (n) {
                case 0 -> state.getFluidState().is(FluidTags.WATER);
                case 1 -> state.is(Blocks.HAY_BLOCK);
                default -> state.is(BlockTags.STANDING_SIGNS);
            };
            // Any other site id expects a lever, a blast furnace and a lit campfire; hasProperty
            // guards getValue for blocks in the campfire tag that lack LIT.
            default -> switch (n) {
                case 0 -> state.is(Blocks.LEVER);
                case 1 -> state.is(Blocks.BLAST_FURNACE);
                default -> state.is(BlockTags.CAMPFIRES)
                        && state.hasProperty(BlockStateProperties.LIT)
                        && state.getValue(BlockStateProperties.LIT);
            };
        };
    }

    private static Component status(ServerPlayer p, LivingSitePiece piece,
                                    int n) {
        return LivingTools.text(ready(p, piece, n) ? "on" : "off");
    }

    /**
     * Reports absolute coordinates: a template at 100, 64, -200 with repair offset 3, 1, 4 points
     * to 103, 65, -196.
     */
    private static void locate(ServerPlayer p, LivingSitePiece piece,
                               int n) {
        BlockPos q = piece.templatePosition()
                .offset(LivingSiteCatalog.get(piece.kind()).repairs().get(n));
        p.sendSystemMessage(LivingTools.text("site.target",
                LivingTools.text("site.task." + piece.kind() + "." + n),
                q.getX(), q.getY(), q.getZ()));
    }

    private static void finish(ServerPlayer p, LivingSitePiece piece,
                               BlockPos desk) {
        // The certify action can run well after the menu opened, so range and access are checked
        // again, and a failure returns silently.
        if (!p.isWithinBlockInteractionRange(desk, 0.0)
                || !LivingTools.access(p, desk, false)) return;
        // Repairs are checked in order, and only the first unfinished one is reported.
        for (int n = 0; n < 3; n++) if (!ready(p, piece, n)) {
            locate(p, piece, n);
            return;
        }
        // The key joins the dimension, the packed template position and the player UUID, so each
        // player can certify a given site once.
        String key = p.level().dimension().identifier()
                + "/" + piece.templatePosition().asLong()
                + "/" + p.getUUID();
        var state = LivingRestorationState.get(p.level().getServer());
        // The key is recorded before any reward is built. finish also returns false when the store
        // is full or the key is too long, and those cases show the same message.
        if (!state.finish(key)) {
            p.sendSystemMessage(LivingTools.text("site.already"));
            return;
        }
        ItemStack trophy = new ItemStack(Items.PAPER);
        trophy.set(DataComponents.CUSTOM_NAME,
                LivingTools.text("site.certificate",
                        LivingTools.text("site." + piece.kind())));
        trophy.set(DataComponents.LORE, new ItemLore(List.of(
                LivingTools.text("site.certificate_help", p.getName(),
                        piece.templatePosition().getX(),
                        piece.templatePosition().getZ()))));
        // The evidence id joins the kind, the packed position and the dimension, with no player
        // UUID.
        ProfessionEvidence.completed(p, Profession.CONSTRUCTION,
                "restored_site",
                piece.kind() + ":" + piece.templatePosition().asLong()
                        + ":" + p.level().dimension().identifier(), 60);
        BotanyInteractions.give(p, trophy);
        p.sendSystemMessage(LivingTools.text("site.finished"));
    }

    /**
     * Short status text for a site that has not been observed yet.
     */
    private static Component ComponentPending() {
        return ActionStatus.of(ActionStatus.Category.UNKNOWN,
                "unobserved").brief();
    }

    private LivingRestoration() {}
}
