/*
 * Holds the tick counts and limits for creature attacks, loaded once per server from a JSON file
 * under config and kept in a cache. The first request writes the defaults to disk when no file
 * exists. Later requests reuse the cached value until clear drops it, after which the next get
 * reads the file again. Every value is range-checked in the constructor, so a record outside its
 * bounds cannot be built through it.
 */
package dev.braritec.rpg.mobai.life;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public record CreatureAdventureConfig(
        int hostileWindup,
        int drownedWindup,
        int magmaWindup,
        int witherSweep,
        int witherCut,
        int recoveryTicks,
        int controlImmunityTicks,
        int anchorControlTicks,
        int grabTicks,
        int gelControlTicks,
        int gelLifeTicks,
        int maxTargets,
        int maxFields,
        int socialIntervalTicks
) {
    /**
     * The defaults lie inside every range the constructor checks. For example, a hostileWindup of
     * 22 is within 12 to 80, and a recoveryTicks of 40 is within 20 to 100.
     */
    public static final CreatureAdventureConfig DEFAULT = new CreatureAdventureConfig(
            22, 24, 30, 20, 28, 40, 80, 16, 20, 12, 60, 3, 16, 600
    );

    /**
     * The weak keys let an entry go once its server is no longer strongly reachable.
     */
    private static final Map<MinecraftServer, CreatureAdventureConfig> CACHE = new WeakHashMap<>();

    public CreatureAdventureConfig(int hostileWindup, int drownedWindup, int magmaWindup,
            int witherSweep, int witherCut, int recoveryTicks, int controlImmunityTicks,
            int anchorControlTicks, int grabTicks, int gelControlTicks, int gelLifeTicks,
            int maxTargets, int maxFields, int socialIntervalTicks) {
        // The five attack-preparation values share one range. A windup of 10, for example, throws
        // here before any field is set.
        for (int value : new int[]{hostileWindup, drownedWindup, magmaWindup, witherSweep, witherCut}) {
            if (value < 12 || value > 80) throw new IllegalArgumentException("Attack preparation must be 12..80 ticks");
        }
        // Each remaining value has its own inclusive range. Any single value out of range rejects
        // the whole record, with one shared message.
        if (recoveryTicks < 20 || recoveryTicks > 100
                || controlImmunityTicks < 60 || controlImmunityTicks > 400
                || anchorControlTicks < 5 || anchorControlTicks > 20
                || grabTicks < 5 || grabTicks > 30
                || gelControlTicks < 5 || gelControlTicks > 20
                || gelLifeTicks < 20 || gelLifeTicks > 100
                || maxTargets < 1 || maxTargets > 4
                || maxFields < 1 || maxFields > 32
                || socialIntervalTicks < 200 || socialIntervalTicks > 2400) {
            throw new IllegalArgumentException("Invalid creature adventure limits");
        }
        this.hostileWindup=hostileWindup; this.drownedWindup=drownedWindup; this.magmaWindup=magmaWindup;
        this.witherSweep=witherSweep; this.witherCut=witherCut; this.recoveryTicks=recoveryTicks;
        this.controlImmunityTicks=controlImmunityTicks; this.anchorControlTicks=anchorControlTicks;
        this.grabTicks=grabTicks; this.gelControlTicks=gelControlTicks; this.gelLifeTicks=gelLifeTicks;
        this.maxTargets=maxTargets; this.maxFields=maxFields; this.socialIntervalTicks=socialIntervalTicks;
    }

    public static CreatureAdventureConfig get(MinecraftServer server) {
        // If the loader throws, computeIfAbsent stores nothing, so the next call tries to read the
        // file again.
        return CACHE.computeIfAbsent(server, s -> {
            Path path = s.getFile("config/forest-creature-adventures.json");
            Gson gson = new Gson();
            try {
                if (!Files.exists(path)) {
                    // The missing file is created holding the default values, so the user has a
                    // template to edit.
                    Files.createDirectories(path.getParent());
                    Files.writeString(path, gson.toJson(DEFAULT) + "\n");
                    return DEFAULT;
                }
                // Files larger than 16,384 bytes are rejected before they are read. An
                // IllegalArgumentException goes through uncaught, not wrapped.
                if (Files.size(path) > 16_384) throw new IllegalArgumentException("Creature config exceeds bounds");
                // An empty file makes Gson return null, which requireNonNull turns into an
                // exception instead of caching null.
                return Objects.requireNonNull(gson.fromJson(Files.readString(path), CreatureAdventureConfig.class));
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot read creature adventure settings", exception);
            }
        });
    }

    /**
     * Removing the entry makes the next get read the file again.
     */
    public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
