/*
 * Loads the per-world hunt limits from serverconfig/forest-unique-hunts.json, writing DEFAULT
 * there on first use, and caches the result per server until clear is called. Any read, size,
 * parse or range failure is logged by exception class only and cached as an empty Optional, which
 * callers treat as hunting paused.
 */
package dev.braritec.rpg.economy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Bounded simulation settings for unique hunts; invalid settings pause hunting. */
public record VillageCommissionHuntConfig(boolean enabled,int witnessRadius,int maxActive,int receiptLimit,int observationTicks) {
    /**
     * These defaults sit inside every range that the constructor enforces.
     */
    public static final VillageCommissionHuntConfig DEFAULT=new VillageCommissionHuntConfig(true,48,16,16384,20);
    /**
     * Weak keys let a stopped server's entry be collected. A cached empty value means a broken
     * file is not reread until clear is called.
     */
    private static final Map<MinecraftServer,Optional<VillageCommissionHuntConfig>> CACHE=new WeakHashMap<>();
    /**
     * These ranges bound the per-pass scan cost: radius 16 to 64 blocks, 1 to 32 active hunts,
     * 1024 to 65536 receipts, and a period of 10 to 100 ticks.
     */
    public VillageCommissionHuntConfig{if(witnessRadius<16||witnessRadius>64||maxActive<1||maxActive>32||receiptLimit<1024||receiptLimit>65536||observationTicks<10||observationTicks>100)throw new IllegalArgumentException("Unique hunt settings outside simulation budget");}
    /**
     * CREATE_NEW fails if the file appears between the exists check and the write, and that
     * failure is caught like any other. An empty file parses to null, which requireNonNull turns
     * into an exception, so it also pauses hunting. Files larger than 8192 bytes are rejected
     * before reading.
     */
    public static Optional<VillageCommissionHuntConfig> get(MinecraftServer s){return CACHE.computeIfAbsent(s,world->{var p=world.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-unique-hunts.json");try{if(!Files.exists(p)){Files.createDirectories(p.getParent());Files.writeString(p,new GsonBuilder().setPrettyPrinting().create().toJson(DEFAULT)+"\n",StandardOpenOption.CREATE_NEW);return Optional.of(DEFAULT);}if(Files.size(p)>8192)throw new IllegalArgumentException("Hunt settings size");return Optional.of(Objects.requireNonNull(new Gson().fromJson(Files.readString(p),VillageCommissionHuntConfig.class)));}catch(Exception invalid){org.slf4j.LoggerFactory.getLogger("ForestHunts").error("Unique hunting paused; settings and all contracts preserved ({})",invalid.getClass().getSimpleName());return Optional.empty();}});}
    public static void clear(MinecraftServer s){CACHE.remove(s);}
}
