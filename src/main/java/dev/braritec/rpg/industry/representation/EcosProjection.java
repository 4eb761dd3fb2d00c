/*
 * Maps this mod's creatures, linked enemies and fish, forest creatures, fence ropes and four
 * custom boats onto vanilla look-alikes in outgoing client packets. A model catalog loaded once
 * from JSON resources limits which models may be projected. If that catalog fails to load, every
 * snapshot is refused. publish records an immutable View by network id and UUID, and removed and
 * expire retire it with a ten-second UUID grace period. When available is set, project swaps spawn
 * types, filters synced data at the View's boundary, and adds saddle or held-item equipment
 * packets.
 */
package dev.braritec.rpg.industry.representation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;

import dev.braritec.rpg.creature.CreatureKind;
import dev.braritec.rpg.creature.ForestCreature;
import dev.braritec.rpg.endgame.ecos.EcosCreature;
import dev.braritec.rpg.industry.linked.LinkedEnemy;
import dev.braritec.rpg.industry.linked.LinkedFish;
import dev.braritec.rpg.industry.mixin.DrakeHorseDataAccess;
import dev.braritec.rpg.industry.mixin.EcosTamableDataAccess;
import dev.braritec.rpg.industry.rope.FenceRopeEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.boat.ChestBoat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

public final class EcosProjection {
    /**
     * Chooses the vanilla spawn type and the extra packets project emits. MOUNT adds a saddle and
     * horse flags, and the two FOREST families add held-item equipment.
     */
    public enum Family { COMPANION, MOUNT, ENEMY, FISH, BOAT, CHEST_BOAT, FOREST, FOREST_FISH, ROPE }
    /**
     * One catalog row: the model key, its definition string and the catalog's boat flag.
     */
    public record Model(String id,String definition,boolean boat){}
    /**
     * endDx, endDy and endDz are only set for ropes: the block offset from the knot to the far
     * end. rowLeft and rowRight are only set for boats.
     */
    public record View(UUID uuid,int nativeId,Model model,Family family,int metadataBoundary,EntityType<?> nativeType,
        float width,float height,float scale,int action,int progress,boolean sitting,int deathTicks,boolean tamed,boolean saddle,
        boolean night,boolean molted,float rowLeft,float rowRight,int endDx,int endDy,int endDz){}

    /**
     * Built during class initialisation. An empty map here means no entity ever gets a View,
     * because snapshot requires a catalog entry.
     */
    private static final Map<String,Model> MODELS=loadModels();
    private static final Map<Integer,View> VIEWS=new ConcurrentHashMap<>();
    private static final Map<UUID,View> UUIDS=new ConcurrentHashMap<>();
    private static final ProjectionActors<Entity> ACTORS=new ProjectionActors<>(16384);
    private static final Map<UUID,Long> RETIRED=new ConcurrentHashMap<>();
    private static volatile boolean available;

    /**
     * True only when the catalog loaded with exactly the 31 models that loadModels insists on.
     */
    public static boolean catalogComplete(){return MODELS.size()==31;}

    public static Collection<Model> models(){return MODELS.values();}

    public static View view(UUID uuid){return UUIDS.get(uuid);}
    public static List<View> views(){return List.copyOf(VIEWS.values());}
    public static void available(boolean active){available=active;}
    public static boolean available(){return available;}

