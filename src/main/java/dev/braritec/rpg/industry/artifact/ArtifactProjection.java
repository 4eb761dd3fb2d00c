/*
 * Keeps a server-side registry of artifact fields, keyed by entity id and by UUID, and uses it to
 * rewrite outgoing packets so tracked artifacts spawn on clients as zombies without their custom
 * data values. publish records or refreshes a field's View, removed retires it and schedules its
 * UUID lookup to be dropped later, and expire must be called periodically to carry out those
 * drops. Rewriting only happens while available is true.
 */
package dev.braritec.rpg.industry.artifact;

import dev.braritec.rpg.industry.representation.ProjectionActors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;

public final class ArtifactProjection {
    public record View(UUID uuid, int nativeId, float width, float height, int kind) {}
    private static final Map<Integer, View> VIEWS = new ConcurrentHashMap<>();
    private static final Map<UUID, View> UUIDS = new ConcurrentHashMap<>();
    /**
     * Holds, per UUID, the System.nanoTime deadline after which expire drops that UUID from UUIDS.
     */
    private static final Map<UUID, Long> RETIRED = new ConcurrentHashMap<>();
    private static final ProjectionActors<Entity> ACTORS = new ProjectionActors<>(16_384);
    private static volatile boolean available;
    public static void available(boolean value) { available = value; }
    public static boolean available() { return available; }
    public static View view(UUID uuid) { return UUIDS.get(uuid); }
    public static List<View> views() { return List.copyOf(VIEWS.values()); }
    public static void refresh(ArtifactField field) { if (ACTORS.contains(field)) publish(field); }
    public static void publish(ArtifactField field) {
        // An id already in VIEWS skips the 16_384 cap, so refreshing a tracked field always
        // proceeds while new ones are refused once UUIDS is full.
        if (field.level().isClientSide() || field.isRemoved() || !VIEWS.containsKey(field.getId()) && UUIDS.size() >= 16_384) return;
        View view = new View(field.getUUID(), field.getId(), field.getBbWidth(), field.getBbHeight(), field.kind().ordinal());
        if (!ACTORS.track(field, view.nativeId())) return;
        // Removing the RETIRED entry cancels a pending expiry, so a republished UUID keeps its
        // lookup.
        VIEWS.put(field.getId(), view); UUIDS.put(field.getUUID(), view); RETIRED.remove(field.getUUID());
    }
    public static void removed(Entity entity) {
        Integer id = ACTORS.retire(entity); if (id == null) return;
        View old = VIEWS.get(id);
        if (old != null && old.uuid().equals(entity.getUUID())) {
            VIEWS.remove(id, old);
            // UUIDS keeps the view for 10 seconds (10_000_000_000 ns) after removal, so view(uuid)
            // still answers briefly.
            RETIRED.put(old.uuid(), System.nanoTime() + 10_000_000_000L);
        }
    }
    /**
     * now - deadline < 0 compares by difference, so the check stays correct even if nanoTime
     * values wrap.
     */
    public static void expire() { long now = System.nanoTime(); RETIRED.entrySet().removeIf(entry -> { if (now - entry.getValue() < 0) return false; UUIDS.remove(entry.getKey()); return true; }); }
    // Rewrites outgoing packets so clients see tracked artifacts as zombies and never receive the custom data values.
    @SuppressWarnings("unchecked")
    public static Packet<?> project(Packet<?> packet) {
        if (!available) return packet;
        if (packet instanceof ClientboundBundlePacket bundle) {
            ArrayList<Packet<? super net.minecraft.network.protocol.game.ClientGamePacketListener>> result = new ArrayList<>();
            boolean changed = false;
            // Child packets mapped to null are dropped, and the bundle is rebuilt only when at
            // least one child changed identity.
            for (var child : bundle.subPackets()) { var mapped = (Packet<? super net.minecraft.network.protocol.game.ClientGamePacketListener>) project(child); changed |= mapped != child; if (mapped != null) result.add(mapped); }
            return changed ? new ClientboundBundlePacket(result) : packet;
        }
        if (packet instanceof ClientboundAddEntityPacket add && add.getType() == ArtifactTypes.type()) {
            // The UUID must match so a reused entity id with a stale view is passed through
            // untouched.
            View view = VIEWS.get(add.getId()); if (view == null || !view.uuid().equals(add.getUUID())) return packet;
            return new ClientboundAddEntityPacket(add.getId(), add.getUUID(), add.getX(), add.getY(), add.getZ(), add.getXRot(), add.getYRot(), EntityTypes.ZOMBIE, 0, add.getMovement(), add.getYHeadRot());
        }
        if (packet instanceof ClientboundSetEntityDataPacket data && VIEWS.containsKey(data.id())) {
            // Only vanilla data values below firstCustomDataId reach the client; if none remain
            // the whole packet becomes null.
            List<SynchedEntityData.DataValue<?>> kept = data.packedItems().stream().filter(value -> value.id() < ArtifactField.firstCustomDataId()).toList();
            return kept.isEmpty() ? null : new ClientboundSetEntityDataPacket(data.id(), kept);
        }
        return packet;
    }
    public static void clear() { ACTORS.clear(); VIEWS.clear(); UUIDS.clear(); RETIRED.clear(); }
    private ArtifactProjection() {}
}
