/*
 * Builds a player's journal. snapshot finds the player's workshop tier from the inventory,
 * crafting stats and nearby blocks. It lists every carried discovery with what restoring it needs,
 * and picks one objective: a find to restore, the next workshop upgrade, or a campaign step. It
 * then joins all the service journal sections into a JournalPayload. Campaign progress comes from
 * the reader passed to campaigns; until that call the campaign tab shows a waiting line. observe
 * separately grants restoration recipes for carried finds.
 */
package dev.braritec.rpg.adventure;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.BenchProgression;
import dev.braritec.rpg.industry.BiomePurpose;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.archaeology.ExcavationJournal;
import dev.braritec.rpg.industry.archaeology.FossilService;
import dev.braritec.rpg.industry.botany.BotanyJournal;
import dev.braritec.rpg.industry.draconic.DraconicStudy;
import dev.braritec.rpg.industry.echo.EchoService;
import dev.braritec.rpg.industry.endfield.EndFieldService;
import dev.braritec.rpg.industry.geology.GeologyService;
import dev.braritec.rpg.industry.heraldry.HeraldryService;
import dev.braritec.rpg.industry.illager.IllagerService;
import dev.braritec.rpg.industry.living.LivingSituations;
import dev.braritec.rpg.industry.naval.OceanArchiveService;
import dev.braritec.rpg.industry.pale.PaleService;
import dev.braritec.rpg.industry.piglin.PiglinRelations;
import dev.braritec.rpg.industry.trial.TrialService;
import dev.braritec.rpg.settlement.CivicCommunityService;
import dev.braritec.rpg.settlement.WanderingService;
import dev.braritec.rpg.settlement.brewing.BrewService;
import dev.braritec.rpg.settlement.colony.TradeRouteCampaign;
import dev.braritec.rpg.settlement.enchantstudy.StudyService;
import dev.braritec.rpg.settlement.fletching.FletchingService;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;

public final class AdventureJournal {
  /**
   * Null until campaigns is called; snapshot checks for null before applying it.
   */
  private static Function<ServerPlayer, Campaign> campaign;

  /**
   * The region, front, biome, conquest and sigil fields are bitmasks, with one bit per entry in
   * the key arrays below. A full mask is 63 for six ocean regions, 31 for five Nether biomes and 7
   * for each three-entry set. A stage of 3 marks that campaign as finished. salvage, ruins and
   * monument are counts shown against targets of 4, 6 and 8.
   */
  public record Campaign(
      int oceanRegions,
      int oceanFronts,
      int salvage,
      int ruins,
      int monument,
      boolean elder,
      int oceanStage,
      int netherBiomes,
      int netherConquests,
      int netherStage,
      int endSigils,
      int endStage
  ) {}

  /**
   * requireNonNull rejects a null reader, so after a successful call campaign is never null again.
   */
  public static void campaigns(Function<ServerPlayer, Campaign> reader) { campaign = Objects.requireNonNull(reader); }

  /**
   * Every journal key shares one prefix, so tr("done", x) resolves journal.braritec_rpg.done
   * with x as its argument.
   */
  static MutableComponent tr(String key, Object... args) {
    return Component.translatable("journal.braritec_rpg." + key, args);
  }

  /**
   * Every call ends in a newline, so passing Component.empty() gives a blank separator line.
   */
  static void line(MutableComponent c, Component s) { c.append(s).append("\n"); }

  /**
   * Counts only what is in the inventory, not containers or the world.
   */
  public static int count(ServerPlayer player, String id) {
    return player.getInventory().countItem(DiscoveryCatalog.item(id));
  }

  /**
   * Returns the highest tier among benches the player carries, has ever crafted, or has within a
   * 5x5x5 cube centred on their block. It returns 0 when none match.
   */
  public static int knownTier(ServerPlayer player) {
    int tier = 0;
    for (IndustryCatalog.Bench b : IndustryCatalog.BENCHES) {
      Item item = DiscoveryCatalog.item(b.id());
      if (player.getInventory().countItem(item) > 0
          || player.getStats().getValue(Stats.ITEM_CRAFTED.get(item)) > 0) {
        tier = Math.max(tier, b.tier());
      }
    }
    for (BlockPos at : BlockPos.betweenClosed(
        player.blockPosition().offset(-2, -2, -2), player.blockPosition().offset(2, 2, 2))) {
      // Positions in chunks that are not loaded are skipped instead of read.
      if (player.level().hasChunkAt(at)) {
        tier = Math.max(tier, IndustryCatalog.tier(player.level().getBlockState(at)));
      }
    }
    return tier;
  }

  public static String nextWorkshop(int tier) {
    // Tiers 0 to 2 give iron, 3 and 4 give diamond, 5 and 6 give netherite, and 7 or more give an
    // empty string. snapshot takes the empty string to mean every workshop is done.
    return tier < 3 ? "iron" : tier < 5 ? "diamond" : tier < 7 ? "netherite" : "";
  }

