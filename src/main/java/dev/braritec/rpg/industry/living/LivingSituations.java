/*
 * Handles player clicks on generated living-site pieces. A brush or book resolves the piece under
 * the cursor and records that the player knows its kind. Then it either records a trace
 * observation or opens a context menu at the piece's lectern desk. Menu actions check a cargo
 * delivery or a workshop's output, or adopt the workshop's electric machines for the player. All
 * progress is kept in LivingRestorationState as string keys built from dimension, template origin,
 * piece kind and task. That lets produced() mark flour output under the same key that check()
 * later reads.
 */
package dev.braritec.rpg.industry.living;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.permissions.BaseAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

public final class LivingSituations {
    private static Component text(String key, Object... args) { return Component.translatable("living.braritec_rpg.situation." + key, args); }

    /**
     * Returns null both when no piece is observed at the position and when the piece's kind has no
     * catalog entry, so callers can use the entry without a null check.
     */
    private static LivingSitePiece piece(ServerLevel l, BlockPos at) {
        LivingSitePiece found = LivingSiteObservation.at(l, at).piece();
        return found == null || LivingEncounterCatalog.get(found.kind()) == null ? null : found;
    }

    /**
     * Keys are scoped per dimension, per template origin (packed with asLong) and per piece kind,
     * so two copies of the same site never share progress; task adds the per-player or per-step
     * suffix.
     */
    private static String key(ServerLevel l, LivingSitePiece p, String task) {
        return "living12/" + l.dimension().identifier() + "/" + p.templatePosition().asLong() + "/" + p.kind() + "/" + task;
    }

    private static BlockPos at(LivingSitePiece piece, int x, int y, int z) { return piece.templatePosition().offset(x, y, z); }

