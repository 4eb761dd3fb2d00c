/*
 * Holds one resident's town, name, talent, home position, adulthood, role text and last-seen tick;
 * its codec requires every field, so data that lacks any of them fails to decode.
 */
package dev.braritec.rpg.settlement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;

public record CivicResident(String id,String town,String name,int talent,BlockPos home,boolean adult,String role,long lastSeen){
    public static final Codec<CivicResident>CODEC=RecordCodecBuilder.create(i->i.group(Codec.STRING.fieldOf("id").forGetter(CivicResident::id),Codec.STRING.fieldOf("town").forGetter(CivicResident::town),Codec.STRING.fieldOf("name").forGetter(CivicResident::name),Codec.INT.fieldOf("talent").forGetter(CivicResident::talent),BlockPos.CODEC.fieldOf("home").forGetter(CivicResident::home),Codec.BOOL.fieldOf("adult").forGetter(CivicResident::adult),Codec.STRING.fieldOf("role").forGetter(CivicResident::role),Codec.LONG.fieldOf("last_seen").forGetter(CivicResident::lastSeen)).apply(i,CivicResident::new));
}
