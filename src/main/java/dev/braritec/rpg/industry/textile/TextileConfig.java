/*
 * Loads the textile conversion limits from serverconfig/forest-textiles.json in the world folder,
 * writing the defaults first if the file is absent, and caches the result per server. Any read,
 * shape or range failure is logged and cached as an empty Optional. Callers treat that as textiles
 * paused until clear drops the entry.
 */
package dev.braritec.rpg.industry.textile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

/**
 * The file must be at most 4096 bytes and hold exactly the nine keys, with a boolean enabled and
 * whole numbers of one to three digits, so 2.0 or -1 fail. Values outside the compact
 * constructor's ranges, such as fabricYarn 9 or leather 0, are rejected there. The cache is
 * weak-keyed, so a stopped server's entry can be collected.
 */
public record TextileConfig(boolean enabled,int woolYield,int stringCost,int fabricYarn,int tunicFabric,int tunicYarn,int trousersFabric,int trousersYarn,int leather){public static final TextileConfig DEFAULT=new TextileConfig(true,3,2,4,2,2,2,1,1);private static final Map<MinecraftServer,Optional<TextileConfig>> CACHE=new WeakHashMap<>();public TextileConfig{if(woolYield<1||woolYield>3||stringCost<2||stringCost>4||fabricYarn<4||fabricYarn>8||tunicFabric<2||tunicFabric>6||trousersFabric<2||trousersFabric>6||tunicYarn<1||tunicYarn>4||trousersYarn<1||trousersYarn>4||leather<1||leather>3)throw new IllegalArgumentException("Textile conversion limits");}public static Optional<TextileConfig>get(MinecraftServer server){return CACHE.computeIfAbsent(server,s->{var file=s.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-textiles.json");try{if(!Files.exists(file)){Files.createDirectories(file.getParent());Files.writeString(file,new GsonBuilder().setPrettyPrinting().create().toJson(DEFAULT)+"\n",StandardOpenOption.CREATE_NEW);}if(Files.size(file)>4096L)throw new IllegalArgumentException("Textile settings size");var json=JsonParser.parseString(Files.readString(file)).getAsJsonObject();var fields=Set.of("enabled","woolYield","stringCost","fabricYarn","tunicFabric","tunicYarn","trousersFabric","trousersYarn","leather");if(!json.keySet().equals(fields)||!json.get("enabled").isJsonPrimitive()||!json.getAsJsonPrimitive("enabled").isBoolean())throw new IllegalArgumentException("Textile fields");for(var name:fields)if(!name.equals("enabled")&&(!json.get(name).isJsonPrimitive()||!json.getAsJsonPrimitive(name).isNumber()||!json.get(name).getAsString().matches("[0-9]{1,3}")))throw new IllegalArgumentException("Textile integer field");return Optional.of(new Gson().fromJson(json,TextileConfig.class));}catch(Exception invalid){LoggerFactory.getLogger("ForestTextiles").error("Textiles paused; original settings retained ({})",invalid.getClass().getSimpleName());return Optional.empty();}});}
/**
 * Forgets the cached result so the next get reads the file again.
 */
public static void clear(MinecraftServer server){CACHE.remove(server);}}
