/*
 * Keeps a saved, per-server set of hostile cargo-loss proofs keyed by parcel UUID, with at most
 * one proof per parcel and at most 16,384 proofs in total. get loads the stored instance or
 * creates one, record adds a new proof and marks the data dirty, and proof looks a proof up.
 */
package dev.braritec.rpg.industry.finance;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

public final class FinanceLosses extends SavedData {
    /**
     * Decoding accepts only schema 1. Encoding copies the map values in insertion order, so proofs
     * are saved in the order they were recorded.
     */
    public static final Codec<FinanceLosses> CODEC = RecordCodecBuilder.create(instance->instance.group(
        Codec.intRange(1,1).fieldOf("schema").forGetter(value->1),
        Proof.CODEC.listOf(0,16_384).fieldOf("proofs").forGetter(value->List.copyOf(value.proofs.values()))
    ).apply(instance,(schema,proofs)->new FinanceLosses(proofs)));
    /**
     * This identifier must stay equal to the one passed to getDataFile in get, because that check
     * looks for this same data file.
     */
    private static final SavedDataType<FinanceLosses> TYPE=new SavedDataType<>(Identifier.parse("braritec_rpg:cargo_hostile_losses"),FinanceLosses::new,CODEC,null);
    private final Map<UUID,Proof> proofs=new LinkedHashMap<>();
    public FinanceLosses(){}
    private FinanceLosses(List<Proof> input){
        // If the list holds two proofs for the same parcel, the whole decode fails rather than
        // keeping either proof.
        for(Proof proof:input) if(proofs.putIfAbsent(proof.parcel(),proof)!=null) throw new IllegalArgumentException("Duplicate hostile loss proof");
    }

    public static FinanceLosses get(MinecraftServer server){
        SavedDataStorage storage=server.getDataStorage();
        // When found is null, the data file path is looked up by reflection. An empty record is
        // created only if the path resolves and no file exists there. A reflection failure also
        // throws.
        FinanceLosses found=storage.get(TYPE);
        if(found!=null) return found;
        // A data file that exists but did not load must not be replaced by an empty record.
        try{
            Method method=SavedDataStorage.class.getDeclaredMethod("getDataFile",Identifier.class);
            method.setAccessible(true);
            if(Files.exists((Path)method.invoke(storage,Identifier.parse("braritec_rpg:cargo_hostile_losses")))) throw new IllegalStateException("Original loss evidence requires recovery");
        }catch(ReflectiveOperationException invalid){
            throw new IllegalStateException("Loss evidence recovery path unavailable",invalid);
        }
        return storage.computeIfAbsent(TYPE);
    }

    public Proof proof(UUID parcel){return proofs.get(parcel);}

    public boolean record(Proof proof){
        // Returns false without changes for a parcel that already has a proof, or once the cap is
        // reached. The cap equals the codec's list limit, so the saved list always decodes again.
        if(proofs.containsKey(proof.parcel())||proofs.size()>=16_384) return false;
        proofs.put(proof.parcel(),proof);
        setDirty();
        return true;
    }

    public record Proof(UUID parcel,String digest,long tick,GlobalPos place,UUID hostile,String kind){
        public static final Codec<Proof> CODEC=RecordCodecBuilder.create(instance->instance.group(
            UUIDUtil.CODEC.fieldOf("parcel").forGetter(Proof::parcel),Codec.STRING.fieldOf("digest").forGetter(Proof::digest),
            Codec.LONG.fieldOf("tick").forGetter(Proof::tick),GlobalPos.CODEC.fieldOf("place").forGetter(Proof::place),
            UUIDUtil.CODEC.fieldOf("hostile").forGetter(Proof::hostile),Codec.STRING.fieldOf("kind").forGetter(Proof::kind)
        ).apply(instance,Proof::new));
        public Proof{
            // The same checks run on decode, so one bad saved entry fails the whole load. The kind
            // must be exactly creeper or ghast.
            if(parcel==null||digest==null||!digest.matches("[0-9a-f]{64}")||tick<0||place==null||hostile==null||
               !Set.of("creeper","ghast").contains(kind)) throw new IllegalArgumentException("Hostile cargo-loss evidence");
        }
    }
}
