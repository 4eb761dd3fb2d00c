/*
 * Runs a pyrotechnics villager's artillery trade. It turns bundled crafting-recipe JSON into
 * profession services and checks them against the server's live recipes. It also handles quoted
 * sales and buybacks of artillery items between a player and the town. quote issues a time-limited
 * offer after the valid checks. confirm re-checks everything inside ColonyCommerce.service, moves
 * emeralds and the item, and records a receipt keyed by the quote nonce so each quote is used
 * once. compact later drops old receipts. DESIGNS is filled once, lazily, on the first call to
 * service, services or matches.
 */
package dev.braritec.rpg.settlement.colony;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.demolition.TntCatalog;
import dev.braritec.rpg.industry.BenchRules;
import dev.braritec.rpg.industry.mastery.MasterRules;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionServices;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;

import org.slf4j.LoggerFactory;

public final class MasterArtillery {
  /**
   * COMMISSION is never quoted, because quote returns null for it.
   */
  public enum Mode{SALE,PURCHASE,COMMISSION}
  public record Quote(UUID nonce,UUID customer,UUID teacher,String town,String product,Mode mode,int price,long until){}
  private record Design(String recipe,int width,int height,List<String> grid,ProfessionServices.Service service){}
  /**
   * DESIGNS is keyed by service id, and the LinkedHashMap keeps load order for services().
   */
  private static final Map<String,Design> DESIGNS=new LinkedHashMap<>();
  private static boolean loaded;
  /**
   * Reduces an ingredient to one concrete item id. For an array, the first resolvable entry wins.
   * A string or an "item" value is used as is. Of the tags, only the planks and sand tags map to a
   * fixed item; any other tag, or an object with neither key, yields null, and that null makes
   * load skip the whole recipe.
   */
  private static String ingredient(JsonElement e){
    if(e==null||e.isJsonNull())return null;
    if(e.isJsonArray())for(JsonElement v:e.getAsJsonArray()){String s=ingredient(v);if(s!=null)return s;}
    else{String s=e.isJsonPrimitive()?e.getAsString():e.getAsJsonObject().has("item")?e.getAsJsonObject().get("item").getAsString():!e.getAsJsonObject().has("tag")?null:"#"+e.getAsJsonObject().get("tag").getAsString();return s==null?null:s.equals("#minecraft:planks")?"minecraft:oak_planks":s.equals("#minecraft:sand")?"minecraft:sand":s.startsWith("#")?null:s;}
    return null;
  }
  /**
   * Reads "/data/<namespace>/recipe/<path>.json" from the classpath and quietly ignores a missing
   * file or a result id that differs from the expected output. A shaped pattern becomes a
   * row-major grid with spaces as empty cells. Shapeless ingredients are laid out at width min(3,
   * n); for example, 5 ingredients give width 3, height 2 and one padded empty cell. inputs counts
   * how often each item appears.
   */
  private static void load(String recipe,String output){
    Identifier id=Identifier.parse(recipe);String path="/data/"+id.getNamespace()+"/recipe/"+id.getPath()+".json";
    try(InputStream in=MasterArtillery.class.getResourceAsStream(path)){
      if(in==null)return;JsonObject j=JsonParser.parseReader(new InputStreamReader(in,StandardCharsets.UTF_8)).getAsJsonObject();
      JsonObject result=j.getAsJsonObject("result");if(result==null||!result.get("id").getAsString().equals(output))return;
      int count=result.has("count")?result.get("count").getAsInt():1;ArrayList<String>grid=new ArrayList<>();int w,h;
      if(j.has("pattern")){JsonArray p=j.getAsJsonArray("pattern");h=p.size();w=p.get(0).getAsString().length();JsonObject k=j.getAsJsonObject("key");for(JsonElement r:p)for(char c:r.getAsString().toCharArray()){String item=c==' '?"":ingredient(k.get(String.valueOf(c)));if(item==null)return;grid.add(item);}}
      else{JsonArray a=j.getAsJsonArray("ingredients");w=Math.min(3,a.size());h=(a.size()+w-1)/w;for(JsonElement e:a){String item=ingredient(e);if(item==null)return;grid.add(item);}while(grid.size()<w*h)grid.add("");}
      LinkedHashMap<String,Integer>inputs=new LinkedHashMap<>();for(String item:grid)if(!item.isEmpty())inputs.merge(item,1,Integer::sum);
      int tier=BenchRules.required(new ItemStack(ProfessionServices.item(output)));
      // Tier 5 and above get 50 as the second service value and lower tiers get 30; the service id
      // is "artiller_" plus the output's path.
      var service=new ProfessionServices.Service(Profession.PYROTECHNICS.getSerializedName(),tier>=5?50:30,"artiller_"+Identifier.parse(output).getPath(),"artiller_order",inputs,Map.of(output,count),"crafting_table",tier,"","");
      DESIGNS.put(service.id(),new Design(recipe,w,h,List.copyOf(grid),service));
    }catch(Exception failure){LoggerFactory.getLogger("ForestArtillery").error("Artillery recipe unavailable: {} ({})",recipe,failure.getClass().getSimpleName());}
  }
  /**
   * loaded is set before loading, so a recipe that fails to load is not retried on later calls.
   * Each TNT tier's recipe is expected to output its own tier id.
   */
  private static void initialize(){if(loaded)return;loaded=true;load("braritec_rpg:chemical_gunpowder","minecraft:gunpowder");load("minecraft:tnt","minecraft:tnt");for(var tier:TntCatalog.TIERS)load(tier.id().toString(),tier.id().toString());}
  public static ProfessionServices.Service service(String id){initialize();Design d=DESIGNS.get(id);return d==null?null:d.service();}
  public static List<ProfessionServices.Service>services(){initialize();return DESIGNS.values().stream().map(Design::service).toList();}
  /**
   * Services without a design pass unchecked. Otherwise the stored grid is rebuilt as a
   * CraftingInput, and the recipe with the same id in the live recipe set must be a CraftingRecipe
   * that matches it. That recipe must also assemble exactly the service's single output and count,
   * so a recipe that differs from the JSON read at load time fails.
   */
  public static boolean matches(ServerLevel level,ProfessionServices.Service service){initialize();Design d=DESIGNS.get(service.id());if(d==null)return true;List<ItemStack> stacks=d.grid().stream().map(id->id.isEmpty()?ItemStack.EMPTY:new ItemStack(ProfessionServices.item(id))).toList();var input=CraftingInput.of(d.width(),d.height(),stacks);var holder=level.getServer().getRecipeManager().getRecipes().stream().filter(r->r.id().identifier().toString().equals(d.recipe())).findFirst().orElse(null);if(holder==null||!(holder.value() instanceof CraftingRecipe r)||!r.matches(input,level))return false;ItemStack out=r.assemble(input);return service.outputs().size()==1&&out.getCount()==service.outputs().values().iterator().next()&&ItemStack.isSameItemSameComponents(out,new ItemStack(ProfessionServices.item(service.outputs().keySet().iterator().next())));}
  public static List<String>products(){return MasterRules.get().artillery().keySet().stream().sorted().toList();}
  /**
   * The player must be within 8 blocks (a squared distance of 64), in the same level, with line of
   * sight, and facing an adult living villager whose vocation here is pyrotechnics.
   */
  private static boolean valid(ServerPlayer p,Villager v,ColonyTown town){return MasterSessions.active(p)&&town!=null&&town.charter.enabled()&&v.isAlive()&&!v.isBaby()&&v.level()==p.level()&&p.distanceToSqr(v)<=64&&p.hasLineOfSight(v)&&CivicRuntime.allowed(p,v.blockPosition(),false)&&MasterVocations.vocation(v,town)==Profession.PYROTECHNICS;}
  /**
   * SALE uses the sale price and every other mode uses the purchase price. An unknown product
   * prices at 0, which quote treats as no offer.
   */
  public static int price(String product,Mode mode){MasterRules.Price p=MasterRules.get().artillery().get(product);return p==null?0:mode==Mode.SALE?p.sale():p.purchase();}
  /**
   * The offer expires quoteTicks after the current colony time.
   */
  public static Quote quote(ServerPlayer player,Villager teacher,String product,Mode mode){ColonyTown town=ColonyRuntime.town(teacher);int price=price(product,mode);return mode==Mode.COMMISSION||price<=0||!valid(player,teacher,town)?null:new Quote(UUID.randomUUID(),player.getUUID(),teacher.getUUID(),town.charter.town(),product,mode,price,ColonyRuntime.now(player.level())+MasterRules.get().quoteTicks());}
  /**
   * The outer checks reject an inactive session, an expired or foreign quote, or an open
   * container. Inside the commerce call, it re-checks the teacher, an unchanged price and an
   * unused nonce. SALE takes emeralds for one town item, and the town's emeralds are split into
   * stacks. PURCHASE buys one item only while the town stock is below stockTarget, the spending
   * stays within budget, and merchantReserve emeralds remain. For example, with a budget of 100,
   * 90 spent and a price of 15, it is refused. Player changes go to the snapshot inv, which
   * restore writes back only at the end.
   */
  public static boolean confirm(ServerPlayer player,Quote quote){if(!MasterSessions.active(player)||!ProfessionWork.safe(player)||quote==null||!quote.customer().equals(player.getUUID())||quote.until()<ColonyRuntime.now(player.level())||player.containerMenu!=player.inventoryMenu)return false;return ColonyCommerce.service(player,quote.town(),()->{ColonyTown town=ColonyState.get(player.level().getServer()).town(quote.town());if(!(player.level().getEntity(quote.teacher()) instanceof Villager teacher)||!valid(player,teacher,town)||price(quote.product(),quote.mode())!=quote.price()||!town.string("artiller_receipt/"+quote.nonce()).isEmpty())return false;Item item=ProfessionServices.item(quote.product());List<ItemStack>inv=CivicInventory.snapshot(player);MasterRules cfg=MasterRules.get();if(quote.mode()==Mode.SALE){if(town.count(item)<1||!ProfessionTransaction.take(player,inv,Items.EMERALD,quote.price())||!ProfessionTransaction.give(player,inv,new ItemStack(item)))return false;if(town.take(Map.of(item,1))==null||!town.putAll(split(Items.EMERALD,quote.price())))return false;}else{long now=ColonyRuntime.now(player.level());long start=town.number("artiller_window");int spent=now-start>=cfg.buybackWindowTicks()?0:(int)town.number("artiller_spent");MasterRules.Price price=cfg.artillery().get(quote.product());if(price==null||town.count(item)>=price.stockTarget()||spent+quote.price()>cfg.buybackBudget()||town.count(Items.EMERALD)<quote.price()+cfg.merchantReserve()||!ProfessionTransaction.take(player,inv,item,1)||!ProfessionTransaction.give(player,inv,new ItemStack(Items.EMERALD,quote.price())))return false;if(town.take(Map.of(Items.EMERALD,quote.price()))==null||!town.putAll(List.of(new ItemStack(item))))return false;if(spent==0)town.numbers.put("artiller_window",now);town.numbers.put("artiller_spent",(long)(spent+quote.price()));}town.strings.put("artiller_receipt/"+quote.nonce(),Long.toString(ColonyRuntime.now(player.level())));CivicInventory.restore(player,inv);ColonyState.get(player.level().getServer()).setDirty();return true;});}
  /**
   * Breaks a count into max-size stacks; for example, 150 emeralds at 64 per stack give 64, 64 and
   * 22.
   */
  private static List<ItemStack>split(Item item,int count){ArrayList<ItemStack>out=new ArrayList<>();while(count>0){int n=Math.min(count,new ItemStack(item).getMaxStackSize());out.add(new ItemStack(item,n));count-=n;}return out;}
  /**
   * Receipts are kept for twice quoteTicks, which is longer than any quote can stay valid, so a
   * nonce cannot be replayed while its quote is still accepted. Values that do not parse as
   * numbers are kept.
   */
  public static void compact(ColonyTown town,long now){town.strings.entrySet().removeIf(e->{if(!e.getKey().startsWith("artiller_receipt/"))return false;try{return now-Long.parseLong(e.getValue())>MasterRules.get().quoteTicks()*2L;}catch(NumberFormatException error){return false;}});}
  private MasterArtillery(){}
}
