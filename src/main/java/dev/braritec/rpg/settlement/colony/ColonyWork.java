/*
 * An immutable record of one colony job: its phase, the assigned worker, the cargo and tool it
 * carries, its retry bookkeeping and its priority. It is persisted through CODEC. Each transition
 * returns a new copy. assign starts COLLECT, and state jumps to any phase while clearing the
 * reason. block records a failed attempt. returned finishes the job as DONE and drops its carried
 * items.
 */
package dev.braritec.rpg.settlement.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public record ColonyWork(long id,String type,String worker,BlockPos source,BlockPos target,String recipe,String phase,int progress,int attempts,long retry,String reason,List<ItemStack> cargo,ItemStack tool,String sourceKey,int priority,long created) {
  /**
   * This is the closed set of phases the constructor accepts; any other phase string, including
   * one read from saved data, throws.
   */
  public static final Set<String> PHASES=Set.of("QUEUED","COLLECT","TRAVEL","WORK","RETURN","BLOCKED","GUARD","DONE","CANCELLED","READY");
  /**
   * Missing optional fields fall back to their defaults: phase QUEUED, priority 5, an empty worker
   * and empty cargo. Decoding rejects progress outside 0–24000, attempts outside 0–100, and more
   * than 16 cargo stacks.
   */
  public static final Codec<ColonyWork> CODEC=RecordCodecBuilder.create(i->i.group(
    Codec.LONG.fieldOf("id").forGetter(ColonyWork::id),Codec.STRING.fieldOf("type").forGetter(ColonyWork::type),
    Codec.STRING.optionalFieldOf("worker","").forGetter(ColonyWork::worker),
    BlockPos.CODEC.fieldOf("source").forGetter(ColonyWork::source),BlockPos.CODEC.fieldOf("target").forGetter(ColonyWork::target),
    Codec.STRING.optionalFieldOf("recipe","").forGetter(ColonyWork::recipe),
    Codec.STRING.optionalFieldOf("phase","QUEUED").forGetter(ColonyWork::phase),
    Codec.intRange(0,24000).optionalFieldOf("progress",0).forGetter(ColonyWork::progress),Codec.intRange(0,100).optionalFieldOf("attempts",0).forGetter(ColonyWork::attempts),
    Codec.LONG.optionalFieldOf("retry",0L).forGetter(ColonyWork::retry),
    Codec.STRING.optionalFieldOf("reason","").forGetter(ColonyWork::reason),
    ItemStack.OPTIONAL_CODEC.listOf(0,16).optionalFieldOf("cargo",List.of()).forGetter(ColonyWork::cargo),
    ItemStack.OPTIONAL_CODEC.optionalFieldOf("tool",ItemStack.EMPTY).forGetter(ColonyWork::tool),
    Codec.STRING.optionalFieldOf("source_key","").forGetter(ColonyWork::sourceKey),
    Codec.INT.optionalFieldOf("priority",5).forGetter(ColonyWork::priority),Codec.LONG.optionalFieldOf("created",0L).forGetter(ColonyWork::created)
  ).apply(i,ColonyWork::new));
  /**
   * cargo is replaced by an immutable copy, so the record's list cannot change after construction.
   * An id below 1 is rejected, which means decoded data with id 0 throws.
   */
  public ColonyWork{cargo=List.copyOf(cargo); if(!PHASES.contains(phase)||cargo.size()>16||id<1)throw new IllegalArgumentException("Invalid colony work");}
  /**
   * Only DONE and CANCELLED are terminal; every other phase, BLOCKED included, counts as live.
   */
  public boolean live(){return !phase.equals("DONE")&&!phase.equals("CANCELLED");}
  /**
   * state keeps the worker and cargo but clears the reason.
   */
  public ColonyWork state(String step,int ticks){return new ColonyWork(id,type,worker,source,target,recipe,step,ticks,attempts,retry,"",cargo,tool,sourceKey,priority,created);}
  public ColonyWork assign(String who,ItemStack use,List<ItemStack> load){return new ColonyWork(id,type,who,source,target,recipe,"COLLECT",0,attempts,retry,"",load,use,sourceKey,priority,created);}
  public ColonyWork cargo(List<ItemStack> load,ItemStack use){return new ColonyWork(id,type,worker,source,target,recipe,phase,progress,attempts,retry,reason,load,use,sourceKey,priority,created);}
  /**
   * block unassigns the worker, stores now in retry, and caps attempts at 100 to stay inside the
   * codec's range; for example, an attempts value of 100 stays at 100.
   */
  public ColonyWork block(long now,String why){return new ColonyWork(id,type,"",source,target,recipe,"BLOCKED",0,Math.min(100,attempts+1),now,why,cargo,tool,sourceKey,priority,created);}
  /**
   * returned clears the worker, the cargo and the tool as well as finishing the job.
   */
  public ColonyWork returned(){return new ColonyWork(id,type,"",source,target,recipe,"DONE",0,attempts,retry,"",List.of(),ItemStack.EMPTY,sourceKey,priority,created);}
}
