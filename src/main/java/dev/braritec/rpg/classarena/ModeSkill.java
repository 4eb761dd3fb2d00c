/*
 * Keeps a hidden rating and games count for each player in each mode, using it to pick matches and
 * updating it after each result. start must run first: it sets the server, clears all static state
 * and loads matchmaking/modes.json in the world folder into profiles under "mode:uuid" keys.
 * select records when each player first queued and passes ratings, supporter priority, arrival
 * tick and team to SkillMatching. result rewrites the affected profiles and saves the whole map
 * through BatchFiles. After a failed save, select returns null until start runs again, and stop
 * closes the writer.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.team.RpgTeam;
import dev.braritec.rpg.team.RpgTeamState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

public final class ModeSkill{
 /**
  * Tick at which a player first queued for a mode; putIfAbsent keeps the earliest tick, so waiting
  * time keeps growing across repeated select calls.
  */
 private static final Map<String,Long> arrived=new HashMap<>();
 private static final Map<String,JsonObject> profiles=new HashMap<>();
 private static final Set<UUID> results=new LinkedHashSet<>();
 private static MinecraftServer server;private static Path file;private static BatchFiles writes;private static boolean failed;
 public static void start(MinecraftServer value){server=value;failed=false;arrived.clear();profiles.clear();results.clear();writes=new BatchFiles();
  file=value.getWorldPath(LevelResource.ROOT).resolve("matchmaking/modes.json");
  // A bad file stops the start, so an empty map is never saved over the stored ratings on the next
  // result.
  try{if(Files.exists(file))JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet().forEach(entry->profiles.put(entry.getKey(),entry.getValue().getAsJsonObject()));}
  catch(Exception e){throw new IllegalStateException("Hidden ratings cannot be loaded; preserve their file",e);}
 }
 private static String key(String mode,UUID id){return mode+":"+id;}
 public static void queued(String mode,UUID id){arrived.putIfAbsent(key(mode,id),(long)server.getTickCount());}
 /**
  * Drops the player's arrival for every mode at once by matching the ":uuid" suffix of each key.
  */
 public static void removed(UUID id){arrived.keySet().removeIf(k->k.endsWith(":"+id));}
 /**
  * Gives the fallback when there is no profile or the field is absent, so a new player rates 1000
  * with 0 games.
  */
 private static int value(String mode,UUID id,String field,int fallback){var p=profiles.get(key(mode,id));return p!=null&&p.has(field)?p.get(field).getAsInt():fallback;}
 public static SkillMatching.Match select(String mode,Collection<UUID> ids,int min,int max,boolean teams){
  if(failed)return null;var queue=new ArrayList<SkillMatching.Entry>();var groups=RpgTeamState.get(server);
  // queued runs first, so arrived.get never returns null here; the team id is null when teams is
  // false or the player has no team.
  for(UUID id:ids){queued(mode,id);RpgTeam group=teams?groups.membership(id):null;queue.add(new SkillMatching.Entry(id,value(mode,id,"rating",1000),SupporterService.priority(id),arrived.get(key(mode,id)),group==null?null:group.teamId().toString()));}
  return SkillMatching.select(queue,min,max,teams,server.getTickCount());
 }
 public static void result(UUID match,String mode,Map<UUID,Integer> teams,int winner){
  // each match is rated once; only the most recent 4096 match ids are remembered
  if(!results.add(match)||teams.size()<2)return;if(results.size()>4096)results.remove(results.iterator().next());
  var old=new HashMap<UUID,Integer>();teams.keySet().forEach(id->old.put(id,value(mode,id,"rating",1000)));var averages=new HashMap<Integer,Double>();
  // Each side is scored by its mean old rating, for example 1100 and 900 giving 1000.
  for(int side:new HashSet<>(teams.values()))averages.put(side,old.entrySet().stream().filter(e->teams.get(e.getKey())==side).mapToInt(Map.Entry::getValue).average().orElse(1000));
  // a negative winner is a draw: every side scores an equal share
  for(UUID id:teams.keySet()){int side=teams.get(id),games=value(mode,id,"games",0);var p=new JsonObject();
   // Score is 1 for the winning side and 0 otherwise, or 1/3 each in a three-side draw; the new
   // rating is held to 100..4000.
   p.addProperty("rating",Math.clamp(old.get(id)+SkillMatching.multiDelta(averages.get(side),List.copyOf(averages.values()),winner<0?1d/averages.size():side==winner?1:0,games),100,4000));
   p.addProperty("games",games+1);profiles.put(key(mode,id),p);}
  // The new ratings are already in memory when a save fails, so only the file lags behind them.
  try{var all=new JsonObject();profiles.forEach(all::add);writes.stage(file,all.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));writes.flush();}
  catch(Exception e){failed=true;LoggerFactory.getLogger("ForestMMR").error("Rating save pending; admission closed, player inventories still recover",e);}
 }
 public static void stop(){if(writes!=null)try{writes.close();}catch(Exception e){throw new IllegalStateException(e);}}
 private ModeSkill(){}
}
