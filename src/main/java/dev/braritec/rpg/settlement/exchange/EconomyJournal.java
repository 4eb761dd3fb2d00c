/*
 * Runs economic changes as journaled transactions on the server thread, one at a time. run first
 * snapshots the civic economy, player inventories, named attachments, profession data and optional
 * repair data, then calls the caller's mutation, restoring every snapshot if it returns false or
 * throws. On success it builds a transaction tag and queues it on a single writer thread. The
 * writer waits for the data-storage save scheduled before the mutation, writes commit.nbt
 * atomically, persists and verifies each file, then deletes the journal. tick later unlocks the
 * players and either reports success, rolls back, or closes the economy; start replays any
 * leftover journal and stop waits for the last write.
 */
package dev.braritec.rpg.settlement.exchange;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.classarena.ArenaJournal;
import dev.braritec.rpg.classarena.mixin.ArenaPlayerListAccess;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.drake.DrakeMenu;
import dev.braritec.rpg.industry.guild.GuildMenu;
import dev.braritec.rpg.industry.household.HouseholdMenu;
import dev.braritec.rpg.industry.naval.ShipMenu;
import dev.braritec.rpg.industry.origin.OriginMenu;
import dev.braritec.rpg.industry.siege.BallistaMenu;
import dev.braritec.rpg.industry.siege.catapult.CatapultMenu;
import dev.braritec.rpg.industry.siege.ram.RamMenu;
import dev.braritec.rpg.industry.turret.TurretMenu;
import dev.braritec.rpg.profession.ProfessionMasteryData;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.minecraft.world.level.storage.TagValueOutput;

import org.slf4j.LoggerFactory;

