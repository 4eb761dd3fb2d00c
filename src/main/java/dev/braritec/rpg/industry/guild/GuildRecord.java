/*
 * Holds one team's guild ledger as an immutable, revision-numbered NBT payload and refuses to
 * build unless the whole structure passes validation, so every existing record is consistent. The
 * codec decodes through the same constructor, so loaded data gets the same checks as edited data.
 * Callers read copies, edit a copy and pass it to next(), which bumps the revision and
 * revalidates; any violation surfaces as a runtime exception.
 */
package dev.braritec.rpg.industry.guild;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;

/** Validated guild ledger payload; rejects any structure it does not recognise. */
public record GuildRecord(UUID team, int revision, CompoundTag payload) {
    public static final Codec<GuildRecord> CODEC = RecordCodecBuilder.create(i->i.group(
            UUIDUtil.CODEC.fieldOf("team").forGetter(GuildRecord::team),
            Codec.intRange(0,1_000_000).fieldOf("revision").forGetter(GuildRecord::revision),
            CompoundTag.CODEC.fieldOf("data").forGetter(GuildRecord::payload)).apply(i,GuildRecord::new));

    public GuildRecord {
        if(team==null||revision<0||revision>1_000_000||payload==null)throw new IllegalArgumentException("Guild ledger header");
        // Copying before the checks means later edits to the caller's tag cannot alter a record
        // that has already passed validation.
        payload=payload.copy();
        // A completed entry of the wrong tag type would otherwise read as 0 through getIntOr, so
        // it is rejected outright.
        if(payload.contains("completed")&&payload.getInt("completed").isEmpty())throw new IllegalArgumentException("Invalid guild knowledge field");
        // Completed is a bitmask of finished projects limited to 0 to 7, and any top-level key
        // outside the five known names is refused.
        if(!Set.of("officers","projects","earned","claimed","completed").containsAll(payload.keySet())||payload.getIntOr("completed",0)<0||payload.getIntOr("completed",0)>7)
            throw new IllegalArgumentException("Unsupported guild data; recover with the corresponding version");
        for(String key:List.of("officers","earned","claimed")){
            CompoundTag map=compound(payload,key);
            if(map.size()>4096)throw new IllegalArgumentException("Guild entitlement bound");
            // Officers map member UUID to owner UUID; earned and claimed masks must lie in 0 to 7
            // and use only bits already in completed. A missing value reads as -1 and fails.
            // Example: completed 1 with earned 3 gives 3 & ~1 = 2, which is rejected.
            for(String id:map.keySet()){uuid(id);if(key.equals("officers"))uuid(map.getStringOr(id,""));else if(map.getIntOr(id,-1)<0||map.getIntOr(id,-1)>7||(map.getIntOr(id,0)&~payload.getIntOr("completed",0))!=0)throw new IllegalArgumentException("Guild reward flags");}
        }
        CompoundTag claims=payload.getCompoundOrEmpty("claimed");CompoundTag earned=payload.getCompoundOrEmpty("earned");
        // A claim may cover only bits the same player earned: earned 3 with claimed 4 gives 4 & ~3
        // = 4, so the record is refused.
        for(String id:claims.keySet())if((claims.getIntOr(id,0)&~earned.getIntOr(id,0))!=0)throw new IllegalArgumentException("Guild claim without contribution receipt");
        CompoundTag projects=compound(payload,"projects");
        if(projects.size()>3)throw new IllegalArgumentException("Guild project count");
        for(String id:projects.keySet()){
            // An id that matches no GuildProject makes orElseThrow raise NoSuchElementException
            // rather than IllegalArgumentException.
            GuildProject kind=Arrays.stream(GuildProject.values()).filter(k->k.id.equals(id)).findFirst().orElseThrow();
            CompoundTag p=compound(projects,id);
            if(!Set.of("stage","cycle","started","travel","stocks","people","work","finished").containsAll(p.keySet()))throw new IllegalArgumentException("Unknown guild project fields");
            // Stage, cycle, started and travel are all required, because their fallback defaults
            // fall outside the accepted ranges.
            if(p.getIntOr("stage",-1)<1||p.getIntOr("stage",-1)>2||p.getIntOr("cycle",0)<1||p.getIntOr("cycle",0)>1_000_000||p.getLongOr("started",-1L)<0||p.getIntOr("travel",0)<10_000||p.getIntOr("travel",0)>300_000)throw new IllegalArgumentException("Guild project state");
            if(p.contains("work")&&!(p.get("work") instanceof ByteTag))throw new IllegalArgumentException("Invalid guild work field");
            // A finished project needs a finish time no earlier than its start, its work flag set
            // and its bit present in completed.
            if(p.getIntOr("stage",0)==2&&(p.getLongOr("finished",-1L)<p.getLongOr("started",0L)||!p.getBooleanOr("work",false)||(payload.getIntOr("completed",0)&kind.bit())==0))throw new IllegalArgumentException("Guild completion evidence");
            CompoundTag stocks=compound(p,"stocks");for(String resource:stocks.keySet()){GuildProject.Need need=kind.needs.stream().filter(n->n.resource().key().equals(resource)).findFirst().orElseThrow();if(stocks.getIntOr(resource,-1)<0||stocks.getIntOr(resource,-1)>need.count())throw new IllegalArgumentException("Guild material conservation");}
            // Each stocked resource must be one this kind needs, with a count from 0 up to the
            // need. Stage 2 also demands that every need is stocked exactly.
            if(p.getIntOr("stage",0)==2)for(GuildProject.Need need:kind.needs)if(stocks.getIntOr(need.resource().key(),0)!=need.count())throw new IllegalArgumentException("Guild completion materials");
            CompoundTag people=compound(p,"people");if(people.size()>256)throw new IllegalArgumentException("Guild contributor budget");
            // Each participant carries exactly base0, base1, donated and work, with non-negative
            // baselines and donated within 0 to 64.
            for(String player:people.keySet()){uuid(player);CompoundTag e=compound(people,player);if(!e.keySet().equals(Set.of("base0","base1","donated","work")))throw new IllegalArgumentException("Guild participant fields");if(!(e.get("work") instanceof ByteTag))throw new IllegalArgumentException("Invalid guild participant work");if(e.getLongOr("base0",-1L)<0||e.getLongOr("base1",-1L)<0||e.getIntOr("donated",-1)<0||e.getIntOr("donated",-1)>64)throw new IllegalArgumentException("Guild participant evidence");}
        }
    }
    /**
     * An absent key yields a fresh empty tag, while a present key of another type throws.
     */
    private static CompoundTag compound(CompoundTag root,String key){return root.contains(key)?root.getCompound(key).orElseThrow(()->new IllegalArgumentException("Invalid guild compound")):new CompoundTag();}
    /**
     * The round trip rejects any spelling that UUID.toString would not produce, such as upper-case
     * hex, so each player has a single key.
     */
    private static void uuid(String id){if(!UUID.fromString(id).toString().equals(id))throw new IllegalArgumentException("Noncanonical guild identity");}
    public CompoundTag payload(){return payload.copy();}
    public CompoundTag project(GuildProject kind){return payload.getCompoundOrEmpty("projects").getCompoundOrEmpty(kind.id).copy();}
    /**
     * An entry counts only when its value equals the given owner id, so entries stored against
     * another owner read as not an officer.
     */
    public boolean officer(UUID player,UUID owner){return payload.getCompoundOrEmpty("officers").getStringOr(player.toString(),"").equals(owner.toString());}
    public int earned(UUID player){return payload.getCompoundOrEmpty("earned").getIntOr(player.toString(),0);}
    public int claimed(UUID player){return payload.getCompoundOrEmpty("claimed").getIntOr(player.toString(),0);}
    public int knowledge(){return payload.getIntOr("completed",0);}
    /**
     * From revision 1,000,000 the successor would be 1,000,001, which the constructor rejects, so
     * the ledger accepts no further edits.
     */
    public GuildRecord next(CompoundTag changed){return new GuildRecord(team,Math.addExact(revision,1),changed);}
}
