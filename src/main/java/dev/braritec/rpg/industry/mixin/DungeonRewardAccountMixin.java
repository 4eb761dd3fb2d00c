/*
 * Keeps a Book of dungeon reward receipts for each player and persists it with the player's save
 * data. Receipts can be replaced only while the book is valid. On load, schema 1 receipts that
 * decode give a valid book; anything else keeps the raw tags in an invalid book, which saving
 * writes back unchanged. DungeonRewardJournal is told after every load, the book passes from the
 * old player object on respawn, and each tick disconnects players the journal reports as
 * recovering.
 */
package dev.braritec.rpg.industry.mixin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;

import dev.braritec.rpg.industry.dungeon.DungeonRewardAccount;
import dev.braritec.rpg.industry.dungeon.DungeonRewardJournal;

import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)abstract class DungeonRewardAccountMixin implements DungeonRewardAccount{
    /**
     * Starts empty so a player with no saved receipts still has a usable book.
     */
    @Unique private DungeonRewardAccount.Book forest$dungeonBook=DungeonRewardAccount.Book.empty();
    @Override public DungeonRewardAccount.Book forest$dungeonRewardBook(){return forest$dungeonBook.copy();}
    @Override public void forest$dungeonRewardBook(DungeonRewardAccount.Book book){forest$dungeonBook=book.copy();}
    @Override public Map<String,Long>forest$dungeonRewards(){return forest$dungeonBook.receipts();}
    /**
     * Refuses to overwrite receipts while the book holds undecoded original data, because the new
     * book carries no raw tags and saving would drop them.
     */
    @Override public void forest$dungeonRewards(Map<String,Long>values){if(!forest$dungeonBook.valid())throw new IllegalStateException("Original reward receipts require recovery");forest$dungeonBook=new DungeonRewardAccount.Book(true,values,Optional.empty(),Optional.empty());}
    @Inject(method="addAdditionalSaveData",at=@At("TAIL"))
    private void forest$saveDungeonReceipts(ValueOutput out,CallbackInfo ci){
        // A valid book writes schema 1 and the encoded receipts; an invalid one writes back each
        // raw tag exactly as read, and only if it was present.
        if(forest$dungeonBook.valid()){out.putInt("forest_dungeon_reward_schema",1);out.store("forest_dungeon_rewards",DungeonRewardAccount.CODEC,forest$dungeonBook.receipts());}
        else{forest$dungeonBook.original().ifPresent(raw->out.store("forest_dungeon_rewards",Codec.PASSTHROUGH,new Dynamic((DynamicOps)NbtOps.INSTANCE,raw)));forest$dungeonBook.originalSchema().ifPresent(raw->out.store("forest_dungeon_reward_schema",Codec.PASSTHROUGH,new Dynamic((DynamicOps)NbtOps.INSTANCE,raw)));}
    }
    @Inject(method="readAdditionalSaveData",at=@At("TAIL"))
    private void forest$loadDungeonReceipts(ValueInput in,CallbackInfo ci){
        Optional<Tag>raw=in.read("forest_dungeon_rewards",Codec.PASSTHROUGH).map(d->(Tag)d.convert((DynamicOps)NbtOps.INSTANCE).getValue());
        Optional<Tag>schema=in.read("forest_dungeon_reward_schema",Codec.PASSTHROUGH).map(d->(Tag)d.convert((DynamicOps)NbtOps.INSTANCE).getValue());
        // With neither key present, the player is new to this data and gets an empty book.
        if(raw.isEmpty()&&schema.isEmpty()){forest$dungeonBook=DungeonRewardAccount.Book.empty();return;}
        Optional<Map<String,Long>>decoded=in.read("forest_dungeon_rewards",DungeonRewardAccount.CODEC);
        // Only a schema of exactly 1 with receipts that decode gives a valid book. A schema of 2,
        // a missing schema (read as 0) or a malformed map all give an invalid book that holds both
        // raw tags.
        forest$dungeonBook=in.getIntOr("forest_dungeon_reward_schema",0)==1&&decoded.isPresent()
            ?new DungeonRewardAccount.Book(true,decoded.get(),Optional.empty(),Optional.empty())
            :new DungeonRewardAccount.Book(false,Map.of(),raw,schema);
    }
    /**
     * Notifies DungeonRewardJournal once the player's save data has been read.
     */
    @Inject(method="readAdditionalSaveData",at=@At("TAIL"))private void forest$checkRewardRecovery(ValueInput input,CallbackInfo ci){DungeonRewardJournal.joining((ServerPlayer)(Object)this);}
    @Inject(method="restoreFrom",at=@At("TAIL"))
    private void forest$keepDungeonReceiptsOnRespawn(ServerPlayer original,boolean alive,CallbackInfo ci){
        // Taken regardless of alive, so the new player gets the original's book, including an
        // invalid one with its raw tags.
        forest$dungeonBook=((DungeonRewardAccount)original).forest$dungeonRewardBook();
    }
    /**
     * Checked on every tick, so a player who enters recovery after logging in is also
     * disconnected.
     */
    @Inject(method="tick",at=@At("HEAD"))private void forest$recoveryAdmission(CallbackInfo ci){ServerPlayer player=(ServerPlayer)(Object)this;if(player.connection!=null&&!player.hasDisconnected()&&DungeonRewardJournal.recovering(player))player.connection.disconnect(Component.translatable("dungeon.braritec_rpg.reward_recovery"));}
}
