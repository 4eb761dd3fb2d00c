package dev.braritec.rpg.industry.representation;

import dev.braritec.rpg.creature.bestiary.BestiaryConstruct;
import dev.braritec.rpg.creature.bestiary.BestiaryKind;
import dev.braritec.rpg.creature.bestiary.BestiaryMonster;
import dev.braritec.rpg.creature.bestiary.BestiaryMount;
import dev.braritec.rpg.creature.bestiary.BestiaryTypes;
import dev.braritec.rpg.creature.bestiary.HornedSheep;
import dev.braritec.rpg.creature.bestiary.Moobloom;
import dev.braritec.rpg.creature.bestiary.Penguin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Strict server-side Bedrock planning facts for Bestiary actors. */
public final class BestiaryProjection {
    /**
     * Coarse grouping that picks the vanilla base type in project. For example, id() on MOUNT
     * yields "braritec_rpg:bestiary_mount".
     */
    public enum Family { MOB, ANIMAL, CONSTRUCT, MOUNT;
        public String id() { return "braritec_rpg:bestiary_" + name().toLowerCase(Locale.ROOT); }
    }
    /**
     * Immutable per-entity snapshot. Record equality lets publish skip rewrites when nothing
     * visible has changed.
     */
    public record View(UUID uuid,int nativeId,BestiaryKind kind,Family family,int metadataBoundary,float width,float height,float scale,int phase,boolean flowers,
        int armor,int helmet,boolean sword,int charges) {}

    /**
     * Keyed by network entity id. project looks views up here, so a View only affects packets for
     * the id it was taken from.
     */
    private static final Map<Integer,View> VIEWS=new ConcurrentHashMap<>();
    /**
     * Keyed by UUID for view(uuid). Entries stay here for ten seconds after removal, until expire
     * runs.
     */
    private static final Map<UUID,View> UUIDS=new ConcurrentHashMap<>();
    private static final ProjectionActors<Entity> ACTORS=new ProjectionActors<>(16384);
    /**
     * UUID to a System.nanoTime deadline after which expire drops the UUID lookup.
     */
    private static final Map<UUID,Long> RETIRED=new ConcurrentHashMap<>();
    private static volatile boolean available;

