/*
 * Persists each player's echo folio in server saved data, keyed by the UUID string. Folios are
 * immutable records whose update methods return new instances, so a change lasts only once passed
 * to put, which also marks the data dirty.
 */
package dev.braritec.rpg.industry.echo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class EchoState extends SavedData {
	public record Sample(int kind,String dimension,long sensor,long source){static final Codec<Sample> CODEC=RecordCodecBuilder.create(i->i.group(Codec.intRange(0,2).fieldOf("kind").forGetter(Sample::kind),Codec.STRING.fieldOf("dimension").forGetter(Sample::dimension),Codec.LONG.fieldOf("sensor").forGetter(Sample::sensor),Codec.LONG.fieldOf("source").forGetter(Sample::source)).apply(i,Sample::new));}
	/**
	 * traces turns kinds into bits, e.g. kinds 1 and 2 give 6. sample keeps only the first sample
	 * of each kind, so at most three exist, within the codec's 0–3 list bound. clue updates city
	 * only for bit 8.
	 */
	public record Folio(int clues,List<Sample>samples,int solved,long city){static final Codec<Folio> CODEC=RecordCodecBuilder.create(i->i.group(Codec.intRange(0,15).fieldOf("clues").forGetter(Folio::clues),Sample.CODEC.listOf(0,3).fieldOf("samples").forGetter(Folio::samples),Codec.intRange(0,3).fieldOf("solved").forGetter(Folio::solved),Codec.LONG.fieldOf("city").forGetter(Folio::city)).apply(i,Folio::new));public int traces(){int bits=0;for(Sample s:samples)bits|=1<<s.kind();return bits;}public Folio clue(int bit,long at){return new Folio(clues|bit,samples,solved,bit==8?at:city);}public Folio sample(Sample value){if((traces()&1<<value.kind())!=0)return this;ArrayList<Sample>copy=new ArrayList<>(samples);copy.add(value);return new Folio(clues,List.copyOf(copy),solved,city);}public Folio solve(int bit){return new Folio(clues,samples,solved|bit,city);}}        
	/**
	 * Players without a record read EMPTY; nothing is stored for them until put.
	 */
	private final Map<String,Folio> records=new HashMap<>();private static final Folio EMPTY=new Folio(0,List.of(),0,0L);
	private static final Codec<EchoState> CODEC=Codec.unboundedMap(Codec.STRING,Folio.CODEC).xmap(m->{EchoState s=new EchoState();s.records.putAll(m);return s;},s->s.records);
	private static final SavedDataType<EchoState> TYPE=new SavedDataType<>(IndustryCatalog.id("echo_archives"),EchoState::new,CODEC,DataFixTypes.LEVEL);
	/**
	 * Returns the server's shared instance, creating an empty one when none is saved yet.
	 */
	public static EchoState get(MinecraftServer s){return s.getDataStorage().computeIfAbsent(TYPE);}    
	public Folio get(UUID player){return records.getOrDefault(player.toString(),EMPTY);}public void put(UUID player,Folio value){records.put(player.toString(),value);setDirty();}    
}