public final class EconomyJournal {
    /**
     * Holds what one in-flight commit needs to roll back or report; decided and error are volatile
     * because the writer thread sets them while tick reads them on the server thread.
     */
    private static final class Job {
        final List<ServerPlayer> players; final CompoundTag before, transaction; final Map<ServerPlayer, List<ItemStack>> inventories;
        Map<ServerPlayer, ProfessionMasteryData> professions; Map<ServerPlayer, CompoundTag> activities;
        CompoundTag repairBefore, attachmentsBefore;
        /**
         * decided turns true once commit.nbt exists on disk; from then the transaction is final
         * and is replayed by recover rather than reverted.
         */
        CompletableFuture<?> io; volatile boolean decided; volatile Exception error;
        Job(List<ServerPlayer> players, CompoundTag before, CompoundTag transaction, Map<ServerPlayer, List<ItemStack>> inventories) {
            this.players = players; this.before = before; this.transaction = transaction; this.inventories = inventories;
        }
    }
    private static MinecraftServer server; private static Path pending, civicPath, playersPath;
    /**
     * busy is set when a job is queued and cleared only in tick, which keeps at most one
     * transaction in flight because ready() is false meanwhile.
     */
    private static boolean ready, busy;
    /**
     * UUIDs of the players in the in-flight job; locked and blocked report them until tick removes
     * them.
     */
    private static final Set<UUID> LOCKED = new HashSet<>();
    private static ExecutorService writer; private static Job current;
    /**
     * Updated only on the server thread when a commit is queued; prepareNanos sums the time from
     * inventory snapshot to queueing, and maxPrepareNanos keeps the largest single value.
     */
    private static long commits, prepareNanos, maxPrepareNanos;
    public static Map<String, Long> metrics() { return Map.of("commits", commits, "prepareNanos", prepareNanos, "maxPrepareNanos", maxPrepareNanos); }
    public static boolean ready() { return ready && !busy; }
    public static boolean locked(ServerPlayer p) { return p != null && LOCKED.contains(p.getUUID()); }
    /**
     * Hands out the in-flight write only when asked about the server's own data storage, so a save
     * of that storage can wait for it; otherwise null.
     */
    public static CompletableFuture<?> checkpoint(SavedDataStorage storage) { return busy && current != null && storage == server.getDataStorage() ? current.io : null; }
    /**
     * ready stays false if the realm check or recovery throws, so every run is refused and
     * commit.nbt is left for the next start.
     */
    public static void start(MinecraftServer value) {
        server=value; ready=false; busy=false; current=null; LOCKED.clear();
        // A single thread runs journal writes strictly in queue order; as a daemon it does not
        // hold the process open.
        writer=Executors.newSingleThreadExecutor(r->{Thread t=new Thread(r,"Forest-economic-commit"); t.setDaemon(true); return t;});
        pending=value.getWorldPath(LevelResource.ROOT).resolve("economy/commit.nbt");
        civicPath=Identifier.parse("braritec_rpg:civic_towns.dat").resolveAgainst(value.getWorldPath(LevelResource.ROOT).resolve("data"));
        playersPath=value.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        // recover runs before ready is set, so no new transaction can start while a leftover
        // journal is replayed.
        try{EconomyRealm.check(value); if(Files.exists(pending))recover(); ready=true;}
        catch(Exception e){LoggerFactory.getLogger("ForestEconomy").error("Economy closed; recovery retained",e);}
    }
    /**
     * Full player save without entity id; persist writes exactly this tag as the player's .dat
     * file.
     */
    private static CompoundTag profile(ServerPlayer p){var out=TagValueOutput.createWithContext(ProblemReporter.DISCARDING,p.registryAccess()); p.saveWithoutId(out); return out.buildResult();}
    /**
     * The cap applies to the compressed size; an oversized transaction throws inside the writer
     * before the journal is written, so tick rolls it back.
     */
    private static byte[] compressed(CompoundTag t) throws IOException{var out=new ByteArrayOutputStream(); NbtIo.writeCompressed(t,out); if(out.size()>16*1024*1024)throw new IOException("Economic transaction too large"); return out.toByteArray();}
    /**
     * Limits the tag size accounted while reading to 32 MiB, so a corrupt or huge file fails with
     * an exception instead of loading.
     */
    private static CompoundTag read(Path p) throws IOException{return NbtIo.readCompressed(p,NbtAccounter.create(32*1024*1024L));}
    /**
     * Wraps data under "data" with the running DataVersion; persist verifies by comparing only
     * that "data" entry after reading back.
     */
    private static CompoundTag civicFile(CompoundTag data){var file=new CompoundTag(); file.put("data",data.copy()); file.putInt("DataVersion",SharedConstants.getCurrentVersion().dataVersion().version()); return file;}
    public static boolean run(List<ServerPlayer> players, String kind, BooleanSupplier mutation){return run(players,kind,mutation,false);}
    public static boolean runRepair(List<ServerPlayer> players, BooleanSupplier mutation){return run(players,"profession_community_repair",mutation,true);}
    public static boolean runAttached(List<ServerPlayer> players, String kind, Set<String> parts, BooleanSupplier mutation){return run(players,kind,mutation,false,parts);}
    /**
     * Each lobby operation supplies the kind string recorded in the journal; both attach the
     * "wave_preparation" part.
     */
    public enum LobbyOperation { WAVE_ENTRY("wave_preparation"), WAVE_REFUND("wave_preparation_refund");
        private final String kind; LobbyOperation(String kind) { this.kind=kind; } }
    /**
     * lobby=true makes eligibility use EconomyRealm.lobbyPlayer instead of EconomyRealm.player.
     */
    public static boolean runLobbyAttached(ServerPlayer player, LobbyOperation operation, BooleanSupplier mutation) {
        return run(List.of(player), operation.kind, mutation, false, Set.of("wave_preparation"), true);
    }
    /**
     * With appearance=true, run checks eligibility only through AccountRuntime.transactionAllowed,
     * skipping the realm and capture checks.
     */
    public static boolean runAppearanceAttached(ServerPlayer player, BooleanSupplier mutation) {
        if(!AccountRuntime.transactionAllowed(player)) return false;
        return run(List.of(player),"appearance_confirm",mutation,false,Set.of("forest_accounts"),false,true);
    }
    /**
     * These overloads fill the remaining flags with false, the parts with none and the menu with
     * null.
     */
    private static boolean run(List<ServerPlayer> players, String kind, BooleanSupplier mutation, boolean repair){return run(players,kind,mutation,repair,Set.of());}
    private static boolean run(List<ServerPlayer> players, String kind, BooleanSupplier mutation, boolean repair, Set<String> parts){return run(players,kind,mutation,repair,parts,false);}
    private static boolean run(List<ServerPlayer> players, String kind, BooleanSupplier mutation, boolean repair, Set<String> parts, boolean lobby){return run(players,kind,mutation,repair,parts,lobby,false);}
    private static boolean run(List<ServerPlayer> players, String kind, BooleanSupplier mutation, boolean repair, Set<String> parts, boolean lobby, boolean appearance){return run(players,kind,mutation,repair,parts,lobby,appearance,null);}
    /**
     * Container variants require the player to still have exactly this menu open and valid, and
     * pass it so ArenaJournal.canCapture checks that menu instead of the inventory menu.
     */
    public static boolean runRamContainer(ServerPlayer p, RamMenu menu, BooleanSupplier mutation){return p.containerMenu==menu&&menu.stillValid(p)&&run(List.of(p),"ram_inventory",mutation,false,Set.of("runic_inventory"),false,false,menu);}
    public static boolean runCatapultContainer(ServerPlayer p, CatapultMenu menu, BooleanSupplier mutation){return p.containerMenu==menu&&menu.stillValid(p)&&run(List.of(p),"catapult_inventory",mutation,false,Set.of("runic_inventory"),false,false,menu);}
    public static boolean runBallistaContainer(ServerPlayer p, BallistaMenu menu, BooleanSupplier mutation){return p.containerMenu==menu&&menu.stillValid(p)&&run(List.of(p),"ballista_inventory",mutation,false,Set.of("runic_inventory"),false,false,menu);}
    public static boolean runRunicContainer(ServerPlayer p, TurretMenu menu, BooleanSupplier mutation){return p.containerMenu==menu&&menu.stillValid(p)&&run(List.of(p),"runic_inventory",mutation,false,Set.of("runic_inventory"),false,false,menu);}
    public static boolean runGuildContainer(ServerPlayer p, GuildMenu menu, BooleanSupplier mutation){return p.containerMenu==menu&&menu.stillValid(p)&&run(List.of(p),"guild_project",mutation,false,Set.of("guild_projects","forest_accounts"),false,false,menu);}
    public static boolean runHouseholdContainer(ServerPlayer p, HouseholdMenu menu, BooleanSupplier mutation){return p.containerMenu==menu&&menu.stillValid(p)&&run(List.of(p),"household",mutation,false,Set.of("households"),false,false,menu);}
    /**
     * Ships additionally require the menu's owner to be this player.
     */
    public static boolean runShipContainer(ServerPlayer p, ShipMenu menu, BooleanSupplier mutation){return p.containerMenu==menu&&menu.owner()==p&&menu.stillValid(p)&&run(List.of(p),"ship_gangplank",mutation,false,Set.of("ship_decks"),false,false,menu);}
    public static boolean runDrakeContainer(ServerPlayer p, DrakeMenu menu, BooleanSupplier mutation){return p.containerMenu==menu&&menu.stillValid(p)&&run(List.of(p),"drake_hatch",mutation,false,Set.of("drake_birth"),false,false,menu);}
    public static boolean runOriginSelection(ServerPlayer p, BooleanSupplier mutation){
        if(!AccountRuntime.transactionAllowed(p)) return false;
        return run(List.of(p),"origin_selection",mutation,false,Set.of("origins"),false,true);
    }
    public static boolean runOriginContainer(ServerPlayer p, OriginMenu menu, BooleanSupplier mutation){
        return p.containerMenu==menu&&menu.stillValid(p)&&run(List.of(p),"origin_introduction",mutation,false,Set.of("origins","forest_accounts"),false,false,menu);
    }
    private static boolean run(List<ServerPlayer> players, String kind, BooleanSupplier mutation, boolean repair, Set<String> parts, boolean lobby, boolean appearance, AbstractContainerMenu exactMenu){
        // Rejects before any snapshot, so no rollback is needed: not ready or a job in flight, off
        // the server thread, zero or more than four players, a repeated UUID (the same player
        // listed twice gives 1 distinct against size 2), or any ineligible player.
        if(!ready()||server==null||!server.isSameThread()||players.isEmpty()||players.size()>4||players.stream().map(Entity::getUUID).distinct().count()!=players.size()||players.stream().anyMatch(p->(appearance?!AccountRuntime.transactionAllowed(p):lobby?!EconomyRealm.lobbyPlayer(p):!EconomyRealm.player(p))||(appearance?!AccountRuntime.transactionAllowed(p):!ArenaJournal.canCapture(p,exactMenu==null?p.inventoryMenu:exactMenu)))) return false;
        var attachmentsBefore=EconomicAttachments.snapshot(server,parts);
        var professionBefore=new HashMap<ServerPlayer,ProfessionMasteryData>(); var activityBefore=new HashMap<ServerPlayer,CompoundTag>();
        // Profession data is captured only when ProfessionWork.ready(); otherwise both maps stay
        // empty and rollbackProfessions restores no profession state.
        if(ProfessionWork.ready()) for(var p:players){professionBefore.put(p,ProfessionWork.data(p)); activityBefore.put(p,ProfessionWork.activity(p).copy());}
        var repairBefore=repair?FortificationHooks.get().repairSnapshot(server):null;
        // began is taken after the attachment, profession and repair snapshots, so prepare metrics
        // exclude them.
        long began=System.nanoTime(); players.forEach(LivingEntity::stopUsingItem);
        var state=CivicState.get(server); var before=state.economySnapshot(server.registryAccess()); var inventories=new HashMap<ServerPlayer,List<ItemStack>>(); players.forEach(p->inventories.put(p,CivicInventory.snapshot(p)));
        try{
            // The save is scheduled before the mutation runs, and the writer will not write the
            // journal until it finishes; its failure aborts the commit.
            var earlier=server.getDataStorage().scheduleSave();
            // A false mutation restores every snapshot in the same order as the exception path and
            // writes nothing.
            if(!mutation.getAsBoolean()){state.restoreEconomy(before,server.registryAccess()); inventories.forEach(CivicInventory::restore); EconomicAttachments.restore(server,attachmentsBefore); rollbackProfessions(professionBefore,activityBefore,repairBefore); return false;}
                // recover accepts schema 1 or 2; the id is only checked to parse as a UUID.
                var transaction=new CompoundTag(); transaction.putInt("schema",2); transaction.putString("id",UUID.randomUUID().toString()); transaction.putString("kind",kind);
                // Profiles are captured after the mutation, so the journal holds the
                // post-transaction player state keyed by UUID string.
                var profiles=new CompoundTag(); for(var p:players)profiles.put(p.getStringUUID(),profile(p));
                transaction.put("players",profiles); transaction.put("civic",state.economySnapshot(server.registryAccess()));
                if(!parts.isEmpty())transaction.put("attachments",EconomicAttachments.snapshot(server,parts));
                if(repair){transaction.putString("profession_repair_storage",FortificationHooks.get().repairStorage()); transaction.put("profession_repair_data",FortificationHooks.get().repairSnapshot(server));}
                // The job keeps the before-snapshots so tick can undo live state if the write
                // fails before commit.nbt exists.
                var job=new Job(List.copyOf(players),before,transaction,inventories); job.professions=professionBefore;job.activities=activityBefore;job.repairBefore=repairBefore;job.attachmentsBefore=attachmentsBefore;
                // From here these players are locked and ready() is false until tick handles the
                // finished write.
                current=job; busy=true; players.forEach(p->LOCKED.add(p.getUUID()));
                // Order matters: a failed earlier save throws before anything is written; decided
                // is set right after the atomic journal write; any later failure keeps decided
                // true if commit.nbt still exists, so recovery replays it.
                job.io=earlier.handleAsync((unusedSave,priorError)->{try{if(priorError!=null)throw new IOException("Earlier checkpoint failed",priorError); ArenaFiles.atomic(pending,compressed(job.transaction)); job.decided=true; persist(job.transaction); Files.delete(pending);}catch(Exception e){job.error=e; job.decided|=Files.exists(pending);}return null;},writer);
                long elapsed=System.nanoTime()-began; prepareNanos+=elapsed; maxPrepareNanos=Math.max(maxPrepareNanos,elapsed); commits++;
                // Returns true before anything is on disk; the action-bar "saving" message is
                // followed by "saved" or a disconnect from tick.
                players.forEach(p->p.sendSystemMessage(Component.translatable("economy.braritec_rpg.saving"),true)); return true;
        }catch(Exception e){state.restoreEconomy(before,server.registryAccess());inventories.forEach(CivicInventory::restore);EconomicAttachments.restore(server,attachmentsBefore);rollbackProfessions(professionBefore,activityBefore,repairBefore);LoggerFactory.getLogger("ForestEconomy").error("Economic preparation rejected",e);return false;}
    }
    /**
     * Writes each part and verifies it by reading back; any throw leaves commit.nbt in place for
     * the writer or recover to handle.
     */
    private static void persist(CompoundTag t)throws IOException{
        EconomicAttachments.persist(server,t.getCompoundOrEmpty("attachments"));
        // Only the two listed repair storages may be written; the file path comes from the stored
        // id under the world data directory, so other ids are refused.
        if(t.contains("profession_repair_storage")){var id=t.getStringOr("profession_repair_storage",""); if(!Set.of("braritec_rpg:siege_damage","braritec_rpg:fortification_damage").contains(id))throw new IOException("Unrecognized repair storage"); var path=Identifier.parse(id+".dat").resolveAgainst(server.getWorldPath(LevelResource.ROOT).resolve("data")); var contents=t.getCompoundOrEmpty("profession_repair_data"); ArenaFiles.atomic(path,compressed(civicFile(contents))); if(!read(path).getCompoundOrEmpty("data").equals(contents)) throw new IOException("Repair verification failed");}
        var civic=t.getCompoundOrEmpty("civic"); ArenaFiles.atomic(civicPath,compressed(civicFile(civic))); if(!read(civicPath).getCompoundOrEmpty("data").equals(civic))throw new IOException("Civic verification failed");
        // Each profile key becomes the UUID.dat file name in the player data directory and is
        // verified by full tag equality.
        var profiles=t.getCompoundOrEmpty("players"); for(var id:profiles.keySet()){var snapshot=profiles.getCompoundOrEmpty(id);var path=playersPath.resolve(id+".dat");ArenaFiles.atomic(path,compressed(snapshot));if(!read(path).equals(snapshot))throw new IOException("Inventory verification failed");}
    }
    /**
     * Waits until the write finishes. On error before the journal existed, live state is restored;
     * after it, ready becomes false until a restart replays the journal. Either way players are
     * unlocked and the civic state is marked dirty.
     */
    public static void tick(){var job=current;if(job==null||job.io==null||!job.io.isDone())return; if(job.error!=null){if(!job.decided){CivicState.get(server).restoreEconomy(job.before,server.registryAccess());job.inventories.forEach(CivicInventory::restore);EconomicAttachments.restore(server,job.attachmentsBefore);rollbackProfessions(job.professions,job.activities,job.repairBefore);}else ready=false;LoggerFactory.getLogger("ForestEconomy").error("Economic save interrupted; committed={}",job.decided,job.error);}busy=false;current=null;job.players.forEach(p->LOCKED.remove(p.getUUID()));CivicState.get(server).setDirty();
        // On error all participants are disconnected; reverted players are then saved so their
        // files match the restored state. On success, online players get a full inventory resend.
        for(var p:job.players){if(job.error!=null){p.connection.disconnect(Component.translatable(job.decided?"economy.braritec_rpg.recovery_pending":"economy.braritec_rpg.reverted"));if(!job.decided)((ArenaPlayerListAccess)server.getPlayerList()).forestArenaSave(p);}else if(!p.hasDisconnected()){p.inventoryMenu.broadcastFullState();p.sendSystemMessage(Component.translatable("economy.braritec_rpg.saved"),true);}}
    }
    /**
     * Waits up to 30 seconds for the write, then runs tick; a timeout or failure sets ready false
     * and throws, keeping commit.nbt for recovery.
     */
    public static void stop(){if(current!=null&&current.io!=null){try{current.io.get(30,TimeUnit.SECONDS);tick();}catch(Exception e){ready=false;throw new IllegalStateException("Economic recovery retained; shutdown checkpoint incomplete",e);}}
        if(writer!=null)writer.shutdown();}
    /**
     * Validates the journal before touching state: schema 1 or 2, an id that parses as a UUID, one
     * to four player keys that parse as UUIDs, and no empty profile.
     */
    private static void recover()throws IOException{var t=read(pending);int schema=t.getIntOr("schema",0);if(schema!=1&&schema!=2)throw new IOException("Unknown economic journal");UUID.fromString(t.getStringOr("id",""));var profiles=t.getCompoundOrEmpty("players");if(profiles.isEmpty()||profiles.keySet().size()>4)throw new IOException("Invalid participants");for(var id:profiles.keySet()){UUID.fromString(id);if(profiles.getCompoundOrEmpty(id).isEmpty())throw new IOException("Missing profile");}
        // Live attachments take the journal's post-transaction values, making recovery a replay
        // rather than a rollback.
        EconomicAttachments.restore(server,t.getCompoundOrEmpty("attachments"));
        // Repair data is replayed only if the current storage matches the one recorded; otherwise
        // recovery stops and the journal is kept.
        if(t.contains("profession_repair_storage")){if(!t.getStringOr("profession_repair_storage","").equals(FortificationHooks.get().repairStorage()))throw new IOException("Recover repair journal with original loader first");FortificationHooks.get().repairRestore(server,t.getCompoundOrEmpty("profession_repair_data"));}
        // Civic state is loaded into the live state and re-snapshotted before persist; commit.nbt
        // is deleted only after every file is written and verified.
        CivicState.get(server).restoreEconomy(t.getCompoundOrEmpty("civic"),server.registryAccess());t.put("civic",CivicState.get(server).economySnapshot(server.registryAccess()));persist(t);Files.delete(pending);}
    /**
     * Uses the ready field, not ready(), so an in-flight job blocks only its own locked players.
     */
    public static boolean blocked(ServerPlayer p){return locked(p)||!ready;}
    /**
     * Restores each player's profession data with its activity tag, then the repair snapshot when
     * one was taken.
     */
    private static void rollbackProfessions(Map<ServerPlayer,ProfessionMasteryData> professions,Map<ServerPlayer,CompoundTag> activities,CompoundTag repair){professions.forEach((p,data)->ProfessionWork.store(p,data,activities.get(p)));if(repair!=null)FortificationHooks.get().repairRestore(server,repair);}
    private EconomyJournal(){}
}
