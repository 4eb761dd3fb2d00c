/*
 * Applies a small batch of block-state changes, plus an optional decorated-pot decoration change,
 * as a journaled transaction tied to a profession payment. commit validates the batch, writes a
 * journal entry to the server-wide UtilityLedger, records the entry id in the player's activity
 * through ProfessionTransaction, and then calls finish. finish applies the world edits, flushes
 * the touched chunks and clears both records. recover settles a player's leftover entries before
 * each commit. guard lets other code refuse edits at positions that an unfinished entry still
 * owns.
 */
package dev.braritec.rpg.industry.utility;

import dev.braritec.rpg.industry.archaeology.PotteryService;
import dev.braritec.rpg.industry.mixin.UtilityChunkSaveAccessor;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.minecraft.world.level.block.entity.PotDecorations;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class UtilityWorldOps{
private static Consumer<String>fault;

private UtilityWorldOps(){}

/**
 * Passes the stage name to the fault hook between durable steps, so a hook can observe or
 * interrupt the sequence at a known point. It does nothing while the hook is null.
 */
private static void checkpoint(String stage){
if(fault!=null)fault.accept(stage);
}

/**
 * Per-thread flag that only finish sets, around its own block and pot writes, so guard does not
 * block the journal's own edits to the positions it protects.
 */
private static final ThreadLocal<Boolean>APPLYING=ThreadLocal.withInitial(()->false);

// True when the position belongs to a journaled world change that has not been applied yet.
public static boolean guard(ServerLevel level,BlockPos pos){
if(APPLYING.get())return false;

UtilityLedger ledger=UtilityLedger.get(level.getServer());
if(!ledger.data.contains("world_pending"))return false;

CompoundTag pending=ledger.data.getCompoundOrEmpty("world_pending");
for(String id:pending.keySet()){
CompoundTag tx=pending.getCompoundOrEmpty(id);
// An entry only matches in the dimension it was recorded in. Positions are then compared as packed
// longs.
if(!level.dimension().identifier().toString().equals(tx.getStringOr("dimension",""))){
continue;
}
// The pot position is tested only when the entry has one, because the 0L default is itself a valid
// packed position.
if(tx.contains("pot")&&pos.asLong()==tx.getLongOr("pot",0L)){
return true;
}
for(Tag raw:tx.getListOrEmpty("blocks")){
if(((CompoundTag)raw).getLongOr("pos",0L)==pos.asLong()){
return true;
}
}
}
return false;
}

public record Change(BlockPos pos,BlockState before,BlockState after){
}

private static RegistryOps<Tag>ops(ServerPlayer player){
return player.registryAccess().createSerializationContext(NbtOps.INSTANCE);
}

public static boolean commit(ServerPlayer player,List<ItemStack>inventory,List<Change>changes,DecoratedPotBlockEntity pot,PotDecorations next,String stable){
if(!ProfessionWork.ready()||!player.mayBuild()||!player.isAlive()||player.isSpectator()||changes.size()>16){
return false;
}
// Leftover entries are settled first. If one could not finish, for example because it belongs to
// another dimension, the activity still names it and the next check refuses a new commit.
recover(player);
if(ProfessionWork.activity(player).getCompoundOrEmpty("resource_utilities").contains("world_pending")){
return false;
}
UtilityLedger ledger=UtilityLedger.get(player.level().getServer());
CompoundTag done=ledger.data.getCompoundOrEmpty("restored");
// The restored map records each non-empty stable key whose transaction finished, so the same key
// can complete only once. An empty key is never recorded.
if(!stable.isEmpty()&&done.contains(stable)){
return false;
}

// All validation runs before anything is written, so a refusal leaves the ledger, inventory and
// world untouched. Each position must be loaded, still hold its before state and pass both
// permission checks.
for(Change change:changes){
if(!player.level().hasChunkAt(change.pos())||!player.level().getBlockState(change.pos()).equals(change.before())
||!CivicRuntime.allowed(player,change.pos(),false)||!PotteryService.allowed(player,change.pos())){
return false;
}
}

CompoundTag tx=new CompoundTag();
String id=UUID.randomUUID().toString();
tx.putString("player",player.getStringUUID());
tx.putString("dimension",player.level().dimension().identifier().toString());
tx.putString("stable",stable);

ListTag list=new ListTag();
for(Change change:changes){
CompoundTag entry=new CompoundTag();
entry.putLong("pos",change.pos().asLong());
entry.put("before",BlockState.CODEC.encodeStart(ops(player),change.before()).getOrThrow());
entry.put("after",BlockState.CODEC.encodeStart(ops(player),change.after()).getOrThrow());
list.add(entry);
}
tx.put("blocks",list);

if(pot!=null){
tx.putLong("pot",pot.getBlockPos().asLong());
tx.put("pot_before",PotDecorations.CODEC.encodeStart(ops(player),pot.getDecorations()).getOrThrow());
tx.put("pot_after",PotDecorations.CODEC.encodeStart(ops(player),next).getOrThrow());
}

// The journal is saved before payment, so a recorded payment always has an entry that recover can
// replay.
CompoundTag pending=ledger.data.getCompoundOrEmpty("world_pending");
pending.put(id,tx);
ledger.data.put("world_pending",pending);
ledger.save();
checkpoint("after_journal");

// A copy of the activity is edited and committed together with the new inventory, so the charge
// and the pending id are recorded by the same transaction call.
CompoundTag state=ProfessionWork.activity(player).copy();
CompoundTag utilities=state.getCompoundOrEmpty("resource_utilities");
utilities.putString("world_pending",id);
state.put("resource_utilities",utilities);
ProfessionTransaction.commit(player,inventory,ProfessionWork.data(player),state);
checkpoint("after_payment");
return finish(player,id,tx,ledger);
}

public static void recover(ServerPlayer player){
if(!ProfessionWork.ready()){
return;
}
UtilityLedger ledger=UtilityLedger.get(player.level().getServer());
CompoundTag pending=ledger.data.getCompoundOrEmpty("world_pending");
// Iterates over a copy of the keys, because discarding entries removes them from the same
// compound.
for(String id:new ArrayList<>(pending.keySet())){
CompoundTag tx=pending.getCompoundOrEmpty(id);
if(!player.getStringUUID().equals(tx.getStringOr("player",""))){
continue;
}

// Journal entries the player's saved state never acknowledged are discarded.
CompoundTag root=ledger.player(player.getUUID());
// An entry is treated as acknowledged only when the ledger's per-player record holds its id.
// Otherwise it is dropped without touching the world.
if(!id.equals(root.getStringOr("world_pending",""))){
pending.remove(id);
if(pending.isEmpty())ledger.data.remove("world_pending");
else ledger.data.put("world_pending",pending);
ledger.save();
continue;
}

// A failed finish leaves the entry pending, so the next recover retries it.
finish(player,id,tx,ledger);
}
}

private static boolean finish(ServerPlayer player,String id,CompoundTag tx,UtilityLedger ledger){
// A player in another dimension leaves the entry pending, and it is retried when recover runs in
// the right one.
if(!player.level().dimension().identifier().toString().equals(tx.getStringOr("dimension",""))){
return false;
}
ListTag list=tx.getListOrEmpty("blocks");
Set<LevelChunk> chunks=new HashSet<>();
java.util.ArrayList<Change> changes=new java.util.ArrayList<>();

for(Tag raw:list){
CompoundTag entry=(CompoundTag)raw;
BlockPos pos=BlockPos.of(entry.getLongOr("pos",0L));
if(!player.level().hasChunkAt(pos)){
return false;
}
BlockState before=BlockState.CODEC.parse(ops(player),entry.get("before")).getOrThrow();
BlockState after=BlockState.CODEC.parse(ops(player),entry.get("after")).getOrThrow();
BlockState actual=player.level().getBlockState(pos);
// Accepting either state makes replay repeatable. If an earlier attempt set some blocks before
// stopping, those blocks already hold after and still pass. Any third state is a conflict, and
// nothing is applied.
if(!actual.equals(before)&&!actual.equals(after)){
player.sendSystemMessage(UtilityService.text("conflict"));
return false;
}
changes.add(new Change(pos,before,after));
}

DecoratedPotBlockEntity pot=null;
PotDecorations next=null;
if(tx.contains("pot")){
BlockPos pos=BlockPos.of(tx.getLongOr("pot",0L));
if(!player.level().hasChunkAt(pos)||!(player.level().getBlockEntity(pos) instanceof DecoratedPotBlockEntity decorated)){
return false;
}
pot=decorated;
PotDecorations before=PotDecorations.CODEC.parse(ops(player),tx.get("pot_before")).getOrThrow();
next=PotDecorations.CODEC.parse(ops(player),tx.get("pot_after")).getOrThrow();
if(!pot.getDecorations().equals(before)&&!pot.getDecorations().equals(next)){
player.sendSystemMessage(UtilityService.text("conflict"));
return false;
}
}

// Writing starts only after every block entry and the pot have passed validation.
APPLYING.set(true);
try{
for(Change change:changes){
player.level().setBlock(change.pos(),change.after(),Block.UPDATE_ALL);
chunks.add(player.level().getChunkAt(change.pos()));
}
if(pot!=null){
PotteryService.update(pot,next);
chunks.add(player.level().getChunkAt(pot.getBlockPos()));
}
// The touched chunks are saved through the accessor, and the chunk map is synchronized and joined.
// This puts the new blocks on disk before the journal entry is removed.
for(LevelChunk chunk:chunks){
((UtilityChunkSaveAccessor)player.level().getChunkSource().chunkMap).forest$saveUtilityChunk(chunk);
}
player.level().getChunkSource().chunkMap.synchronize(true).join();
}finally{
APPLYING.set(false);
}
checkpoint("after_world_flush");

CompoundTag done=ledger.data.getCompoundOrEmpty("restored");
String stable=tx.getStringOr("stable","");
if(!stable.isEmpty()){
done.putString(stable,id);
ledger.data.put("restored",done);
}

CompoundTag pending=ledger.data.getCompoundOrEmpty("world_pending");
pending.remove(id);
if(pending.isEmpty())ledger.data.remove("world_pending");
else ledger.data.put("world_pending",pending);
ledger.save();

// The pending id is cleared last, using the player's current inventory. A stop before this point
// leaves an acknowledged entry that recover replays.
CompoundTag state=ProfessionWork.activity(player).copy();
CompoundTag utilities=state.getCompoundOrEmpty("resource_utilities");
utilities.remove("world_pending");
state.put("resource_utilities",utilities);
ProfessionTransaction.commit(player,ProfessionTransaction.inventory(player),ProfessionWork.data(player),state);
return true;
}
}
