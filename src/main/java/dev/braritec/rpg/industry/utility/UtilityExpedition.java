/*
 * Runs boss expeditions: a player may prepare a family for a fee, attach tags the boss with it,
 * spawned records and charges the launch in the shared UtilityLedger, recoverStart restores a
 * launched boss that is missing, and completed and deliver hand out loot. The ledger holds
 * launches, spent preparation tokens and per-boss runs with per-player delivery flags. Each
 * player's activity tag holds the pending preparation, the current launch id and loot receipts.
 * Ledger saves and activity commits are ordered so that a later call can finish an interrupted
 * step without paying out twice.
 */
package dev.braritec.rpg.industry.utility;

import dev.braritec.rpg.endgame.ecos.EcosCatalog;
import dev.braritec.rpg.endgame.ecos.EcosContent;
import dev.braritec.rpg.endgame.ecos.EcosCreature;
import dev.braritec.rpg.endgame.ecos.EcosRuntime;
import dev.braritec.rpg.endgame.ecos.EcosState;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityProcessor;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.TagValueOutput;

public final class UtilityExpedition {
    /**
     * The index is the family number stored in tags and runs: 0 is the free default, and 1 to 3
     * are the paid profiles.
     */
    public static final List<String> FAMILIES=List.of("default","building","husbandry","gardening");
    /**
     * Stores a paid preparation with a fresh random token. Only one may be pending, and family 0
     * succeeds without charging or storing anything.
     */
    public static boolean prepare(ServerPlayer p,int family) {
        if (!UtilityOrders.safe(p)||family<0||family>=FAMILIES.size()) return false; CompoundTag a=ProfessionWork.activity(p).copy(),u=a.getCompoundOrEmpty("resource_utilities"),old=u.getCompoundOrEmpty("ecos_prepared");
        if (!old.isEmpty()) { p.sendOverlayMessage(UtilityService.text("prepared_exists")); return false; }
        if (family==0) return true;
        // The same inventory list is passed to both takes and then to commit together with the new
        // activity tag.
        List<ItemStack> inventory=ProfessionTransaction.inventory(p); if (!ProfessionTransaction.take(p,inventory,EcosCatalog.item("singing_dust"),2)||!ProfessionTransaction.take(p,inventory,EcosCatalog.item("resonant_stone"),1)) { p.sendOverlayMessage(UtilityService.text("materials")); return false; }
        CompoundTag c=new CompoundTag(); c.putInt("family",family); c.putString("token", UUID.randomUUID().toString()); u.put("ecos_prepared",c); a.put("resource_utilities",u); ProfessionTransaction.commit(p,inventory,ProfessionWork.data(p),a); p.sendOverlayMessage(UtilityService.text("prepared", UtilityService.text("family."+FAMILIES.get(family)))); return true;
    }
    /**
     * The family is clamped to 0-3 and forced to 0 when the ledger already lists the token as
     * spent. Only a family above 0 adds the profile and token tags that family() reads.
     */
    public static void attach(ServerPlayer p,EcosCreature boss){CompoundTag u=ProfessionWork.activity(p).getCompoundOrEmpty("resource_utilities"),c=u.getCompoundOrEmpty("ecos_prepared");int family=Math.clamp(c.getIntOr("family",0),0,3);UtilityLedger ledger=UtilityLedger.get(p.level().getServer());String token=c.getStringOr("token","");CompoundTag spent=ledger.data.getCompoundOrEmpty("ecos_tokens");if(!token.isEmpty()&&spent.contains(token))family=0;if(family>0){boss.addTag("forest_utility_profile_"+family);boss.addTag("forest_utility_token_"+token);}}
    /**
     * The launch, including a serialized copy of the boss, is saved to the ledger before payment
     * so recoverStart can find it, and it is marked paid only after the commit succeeds. Without
     * an amethyst shard in the selected slot, or if the commit throws, the boss is discarded. The
     * preparation is cleared and its token recorded as spent only when the boss carries a profile
     * tag, so a family-0 launch leaves no spent entry.
     */
    public static void spawned(ServerPlayer p,EcosCreature boss){UtilityLedger ledger=UtilityLedger.get(p.level().getServer());CompoundTag a=ProfessionWork.activity(p).copy(),u=a.getCompoundOrEmpty("resource_utilities"),c=u.getCompoundOrEmpty("ecos_prepared");String token=c.getStringOr("token",""), id=boss.getUUID().toString();CompoundTag launch=new CompoundTag();launch.putString("player",p.getStringUUID());launch.putString("dimension",p.level().dimension().identifier().toString());launch.putString("species",boss.species.name());launch.putLong("pos",boss.blockPosition().asLong());TagValueOutput out=TagValueOutput.createWithContext(ProblemReporter.DISCARDING,p.registryAccess());boss.saveWithoutId(out);launch.put("entity",out.buildResult());CompoundTag launches=ledger.data.getCompoundOrEmpty("ecos_launches");launches.put(id,launch);ledger.data.put("ecos_launches",launches);ledger.save();List<ItemStack> inventory=ProfessionTransaction.inventory(p);ItemStack shard=inventory.get(p.getInventory().getSelectedSlot());if(!shard.is(Items.AMETHYST_SHARD)||shard.isEmpty()){boss.discard();return;}shard.shrink(1);u.putString("ecos_launch",id);if(!token.isEmpty()&&family(boss)>0)u.remove("ecos_prepared");a.put("resource_utilities",u);try{ProfessionTransaction.commit(p,inventory,ProfessionWork.data(p),a);}catch(RuntimeException paymentFailed){boss.discard();throw paymentFailed;}launch.putBoolean("paid",true);launches.put(id,launch);ledger.data.put("ecos_launches",launches);if(!token.isEmpty()&&family(boss)>0){CompoundTag spent=ledger.data.getCompoundOrEmpty("ecos_tokens");spent.putString(token,id);ledger.data.put("ecos_tokens",spent);}ledger.save();}
    /**
     * Respawns a launched boss from its saved snapshot when the launch exists, is not ended and is
     * in the player's current dimension. The id must also match ecos_launch in the player's saved
     * data file, not just the live activity tag. An unpaid launch that passes these checks is
     * marked paid. Respawn is skipped while the chunk or its entities are unloaded, when an entity
     * with that UUID already exists, or when the restored body would collide.
     */
    public static void recoverStart(ServerPlayer p){if(!ProfessionWork.ready())return;String id=ProfessionWork.activity(p).getCompoundOrEmpty("resource_utilities").getStringOr("ecos_launch","");if(id.isEmpty())return;UtilityLedger ledger=UtilityLedger.get(p.level().getServer());CompoundTag launches=ledger.data.getCompoundOrEmpty("ecos_launches"),launch=launches.getCompoundOrEmpty(id);if(launch.isEmpty()||launch.getBooleanOr("ended",false)||!launch.getStringOr("dimension","").equals(p.level().dimension().identifier().toString())||!ledger.player(p.getUUID()).getStringOr("ecos_launch","").equals(id))return;if(!launch.getBooleanOr("paid",false)){launch.putBoolean("paid",true);launches.put(id,launch);ledger.data.put("ecos_launches",launches);ledger.save();}BlockPos pos=BlockPos.of(launch.getLongOr("pos",0));if(!p.level().hasChunkAt(pos)||!p.level().areEntitiesLoaded(ChunkPos.pack(pos.getX()>>4,pos.getZ()>>4))||p.level().getEntity(UUID.fromString(id))!=null)return;EcosCatalog.Species sp=EcosCatalog.Species.valueOf(launch.getStringOr("species",""));Entity restored=EntityType.loadEntityRecursive(EcosContent.type(sp),launch.getCompoundOrEmpty("entity"),p.level(),EntitySpawnReason.EVENT,EntityProcessor.NOP);if(restored!=null&&p.level().noCollision(restored))p.level().addFreshEntity(restored);}
    /**
     * Reads the first profile tag whose suffix parses to 1-3; e.g. forest_utility_profile_2 gives
     * 2, while a suffix of 7 or non-digits is ignored and the result falls back to 0.
     */
    public static int family(EcosCreature boss){return boss.entityTags().stream().filter(s->s.startsWith("forest_utility_profile_")).mapToInt(s->{try{return Integer.parseInt(s.substring("forest_utility_profile_".length()));}catch(Exception e){return 0;}}).filter(n->n>=1&&n<=3).findFirst().orElse(0);}
    /**
     * Family 0 gives four veil membranes; family 1, family 2 and any other value give three
     * membranes plus one chorus_planks, molted_chitin or lamp_seed respectively.
     */
    public static List<ItemStack> secondary(int family){if(family==0)return List.of(new ItemStack(EcosCatalog.item("veil_membrane"),4));String x=switch(family){case 1->"chorus_planks";case 2->"molted_chitin";default->"lamp_seed";};return List.of(new ItemStack(EcosCatalog.item("veil_membrane"),3),new ItemStack(EcosCatalog.item(x),1));}
    /**
     * Marks the launch ended and drops its entity snapshot, so recoverStart no longer respawns it.
     * A run is created only once per boss UUID. It lists alive non-spectators within 48 blocks
     * (squared distance below 2304), each with a false delivered flag, and for a horizon weaver
     * only players for whom EcosRuntime.mastered is true. Every player in the level then gets a
     * delivery attempt.
     */
    public static void completed(ServerLevel l,EcosCreature boss){UtilityLedger ledger=UtilityLedger.get(l.getServer());CompoundTag launches=ledger.data.getCompoundOrEmpty("ecos_launches"),launch=launches.getCompoundOrEmpty(boss.getUUID().toString());if(!launch.isEmpty()){launch.putBoolean("ended",true);launch.remove("entity");launches.put(boss.getUUID().toString(),launch);ledger.data.put("ecos_launches",launches);}CompoundTag runs=ledger.data.getCompoundOrEmpty("ecos_runs");String id=boss.getUUID().toString();if(!runs.contains(id)){CompoundTag run=new CompoundTag();run.putBoolean("weaver",boss.species==EcosCatalog.Species.HORIZON_WEAVER);run.putInt("family",family(boss));CompoundTag participants=new CompoundTag();for(ServerPlayer p:l.players())if(p.isAlive()&&!p.isSpectator()&&p.distanceToSqr(boss)<48*48&&(!run.getBooleanOr("weaver",false)||EcosRuntime.mastered(p)))participants.putBoolean(p.getStringUUID(),false);run.put("participants",participants);runs.put(id,run);ledger.data.put("ecos_runs",runs);ledger.save();}for(ServerPlayer p:l.players())deliver(p);}
    /**
     * Pays each pending run once per participant. A receipt already in the activity tag means the
     * loot was committed before the ledger flag was saved, so only the flag is set. The unique
     * core or plate is given only if neither the local flag nor an EcosState reward entry exists.
     * &= runs every give, and if any stack does not fit, commit is skipped and the run stays
     * pending for a later call. The receipt is committed before the ledger flag so that an
     * interruption between them cannot pay twice.
     */
    public static void deliver(ServerPlayer p){if(!ProfessionWork.ready())return;UtilityLedger ledger=UtilityLedger.get(p.level().getServer());CompoundTag runs=ledger.data.getCompoundOrEmpty("ecos_runs");for(String id:new ArrayList<>(runs.keySet())){CompoundTag run=runs.getCompoundOrEmpty(id),participants=run.getCompoundOrEmpty("participants");if(!participants.contains(p.getStringUUID())||participants.getBooleanOr(p.getStringUUID(),false))continue;CompoundTag a=ProfessionWork.activity(p).copy(),u=a.getCompoundOrEmpty("resource_utilities"),receipts=u.getCompoundOrEmpty("ecos_receipts");if(receipts.contains(id)){participants.putBoolean(p.getStringUUID(),true);run.put("participants",participants);runs.put(id,run);ledger.data.put("ecos_runs",runs);ledger.save();continue;}boolean weaver=run.getBooleanOr("weaver",false);String unique=weaver?"weaver":"custodian";Boolean local=u.getBooleanOr("ecos_unique_"+unique,false);boolean previous=local||!EcosState.get(p.level().getServer()).get("reward/"+p.getUUID()+"/"+unique).isEmpty();List<ItemStack> inventory=ProfessionTransaction.inventory(p);boolean fit=true;for(ItemStack stack:secondary(run.getIntOr("family",0)))fit&=ProfessionTransaction.give(p,inventory,stack);if(!previous)fit&=ProfessionTransaction.give(p,inventory,new ItemStack(EcosCatalog.item(weaver?"equilibrium_core":"greater_molt_plate")));if(!fit){p.sendOverlayMessage(UtilityService.text("loot_pending"));continue;}receipts.putBoolean(id,true);u.put("ecos_receipts",receipts);u.putBoolean("ecos_unique_"+unique,true);a.put("resource_utilities",u);ProfessionTransaction.commit(p,inventory,ProfessionWork.data(p),a);EcosRuntime.learn(p,weaver?"equilibrium":"greater_molt");participants.putBoolean(p.getStringUUID(),true);run.put("participants",participants);runs.put(id,run);ledger.data.put("ecos_runs",runs);ledger.save();}}
    private UtilityExpedition(){}
}
