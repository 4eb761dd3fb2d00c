/*
 * Persists every player's fossil records as one server-wide saved data object, keyed by UUID
 * string, with at most 64 specimens each. Specimen is immutable. Callers read copies through
 * records, build a changed copy with observe, reconstruct or identify, and write it back by index
 * through update, which marks the data dirty. add folds a nearby duplicate site into its existing
 * record, and partner finds a second site that completes a catalogue.
 */
package dev.braritec.rpg.industry.archaeology;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class FossilState extends SavedData {
    /**
     * observations is a 3-bit mask with one bit per entry of landmarks. bones is the number of
     * template bones found, and total is the template's size.
     */
    public record Specimen(String dimension,long origin,String form,int species,String biome,int bones,int total,List<Long> landmarks,int observations,boolean restored,boolean identified){
        /**
         * These ranges also bound what loads from disk: species 0 to 2, exactly three landmarks,
         * and a mask from 0 to 7.
         */
        public static final Codec<Specimen> CODEC=RecordCodecBuilder.create(i->i.group(Codec.STRING.fieldOf("dimension").forGetter(Specimen::dimension),Codec.LONG.fieldOf("origin").forGetter(Specimen::origin),Codec.STRING.fieldOf("form").forGetter(Specimen::form),Codec.intRange(0,2).fieldOf("species").forGetter(Specimen::species),Codec.STRING.fieldOf("biome").forGetter(Specimen::biome),Codec.intRange(1,512).fieldOf("bones").forGetter(Specimen::bones),Codec.intRange(1,512).fieldOf("total").forGetter(Specimen::total),Codec.LONG.listOf(3,3).fieldOf("landmarks").forGetter(Specimen::landmarks),Codec.intRange(0,7).fieldOf("observations").forGetter(Specimen::observations),Codec.BOOL.fieldOf("restored").forGetter(Specimen::restored),Codec.BOOL.fieldOf("identified").forGetter(Specimen::identified)).apply(i,Specimen::new));
        public Specimen observe(int bit){return new Specimen(dimension,origin,form,species,biome,bones,total,landmarks,observations|bit,restored,identified);}
        public Specimen reconstruct(){return new Specimen(dimension,origin,form,species,biome,bones,total,landmarks,observations,true,identified);}
        public Specimen identify(){return new Specimen(dimension,origin,form,species,biome,bones,total,landmarks,observations,restored,true);}
        public boolean skull(){return form.contains("skull");}
        /**
         * Uses horizontal distance only. Origins (0,60,0) and (100,10,80) give 128.06, so they
         * count as distant, and records in different dimensions always do.
         */
        public boolean distant(Specimen other){BlockPos a=BlockPos.of(origin),b=BlockPos.of(other.origin);return !dimension.equals(other.dimension)||Math.hypot(a.getX()-b.getX(),a.getZ()-b.getZ())>=128;}
    }
    /**
     * Decoding wraps each list in an ArrayList so add and update can change it.
     */
    private static final Codec<FossilState> CODEC=Codec.unboundedMap(Codec.STRING,Specimen.CODEC.listOf(0,64)).xmap(map->{FossilState state=new FossilState();map.forEach((key,value)->state.records.put(key,new ArrayList<>(value)));return state;},state->state.records);
    private static final SavedDataType<FossilState> TYPE=new SavedDataType<>(IndustryCatalog.id("fossil_research"),FossilState::new,CODEC,DataFixTypes.LEVEL);
    private final Map<String,List<Specimen>> records=new LinkedHashMap<>();
    public static FossilState get(MinecraftServer server){return server.getDataStorage().computeIfAbsent(TYPE);}
    /**
     * Returns an unmodifiable copy, so changes go only through add and update.
     */
    public List<Specimen> records(UUID player){return List.copyOf(records.getOrDefault(player.toString(),List.of()));}
    /**
     * Returns the existing index without saving when a record in the same dimension lies under 24
     * blocks away (squared distance below 576). Otherwise it appends and returns the new last
     * index, or returns -1 at 64 records.
     */
    public int add(UUID player,Specimen incoming){List<Specimen> values=records.computeIfAbsent(player.toString(),key->new ArrayList<>());for(int i=0;i<values.size();i++){var old=values.get(i);if(old.dimension.equals(incoming.dimension)&&BlockPos.of(old.origin).distSqr(BlockPos.of(incoming.origin))<576)return i;}if(values.size()>=64)return -1;values.add(incoming);setDirty();return values.size()-1;}
    /**
     * Silently ignores an unknown player or an out-of-range index.
     */
    public void update(UUID player,int index,Specimen value){List<Specimen> values=records.get(player.toString());if(values==null||index<0||index>=values.size())return;values.set(index,value);setDirty();}
    /**
     * A record never partners itself, because the same origin in the same dimension is not
     * distant. Species 2 needs a different template id, while species 0 and 1 need one skull form
     * and one non-skull form.
     */
    public Optional<Specimen> partner(UUID player,Specimen source){return records(player).stream().filter(other->other.identified&&other.species==source.species&&source.distant(other)&&(source.species==2?!source.form.equals(other.form):source.skull()!=other.skull())).findFirst();}
}