  private static Map<String, Integer> orderedNeeds(String material, String component) {
    // Insertion order puts the four units of material before the single component on the rendered
    // list.
    LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
    map.put(material, 4);
    map.put(component, 1);
    return map;
  }

  /**
   * Prints have, need and missing for each ingredient, with have capped at need and missing
   * floored at 0. For example, need 4 with 6 held shows 4/4 and 0 missing; 1 held shows 1/4 and 3
   * missing.
   */
  private static void needs(MutableComponent out, ServerPlayer player, Map<String, Integer> ingredients) {
    for (Map.Entry<String, Integer> e : ingredients.entrySet()) {
      line(out, tr("material", DiscoveryCatalog.item(e.getKey()).getDefaultInstance().getHoverName(),
          Math.min(e.getValue(), count(player, e.getKey())), e.getValue(),
          Math.max(0, e.getValue() - count(player, e.getKey()))));
    }
  }

  public static void observe(ServerPlayer player) {
    // Does nothing for unauthorized players, players on a borrowed tutorial kit, or players locked
    // by the class arena.
    if (!ContextJournal.authorized(player) || TutorialService.borrowed(player) || ClassArena.activityLocked(player)) return;
    for (DiscoveryCatalog.Find f : DiscoveryCatalog.ALL) {
      if (count(player, f.id()) <= 0) continue;
      ResourceKey<Recipe<?>> key = ResourceKey.create(Registries.RECIPE, IndustryCatalog.id("restoration/" + f.id()));
      // Awards restoration/<id> only if the book lacks it and the recipe manager has it; an
      // unknown recipe is skipped without error.
      if (!player.getRecipeBook().contains(key)) {
        player.level().getServer().getRecipeManager().byKey(key).ifPresent(h -> player.awardRecipes(List.of(h)));
      }
    }
  }