    private static View snapshot(Entity source){
        // Integer.MAX_VALUE as the boundary keeps all synced values. Linked fish and boats keep
        // it.
        String model; Family family; int boundary=Integer.MAX_VALUE,action=0,progress=0,death=0,endDx=0,endDy=0,endDz=0;
        boolean sitting=false,tamed=false,saddle=false,night=false,molted=false;
        float scale=1,rowLeft=0,rowRight=0;
        if(source instanceof EcosCreature creature){
            // A creature with no species cannot name a model, so it is never projected.
            if(creature.species==null)return null;
            model=creature.species.id; boolean rideable=creature.bridgeRideable();
            // Rideable creatures cut their synced data at the tamable-flags accessor's id. project
            // then appends the horse flag value in its place.
            family=rideable?Family.MOUNT:Family.COMPANION; boundary=rideable?EcosTamableDataAccess.forestEcosTamableFlags().id():EcosCreature.bridgeMetadataBoundary();
            action=creature.action(); sitting=creature.isInSittingPose();tamed=creature.isTame();saddle=creature.saddle();molted=creature.molted();
        } else if(source instanceof LinkedEnemy enemy){model="linked_"+enemy.kind;family=Family.ENEMY;boundary=LinkedEnemy.bridgeMetadataBoundary();action=enemy.action();progress=enemy.progress();}
        else if(source instanceof LinkedFish fish){model="linked_"+fish.kind;family=Family.FISH;}
        else if(source instanceof ForestCreature forest){
            if(forest.kind==null)return null;
            // Only the PARROTFISH kind takes the fish family. Every other forest kind spawns as a
            // zombie.
            model="forest_"+forest.kind.id;family=forest.kind==CreatureKind.PARROTFISH?Family.FOREST_FISH:Family.FOREST;
            boundary=ForestCreature.bridgeMetadataBoundary();action=forest.pose();night=forest.isNightForm();
        } else if(source instanceof FenceRopeEntity rope){
            model="fence_rope";family=Family.ROPE;boundary=FenceRopeEntity.bridgeMetadataBoundary();
            // Offsets are taken as end minus knot position, so an end two blocks east gives
            // endDx=2.
            endDx=rope.end().getX()-rope.getPos().getX();endDy=rope.end().getY()-rope.getPos().getY();endDz=rope.end().getZ()-rope.getPos().getZ();
            // Ends more than 12 blocks away (squared distance above 144) are refused.
            if(rope.getPos().distSqr(rope.end())>144.0)return null;
        } else if(source instanceof AbstractBoat boat){
            Identifier id=BuiltInRegistries.ENTITY_TYPE.getKey(source.getType());
            // Only the four listed boat paths in the mod's namespace pass. Any other boat,
            // including vanilla ones, gets no View.
            if(id==null||!id.getNamespace().equals("braritec_rpg")||!Set.of("linked_ash_boat","linked_ash_chest_boat","linked_chorus_boat","linked_chorus_chest_boat").contains(id.getPath()))return null;
            model=id.getPath();family=boat instanceof ChestBoat?Family.CHEST_BOAT:Family.BOAT;
            // Rowing time goes through sin, is halved, turned into degrees and negated. A sine of
            // 1 gives about -28.6 degrees.
            rowLeft=(float)-Math.toDegrees(Math.sin(boat.getRowingTime(0,0))*0.5);rowRight=(float)-Math.toDegrees(Math.sin(boat.getRowingTime(1,0))*0.5);
        }else return null;
        EntityType<?> nativeType=source.getType();
        // Non-living entities such as ropes and boats keep scale 1 and death 0. deathTime is
        // capped at 40.
        if(source instanceof LivingEntity living){scale=living.getScale()*living.getAgeScale();death=Math.clamp(living.deathTime,0,40);}
        // Looked up after the family branch, so a model name missing from the catalog turns down
        // an otherwise valid entity.
        Model exact=MODELS.get(model); if(exact==null)return null;
        // Action is clamped to 0..7 and progress to 0..100, so a progress of 150 is stored as 100.
        return new View(source.getUUID(),source.getId(),exact,family,boundary,nativeType,source.getBbWidth(),source.getBbHeight(),scale,
            Math.clamp(action,0,7),Math.clamp(progress,0,100),sitting,death,tamed,saddle,night,molted,rowLeft,rowRight,endDx,endDy,endDz);
    }

    public static void publish(Entity source){
        if(source.level().isClientSide()||source.isRemoved())return;
        // Once 16384 UUIDs are held, new ids are turned away but known ids still update.
        if(!VIEWS.containsKey(source.getId())&&UUIDS.size()>=16384)return;
        // Stops unless the actor tracker accepts the entity under its network id.
        View view=snapshot(source); if(view==null||!ACTORS.track(source,view.nativeId()))return;
        // Equal records mean nothing visible changed, so the maps are left as they are.
        if(view.equals(VIEWS.get(source.getId())))return;
        View previous=VIEWS.put(source.getId(),view);
        // A different UUID on the same native id replaces the old lookup entry.
        if(previous!=null&&!previous.uuid().equals(view.uuid()))UUIDS.remove(previous.uuid(),previous);
        UUIDS.put(view.uuid(),view);RETIRED.remove(view.uuid());
    }

