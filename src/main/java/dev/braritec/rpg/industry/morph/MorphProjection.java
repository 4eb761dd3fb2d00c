/*
 * Server-side registry used to rewrite outgoing packets per player. VIEWS maps each player's UUID
 * to its entity id, form code and morph metadata index, and IDS maps entity ids back to UUIDs so
 * packets addressed by entity id can find the view. register and publish keep both maps in step,
 * and publish also resends equipment when the form changes. project uses the views to strip the
 * morph metadata entry and blank the equipment of players who have a form. A separate identity
 * predicate and available flag decide permits.
 */
package dev.braritec.rpg.industry.morph;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class MorphProjection {
  private static final Map<UUID, View> VIEWS = new ConcurrentHashMap<>();
  private static final Map<Integer, UUID> IDS = new ConcurrentHashMap<>();
  private static volatile boolean available;
  /**
   * Until installIdentity is called no id counts as verified, so permits returns true for
   * everyone.
   */
  private static Predicate<UUID> identity = id -> false;

  public record View(UUID player, int nativeId, int form, int metadataIndex) {}

  public static void installIdentity(Predicate<UUID> verified) { identity = Objects.requireNonNull(verified); }
  public static boolean permits(UUID id) { return !identity.test(id) || available; }
  public static void available(boolean value) { available = value; }
  public static boolean available() { return available; }

  public static void register(ServerPlayer p) {
    // Capped at 256 tracked players; newcomers beyond the cap are ignored, while existing entries
    // still update.
    if (VIEWS.size() >= 256 && !VIEWS.containsKey(p.getUUID())) return;
    View view = new View(p.getUUID(), p.getId(), ((MorphCarrier) p).forest$morphForm(), ((MorphCarrier) p).forest$morphDataIndex());
    View previous = VIEWS.put(p.getUUID(), view);
    // Two-argument remove drops the old id only if it still points to this player, so another
    // player now holding that entity id keeps its mapping.
    if (previous != null) IDS.remove(previous.nativeId(), p.getUUID());
    IDS.put(p.getId(), p.getUUID());
  }

  public static void publish(ServerPlayer p) {
    if (VIEWS.size() >= 256 && !VIEWS.containsKey(p.getUUID())) return;
    View next = new View(p.getUUID(), p.getId(), ((MorphCarrier) p).forest$morphForm(), ((MorphCarrier) p).forest$morphDataIndex());
    View before = VIEWS.put(p.getUUID(), next);
    if (before != null && before.nativeId() != next.nativeId()) IDS.remove(before.nativeId(), p.getUUID());
    IDS.put(next.nativeId(), p.getUUID());
    // Nothing is resent on a first publish or when only the entity id or metadata index changed.
    if (before == null || before.form() == next.form()) return;
    refreshEquipment(p);
  }

  private static void refreshEquipment(ServerPlayer p) {
    ArrayList<Pair<EquipmentSlot, ItemStack>> items = new ArrayList<>();
    for (EquipmentSlot slot : EquipmentSlot.values()) items.add(Pair.of(slot, p.getItemBySlot(slot).copy()));
    // Goes to all tracking players and the player itself, with copied stacks for every slot.
    p.level().getChunkSource().sendToTrackingPlayersAndSelf(p, new ClientboundSetEquipmentPacket(p.getId(), items));
  }

  public static View view(UUID id) { return VIEWS.get(id); }
  public static List<View> views() { return List.copyOf(VIEWS.values()); }

  public static void forget(ServerPlayer p) {
    View old = VIEWS.get(p.getUUID());
    // A stale entity whose id no longer matches the stored view cannot remove a newer
    // registration.
    if (old != null && old.nativeId() == p.getId()) {
      VIEWS.remove(p.getUUID(), old);
      IDS.remove(p.getId(), p.getUUID());
    }
  }

  public static void clear() { VIEWS.clear(); IDS.clear(); }

  // Strips the morph metadata entry and hides equipment of transformed players; null drops the packet.
  public static Packet<?> project(Packet<?> packet) {
    // Children are projected recursively and dropped ones are omitted; the original bundle is
    // reused unless some child was replaced or dropped.
    if (packet instanceof ClientboundBundlePacket bundle) {
      ArrayList<Packet<? super ClientGamePacketListener>> out = new ArrayList<>();
      boolean changed = false;
      for (Packet<? super ClientGamePacketListener> child : bundle.subPackets()) {
        Packet<?> mapped = project(child);
        changed |= mapped != child;
        if (mapped != null) {
          @SuppressWarnings("unchecked")
          Packet<? super ClientGamePacketListener> typed = (Packet<? super ClientGamePacketListener>) mapped;
          out.add(typed);
        }
      }
      return changed ? new ClientboundBundlePacket(out) : packet;
    }
    if (packet instanceof ClientboundSetEntityDataPacket data) {
      View view = VIEWS.get(IDS.getOrDefault(data.id(), new UUID(0, 0)));
      if (view != null) {
        List<SynchedEntityData.DataValue<?>> kept = data.packedItems().stream()
            .filter(entry -> entry.id() != view.metadataIndex()).toList();
        // Example: three entries with one at metadataIndex yield a new packet of two, while a
        // packet holding only that entry is dropped.
        return kept.size() == data.packedItems().size() ? packet
            : kept.isEmpty() ? null : new ClientboundSetEntityDataPacket(data.id(), kept);
      }
    } else if (packet instanceof ClientboundSetEquipmentPacket gear) {
      View view = VIEWS.get(IDS.getOrDefault(gear.getEntity(), new UUID(0, 0)));
      // Slots keep their order but every stack becomes empty; players with form 0 pass through
      // unchanged.
      if (view != null && view.form() > 0) {
        List<Pair<EquipmentSlot, ItemStack>> hidden = gear.getSlots().stream()
            .map(pair -> Pair.of(pair.getFirst(), ItemStack.EMPTY)).toList();
        return new ClientboundSetEquipmentPacket(gear.getEntity(), hidden);
      }
    }
    return packet;
  }

  private MorphProjection() {}
}
