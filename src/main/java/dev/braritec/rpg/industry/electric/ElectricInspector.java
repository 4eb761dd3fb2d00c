/*
 * Implements the single-item inspector tool for electric conductors, actuators and logic blocks.
 * On the server, a click needs a ledger and access rights. A sneaking click then cycles an owned
 * actuator's priority or adopts nodes. A plain click sends the captured chain, then opens the
 * device menu if there is one, or else prints a network or node readout.
 */
package dev.braritec.rpg.industry.electric;

import dev.braritec.rpg.industry.HerdingCoreBlock;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class ElectricInspector extends Item {
    public ElectricInspector() { super(ElectricCatalog.properties("inspector").stacksTo(1)); }
    /**
     * useOn returns PASS for any block failing this test, so the item's normal use still applies
     * there.
     */
    public static boolean handles(BlockState state) { return ElectricTopology.conductor(state.getBlock()) || ElectricPolicies.actuator(state.getBlock()) || ElectricPolicies.logic(state.getBlock()); }
    public InteractionResult useOn(UseOnContext context) {
        // Off the server, or for a non-server player, it returns SUCCESS without doing anything,
        // so only the server acts.
        if (!handles(context.getLevel().getBlockState(context.getClickedPos()))) return InteractionResult.PASS; if (!(context.getPlayer() instanceof ServerPlayer player) || !(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        BlockPos pos = context.getClickedPos(); Block block = level.getBlockState(pos).getBlock(); if (!ElectricTopology.conductor(block) && !ElectricPolicies.actuator(block) && !ElectricPolicies.logic(block)) return InteractionResult.PASS;
        // Without a ledger there is no ownership or node data, so every later step is refused.
        if (ElectricService.ledger() == null) { player.sendOverlayMessage(ElectricMenu.text("authority_unavailable")); return InteractionResult.FAIL; }
        if (!ElectricService.access(level, pos, player.getUUID())) { ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "permission").notice(player, "inspector"); return InteractionResult.FAIL; }
        // A plain click sends the chain document first and then continues to the menu or readout
        // below.
        if (!player.isShiftKeyDown()) { TutorialService.signalInspected(player, pos); player.sendSystemMessage(ElectricChain.document(ElectricChain.capture(player, pos))); }
        // Priority cycling applies only to an actuator whose ledger node belongs to the player;
        // any other sneaking click falls through to adopt, which succeeds only if it adopted at
        // least one node.
        if (player.isShiftKeyDown()) { ElectricNode existing = ElectricService.ledger().at(level, pos); if (existing != null && existing.owner.equals(player.getUUID()) && ElectricPolicies.actuator(block)) {
            // Action id 19 is the same value the device menu passes for its priority button.
            if (!ElectricDecision.confirm(player, existing, 19)) return InteractionResult.SUCCESS;
            // The cycle runs automatic, manual 0, 1, 2, 3, automatic; going from manual 3 back to
            // automatic clears manual_priority and leaves priority at 3.
            if (existing.number("manual_priority") == 0) { existing.number("manual_priority", 1); existing.number("priority", 0); } else if (existing.priority() < 3) existing.number("priority", existing.priority() + 1); else existing.number("manual_priority", 0);
            ElectricService.ledger().setDirty(); player.sendOverlayMessage(existing.number("manual_priority") == 0 ? ElectricMenu.text("priority_auto") : ElectricMenu.text("priority." + existing.priority())); ElectricService.invalidate(level, pos); return InteractionResult.SUCCESS;
        } int count = ElectricService.adopt(level, pos, player.getUUID()); player.sendOverlayMessage(ElectricMenu.text("adopted", count)); return count > 0 ? InteractionResult.SUCCESS : InteractionResult.FAIL; }
        // A valid device block entity takes precedence, so its menu opens and no text readout
        // follows.
        if (level.getBlockEntity(pos) instanceof ElectricBlockEntity be && be.stillValid(player)) { ElectricBedrock.open(player, be); return InteractionResult.SUCCESS; }
        ElectricState ledger = ElectricService.ledger(); UUID owner = ledger == null ? null : ledger.owner(level, pos);
        // A missing owner and a foreign owner both get the same unbound notice.
        if (owner == null || !owner.equals(player.getUUID())) { player.sendOverlayMessage(ElectricMenu.text("unbound")); return InteractionResult.SUCCESS; }
        // With no discovered node, the network is summarised as position count, enabled battery
        // nodes and their summed stored value; for example, batteries holding 100, 250 and 0
        // report 350. A partial or capped discovery prints an unknown status instead of these
        // numbers.
        ElectricNode n = ElectricService.discovered(level, pos, owner); if (n == null) { ElectricTopology.Network network = ElectricTopology.discover(level, pos, owner, ledger, ElectricService.config()); List<ElectricNode> cells = network.nodes().stream().filter(c -> c.enabled() && c.kind.startsWith("braritec_rpg:electric_battery_")).toList(); if (network.partial() || network.capped()) player.sendSystemMessage(ActionStatus.of(ActionStatus.Category.UNKNOWN, "unobserved").document()); else player.sendSystemMessage(ElectricMenu.text("cable_inspection", network.positions().size(), cells.size(), cells.stream().mapToLong(c -> c.number("stored")).sum())); }
        else { ElectricService.observe(level, pos); player.sendSystemMessage(ElectricStatus.document(level, n)); if (ElectricStatus.status(level, n).category() == ActionStatus.Category.UNKNOWN) return InteractionResult.SUCCESS; BlockPos input = ElectricTopology.inputPort(level, pos, owner, ledger); MutableComponent side = input == null ? ElectricMenu.text("no_port") : Component.translatable("redstone.braritec_rpg.side." + Direction.getNearest(input.getX() - pos.getX(), input.getY() - pos.getY(), input.getZ() - pos.getZ(), null).getSerializedName());
        // side is the nearest axis from the block to its input port, so a port one block above
        // reads up. An empty state shows as waiting, and for consumers a cargo_wait_until after
        // the current game time shows cargo_denied.
        if (block instanceof BellBlock) player.sendOverlayMessage(ElectricMenu.text("bell_inspection", ElectricMenu.text(n.string("state").isEmpty() ? "waiting" : n.string("state")), n.number("reserve"), ElectricService.config().impulseAction(), side)); else if (block instanceof HerdingCoreBlock) player.sendOverlayMessage(ElectricMenu.text("herding_inspection", ElectricMenu.text(n.string("state").isEmpty() ? "waiting" : n.string("state")), ElectricService.config().workshopPower(), n.number("herding_targets"), side)); else if (block instanceof PoweredRailBlock) player.sendOverlayMessage(ElectricMenu.text("rail_inspection", ElectricMenu.text(n.string("state").isEmpty() ? "waiting" : n.string("state")), ElectricService.config().railPower(), side)); else player.sendOverlayMessage(ElectricMenu.text("consumer_inspection", ElectricMenu.text(n.number("cargo_wait_until") > level.getGameTime() ? "cargo_denied" : n.string("state").isEmpty() ? "waiting" : n.string("state")), side, n.number("reserve"))); }
        return InteractionResult.SUCCESS;
    }
}