    public static void refresh(Entity source){if(ACTORS.contains(source))publish(source);}
    /**
     * Removes the id entry only while it still belongs to this UUID. The UUID lookup gets a
     * deadline ten seconds ahead.
     */
    public static void removed(Entity source){Integer id=ACTORS.retire(source);if(id==null)return;View previous=VIEWS.get(id);if(previous!=null&&previous.uuid().equals(source.getUUID())){VIEWS.remove(id,previous);RETIRED.put(previous.uuid(),System.nanoTime()+10000000000L);}}
    /**
     * The subtraction form stays correct across nanoTime wraparound. Only deadlines that have
     * passed clear their UUID lookup.
     */
    public static void expire(){long now=System.nanoTime();RETIRED.entrySet().removeIf(e->{if(now-e.getValue()<0)return false;UUIDS.remove(e.getKey());return true;});}

    /**
     * Sends an empty stack when there is no saddle, so the client's saddle slot is also cleared.
     */
    private static ClientboundSetEquipmentPacket saddle(View view){
        return new ClientboundSetEquipmentPacket(view.nativeId(),List.of(Pair.of(
            EquipmentSlot.SADDLE,view.saddle()?new ItemStack(Items.SADDLE):ItemStack.EMPTY)));
    }

    @SuppressWarnings("unchecked")
    public static Packet<?> project(Packet<?> packet){
        // When unavailable, every packet passes through untouched.
        if(!available) return packet;
        if(packet instanceof ClientboundBundlePacket bundle){
            List<Packet<? super ClientGamePacketListener>> out=new ArrayList<>();boolean changed=false;
            // Recursive projection, where null results are dropped and any change of identity
            // marks the bundle for rebuilding. The cast relies on each projected child being a
            // client game packet.
            for(Packet<? super ClientGamePacketListener> child:bundle.subPackets()){Packet<?> r=project(child);changed|=r!=child;if(r!=null)out.add((Packet<? super ClientGamePacketListener>)r);}
            return changed?new ClientboundBundlePacket(out):packet;
        }
        if(packet instanceof ClientboundAddEntityPacket add){
            // A View left over from a reused id, or from an entity whose type has changed, does
            // not match, so the packet is forwarded as is.
            View view=VIEWS.get(add.getId());if(view==null||!view.uuid().equals(add.getUUID())||add.getType()!=view.nativeType())return packet;
            EntityType<?> base=switch(view.family()){case COMPANION->EntityTypes.WOLF;case MOUNT->EntityTypes.HORSE;case ENEMY->EntityTypes.ZOMBIE;case FISH->EntityTypes.COD;case BOAT->EntityTypes.OAK_BOAT;case CHEST_BOAT->EntityTypes.OAK_CHEST_BOAT;case FOREST->EntityTypes.ZOMBIE;case FOREST_FISH->EntityTypes.COD;case ROPE->EntityTypes.LEASH_KNOT;};
            // Rope knots shift by half a block on x and z and a quarter block down. Unlike the
            // other families, all of them keep the original packet's extra data value.
            if(view.family()==Family.ROPE)return new ClientboundAddEntityPacket(add.getId(),add.getUUID(),add.getX()-0.5,add.getY()-0.25,add.getZ()-0.5,add.getXRot(),add.getYRot(),base,add.getData(),add.getMovement(),add.getYHeadRot());
            return new ClientboundAddEntityPacket(add.getId(),add.getUUID(),add.getX(),add.getY(),add.getZ(),add.getXRot(),add.getYRot(),base,add.getData(),add.getMovement(),add.getYHeadRot());
        }
        if(packet instanceof ClientboundSetEntityDataPacket data){
            View view=VIEWS.get(data.id());if(view==null)return packet;
            List<SynchedEntityData.DataValue<?>> kept=new ArrayList<>();
            // Values with an id at or above the boundary are dropped, and order is kept.
            for(SynchedEntityData.DataValue<?> value:data.packedItems())if(value.id()<view.metadataBoundary())kept.add(value);
            // Mount updates always become a bundle of the filtered data plus a saddle packet, even
            // when no data value survived.
            if(view.family()==Family.MOUNT){
                // Writes 2 when tamed and 0 otherwise into the horse flags accessor.
                kept.add(SynchedEntityData.DataValue.create(DrakeHorseDataAccess.forestDrakeHorseFlags(),(byte)(view.tamed()?2:0)));
                return new ClientboundBundlePacket(List.of(new ClientboundSetEntityDataPacket(data.id(),kept),saddle(view)));
            }
            if(view.family()==Family.FOREST||view.family()==Family.FOREST_FISH){
                ItemStack carried=null;
                // Searches the unfiltered list, so the carried item is found whether or not its id
                // falls below the boundary.
                for(SynchedEntityData.DataValue<?> value:data.packedItems())if(value.id()==ForestCreature.bridgeCarriedDataId()&&value.value() instanceof ItemStack stack){carried=stack;break;}
                if(carried!=null){
                    // Sends a copy, so the packet does not share the synced stack.
                    ClientboundSetEquipmentPacket equipment=new ClientboundSetEquipmentPacket(data.id(),List.of(Pair.of(EquipmentSlot.MAINHAND,carried.copy())));
                    // When no data value survived, only the equipment packet is sent.
                    return kept.isEmpty()?equipment:new ClientboundBundlePacket(List.of(new ClientboundSetEntityDataPacket(data.id(),kept),equipment));
                }
            }
            // Returns the original object when nothing was filtered, which keeps bundle rebuilding
            // from seeing a change.
            if(kept.size()==data.packedItems().size())return packet;
            // Returns null when every value was filtered. Bundles drop that null, and other
            // callers must handle it.
            return kept.isEmpty()?null:new ClientboundSetEntityDataPacket(data.id(),kept);
        }
        return packet;
    }

