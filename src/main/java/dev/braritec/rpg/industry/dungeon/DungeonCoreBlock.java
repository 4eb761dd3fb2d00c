/*
 * Terminal block that, on empty-hand use, reports the state of the challenge registered at its
 * position and lets a participant cancel an active run by sneak-using it twice within a
 * confirmation window. Held-item uses fall through to useWithoutItem. The challenge is looked up
 * in ChallengeGeneratorState on every use, and pending confirmations are kept per server in
 * CONFIRM, keyed by player and expiring by server tick count.
 */
package dev.braritec.rpg.industry.dungeon;

import dev.braritec.rpg.challenge.ChallengeGenerator;
import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Dungeon terminal block; every use re-reads the server's registered challenge at this position. */
public final class DungeonCoreBlock extends Block {
  /**
   * until is a server tick count, not game time.
   */
  private record Confirmation(ChallengeGenerator run, int until) {}
  private static final Map<MinecraftServer, Map<UUID, Confirmation>> CONFIRM = new WeakHashMap<>();

  public DungeonCoreBlock(BlockBehaviour.Properties properties) { super(properties); }
  private static Component text(String id, Object... args) { return Component.translatable("dungeon.braritec_rpg.core." + id, args); }

  @Override
  protected InteractionResult useItemOn(ItemStack held, BlockState state, net.minecraft.world.level.Level level, BlockPos pos, Player p, InteractionHand hand, BlockHitResult hit) {
    // TRY_WITH_EMPTY_HAND makes the game retry the click as useWithoutItem, so holding an item
    // does not bypass the checks.
    return InteractionResult.TRY_WITH_EMPTY_HAND;
  }

  @Override
  protected InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, Player who, BlockHitResult hit) {
    // Ignores players more than 6 blocks from the block centre (36 squared) or failing the realm
    // and access checks; SUCCESS still consumes the click.
    if (!(who instanceof ServerPlayer p) || !p.isAlive() || p.isSpectator() || p.distanceToSqr(Vec3.atCenterOf(pos)) > 36.0 || !EconomyRealm.player(p) || !LivingTools.access(p, pos, false)) return InteractionResult.SUCCESS;
    MinecraftServer server = p.level().getServer(); Optional<DungeonRecoveryConfig> settings = DungeonRecoveryConfig.get(server);
    if (settings.isEmpty()) { p.sendOverlayMessage(text("recovery")); return InteractionResult.SUCCESS; }
    DungeonRecoveryConfig cfg = settings.get(); ChallengeGeneratorState data = ChallengeGeneratorState.get(server);
    if (!data.valid()) { p.sendOverlayMessage(text("recovery")); return InteractionResult.SUCCESS; }
    ChallengeGenerator run = data.at(level.dimension().identifier().toString(), pos);
    if (run == null) { p.sendOverlayMessage(text("unregistered")); return InteractionResult.SUCCESS; }
    if (run.retired()) { p.sendOverlayMessage(text("retired")); return InteractionResult.SUCCESS; }
    // Whole seconds rounded up: 21 ticks left gives (21 + 19) / 20 = 2; once the time has passed
    // it shows 0.
    if (!run.active()) { p.sendOverlayMessage(text("ready", Math.max(0, (run.nextAvailableTick() - level.getGameTime() + 19) / 20))); return InteractionResult.SUCCESS; }
    // Without sneaking the use only reports progress, so an accidental click never starts a
    // cancellation.
    if (!p.isShiftKeyDown()) { p.sendOverlayMessage(text("active", run.currentWave(), run.totalWaves(), run.activeMobs().size())); return InteractionResult.SUCCESS; }
    if (!run.participants().contains(p.getUUID())) { p.sendOverlayMessage(text("participant")); return InteractionResult.SUCCESS; }
    // The first participant is the host; another participant may cancel only while the host is
    // offline and no other participant is within 32 blocks in the same level.
    boolean host = run.participants().getFirst().equals(p.getUUID());
    ServerPlayer originalHost = server.getPlayerList().getPlayer(run.participants().getFirst());
    boolean otherNearby = run.participants().stream().filter(id -> !id.equals(p.getUUID())).map(id -> server.getPlayerList().getPlayer(id))
        .anyMatch(a -> a != null && a.level() == p.level() && a.distanceToSqr(p) < 32.0 * 32.0);
    if (!host && (originalHost != null || otherNearby)) { p.sendOverlayMessage(text("host")); return InteractionResult.SUCCESS; }
    // Unloaded mobs are ignored, and a run whose activeMobs list is empty is also refused with the
    // "unsafe" message.
    boolean nearby = run.activeMobs().isEmpty() || run.activeMobs().stream().map(id -> p.level().getEntity(id))
        .anyMatch(e -> e != null && e.isAlive() && e.distanceToSqr(p) < cfg.safeEnemyRadius() * cfg.safeEnemyRadius());
    if (nearby) { p.sendOverlayMessage(text("unsafe", cfg.safeEnemyRadius())); return InteractionResult.SUCCESS; }
    // Expired confirmations are purged on every use.
    Map<UUID, Confirmation> entries = CONFIRM.computeIfAbsent(server, key -> new HashMap<>()); int now = server.getTickCount(); entries.values().removeIf(c -> c.until() < now);
    // The entry is removed in every case, so a second use either cancels or starts a fresh window.
    Confirmation previous = entries.remove(p.getUUID());
    if (previous != null && previous.run().equals(run) && previous.until() >= now) {
      // The cooldown is added to level game time, while the message reports it in seconds.
      data.complete(run, level.getGameTime() + cfg.cancellationCooldownTicks());
      for (UUID actor : run.participants()) { ServerPlayer recipient = server.getPlayerList().getPlayer(actor); if (recipient != null) recipient.sendSystemMessage(text("cancelled", cfg.cancellationCooldownTicks() / 20)); }
      return InteractionResult.SUCCESS;
    }
    // At 256 pending entries no new one is stored, but the prompt is still sent, so the player's
    // next use opens a new window rather than cancelling.
    if (entries.size() < 256) entries.put(p.getUUID(), new Confirmation(run, now + cfg.confirmationTicks()));
    p.sendOverlayMessage(text("confirm", cfg.confirmationTicks() / 20));
    return InteractionResult.SUCCESS;
  }
}
