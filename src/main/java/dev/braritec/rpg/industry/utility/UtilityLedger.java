/*
 * Keeps one NBT journal per running server in <world>/data/forest-resource-utilities.nbt, which
 * the utility classes share through the public data tag. Callers edit data and then call save,
 * which replaces the file atomically after verifying what was written. A demand section counts
 * reservations per category: reserve adds an unpaid entry, markPaid confirms it, and
 * reconcileDemand expires old entries and drops unpaid ones that the player's saved data does not
 * list as receipted.
 */
package dev.braritec.rpg.industry.utility;

import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class UtilityLedger {
    /**
     * Weak keys let the ledger of a stopped server be collected, and the synchronized map covers
     * concurrent get calls.
     */
    private static final Map<MinecraftServer, UtilityLedger> OPEN = Collections.synchronizedMap(new WeakHashMap<>());
    private final Path path, playerDir; public final CompoundTag data;

    public static UtilityLedger get(MinecraftServer server) { return OPEN.computeIfAbsent(server, UtilityLedger::new); }
    // Only paths are kept, so a cached ledger does not hold the server that is its map key.
    private UtilityLedger(MinecraftServer server) { playerDir=server.getWorldPath(LevelResource.PLAYER_DATA_DIR); path=server.getWorldPath(LevelResource.ROOT).resolve("data/forest-resource-utilities.nbt");
        // The 8,388,608-byte read limit is 8 MiB. A read failure aborts rather than starting from
        // an empty journal that would forget reservations and launches.
        try { data=Files.exists(path)?NbtIo.readCompressed(path,NbtAccounter.create(8_388_608L)):new CompoundTag(); } catch (Exception e) { throw new IllegalStateException("Resource utility journal cannot be read; refusing to reset demand",e);} }
    /**
     * Writes to a temp file in the same directory, forces it to disk and reads it back for
     * comparison before the atomic move, so the journal is replaced only by a verified file. The
     * finally block deletes the temp file only when the move did not happen.
     */
    public void save() { Path tmp=null; try { Files.createDirectories(path.getParent()); tmp=Files.createTempFile(path.getParent(),"utility-",".nbt.tmp"); NbtIo.writeCompressed(data,tmp); try(FileChannel f=FileChannel.open(tmp,StandardOpenOption.WRITE)){f.force(true);} if(!data.equals(NbtIo.readCompressed(tmp,NbtAccounter.create(8_388_608L)))) throw new IllegalStateException("Utility journal verification failed"); Files.move(tmp,path,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING); } catch (Exception e){ throw new IllegalStateException("Utility journal commit failed",e);} finally { if(tmp!=null) try { Files.deleteIfExists(tmp);} catch(Exception ignored){} } }
    /**
     * Returns the forest_resource_utilities section of the player's saved .dat file, read with a
     * 16 MiB limit, or an empty tag when the file does not exist yet; any read error is rethrown.
     */
    public CompoundTag player(UUID id) { try { Path f=playerDir.resolve(id+".dat"); return Files.exists(f)?NbtIo.readCompressed(f,NbtAccounter.create(16_777_216L)).getCompoundOrEmpty("forest_resource_utilities"):new CompoundTag(); } catch(Exception e){ throw new IllegalStateException("Cannot verify paid utility receipt",e);} }
    /**
     * Entries at least seven days old (604,800,000 ms) are removed unless their timestamp lies in
     * the future. An unpaid entry survives only if the player's saved file lists its id under
     * receipts, in which case it becomes paid. The player field must hold a valid UUID or
     * fromString throws.
     */
    public void reconcileDemand() { CompoundTag r=data.getCompoundOrEmpty("demand"); boolean changed=false; long now=System.currentTimeMillis(); for(String id:new ArrayList<>(r.keySet())){CompoundTag c=r.getCompoundOrEmpty(id); long at=c.getLongOr("at",0L); if(now>=at&&now-at>=7L*24L*60L*60L*1000L){r.remove(id);changed=true;continue;} if(!c.getBooleanOr("paid",false)){CompoundTag root=player(UUID.fromString(c.getStringOr("player","")));if(root.getCompoundOrEmpty("receipts").contains(id)){c.putBoolean("paid",true);}else r.remove(id);r.put(id,c);if(!c.getBooleanOr("paid",false))r.remove(id);changed=true;}} data.put("demand",r); if(changed)save(); }
    /**
     * Each count reconciles first, so it can rewrite the journal and read player files.
     */
    public int demand(String category){reconcileDemand();return (int)data.getCompoundOrEmpty("demand").keySet().stream().filter(k->data.getCompoundOrEmpty("demand").getCompoundOrEmpty(k).getStringOr("category","").equals(category)).count();}
    /**
     * At 32 entries in a category, null is returned. A new entry starts unpaid, and the next
     * reconcileDemand drops it unless markPaid ran first or the player's saved receipts contain
     * its id.
     */
    public String reserve(String category,UUID player){if(demand(category)>=32)return null;String id=UUID.randomUUID().toString();CompoundTag c=new CompoundTag();c.putString("player",player.toString());c.putString("category",category);c.putLong("at",System.currentTimeMillis());c.putBoolean("paid",false);CompoundTag r=data.getCompoundOrEmpty("demand");r.put(id,c);data.put("demand",r);save();return id;}
    /**
     * An unknown id creates an entry holding only paid, which has no timestamp and is therefore
     * expired on the next reconcile.
     */
    public void markPaid(String id){CompoundTag r=data.getCompoundOrEmpty("demand");CompoundTag c=r.getCompoundOrEmpty(id);c.putBoolean("paid",true);r.put(id,c);data.put("demand",r);save();}
}