    /**
     * A null result means the click is not handled here and normal item use goes on; FAIL and
     * SUCCESS consume it.
     */
    public static InteractionResult block(ServerPlayer player, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || !(stack.is(Items.BRUSH) || stack.is(Items.BOOK) || stack.is(Items.WRITABLE_BOOK))) return null;
        BlockPos pos = hit.getBlockPos();
        LivingSiteObservation.Reading reading = LivingSiteObservation.at(player.level(), pos);
        // The "unobserved" hint is shown only to players who could otherwise act here; anyone else
        // falls through and, finding no piece, gets null.
        if (reading.pending() && player.isWithinBlockInteractionRange(pos, 0) && LivingTools.access(player, pos, false)) {
            player.sendOverlayMessage(text("unobserved"));
            return InteractionResult.FAIL;
        }
        LivingSitePiece piece = piece(player.level(), pos);
        if (piece == null) return null;
        LivingEncounterCatalog.Entry entry = LivingEncounterCatalog.get(piece.kind());
        if (!player.isWithinBlockInteractionRange(pos, 0) || !LivingTools.access(player, pos, false)) { player.sendOverlayMessage(text("permission")); return InteractionResult.FAIL; }
        if (entry.kind().equals("trace_garden") && stack.is(Items.BRUSH)) {
            // Point positions are stored relative to the template origin, so the clicked position
            // is made relative before lookup; a miss falls through to the lectern check.
            int index = entry.pointPositions().indexOf(pos.subtract(piece.templatePosition()));
            if (index >= 0) { observeTrace(player, piece, index); return InteractionResult.SUCCESS; }
        }
        if (!pos.equals(piece.templatePosition().offset(entry.deskPos())) || !player.level().getBlockState(pos).is(Blocks.LECTERN)) return null;
        // Opening the lectern marks the kind as known for this player, which is what journal()
        // later lists.
        LivingRestorationState.get(player.level().getServer()).finish("living12/known/" + player.getUUID() + "/" + entry.kind());
        ArrayList<ContextActionMenu.Action> actions = new ArrayList<>();
        Component detail = text(entry.kind() + ".detail");
        if (entry.kind().equals("broken_workshop")) actions.add(new ContextActionMenu.Action(Items.COPPER_INGOT, text("adopt"), text("adopt_detail"), () -> adopt(player, piece)));
        if (entry.kind().equals("cargo_ruin") || entry.kind().equals("broken_workshop")) actions.add(new ContextActionMenu.Action(Items.PAPER, text("check"), text("check_detail"), () -> check(player, piece)));
        if (entry.kind().equals("trace_garden")) {
            LivingRestorationState state = LivingRestorationState.get(player.level().getServer());
            // Counts consecutive finished steps from 0, stopping at the first gap or at 3; with
            // steps 0 and 1 done it shows 2 of 3.
            int seen = 0; while (seen < 3 && state.completed(key(player.level(), piece, "trace/" + player.getUUID() + "/" + seen))) seen++;
            detail = detail.copy().append("\n").append(text("trace_progress", seen, 3));
        }
        if (entry.combat()) detail = detail.copy().append("\n").append(text("same_attempt"));
        // Only piece kinds without actions get the read-only consult entry, so trace gardens and
        // combat sites still show their detail.
        if (actions.isEmpty()) actions.add(ContextActionMenu.Action.inspection(Items.BOOK, text("consult"), detail));
        // The supplier re-checks range and access so the menu stays valid only while the player is
        // still near and allowed.
        ContextActionMenu.open(player, text(entry.kind() + ".title"), detail, actions, () -> player.isWithinBlockInteractionRange(pos, 0) && LivingTools.access(player, pos, false));
        return InteractionResult.SUCCESS;
    }

    private static void observeTrace(ServerPlayer p, LivingSitePiece piece, int index) {
        BlockPos marker = piece.templatePosition().offset(LivingEncounterCatalog.get(piece.kind()).pointPositions().get(index));
        // If the marker block is no longer a purpur pillar, the step cannot be observed.
        if (!p.level().getBlockState(marker).is(Blocks.PURPUR_PILLAR)) { p.sendOverlayMessage(text("changed")); return; }
        LivingRestorationState state = LivingRestorationState.get(p.level().getServer()); String prefix = "trace/" + p.getUUID() + "/";
        // Steps must be seen in order: step 2 is refused until step 1 is recorded for this player.
        if (index > 0 && !state.completed(key(p.level(), piece, prefix + (index - 1)))) { p.sendOverlayMessage(text("trace_order")); return; }
        String observed = key(p.level(), piece, prefix + index);
        // An already-completed step is not finished again; finish() returning false is reported as
        // history_limit and leaves the step unrecorded.
        if (!state.completed(observed) && !state.finish(observed)) { p.sendOverlayMessage(text("history_limit")); return; }
        LivingRestorationState.get(p.level().getServer()).finish("living12/known/" + p.getUUID() + "/trace_garden");
        p.sendOverlayMessage(text("trace_progress", index + 1, 3));
    }

    private static void check(ServerPlayer p, LivingSitePiece piece) {
        LivingEncounterCatalog.Entry entry = LivingEncounterCatalog.get(piece.kind());
        // Menu actions run later than the click, so range and access at the desk are checked again
        // and the action silently does nothing if they fail.
        if (!p.isWithinBlockInteractionRange(piece.templatePosition().offset(entry.deskPos()), 0) || !LivingTools.access(p, piece.templatePosition().offset(entry.deskPos()), false)) return;
        boolean ready = false;
        if (entry.kind().equals("cargo_ruin")) {
            BlockPos destination = at(piece, 20, 1, 4);
            if (!p.level().hasChunkAt(destination) || !BaseAccess.mayUseContainer(p.level(), destination, p.getUUID())) { p.sendOverlayMessage(text("permission")); return; }
            if (p.level().getBlockEntity(destination) instanceof Container cargo) {
                // Wheat is summed over every slot, so stacks of 3 and 2 give 5 and pass the
                // threshold of 4; a block entity that is not a Container leaves ready false.
                int count = 0; for (int slot = 0; slot < cargo.getContainerSize(); slot++) if (cargo.getItem(slot).is(Items.WHEAT)) count += cargo.getItem(slot).getCount();
                ready = count >= 4;
            }
        } else ready = LivingRestorationState.get(p.level().getServer()).completed(key(p.level(), piece, "produced"));
        if (!ready) { p.sendOverlayMessage(text("not_observed")); return; }
        String id = key(p.level(), piece, "observed/" + p.getUUID()); LivingRestorationState state = LivingRestorationState.get(p.level().getServer());
        // Repeating the check after success still reports observed without writing the key again.
        if (state.completed(id) || state.finish(id)) p.sendOverlayMessage(text("observed")); else p.sendOverlayMessage(text("history_limit"));
    }

    private static void adopt(ServerPlayer p, LivingSitePiece piece) {
        LivingEncounterCatalog.Entry entry = LivingEncounterCatalog.get(piece.kind());
        if (!entry.kind().equals("broken_workshop") || !p.isWithinBlockInteractionRange(piece.templatePosition().offset(entry.deskPos()), 0) || !ElectricService.operational()) { p.sendOverlayMessage(text("unavailable")); return; }
        // The kinds array and positions list are parallel: index 0 expects a thermal_generator at
        // offset 9,1,12, and so on.
        String[] kinds = {"thermal_generator", "battery_basic", "distributor", "millstone"}; List<BlockPos> positions = List.of(at(piece, 9, 1, 12), at(piece, 10, 1, 12), at(piece, 11, 1, 12), at(piece, 11, 1, 15));
        // Every machine is validated before anything changes: it must be the expected kind, and
        // any ledger owner or existing node must belong to this player with a matching electric
        // id.
        for (int index = 0; index < positions.size(); index++) { BlockPos pos = positions.get(index); if (!LivingTools.access(p, pos, true) || !(p.level().getBlockEntity(pos) instanceof ElectricBlockEntity be) || !be.kind().equals(kinds[index])) { p.sendOverlayMessage(text("permission")); return; } ElectricNode node = ElectricService.ledger().at(p.level(), pos); UUID owner = ElectricService.ledger().owner(p.level(), pos); if ((owner != null && !owner.equals(p.getUUID())) || (node != null && (!node.owner.equals(p.getUUID()) || !node.id.equals(be.electricId())))) { p.sendOverlayMessage(text("permission")); return; } }
        // Machines that already have a node are left as they are; only missing nodes are
        // initialized for this player.
        for (BlockPos pos : positions) { ElectricBlockEntity be = (ElectricBlockEntity) p.level().getBlockEntity(pos); if (be.node() == null && !be.initializePlacement(be.electricId(), p.getUUID())) { p.sendOverlayMessage(text("unavailable")); return; } }
        // The lamp is optional: it is registered with a fresh random id only when accessible,
        // still a redstone lamp and not yet in the ledger.
        BlockPos lamp = at(piece, 14, 1, 13); if (LivingTools.access(p, lamp, true) && p.level().getBlockState(lamp).is(Blocks.REDSTONE_LAMP) && ElectricService.ledger().at(p.level(), lamp) == null) ElectricService.placed(p.level(), lamp, p.getUUID(), UUID.randomUUID());
        // Tagging the mill's node with the template origin and piece kind is what lets produced()
        // map flour output back to this site; setDirty marks the ledger for saving.
        ElectricBlockEntity mill = (ElectricBlockEntity) p.level().getBlockEntity(at(piece, 11, 1, 15)); mill.node().string("living_origin12", Long.toString(piece.templatePosition().asLong())); mill.node().string("living_kind12", piece.kind()); ElectricService.ledger().setDirty(); ElectricService.adopt(p.level(), at(piece, 12, 1, 12), p.getUUID()); p.sendOverlayMessage(text("adopted"));
    }

    public static void produced(ServerLevel l, BlockPos pos, String recipe) {
        // Only flour from a mill tagged with kind encounter_broken_workshop counts.
        if (recipe.equals("flour") && l.getBlockEntity(pos) instanceof ElectricBlockEntity mill && mill.node() != null && mill.node().string("living_kind12").equals("encounter_broken_workshop")) {
            // The key is built by hand to match key(l, piece, "produced") for that kind; a tagged
            // mill moved away from origin offset 11,1,15 is ignored, and an unparsable origin tag
            // is skipped.
            try { BlockPos origin = BlockPos.of(Long.parseLong(mill.node().string("living_origin12"))); if (pos.equals(origin.offset(11, 1, 15))) LivingRestorationState.get(l.getServer()).finish("living12/" + l.dimension().identifier() + "/" + origin.asLong() + "/encounter_broken_workshop/produced"); } catch (NumberFormatException ignored) {}
        }
    }

    public static Component journal(ServerPlayer p) {
        LivingRestorationState state = LivingRestorationState.get(p.level().getServer()); MutableComponent out = Component.empty(); boolean any = false;
        // The journal header is added once, before the first known entry; with no known kinds the
        // result is an empty component.
        for (LivingEncounterCatalog.Entry entry : LivingEncounterCatalog.ALL) if (state.completed("living12/known/" + p.getUUID() + "/" + entry.kind())) { if (!any) { out.append(text("journal")); any = true; } out.append("\n").append(text(entry.kind() + ".title")).append(" — ").append(text(entry.kind() + ".detail")); }
        return out;
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private LivingSituations() {}
}
