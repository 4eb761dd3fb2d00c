/*
 * Runs the private SkyBlock mode. A player entering from the lobby has their original character
 * captured in an ArenaJournal, is stripped and teleported to an island in the LEVEL dimension, and
 * is given either a saved island profile or a starter kit. Islands sit on a 64×64 grid of
 * 512-block cells whose numbers come from CityLedger, and HOSTS lets up to four party members
 * share the host's island while each keeps a separate profile file. Progress lives in static maps
 * keyed by player UUID and is written through a BoundedSnapshotWriter: at once on entry, trades
 * and leaving, and otherwise for one overdue player per tick. configure must run before any entry,
 * start resets all state for a new server, and stop returns every captured character and closes
 * the writer.
 */
package dev.braritec.rpg.classarena;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.braritec.rpg.industry.city.CityLedger;
import dev.braritec.rpg.profession.ProfessionTransaction;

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

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import org.slf4j.LoggerFactory;

public final class SkyIslands {
    /**
     * Stage-gated exchange: count of cost is taken and amount of result given when the player's
     * stage is at least stage. Completing it raises the stage to stage+1, so the stage 7 trades
     * can bring a player to 8, the top of the range enter clamps to.
     */
    private record Trade(String id, String cost, int count, String result, int amount, int stage) {}
    public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION,
            Identifier.parse("example_rpg:official_skyblock"));
    private static MinecraftServer server;
    private static ArenaPlatform platform;
    private static ArenaJournal journal;
    /**
     * Member UUID to host UUID. Island lookups use the host when present and otherwise the
     * player's own UUID, so party members land on the host's island.
     */
    private static final Map<UUID, UUID> HOSTS = new HashMap<>();
    /**
     * Current trade stage per active player; it starts at 0 on entry and is overwritten from the
     * saved profile when one exists.
     */
    private static final Map<UUID, Integer> STAGES = new HashMap<>();
    /**
     * Server tick of each active player's last written or queued checkpoint; tick uses it to pick
     * the most overdue player.
     */
    private static final Map<UUID, Integer> LAST_SAVED = new HashMap<>();
    /**
     * Writer for profile files; it is replaced in start and closed in stop, where a failed close
     * is rethrown.
     */
    private static BoundedSnapshotWriter checkpoints;
    /**
     * Players currently in island mode; a player is added only after entry succeeds and is removed
     * before the original character is restored.
     */
    private static final Set<UUID> ACTIVE = new HashSet<>();
    /**
     * Players whose state is being rewritten by enter or restore, exposed through mutating().
     */
    private static final Set<UUID> MUTATING = new HashSet<>();
    private static final List<Trade> TRADES = List.of(
            new Trade("cobre","minecraft:cobblestone",64,"minecraft:raw_copper",16,0),
            new Trade("hierro","minecraft:copper_ingot",32,"minecraft:raw_iron",8,1),
            new Trade("oro","minecraft:iron_ingot",32,"minecraft:raw_gold",8,2),
            new Trade("bronce","minecraft:copper_ingot",48,"braritec_rpg:bronze_ingot",8,2),
            new Trade("acero","minecraft:iron_ingot",48,"braritec_rpg:steel_ingot",8,3),
            new Trade("diamante","braritec_rpg:steel_ingot",32,"minecraft:diamond",4,4),
            new Trade("redstone","minecraft:iron_ingot",8,"minecraft:redstone",16,2),
            new Trade("esmeralda","minecraft:gold_ingot",16,"minecraft:emerald",4,3),
            new Trade("obsidiana","minecraft:diamond",4,"minecraft:obsidian",16,5),
            new Trade("netherita","minecraft:diamond",16,"minecraft:netherite_ingot",1,6),
            new Trade("resonancia","minecraft:netherite_ingot",4,"braritec_rpg:resonant_obsidian_block",2,7),
            new Trade("estelar","minecraft:netherite_ingot",2,"braritec_rpg:starsteel_ingot",4,6),
            new Trade("cuero","minecraft:wheat",32,"minecraft:leather",8,0),
            new Trade("cana","minecraft:cobblestone",16,"minecraft:sugar_cane",4,0),
            new Trade("hilo","minecraft:cobblestone",32,"minecraft:string",4,0),
            new Trade("obsidian_plate","minecraft:obsidian",8,"braritec_rpg:obsidian_plate",4,5),
            new Trade("lapis","minecraft:iron_ingot",8,"minecraft:lapis_lazuli",16,2),
            new Trade("cuarzo","minecraft:gold_ingot",8,"minecraft:quartz",16,3),
            new Trade("blaze","minecraft:gold_ingot",16,"minecraft:blaze_rod",4,3),
            new Trade("perlas","minecraft:diamond",4,"minecraft:ender_pearl",4,5),
            new Trade("chorus","minecraft:netherite_ingot",1,"braritec_rpg:chorus_crystal",4,6),
            new Trade("estrella","minecraft:netherite_ingot",2,"minecraft:nether_star",1,7),
            new Trade("tierra","minecraft:cobblestone",16,"minecraft:dirt",8,0),
            new Trade("arena","minecraft:cobblestone",16,"minecraft:sand",8,0),
            new Trade("semillas","minecraft:cobblestone",16,"minecraft:wheat_seeds",4,0),
            new Trade("arbol","minecraft:cobblestone",16,"minecraft:oak_sapling",1,0));

    /**
     * Must be called before enter, privateStart or trade, which all use platform.
     */
    public static void configure(ArenaPlatform p) { platform=p; }
    public static void start(MinecraftServer s) throws IOException {
        if(checkpoints!=null) checkpoints.close();
        // Closing the previous writer first and clearing every map keeps state from an earlier
        // server out of the new one.
        server=s; HOSTS.clear(); ACTIVE.clear(); STAGES.clear(); LAST_SAVED.clear(); MUTATING.clear(); journal=new ArenaJournal(s,"sky-islands");
        checkpoints=new BoundedSnapshotWriter("Forest island checkpoints",64);
    }
    public static boolean managed(Level level) { return level.dimension().equals(LEVEL); }
    /**
     * True while the journal holds a captured original character for the player, which can outlast
     * ACTIVE if a restore fails.
     */
    public static boolean borrowed(ServerPlayer p) { return p!=null&&journal!=null&&journal.get(p.getUUID())!=null; }
    public static boolean active(ServerPlayer p) { return p!=null&&ACTIVE.contains(p.getUUID()); }
    public static boolean mutating(ServerPlayer p) { return MUTATING.contains(p.getUUID()); }
    /**
     * Before start has created a journal, the live tag is returned unchanged; afterwards the
     * player's save data passes through journal.saveOverride.
     */
    public static CompoundTag saved(ServerPlayer p,CompoundTag live) { return journal==null?live:journal.saveOverride(p,live); }

    /**
     * One compressed NBT profile per player under the world folder, keyed by the player's own UUID
     * even when they visit a host's island.
     */
    private static Path file(UUID id) { return server.getWorldPath(LevelResource.ROOT).resolve("sky-islands/profiles/"+id+".nbt"); }

    private static int number(ServerPlayer p) {
        // Throws rather than returning a default, so a player is never placed on a cell the ledger
        // has not assigned.
        int n=CityLedger.get(server).island(HOSTS.getOrDefault(p.getUUID(),p.getUUID())); if(n<0) throw new IllegalStateException("Missing private island"); return n;
    }
    /**
     * Island n sits at column n%64 and row n/64; for example, n=65 gives the center (512, 80,
     * 512).
     */
    public static BlockPos center(ServerPlayer p) { int n=number(p); return new BlockPos((n%64)*512,80,(n/64)*512); }
    public static boolean allowed(ServerPlayer p, BlockPos pos) {
        if(!active(p)||!managed(p.level())) return false;
        // The box is open on every side: at most 111 blocks from the center on X and Z, and Y from
        // 1 to 299.
        BlockPos c=center(p); return Math.abs(pos.getX()-c.getX())<112&&Math.abs(pos.getZ()-c.getZ())<112&&pos.getY()>0&&pos.getY()<300;
    }

    /**
     * Owner of an island block, independent of whether the owner is online. The world is a
     * 64×64 grid of 512-block cells; only positions closer than 112 blocks to a cell's center
     * belong to the island recorded for that cell.
     */
    public static UUID owner(ServerLevel level, BlockPos pos) {
        if(!managed(level)) return null;
        // Adding 256 before dividing picks the nearest cell center. For example, x=600 gives cell
        // 1 (center 512, offset 88, inside), while x=-300 gives cell -1 and is rejected.
        long x=Math.floorDiv(pos.getX()+256L,512), z=Math.floorDiv(pos.getZ()+256L,512);
        if(x<0||x>=64||z<0||z>=64||Math.abs(pos.getX()-x*512L)>=112||Math.abs(pos.getZ()-z*512L)>=112) return null;
        // z*64+x inverts the numbering used by center, so cell (1,1) maps back to island 65.
        return CityLedger.get(level.getServer()).islandOwner((int)(z*64+x));
    }

    /** Authorizes arbitrary block interaction only when both endpoints belong to one island. */
    public static boolean sameIsland(ServerLevel level, BlockPos from, BlockPos to) {
        UUID origin=owner(level,from);
        // Positions outside every island give null, so they never match.
        return origin!=null&&origin.equals(owner(level,to));
    }

    /**
     * Players are never valid targets; other entities are valid only while they stand inside the
     * attacker's island bounds.
     */
    public static boolean attack(ServerPlayer p, Entity e) { return !(e instanceof ServerPlayer)&&allowed(p,e.blockPosition()); }
    /**
     * Active players take damage only from sources whose entity has no ClassArena owner.
     */
    public static boolean damage(ServerPlayer p, DamageSource source) { return active(p)&&ClassArena.owner(source.getEntity())==null; }

    /** Sends up to four eligible members to the host's island; if any entry fails, those already admitted leave again. */
    public static boolean privateStart(ServerPlayer host, List<ServerPlayer> entrants) {
        // Rejects the whole group before touching anyone: one to four entrants, host included, no
        // duplicate UUIDs, and every member eligible under the same checks enter applies.
        if(host==null||entrants.isEmpty()||entrants.size()>4||!entrants.contains(host)
                ||entrants.stream().map(Entity::getUUID).distinct().count()!=entrants.size()
                ||entrants.stream().anyMatch(p->!ClassArena.lobby(p)||ClassArena.activityLocked(p)||!platform.authorized(p)||!ArenaJournal.canCapture(p))) return false;
        var done=new java.util.ArrayList<ServerPlayer>(); var members=new java.util.ArrayList<ServerPlayer>();
        // The host goes first, so the host's own enter assigns and builds the island before any
        // member is sent there.
        members.add(host); entrants.stream().filter(p->p!=host).forEach(members::add);
        for(var p:members) {
            HOSTS.put(p.getUUID(),host.getUUID());
            // HOSTS must be set before enter so the member resolves the host's island. On failure
            // that entry is dropped and everyone already admitted goes back through leave.
            if(enter(p)==1&&active(p)) done.add(p); else { HOSTS.remove(p.getUUID()); done.forEach(SkyIslands::leave); return false; }
        }
        return true;
    }
    public static void join(ServerPlayer p) {}

    public static int enter(ServerPlayer p) {
        // A second /isla while already on the island just lists the trades.
        if(active(p)) return menu(p);
        if(!ClassArena.lobby(p)||ClassArena.activityLocked(p)||!platform.authorized(p)||!ArenaJournal.canCapture(p)||server.getLevel(LEVEL)==null) return fail(p,"Entra en SkyBlock desde el lobby y fuera de otra actividad.");
        try {
            ClassArena.leaveQueue(p); platform.leaveOtherQueue(p);
            var ledger=CityLedger.get(server); UUID host=HOSTS.getOrDefault(p.getUUID(),p.getUUID());
            // A host's first entry assigns the next island number and records it as unbuilt,
            // saving the account before anything else changes.
            var account=ledger.account(host); if(!account.has("island")){ int n=ledger.nextIsland(); account.addProperty("island",n); account.addProperty("islandBuilt",false); ledger.save(host,account); }
            // The original character is captured under a fresh id before any reset, so the catch
            // below can hand it back through restore.
            journal.capture(p,UUID.randomUUID()); MUTATING.add(p.getUUID());
            // Capture the original character, then reset the visitor and place them on the private
            // island with the stored island profile or a starter kit.
            p.closeContainer(); p.stopUsingItem(); p.removeAllEffects();
            p.getInventory().clearContent(); p.getEnderChestInventory().clearContent();
            for(EquipmentSlot slot:EquipmentSlot.values()) p.setItemSlot(slot,ItemStack.EMPTY);
            ArenaNativeState.normalize(p); platform.prepareIsland(p); ((ArenaCooldownAccess)p.getCooldowns()).forestArenaRestore(new CompoundTag()); platform.resetTransientCombat(p);
            p.totalExperience=0; p.experienceLevel=0; p.experienceProgress=0f;
            ServerLevel level=server.getLevel(LEVEL); BlockPos center=center(p); p.teleportTo(level,center.getX()+.5,80,center.getZ()+.5,Set.of(),0,0,false);
            // Building happens once per host: the blocks are placed, the level is saved, and only
            // then is islandBuilt stored as true.
            if(!account.get("islandBuilt").getAsBoolean()) { build(level,center); level.save(null,true,false); account.addProperty("islandBuilt",true); ledger.save(host,account); }
            STAGES.put(p.getUUID(),0);
            // A saved profile is read with a 16 MiB allowance, its stage clamped to 0–8, and the
            // player, attributes and cooldowns loaded from it; without a file, the starter kit
            // below is given instead.
            if(Files.exists(file(p.getUUID()))){CompoundTag all=NbtIo.readCompressed(file(p.getUUID()),NbtAccounter.create(16_777_216L)); STAGES.put(p.getUUID(),Math.clamp(all.getIntOr("stage",0),0,8)); p.load(TagValueInput.create(ProblemReporter.DISCARDING,p.registryAccess(),all.getCompoundOrEmpty("profile"))); ArenaNativeState.restoreAttributes(p,all.getCompoundOrEmpty("attributes")); ((ArenaCooldownAccess)p.getCooldowns()).forestArenaRestore(all.getCompoundOrEmpty("cooldowns"));}
            else { give(p,Items.OAK_SAPLING,4); give(p,Items.LAVA_BUCKET,1); give(p,Items.ICE,2); give(p,Items.BONE_MEAL,16); give(p,Items.WHEAT_SEEDS,8); give(p,Items.CARROT,4); give(p,Items.COOKED_BEEF,16); give(p,Items.GLASS_BOTTLE,1); }
            // Marked active only now, after the profile is in place, so that save and allowed
            // treat the player as on the island; health is raised to at least 1.
            ACTIVE.add(p.getUUID()); p.setGameMode(GameType.SURVIVAL); p.setPermanentlyInvulnerable(false); p.setHealth(Math.max(1,p.getHealth()));
            // Loading a profile can move the player, so a position outside the island box is reset
            // to the center before the first checkpoint is written.
            if(!allowed(p,p.blockPosition())) p.teleportTo(level,center.getX()+.5,80,center.getZ()+.5,Set.of(),0,0,false); p.inventoryMenu.broadcastFullState(); save(p);
            say(p,"SkyBlock: inventario y progresión independientes. /isla muestra los intercambios; /isla salir devuelve tu personaje de Survival."); return 1;
        } catch(Exception e) { LoggerFactory.getLogger("ForestSkyIslands").error("Island entry failed",e); ACTIVE.remove(p.getUUID()); restore(p); return 0; }
        finally { MUTATING.remove(p.getUUID()); }
    }

    private static void build(ServerLevel level, BlockPos c) {
        // An 11×11 slab four layers deep under the center, with grass on the top layer at y-1;
        // UPDATE_CLIENTS sends the changes to clients without neighbour updates.
        for(BlockPos pos:BlockPos.betweenClosed(c.offset(-5,-4,-5),c.offset(5,-1,5))) level.setBlock(pos,(pos.getY()==c.getY()-1?Blocks.GRASS_BLOCK:Blocks.DIRT).defaultBlockState(),Block.UPDATE_CLIENTS);
        // Bedrock replaces the bottom center dirt block, and the sapling uses UPDATE_ALL so its
        // neighbours are updated too.
        level.setBlock(c.below(4),Blocks.BEDROCK.defaultBlockState(),Block.UPDATE_CLIENTS); level.setBlock(c.offset(3,0,3),Blocks.OAK_SAPLING.defaultBlockState(),Block.UPDATE_ALL);
    }
    private static CompoundTag snapshot(ServerPlayer p) {
        var out=TagValueOutput.createWithContext(ProblemReporter.DISCARDING,p.registryAccess()); p.saveWithoutId(out);
        // Bundles the stage, full player data, attributes and cooldowns under the same keys that
        // enter reads back.
        CompoundTag all=new CompoundTag(); all.putInt("stage",STAGES.getOrDefault(p.getUUID(),0)); all.put("profile",out.buildResult()); all.put("attributes",ArenaNativeState.captureAttributes(p)); all.put("cooldowns",((ArenaCooldownAccess)p.getCooldowns()).forestArenaCapture()); return all.copy();
    }
    /**
     * Compressed output above 8 MiB is refused with an IOException, which callers treat as a
     * failed save.
     */
    private static byte[] encoded(CompoundTag all) throws IOException { var bytes=new ByteArrayOutputStream(); NbtIo.writeCompressed(all,bytes); if(bytes.size()>8_388_608) throw new IOException("Island profile too large"); return bytes.toByteArray(); }
    private static void save(ServerPlayer p) throws IOException {
        // Inactive players are skipped. A failure propagates, so trade can roll back and leave can
        // keep the character captured.
        if(!active(p)) return; CompoundTag all=snapshot(p); checkpoints.writeNow(file(p.getUUID()),()->encoded(all)); LAST_SAVED.put(p.getUUID(),server.getTickCount());
    }
    /**
     * Saving must come first because save does nothing once the player is no longer active. If it
     * throws, the player is disconnected while still active and captured.
     */
    public static int leave(ServerPlayer p) { try { save(p); ACTIVE.remove(p.getUUID()); LAST_SAVED.remove(p.getUUID()); restore(p); HOSTS.remove(p.getUUID()); return 1; } catch(Exception e) { p.connection.disconnect(Component.literal("No se pudo guardar tu isla. Tu personaje original sigue protegido.")); return 0; } }
    public static void disconnect(ServerPlayer p) { leave(p); }
    /**
     * If journal.restore throws, the player is disconnected and stays borrowed; tick retries the
     * restore for any online player who is borrowed but not active.
     */
    private static void restore(ServerPlayer p) { if(!borrowed(p)) return; try { MUTATING.add(p.getUUID()); journal.restore(p,platform); } catch(Exception e) { LoggerFactory.getLogger("ForestSkyIslands").error("Island escrow retained",e); p.connection.disconnect(Component.literal("Recuperación de personaje pendiente; datos protegidos.")); } finally { MUTATING.remove(p.getUUID()); } }
    public static void tick(MinecraftServer s) {
        // Ignores ticks from other servers and runs only after start. oldest starts at 99, so only
        // a player at least 100 ticks past their last save is checkpointed, and at most one player
        // per tick.
        if(server!=s||journal==null) return; ServerPlayer next=null; int oldest=99;
        // Captured but inactive players are restored, inactive players found in the island
        // dimension are sent to the hub, and active players outside their box are defeated. Among
        // active players, the one longest unsaved is tracked; a player never saved counts as age
        // 0.
        for(ServerPlayer p:s.getPlayerList().getPlayers()) { if(borrowed(p)&&!active(p)) { restore(p); continue; } if(!active(p)) { if(managed(p.level())) AdventureGames.hub(p); continue; } if(!allowed(p,p.blockPosition())) defeat(p); int age=s.getTickCount()-LAST_SAVED.getOrDefault(p.getUUID(),s.getTickCount()); if(age>oldest) { next=p; oldest=age; } }
        // If offer returns false, LAST_SAVED stays unchanged and the same player is picked again
        // on a later tick.
        if(next!=null) try { CompoundTag all=snapshot(next); if(checkpoints.offer(file(next.getUUID()),()->encoded(all))) LAST_SAVED.put(next.getUUID(),s.getTickCount()); } catch(Exception e) { next.connection.disconnect(Component.literal("Guardado de isla fallido; sesión cerrada para proteger tu progreso.")); }
    }
    public static boolean defeat(ServerPlayer p) {
        if(!active(p)) return false;
        // Each stack above one item loses a tenth, at least one: 64 becomes 58, 5 becomes 4, and
        // single items are kept.
        for(int i=0;i<p.getInventory().getContainerSize();i++) { ItemStack stack=p.getInventory().getItem(i); if(stack.getCount()>1) stack.shrink(Math.max(1,stack.getCount()/10)); }
        // The respawn spot is made standable: bedrock goes in if the block under the center is not
        // solid, and two air blocks are cleared for the player's body.
        p.setHealth(p.getMaxHealth()); p.clearFire(); BlockPos c=center(p); ServerLevel level=server.getLevel(LEVEL); if(!level.getBlockState(c.below()).isSolid()) level.setBlock(c.below(),Blocks.BEDROCK.defaultBlockState(),Block.UPDATE_ALL); level.setBlock(c,Blocks.AIR.defaultBlockState(),Block.UPDATE_ALL); level.setBlock(c.above(),Blocks.AIR.defaultBlockState(),Block.UPDATE_ALL); p.teleportTo(level,c.getX()+.5,80,c.getZ()+.5,Set.of(),0,0,false); p.resetFallDistance(); say(p,"Regresas a tu isla; has perdido una parte de tus recursos."); return true;
    }
    /**
     * Iterates over a copy of the player list because leave may disconnect players; a failed close
     * of the writer is rethrown.
     */
    public static void stop(MinecraftServer s) { for(ServerPlayer p:List.copyOf(s.getPlayerList().getPlayers())) if(borrowed(p)) leave(p); if(checkpoints!=null) try{checkpoints.close();checkpoints=null;}catch(IOException e){throw new IllegalStateException("Island checkpoints not confirmed",e);} }

    public static void commands(CommandDispatcher<CommandSourceStack> d) {
        // /isla enters or lists trades, /isla salir leaves, and /isla canjear <recurso> runs the
        // named trade.
        d.register(Commands.literal("isla").executes(c->enter(c.getSource().getPlayerOrException())).then(Commands.literal("salir").executes(c->leave(c.getSource().getPlayerOrException()))).then(Commands.literal("canjear").then(Commands.argument("recurso", StringArgumentType.word()).executes(c->trade(c.getSource().getPlayerOrException(),StringArgumentType.getString(c,"recurso"))))));
    }
    private static int trade(ServerPlayer p,String id) {
        // An unknown id returns 0 without a message. Works on a copy of the inventory: the cost is
        // taken and the result added to the copy, and the real slots are overwritten only if both
        // succeed. The stage becomes max(stage, trade stage + 1): at stage 2, hierro keeps 2 while
        // oro raises it to 3. A failed save writes the before slots back and restores the old
        // stage.
        if(!active(p)||!ArenaJournal.canCapture(p)) return fail(p,"Cierra la fabricación y vacía el cursor antes de canjear."); Trade option=TRADES.stream().filter(t->t.id().equals(id)).findFirst().orElse(null); if(option==null) return 0; int stage=STAGES.getOrDefault(p.getUUID(),0); if(option.stage()>stage) return fail(p,"Avanza primero en las etapas anteriores de la isla."); Item cost=BuiltInRegistries.ITEM.getValue(Identifier.parse(option.cost())), result=BuiltInRegistries.ITEM.getValue(Identifier.parse(option.result())); if(cost==Items.AIR||result==Items.AIR) return fail(p,"Intercambio desactivado por material desconocido."); var before=ProfessionTransaction.inventory(p); var next=before.stream().map(ItemStack::copy).collect(java.util.stream.Collectors.toCollection(java.util.ArrayList::new)); if(!ProfessionTransaction.take(p,next,cost,option.count())) return fail(p,"Faltan materiales ordinarios para el intercambio."); if(!ProfessionTransaction.give(p,next,new ItemStack(result,option.amount()))) return fail(p,"No hay espacio para el resultado; no se han cobrado materiales."); for(int n=0;n<next.size();n++) p.getInventory().setItem(n,next.get(n)); STAGES.put(p.getUUID(),Math.max(stage,option.stage()+1)); try { save(p); } catch(Exception e) { for(int n=0;n<before.size();n++) p.getInventory().setItem(n,before.get(n)); STAGES.put(p.getUUID(),stage); p.connection.disconnect(Component.literal("Guardado rechazado; el canje se ha revertido y tu personaje original sigue protegido.")); return 0; } p.getInventory().setChanged(); p.inventoryMenu.broadcastFullState(); return 1;
    }
    /**
     * Each line shows the cost item's display name but only the path part of the result id, and
     * clicking a line runs the matching /isla canjear.
     */
    private static int menu(ServerPlayer p) { say(p,"SkyBlock · intercambios exclusivos de esta isla"); for(Trade t:TRADES) p.sendSystemMessage(Component.literal("["+t.id()+"] "+t.count()+" ").append(BuiltInRegistries.ITEM.getValue(Identifier.parse(t.cost())).getDefaultInstance().getHoverName()).append(" → "+t.amount()+" "+t.result().split(":")[1]+" · etapa "+t.stage()).withStyle(st->st.withClickEvent(new ClickEvent.RunCommand("/isla canjear "+t.id())))); return 1; }
    /**
     * Items that do not fit in the inventory are dropped at the player.
     */
    private static void give(ServerPlayer p, Item item, int n) { ItemStack stack=new ItemStack(item,n); if(!p.getInventory().add(stack)) p.spawnAtLocation(p.level(),stack); }
    private static void say(ServerPlayer p, String text) { p.sendSystemMessage(Component.literal(text)); }
    /**
     * Sends the message and returns 0 as the command result.
     */
    private static int fail(ServerPlayer p, String text) { say(p,text); return 0; }
    private SkyIslands() {}
}
