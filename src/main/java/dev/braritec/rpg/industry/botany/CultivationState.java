/*
 * Keeps, per player UUID string, a seven-bit mask of cultivation discoveries as server-wide saved
 * data. Unknown players read as 0, and record only ever adds bits.
 */
package dev.braritec.rpg.industry.botany;

import com.mojang.serialization.Codec;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class CultivationState extends SavedData {
	/**
	 * The codec accepts only values 0 to 127, matching the seven bits record can write.
	 */
	private static final Codec<CultivationState> CODEC = Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 127)).xmap(map -> { CultivationState state=new CultivationState(); state.records.putAll(map); return state; }, state -> state.records);
	private static final SavedDataType<CultivationState> TYPE=new SavedDataType<>(IndustryCatalog.id("cultivation_notebook"),CultivationState::new,CODEC,DataFixTypes.LEVEL);
	private final Map<String,Integer> records=new LinkedHashMap<>();
	public static CultivationState get(MinecraftServer server){return server.getDataStorage().computeIfAbsent(TYPE);} public int known(UUID id){return records.getOrDefault(id.toString(),0);}
	/**
	 * & binds before |, so next is before | (mask & 127). Nothing is written or marked dirty
	 * unless a new bit appears.
	 */
	public void record(UUID id,int mask){int before=known(id),next=before|mask&127;if(before!=next){records.put(id.toString(),next);setDirty();}}
}
