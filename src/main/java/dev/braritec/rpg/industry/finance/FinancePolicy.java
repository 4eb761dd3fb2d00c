/*
 * Holds one bank insurance receipt for a parcel as an immutable record whose constructor checks
 * every field, including on decode. The stage only moves forward, through close and recovered, and
 * each returns a new record.
 */
package dev.braritec.rpg.industry.finance;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public record FinancePolicy(UUID parcel,UUID owner,String bank,String digest,int coverage,int premium,long created,int stage) {
    public static final Codec<FinancePolicy> CODEC=RecordCodecBuilder.create(inst->inst.group(
        UUIDUtil.CODEC.fieldOf("parcel").forGetter(FinancePolicy::parcel),UUIDUtil.CODEC.fieldOf("owner").forGetter(FinancePolicy::owner),
        Codec.STRING.fieldOf("bank").forGetter(FinancePolicy::bank),Codec.STRING.fieldOf("digest").forGetter(FinancePolicy::digest),
        Codec.INT.fieldOf("coverage").forGetter(FinancePolicy::coverage),Codec.INT.fieldOf("premium").forGetter(FinancePolicy::premium),
        Codec.LONG.fieldOf("created").forGetter(FinancePolicy::created),Codec.INT.fieldOf("stage").forGetter(FinancePolicy::stage)
    ).apply(inst,FinancePolicy::new));
    /**
     * Coverage must be 1 to 2,048, premium 1 to 1,024, bank non-blank and at most 320 characters,
     * digest 64 lowercase hex characters, and stage 0 to 3.
     */
    public FinancePolicy{
        if(parcel==null||owner==null||bank==null||bank.isBlank()||bank.length()>320||digest==null||!digest.matches("[0-9a-f]{64}")||
           coverage<1||coverage>2_048||premium<1||premium>1_024||created<0||stage<0||stage>3) throw new IllegalArgumentException("Bank insurance receipt");
    }
    public FinancePolicy close(int outcome){
        // Only stage 0 can close, and only with outcome 1 or 2. For example, close(2) on stage 0
        // gives stage 2, and any later close throws.
        if(stage!=0||outcome<1||outcome>2)throw new IllegalStateException("Insurance already closed");
        return new FinancePolicy(parcel,owner,bank,digest,coverage,premium,created,outcome);
    }
    public FinancePolicy recovered(){
        // Only stage 1 can move to stage 3, so a policy closed with outcome 2 never reaches it.
        if(stage!=1)throw new IllegalStateException("Insurance not paid");
        return new FinancePolicy(parcel,owner,bank,digest,coverage,premium,created,3);
    }
}
