/*
 * Keeps a server-side registry of ChorusDrake entities and rewrites outgoing packets so clients
 * see them as vanilla horses. publish and forget keep two maps in step: UUID to View, and network
 * id back to UUID. While available is set, project checks each packet against these maps and
 * recurses into bundles. installIdentity supplies the predicate behind authenticated, which
 * rejects every id until one is installed.
 */
package dev.braritec.rpg.industry.drake;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

public final class DrakeProjection {
    private static final ConcurrentHashMap<UUID, View> VIEWS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, UUID> IDS = new ConcurrentHashMap<>();
    /**
     * volatile makes a change to this flag visible to the threads that call project.
     */
    private static volatile boolean available;
    /**
     * Stays a predicate that returns false until installIdentity replaces it.
     */
    private static Predicate<UUID> identity = id -> false;

    public static void installIdentity(Predicate<UUID> verified) {
        identity = Objects.requireNonNull(verified);
    }

    public static boolean authenticated(UUID player) { return identity.test(player); }

    public static void available(boolean value) { available = value; }
    public static boolean available() { return available; }
    public static View view(UUID id) { return VIEWS.get(id); }
    public static List<View> views() { return List.copyOf(VIEWS.values()); }

    public static void publish(ChorusDrake d) {
        if (d.level().isClientSide()) return;
        UUID id = d.getUUID();
        // New drakes are refused once 256 are registered, but drakes already present still update.
        if (!VIEWS.containsKey(id) && VIEWS.size() >= 256) return;
        View view = new View(id, d.getId(), d.getBbWidth(), d.getBbHeight(),
                d.flight(), d.isSaddled());
        View old = VIEWS.put(id, view);
        // When a drake returns with a new network id, the old id is dropped only if it still maps
        // to this UUID.
        if (old != null && old.nativeId() != view.nativeId())
            IDS.remove(old.nativeId(), id);
        IDS.put(view.nativeId(), id);
    }

    public static void forget(ChorusDrake d) {
        if (d.level().isClientSide()) return;
        View old = VIEWS.get(d.getUUID());
        // A removal for an older instance whose network id no longer matches leaves a newer
        // registration in place.
        if (old != null && old.nativeId() == d.getId()) {
            VIEWS.remove(d.getUUID(), old);
            IDS.remove(d.getId(), d.getUUID());
        }
    }

    public static void clear() { VIEWS.clear(); IDS.clear(); }

    // Shows registered drakes to clients as horses and strips their custom synced data.
    @SuppressWarnings("unchecked")
    public static Packet<?> project(Packet<?> packet) {
        if (!available) return packet;
        // Each child is mapped in turn and null results are dropped. A new bundle is built only
        // when some child changed.
        if (packet instanceof ClientboundBundlePacket bundle) {
            ArrayList<Packet<? super ClientGamePacketListener>> out = new ArrayList<>();
            boolean changed = false;
            for (Packet<? super ClientGamePacketListener> child : bundle.subPackets()) {
                Packet<?> mapped = project(child);
                if (mapped != child) changed = true;
                if (mapped != null) out.add((Packet<? super ClientGamePacketListener>) mapped);
            }
            return changed ? new ClientboundBundlePacket(out) : packet;
        }
        if (packet instanceof ClientboundAddEntityPacket p
                && p.getType() == DrakeTypes.type()) {
            View view = VIEWS.get(p.getUUID());
            // Only spawns whose network id matches the registered view are rewritten to the horse
            // type; all other spawn data is kept.
            if (view == null || view.nativeId() != p.getId()) return packet;
            return new ClientboundAddEntityPacket(p.getId(), p.getUUID(), p.getX(),
                    p.getY(), p.getZ(), p.getXRot(), p.getYRot(),
                    (EntityType<?>) BuiltInRegistries.ENTITY_TYPE.getValue(
                            Identifier.parse("minecraft:horse")), p.getData(),
                    p.getMovement(), p.getYHeadRot());
        }
        if (packet instanceof ClientboundSetEntityDataPacket setData
                && IDS.containsKey(setData.id())) {
            // Values with ids at or above the cutoff are removed; with a cutoff of 18, ids 0 to 17
            // pass. If nothing is left, the packet is dropped by returning null.
            int cutoff = ChorusDrake.firstCustomDataId();
            List<SynchedEntityData.DataValue<?>> kept = setData.packedItems().stream()
                    .filter(value -> value.id() < cutoff).toList();
            return kept.isEmpty() ? null
                    : new ClientboundSetEntityDataPacket(setData.id(), kept);
        }
        return packet;
    }

    private DrakeProjection() {}
    public record View(UUID uuid, int nativeId, float width, float height,
                       int flight, boolean saddle) {}
}