    public static void clear(){ACTORS.clear();VIEWS.clear();UUIDS.clear();RETIRED.clear();}
    private EcosProjection(){}

    /**
     * Reads three JSON catalogs into one insertion-ordered, unmodifiable map. Any IOException or
     * RuntimeException, including a thrown IllegalStateException, is logged with its class name
     * only, and an empty map is returned.
     */
    private static Map<String,Model> loadModels(){
        try{LinkedHashMap<String,Model> out=new LinkedHashMap<>();
        // Each stream is closed by try-with-resources before the next catalog is opened.
        for(String catalogName:List.of("ecos_models","forest_models","rope_models"))try(InputStream input=EcosProjection.class.getResourceAsStream("/forest_entity_bridge/"+catalogName+".json")){
            if(input==null)throw new IllegalStateException("Missing original creature model catalog");
            var root=JsonParser.parseReader(new InputStreamReader(input,StandardCharsets.UTF_8)).getAsJsonObject();
            // Only schema 1 is accepted. A missing schema field makes get return null, and the
            // RuntimeException that follows is caught below.
            if(root.get("schema").getAsInt()!=1)throw new IllegalStateException("Unsupported creature model catalog");
            // Each row needs "model", "definition" and "boat". A model key seen again in any of
            // the three catalogs rejects the whole load.
            for(var value:root.getAsJsonArray("models")){var row=value.getAsJsonObject();String id=row.get("model").getAsString();if(out.put(id,new Model(id,row.get("definition").getAsString(),row.get("boat").getAsBoolean()))!=null)throw new IllegalStateException("Duplicate original creature model");}
        }
        // The combined count must be exactly 31, matching catalogComplete.
        if(out.size()!=31)throw new IllegalStateException("Incomplete original creature/decoration model catalog");return Collections.unmodifiableMap(out);
        }catch(IOException|RuntimeException invalid){LoggerFactory.getLogger("ForestOriginalModels").error("Original model catalog unavailable; Java bodies retained, Bedrock admission paused ({})",invalid.getClass().getSimpleName());return Map.of();}
    }
}