  public static JournalPayload snapshot(ServerPlayer player) {
    int tier = knownTier(player);
    MutableComponent finds = Component.empty();
    DiscoveryCatalog.Find active = null;
    for (DiscoveryCatalog.Find f : DiscoveryCatalog.ALL) {
      if (count(player, f.id()) <= 0) continue;
      // Keeps the first carried find, replacing it only when the current one is above the tier and
      // this one is within it. For example, at tier 3 with finds of tiers 5, 2 and 1, the tier 2
      // find wins and the tier 1 find doesn't displace it.
      if (active == null || (f.tier() <= tier && active.tier() > tier)) active = f;
      line(finds, Component.translatable("item.braritec_rpg." + f.id()).withStyle(ChatFormatting.GOLD));
      line(finds, tr("reward", Component.translatable("discovery.braritec_rpg." + f.id() + ".result")));
      line(finds, tr("station", DiscoveryCatalog.bench(f.tier())));
      LinkedHashMap<String, Integer> ingredients = new LinkedHashMap<>();
      // Repeated ingredient ids become counts, so [a, a, b] gives a=2, b=1.
      for (String i : f.ingredients()) ingredients.merge(i, 1, Integer::sum);
      needs(finds, player, ingredients);
      line(finds, tr("source." + f.source()));
      line(finds, tr("restore"));
      line(finds, Component.empty());
    }
    // active is null only when the player carries no find at all.
    if (active == null) line(finds, tr("finds_empty"));
    MutableComponent objective = Component.empty();
    // A find is the objective only if the player's tier can restore it; otherwise the workshop
    // path below is used.
    if (active != null && active.tier() <= tier) {
      line(objective, tr("restore_title", Component.translatable("item.braritec_rpg." + active.id()))
          .withStyle(ChatFormatting.GOLD));
      line(objective, tr("station", DiscoveryCatalog.bench(active.tier())));
      LinkedHashMap<String, Integer> wanted = new LinkedHashMap<>();
      for (String i : active.ingredients()) wanted.merge(i, 1, Integer::sum);
      needs(objective, player, wanted);
      line(objective, tr("source." + active.source()));
      line(objective, tr("open_finds"));
      line(objective, tr("restore"));
    } else {
      String next = nextWorkshop(tier);
      if (!next.isEmpty()) {
        BenchProgression.Upgrade u = BenchProgression.UPGRADES.get(next);
        // orElseThrow requires BENCHES to contain a bench whose material matches the next workshop
        // name.
        int target = IndustryCatalog.BENCHES.stream()
            .filter(b -> b.material().equals(next)).findFirst().orElseThrow().tier();
        line(objective, tr("workshop_title", DiscoveryCatalog.bench(target))
            .withStyle(ChatFormatting.GOLD));
        line(objective, tr("workshop_unlock." + next));
        needs(objective, player, orderedNeeds(u.material(), u.component()));
        List<String> allowed = BenchProgression.predecessors(next);
        // Shows the first predecessor the player carries, or the first allowed one if none is
        // carried. getFirst needs predecessors to return at least one id.
        String predecessor = allowed.stream()
            .filter(id -> count(player, id) > 0).findFirst().orElse(allowed.getFirst());
        needs(objective, player, Map.of(predecessor, 1));
        line(objective, tr("workshop_source." + next));
        line(objective, tr("portable_predecessor"));
        // A carried find above the current tier is still named, with the station it waits for.
        if (active != null) {
          line(objective, tr("kept_find",
              Component.translatable("item.braritec_rpg." + active.id()),
              DiscoveryCatalog.bench(active.tier())));
        }
      } else {
        line(objective, tr("workshops_complete"));
        line(objective, tr("campaigns_optional"));
      }
    }
    line(objective, tr("inventory_scope"));
    line(objective, BiomePurpose.current(player));
    MutableComponent campaigns = Component.empty();
    // With no reader registered, the campaign tab shows only the waiting line, and no campaign
    // step is added to the objective.
    if (campaign == null) { line(campaigns, tr("waiting")); }
    else {
      Campaign c = campaign.apply(player);
      campaignLines(campaigns, c);
      // The campaign step joins the objective once the tier reaches 5 or any campaign stage has
      // started.
      if (tier >= 5 || c.oceanStage() > 0 || c.netherStage() > 0 || c.endStage() > 0) {
        // The dimension path, for example the_end or the_nether, lets campaignObjective favour the
        // campaign where the player stands.
        campaignObjective(objective, c, player.level().dimension().identifier().getPath());
      }
    }
    // Service sections are split by blank lines. The trade route section appears only after its
    // stage passes 0.
    line(campaigns, Component.empty());
    line(campaigns, IllagerService.journal(player));
    line(campaigns, Component.empty());
    line(campaigns, TrialService.journal(player));
    line(campaigns, Component.empty());
    line(campaigns, EchoService.journal(player));
    line(campaigns, Component.empty());
    line(campaigns, PaleService.journal(player));
    line(campaigns, Component.empty());
    line(campaigns, OceanArchiveService.journal(player));
    line(campaigns, Component.empty());
    line(campaigns, PiglinRelations.journal(player));
    line(campaigns, Component.empty());
    line(campaigns, EndFieldService.journal(player));
    line(campaigns, Component.empty());
    line(campaigns, GeologyService.journal(player));
    line(campaigns, Component.empty());
    line(campaigns, CivicCommunityService.journal(player));
    line(campaigns, Component.empty());
    line(campaigns, WanderingService.journal(player));
    line(campaigns, Component.empty());
    line(campaigns, FletchingService.journal(player));
    line(campaigns, Component.empty());
    line(campaigns, StudyService.journal(player));
    line(campaigns, Component.empty());
    line(campaigns, BrewService.journal(player));
    if (TradeRouteCampaign.stage(player) > 0) {
      line(campaigns, Component.empty());
      line(campaigns, TradeRouteCampaign.document(player));
    }
    line(campaigns, Component.empty());
    line(campaigns, LivingSituations.journal(player));
    // Argument order must match the JournalPayload components: objective, finds and campaigns
    // first, then the five document sections.
    return new JournalPayload(
        objective,
        finds,
        campaigns,
        BotanyJournal.document(player),
        ExcavationJournal.document(player),
        FossilService.journal(player),
        DraconicStudy.journal(player),
        HeraldryService.journal(player)
    );
  }

