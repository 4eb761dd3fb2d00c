/*
 * Walks breadth-first from a technical block through neighbouring technical blocks that are loaded
 * and accessible, staying within 6 blocks of the root and stopping at 32 nodes. A circuit counts
 * only if it is powered, has an active consumer (an extended piston or a non-empty hopper), has at
 * least 5 nodes, and has at least 3 nodes owned by the player. It then builds a
 * position-independent layout signature, and engineering is credited only when
 * ProfessionEvidence.first accepts that signature.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.industry.living.LivingTools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Lê circuitos técnicos já existentes ao redor de um bloco e registra evidência de engenharia. */
public final class ProfessionTechnical {
  public static void inspect(ServerPlayer player, BlockPos root) {
    if (!ProfessionWork.ready() || ProfessionWork.invalid(player)
        || !ProfessionActions.technical(player.level().getBlockState(root))) return;
    HashSet<BlockPos> visited = new HashSet<>();
    ArrayDeque<BlockPos> todo = new ArrayDeque<>();
    // Keyed by the packed position as a string, and kinds uses the same key, so both maps line up
    // node by node.
    TreeMap<String, BlockPos> nodes = new TreeMap<>();
    TreeMap<String, String> kinds = new TreeMap<>();
    final int[] owned = {0};
    ArrayList<String> signatures = new ArrayList<>();
    boolean powered = false, consumer = false;
    todo.add(root.immutable());
    // Once 32 nodes are recorded the walk stops, even if positions are still queued.
    while (!todo.isEmpty() && nodes.size() < 32) {
      BlockPos pos = todo.removeFirst();
      // visited.add both marks and tests a position, so one queued twice is handled once.
      // Positions skipped for an unloaded chunk or denied access also stay marked.
      if (!visited.add(pos) || !player.level().hasChunkAt(pos)
          || !LivingTools.access(player, pos, false)) continue;
      BlockState state = player.level().getBlockState(pos);
      if (!ProfessionActions.technical(state)) continue;
      powered |= player.level().getBestNeighborSignal(pos) > 0;
      consumer |= state.getBlock() instanceof PistonBaseBlock
          && state.getValue(PistonBaseBlock.EXTENDED)
          || player.level().getBlockEntity(pos) instanceof HopperBlockEntity hopper
          && !hopper.isEmpty();
      String key = pos.asLong() + "";
      nodes.put(key, pos);
      kinds.put(key, BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
      if (ProfessionWorldLedger.get(player.level().getServer()).ownsInstallation(player, pos)) owned[0]++;
      for (Direction direction : Direction.values()) {
        BlockPos next = pos.relative(direction);
        if (next.distSqr(root) <= 36 && !visited.contains(next)) todo.add(next);
      }
    }
    if (!powered || !consumer || nodes.size() < 5 || owned[0] < 3) return;
    // The minimum corner of the nodes' bounding box. Nodes at (10,64,5) and (11,64,5) become
    // "0,0,0:…" and "1,0,0:…", so the same build scores the same anywhere.
    int x = nodes.values().stream().mapToInt(BlockPos::getX).min().orElse(0);
    int y = nodes.values().stream().mapToInt(BlockPos::getY).min().orElse(0);
    int z = nodes.values().stream().mapToInt(BlockPos::getZ).min().orElse(0);
    nodes.forEach((key, pos) -> signatures.add((pos.getX() - x) + "," + (pos.getY() - y)
        + "," + (pos.getZ() - z) + ":" + kinds.get(key)));
    Collections.sort(signatures);
    // A larger project needs at least 12 nodes, 4 distinct block ids and 8 owned nodes, and it is
    // worth 60 instead of 24.
    boolean project = nodes.size() >= 12 && new HashSet<>(kinds.values()).size() >= 4 && owned[0] >= 8;
    String proof = String.join(";", signatures);
    if (!ProfessionEvidence.first(player, Profession.ENGINEERING, "topology:" + proof)) return;
    ProfessionEvidence.event(player, Profession.ENGINEERING,
        project ? "technical_project" : "working_circuit", project ? 60 : 24, 1);
  }

  private ProfessionTechnical() {}
}