    /**
     * Returns null for non-living entities and for types outside the Bestiary set, so publish
     * ignores them.
     */
    private static View snapshot(Entity source) {
        if (!(source instanceof LivingEntity e)) return null;
        // Integer.MAX_VALUE as the boundary keeps every synced value. Penguins keep it because
        // their branch sets no boundary.
        BestiaryKind kind=null; Family family=Family.MOB; int boundary=Integer.MAX_VALUE; int phase=0;
        boolean flowers=true;
        if (source instanceof BestiaryMonster m){kind=m.kind;family=Family.MOB;boundary=BestiaryMonster.bridgeMetadataBoundary();phase=m.pose();}
        else if (source instanceof BestiaryConstruct c){kind=c.kind;family=Family.CONSTRUCT;boundary=BestiaryConstruct.bridgeMetadataBoundary();phase=c.pose();}
        else if (source instanceof BestiaryMount m){kind=m.kind;family=Family.MOUNT;boundary=BestiaryMount.bridgeMetadataBoundary();}
        else if (source instanceof Moobloom b){kind=BestiaryKind.MOOBLOOM;family=Family.ANIMAL;boundary=Moobloom.bridgeMetadataBoundary();flowers=b.flowers();}
        else if (source instanceof HornedSheep b){kind=BestiaryKind.CANON_HORNED_SHEEP;family=Family.ANIMAL;boundary=HornedSheep.bridgeMetadataBoundary();phase=b.pose();}
        else if (source instanceof Penguin){kind=BestiaryKind.PENGUIN;family=Family.ANIMAL;}
        // A living entity that matched no branch still has a null kind here.
        if (kind==null) return null;
        // Phase is clamped, so a pose of 5 is stored as 3. Armor is 0 for an empty chest, 1 for
        // chainmail and 2 for any other chest item. Helmet is 1 for chainmail, 2 for iron and 0
        // otherwise. Charges are read only from constructs.
        return new View(source.getUUID(),source.getId(),kind,family,boundary,source.getBbWidth(),source.getBbHeight(),
            e.getScale()*e.getAgeScale(),Math.clamp(phase,0,3),flowers,
            e.getItemBySlot(EquipmentSlot.CHEST).isEmpty()?0:e.getItemBySlot(EquipmentSlot.CHEST).is(Items.CHAINMAIL_CHESTPLATE)?1:2,
            e.getItemBySlot(EquipmentSlot.HEAD).is(Items.CHAINMAIL_HELMET)?1:e.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET)?2:0,
            e.getMainHandItem().is(Items.IRON_SWORD),source instanceof BestiaryConstruct c?c.charges():0);
    }

    /**
     * Only server-side, live entities are recorded.
     */
    public static void publish(Entity source) {
        if (source.level().isClientSide()||source.isRemoved())return;
        // New ids are refused once 16384 UUIDs are held, while already-known ids can still update.
        if (!VIEWS.containsKey(source.getId())&&UUIDS.size()>=16384)return;
        // Nothing is stored unless the actor tracker accepts the entity under its network id.
        View view=snapshot(source); if(view==null||!ACTORS.track(source,view.nativeId()))return;
        View currentPrevious=VIEWS.get(source.getId());
        // An unchanged snapshot leaves the maps as they are.
        if(view.equals(currentPrevious))return;
        // Republishing cancels any pending retirement of this UUID.
        VIEWS.put(source.getId(),view); UUIDS.put(source.getUUID(),view);RETIRED.remove(source.getUUID());
    }

    /**
     * Only entities the tracker already holds are republished, so refresh never admits a new
     * actor.
     */
    public static void refresh(Entity source){if(ACTORS.contains(source))publish(source);}
    /**
     * The id entry is removed only if it still belongs to this UUID. A reused id owned by another
     * entity is left alone, and the UUID lookup is kept for ten seconds.
     */
    public static void removed(Entity source){Integer id=ACTORS.retire(source);if(id==null)return;View previous=VIEWS.get(id);if(previous!=null&&previous.uuid().equals(source.getUUID())){VIEWS.remove(id,previous);RETIRED.put(previous.uuid(),System.nanoTime()+10000000000L);}}
    /**
     * Compares via subtraction, which stays correct if nanoTime wraps. Only deadlines that have
     * passed remove their UUID entry.
     */
    public static void expire(){long now=System.nanoTime();RETIRED.entrySet().removeIf(entry->{if(now-entry.getValue()<0)return false;UUIDS.remove(entry.getKey());return true;});}
    /**
     * Returns the same packet, a replacement, or null when a data packet has nothing left to send.
     */
    public static Packet<?> project(Packet<?> packet) {
        if(!available)return packet;
        // Children are projected recursively and null results are dropped. The original bundle is
        // returned when no child changed identity.
        if(packet instanceof ClientboundBundlePacket bundle){var out=new ArrayList<Packet<? super ClientGamePacketListener>>();boolean c=false;for(var sub:bundle.subPackets()){var r=project(sub);c|=r!=sub;if(r!=null)out.add((Packet<? super ClientGamePacketListener>)r);}return c?new ClientboundBundlePacket(out):packet;}
        // Passes through when the View is stale: the UUID differs, or the packet's type is no
        // longer the kind's registered type.
        if(packet instanceof ClientboundAddEntityPacket add){View p=VIEWS.get(add.getId());if(p==null||!p.uuid().equals(add.getUUID())||add.getType()!=BestiaryTypes.type(p.kind()))return packet;
            EntityType<?> base=switch(p.family()){case MOB->EntityTypes.ZOMBIE;case ANIMAL->p.kind()==BestiaryKind.PENGUIN?EntityTypes.CHICKEN:p.kind()==BestiaryKind.CANON_HORNED_SHEEP?EntityTypes.SHEEP:EntityTypes.COW;case CONSTRUCT->EntityTypes.IRON_GOLEM;case MOUNT->EntityTypes.HORSE;};
            // The rebuilt packet keeps position, rotation, motion and head yaw, but always sends 0
            // as the extra data.
            return new ClientboundAddEntityPacket(add.getId(),add.getUUID(),add.getX(),add.getY(),add.getZ(),add.getXRot(),add.getYRot(),base,0,add.getMovement(),add.getYHeadRot());}
        if(packet instanceof ClientboundSetEntityDataPacket data){View p=VIEWS.get(data.id());if(p==null)return packet;
            // Keeps values whose id is below the boundary; with a boundary of 17, ids 17 and up
            // are dropped. This packet is rebuilt even when nothing was removed.
            var kept=data.packedItems().stream().filter(v->v.id()<p.metadataBoundary()).toList();return kept.isEmpty()?null:new ClientboundSetEntityDataPacket(data.id(),kept);}
        return packet;
    }
    public static void available(boolean value){available=value;}
    public static boolean available(){return available;}
    public static View view(UUID uuid){return UUIDS.get(uuid);}
    /**
     * Returns a copy, so callers never see later map changes.
     */
    public static List<View> views(){return List.copyOf(VIEWS.values());}
    /**
     * Resets all state, including tracked actors and pending retirements.
     */
    public static void clear(){ACTORS.clear();VIEWS.clear();UUIDS.clear();RETIRED.clear();}
    private BestiaryProjection(){}
}
