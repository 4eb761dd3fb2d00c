/*
 * Holds the bard tuning values for one server. They are read once from the world's serverconfig
 * JSON and cached until clear. The constructor enforces the allowed ranges. get returns empty for
 * any unreadable or unexpected file, which pauses the feature.
 */
package dev.braritec.rpg.industry.music;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import dev.braritec.rpg.account.Appearance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.level.storage.LevelResource;

public record CombatBardConfig(boolean enabled,int effort,int honey,int amethyst,int draw,int duration,int cooldown,int recipientRest,int radius,int targets) {
    /**
     * Durations are in ticks: a draw of 40 is 2 s and a cooldown of 600 is 30 s.
     */
    public static final CombatBardConfig DEFAULT=new CombatBardConfig(true,6,1,1,40,100,600,400,6,3);
    /**
     * Empty results are cached too, so a bad file is not read again until clear.
     */
    private static final Map<net.minecraft.server.MinecraftServer,Optional<CombatBardConfig>> CACHE=new WeakHashMap<>();
    public CombatBardConfig {
        // The largest draw allowed, 100, stays below the 120-tick cutoff in CombatBard.tick.
        if(effort<6||effort>12||honey<1||honey>3||amethyst<1||amethyst>4||draw<40||draw>100||duration<50||duration>100||cooldown<600||cooldown>2400||recipientRest<400||recipientRest>2400||radius<3||radius>8||targets<1||targets>3) throw new IllegalArgumentException("Combat score limits");
    }
    // Writes the defaults on first use; a malformed file pauses the feature without touching the file.
    public static Optional<CombatBardConfig> get(net.minecraft.server.MinecraftServer server){return CACHE.computeIfAbsent(server,s->{
        Path path=s.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-combat-music.json");
        // CREATE_NEW fails if the file appears in the meantime, and the feature then pauses. Files
        // larger than 4096 bytes are rejected before they are parsed.
        try{if(!Files.exists(path)){Files.createDirectories(path.getParent());Files.writeString(path,Appearance.JSON.toJson(DEFAULT)+"\n",StandardOpenOption.CREATE_NEW);return Optional.of(DEFAULT);}if(Files.size(path)>4096)throw new IllegalArgumentException("Combat score settings size");var json=JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        // The keys must match exactly; a missing or extra key fails.
        if(!json.keySet().equals(Set.of("enabled","effort","honey","amethyst","draw","duration","cooldown","recipientRest","radius","targets"))|| !json.get("enabled").isJsonPrimitive()||!json.get("enabled").getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException("Combat score fields");
        // The raw JSON text must be 1 to 5 digits. 6 passes, while "6" (with its quotes), -6 and
        // 6.0 fail.
        for(String key:json.keySet()) if(!key.equals("enabled")&&!json.get(key).toString().matches("[0-9]{1,5}")) throw new IllegalArgumentException("Combat score integer");
        return Optional.of(new Gson().fromJson(json,CombatBardConfig.class));
        }catch(Exception invalid){org.slf4j.LoggerFactory.getLogger("ForestCombatMusic").error("Combat music paused; original settings retained ({})",invalid.getClass().getSimpleName());return Optional.empty();}
    });}
    public static void clear(net.minecraft.server.MinecraftServer server){CACHE.remove(server);}
}
