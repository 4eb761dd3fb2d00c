/*
 * Loads the profession settings for each server from serverconfig/forest-professions.json in the
 * world folder. The file is created from the defaults when it is missing. The compact constructor
 * of Settings holds every bound, so a Settings that exists has already passed validation. Results
 * are cached per server until reload. A failed reload keeps the previous settings.
 */
package dev.braritec.rpg.profession;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;

/** Server profession settings loaded from the world's config file, with safety validation. */
public final class ProfessionConfig {
    public record Payment(String item,int base){}
    public record Settings(int slots,int pins,long switchMillis,int actionCap,long windowMillis,int dailyJobs,int jobXp,int emeralds,
        Map<String,Payment>payments,Map<String,Integer>xp,Map<String,Integer>bonus,int speedCap,int savingsCap,int durabilityCap,
        double rangeCap,double luckCap,int tradeCap,Set<String>suspended,Map<String,String>controlledAccounts){
        /**
         * A null map becomes empty. The result is an immutable copy.
         */
        public Settings{controlledAccounts=Map.copyOf(controlledAccounts==null?Map.of():controlledAccounts);
            // At most 256 links are allowed. Each key must be 36 hex-or-dash characters and each
            // value 1 to 64 id-like characters.
            if(controlledAccounts.size()>256||controlledAccounts.entrySet().stream().anyMatch(e->!e.getKey().matches("[a-f0-9-]{36}")||
                !e.getValue().matches("[a-zA-Z0-9_:-]{1,64}")))throw new IllegalArgumentException("Invalid controlled account links");
            // Each key must also parse as a UUID. A key that fits the pattern but not the UUID
            // format makes fromString throw IllegalArgumentException.
            for(String id:controlledAccounts.keySet())UUID.fromString(id);
            // These are the allowed ranges. For example, switchMillis runs from one minute to one
            // day and windowMillis from one minute to one hour.
            if(slots<1||slots>5||pins<0||pins>slots||switchMillis<60_000||switchMillis>86_400_000||actionCap<30||actionCap>300
                ||windowMillis<60_000||windowMillis>3_600_000||dailyJobs<1||dailyJobs>5||jobXp<1||jobXp>240||emeralds<0||emeralds>8||speedCap<0||
                speedCap>1000||savingsCap<0||savingsCap>1000||durabilityCap<0||durabilityCap>1000||!Double.isFinite(rangeCap)||
                rangeCap<0||rangeCap>0.5||!Double.isFinite(luckCap)||luckCap<0||luckCap>1||tradeCap<0||tradeCap>500)
                throw new IllegalArgumentException("Profession configuration exceeds safety bounds");
            // The maps and set are copied so the record cannot be changed afterwards. Map.copyOf
            // and Set.copyOf reject null, so every collection must be present.
            payments=Map.copyOf(payments);xp=Map.copyOf(xp);bonus=Map.copyOf(bonus);suspended=Set.copyOf(suspended);
            // The payment keys must be exactly the six table names. Suspended may hold only some
            // of the four listed modes.
            if(!payments.keySet().equals(Set.of("redstone","alchemy","guild","nether","end","enchanted"))
                ||xp.size()>512||bonus.size()>32||!Set.of("arena","minigames","waves","training").containsAll(suspended))
                throw new IllegalArgumentException("Six table payments required");
            for(Payment p:payments.values())if(!p.item.matches("[a-z0-9_.-]+:[a-z0-9_/.]+")||p.base<1||p.base>64)
                throw new IllegalArgumentException("Invalid table payment");
            for(var e:xp.entrySet())if(!e.getKey().matches("[a-z0-9_:./-]{1,128}")||e.getValue()<0||e.getValue()>240)
                throw new IllegalArgumentException("Invalid action XP");
            // Every bonus key must name a Profession. Trading and settlement_management are capped
            // at 500 and the rest at 1000.
            for(var e:bonus.entrySet())if(Profession.byId(e.getKey())==null||e.getValue()<0||e.getValue()>
                    (Set.of("trading","settlement_management").contains(e.getKey())?500:1000))throw new IllegalArgumentException("Invalid bonus");
        }
    }
    /**
     * The cache is keyed by server instance. Because it is a WeakHashMap, an entry can go once the
     * server object is no longer referenced.
     */
    private static final Map<MinecraftServer,Settings>CACHE=new WeakHashMap<>();
    private ProfessionConfig(){}
    /**
     * By default each table costs a fixed count of one vanilla item. For example, "redstone" costs
     * 16 minecraft:redstone and "guild" costs 8 minecraft:emerald.
     */
    public static Settings defaults(){LinkedHashMap<String,Payment>p=new LinkedHashMap<>();
        String[]ids={"redstone","alchemy","guild","nether","end","enchanted"};String[]items={"redstone","blaze_powder","emerald","gold_ingot","popped_chorus_fruit","lapis_lazuli"};int[]cost={16,8,8,8,16,16};
        for(int i=0;i<6;i++)p.put(ids[i],new Payment("minecraft:"+items[i],cost[i]));TreeMap<String,Integer>b=new TreeMap<>();
        for(Profession pr:Profession.values())b.put(pr.getSerializedName(),pr==Profession.TRADING||pr==Profession.SETTLEMENT_MANAGEMENT?500:1000);
        // Every default sits at the upper bound the constructor allows: 5 slots and pins,
        // 30-minute switch, 300 actions per 5-minute window, 5 daily jobs, caps of 1000, 0.5
        // range, 1.0 luck, 500 trade, and all four modes suspended.
        return new Settings(5,5,30*60_000L,300,5*60_000L,5,240,8,p,Map.of(),b,1000,1000,1000,.5,1.0,500,Set.of("arena","minigames","waves","training"),Map.of());}
    /**
     * The defaults are written before reading, so the first start leaves an editable file behind.
     * Because computeIfAbsent records no mapping when its function throws, a bad file is read
     * again on the next call.
     */
    public static Settings get(MinecraftServer s){return CACHE.computeIfAbsent(s,x->{Path p=path(x);try{if(!Files.exists(p)){Files.createDirectories(p.getParent());
        Files.writeString(p,new GsonBuilder().setPrettyPrinting().create().toJson(defaults()));}Settings parsed=new Gson().fromJson(Files.readString(p),Settings.class);
        // A payment item that resolves to air in the item registry is rejected, since an unknown
        // id does not name a real item.
        for(Payment payment:parsed.payments.values())if(BuiltInRegistries.ITEM.getValue(Identifier.parse(payment.item))==Items.AIR)
            throw new IllegalArgumentException("Unknown payment material: "+payment.item);
        return parsed;}catch(Exception e){throw new IllegalStateException("Invalid profession configuration: "+p,e);}});}
    public static void reload(MinecraftServer s) {
        // The old entry is removed so that get is forced to read the file again.
        Settings previous = CACHE.remove(s);
        // On failure the previous settings go back into the cache before the error is rethrown.
        // Online players are reconciled only after a successful load.
        try { get(s); } catch (RuntimeException failure) { if (previous != null) CACHE.put(s, previous); throw failure; }
        for (var player : s.getPlayerList().getPlayers()) ProfessionWork.reconcile(player);
    }
    public static Path path(MinecraftServer s){return s.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-professions.json");}
    /**
     * A player always matches their own account. Otherwise a must have a link, and b's link must
     * equal it. If b has no link, null never equals a's value.
     */
    public static boolean sameController(ServerPlayer a,ServerPlayer b){if(a.getUUID().equals(b.getUUID()))return true;
        Map<String,String>links=get(a.level().getServer()).controlledAccounts();return links.containsKey(a.getStringUUID())&&
            java.util.Objects.equals(links.get(a.getStringUUID()),links.get(b.getStringUUID()));}
    /**
     * Action ids missing from the configured xp map use the caller's fallback.
     */
    public static int xp(MinecraftServer s,String id,int fallback){return ProfessionConfig.get(s).xp.getOrDefault(id,fallback);}
}