  // The End is shown when the player is there, has started it, or finished both other campaigns; then the Nether, then the ocean.
  private static void campaignObjective(MutableComponent out, Campaign c, String dimension) {
    line(out, Component.empty());
    line(out, tr("campaign_next").withStyle(ChatFormatting.GOLD));
    // The End branch applies only while endStage is below 3. For example, a player in the
    // overworld with ocean and Nether both at 3 and endStage 0 is told to face the dragon.
    if ((dimension.equals("the_end") || c.endStage > 0 || (c.oceanStage == 3 && c.netherStage == 3)) && c.endStage < 3) {
      if (c.endStage == 0) line(out, tr("dragon"));
      else if (c.endSigils != 7) {
        String[] keys = {"chorus", "resonance", "obsidian"};
        for (int i = 0; i < 3; i++) {
          // Picks the lowest unset bit. endSigils 5 (binary 101) leaves bit 1 clear, so resonance
          // is shown.
          if ((c.endSigils & 1 << i) == 0) { line(out, tr("end_front." + keys[i])); break; }
        }
      } else line(out, tr("convergence"));
    } else if ((dimension.equals("the_nether") || c.netherStage > 0 || c.oceanStage == 3) && c.netherStage < 3) {
      // 31 means all five biome bits are set; otherwise the first missing biome in key order is
      // named.
      if (c.netherBiomes != 31) {
        String[] keys = {"wastes", "crimson", "warped", "soul", "basalt"};
        for (int i = 0; i < 5; i++) {
          if ((c.netherBiomes & 1 << i) == 0) { line(out, tr("nether_biome." + keys[i])); break; }
        }
      } else if (c.netherConquests != 7) {
        String[] keys = {"fortress", "bastion", "fossil"};
        for (int i = 0; i < 3; i++) {
          if ((c.netherConquests & 1 << i) == 0) { line(out, tr("nether_front." + keys[i])); break; }
        }
      } else line(out, tr("wither"));
    } else if (c.oceanStage < 3) {
      // 63 means all six region bits are set.
      if (c.oceanRegions != 63) {
        String[] keys = {"warm", "lukewarm", "temperate", "cold", "frozen", "deep"};
        for (int i = 0; i < 6; i++) {
          if ((c.oceanRegions & 1 << i) == 0) { line(out, tr("ocean_region." + keys[i])); break; }
        }
      } else if (c.oceanFronts != 7) {
        // The three arrays line up by index, so a clear bit 1 shows the ruins count against 6.
        int[] progress = {c.salvage, c.ruins, c.monument};
        int[] targets = {4, 6, 8};
        String[] keys = {"shipwreck", "ruins", "monument"};
        for (int i = 0; i < 3; i++) {
          if ((c.oceanFronts & 1 << i) == 0) {
            line(out, tr("ocean_front", tr(keys[i]), progress[i], targets[i]));
            break;
          }
        }
      } else line(out, tr("elder"));
    } else line(out, tr("campaigns_optional"));
    // Added after whichever branch was taken, including the all-done case.
    line(out, tr("open_campaigns"));
  }

  /**
   * Bit i of mask decides whether keys[i] is printed as done or missing, one line per key.
   */
  private static void checklist(MutableComponent out, int mask, String family, String[] keys) {
    for (int i = 0; i < keys.length; i++)
      line(out, tr((mask & 1 << i) != 0 ? "done" : "missing", tr(family + keys[i])));
  }

  /**
   * Renders the full campaign checklist from a Campaign value alone, without needing a player.
   */
  public static Component campaignDocument(Campaign c) {
    MutableComponent text = Component.empty();
    campaignLines(text, c);
    return text;
  }

  private static void campaignLines(MutableComponent out, Campaign c) {
    // All three campaigns are always listed, whatever their stage, and each ends with its reward
    // line.
    line(out, tr("campaigns_optional"));
    line(out, tr("ocean_title").withStyle(ChatFormatting.AQUA));
      checklist(out, c.oceanRegions, "ocean_region.", new String[]{"warm", "lukewarm", "temperate", "cold", "frozen", "deep"});
      line(out, tr("ocean_front", tr("shipwreck"), c.salvage, 4));
      line(out, tr("ocean_front", tr("ruins"), c.ruins, 6));
      line(out, tr("ocean_front", tr("monument"), c.monument, 8));
      // Only the elder entry uses the separate boolean; the Wither and convergence entries are
      // read from the stage.
      line(out, tr(c.elder ? "done" : "missing", tr("elder")));
      line(out, tr(c.oceanStage == 3 ? "reward_earned" : "reward",
          Component.translatable("item.braritec_rpg.heart_of_the_deep")));
      line(out, tr("ocean_reward"));

      line(out, tr("nether_title").withStyle(ChatFormatting.GOLD));
      checklist(out, c.netherBiomes, "nether_biome.", new String[]{"wastes", "crimson", "warped", "soul", "basalt"});
      checklist(out, c.netherConquests, "nether_front.", new String[]{"fortress", "bastion", "fossil"});
      line(out, tr(c.netherStage == 3 ? "done" : "missing", tr("wither")));
      line(out, tr(c.netherStage == 3 ? "reward_earned" : "reward",
          Component.translatable("item.braritec_rpg.infernal_ward_charm")));
      line(out, tr("nether_reward"));

      line(out, tr("end_title").withStyle(ChatFormatting.LIGHT_PURPLE));
      // The dragon counts as done from stage 1, while convergence and the reward need stage 3.
      line(out, tr(c.endStage >= 1 ? "done" : "missing", tr("dragon")));
      checklist(out, c.endSigils, "end_front.", new String[]{"chorus", "resonance", "obsidian"});
      line(out, tr(c.endStage == 3 ? "done" : "missing", tr("convergence")));
      line(out, tr(c.endStage == 3 ? "reward_earned" : "reward",
          Component.translatable("item.braritec_rpg.voidward_charm")));
      line(out, tr("end_reward"));
  }

  /**
   * Private so the class is used only through its static methods.
   */
  private AdventureJournal() {}
}
