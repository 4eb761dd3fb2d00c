/*
 * Keeps a per-player journal of gameplay ideas and turns it into the panel sent to the client.
 * observe scans the player's inventory, statistics, advancements and several world and save
 * states, and merges what it finds into the notes stored in ContextJournalState: the known ideas,
 * the understood ideas, the hidden ideas and the followed idea. snapshot reads those notes and
 * builds one entry per known idea that is not hidden, sorts the entries and writes a short
 * overview above them. change edits the hidden list and the followed idea, and it limits how
 * quickly a player can act. register connects the rpgjournal command to change and to document
 * requests, and a document request can push a new snapshot through the sender set in
 * documentSender.
 */
package dev.braritec.rpg.adventure;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.economy.VillageCommission;
import dev.braritec.rpg.economy.VillageCommissionHunt;
import dev.braritec.rpg.economy.VillageCommissionState;
import dev.braritec.rpg.help.HelpDocuments;
import dev.braritec.rpg.industry.archaeology.ExcavationState;
import dev.braritec.rpg.industry.archaeology.FossilState;
import dev.braritec.rpg.industry.archaeology.PotteryState;
import dev.braritec.rpg.industry.artisan.ArtisanCatalog;
import dev.braritec.rpg.industry.botany.BotanyState;
import dev.braritec.rpg.industry.cargo.CargoService;
import dev.braritec.rpg.industry.draconic.DraconicState;
import dev.braritec.rpg.industry.ferment.MaturationHelp;
import dev.braritec.rpg.industry.finance.FinanceService;
import dev.braritec.rpg.industry.geology.GeologyState;
import dev.braritec.rpg.industry.guild.GuildService;
import dev.braritec.rpg.industry.household.HouseholdService;
import dev.braritec.rpg.industry.mill.MillingHelp;
import dev.braritec.rpg.industry.music.BardScore;
import dev.braritec.rpg.industry.music.CombatBardHelp;
import dev.braritec.rpg.industry.origin.OriginService;
import dev.braritec.rpg.industry.spell.HemomancyHelp;
import dev.braritec.rpg.industry.spell.NecromancyHelp;
import dev.braritec.rpg.industry.textile.TextileHelp;
import dev.braritec.rpg.industry.turret.TurretHelp;
import dev.braritec.rpg.industry.weapons.MeleeFamily;
import dev.braritec.rpg.nutrition.FreshnessHelp;
import dev.braritec.rpg.permissions.RulesConsultation;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.CivicSite;
import dev.braritec.rpg.settlement.colony.ColonyCampaign;
import dev.braritec.rpg.settlement.colony.ColonyCombatStyles;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.TradeRouteCampaign;
import dev.braritec.rpg.settlement.diplomacy.DiplomacyService;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Tracks which journal ideas a player has encountered and builds the journal panel. */
public final class ContextJournal {
    /**
     * Game time before which this player's next change call is rejected. The map has weak keys and
     * is keyed by the ServerPlayer object, not by UUID, so a new player object starts with no
     * cooldown.
     */
    private static final Map<ServerPlayer, Long> NEXT_ACTION = new WeakHashMap<>();
    /**
     * Starts as a no-op. Until documentSender installs a transport, a request that asks for a
     * resend is dropped without any error.
     */
    private static BiConsumer<ServerPlayer, ContextJournalPayload> DOCUMENT_SENDER = (p,data) -> {};

    /** Sets the transport that resends the journal after a document request asks for it. */
    public static void documentSender(BiConsumer<ServerPlayer, ContextJournalPayload> sender){
        // Rejects null here so that the later accept call in requestDocument can never fail on a
        // missing sender.
        DOCUMENT_SENDER = Objects.requireNonNull(sender);
    }

    /**
     * Maps HelpDocuments.request to a command result. A result of 2 also pushes a fresh snapshot.
     * Any positive result counts as success (1), and zero or below counts as failure (0). For
     * example, a result of 1 returns 1 and sends nothing.
     */
    private static int requestDocument(ServerPlayer p,String topic){
        int result = HelpDocuments.request(p,topic);
        if(result==2) DOCUMENT_SENDER.accept(p,snapshot(p));
        return result > 0 ? 1 : 0;
    }

    /**
     * Every journal string lives under one prefix, so text("fishing.title") looks up
     * "diary.braritec_rpg.fishing.title". The args fill that translation's placeholders.
     */
    public static MutableComponent text(String key,Object... args){
        return Component.translatable("diary.braritec_rpg." + key,args);
    }
    /**
     * Identifier.parse throws on a malformed id string, so every id given here has to be well
     * formed.
     */
    private static Item item(String id){
        return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
    }
    /**
     * Looks only at what is in the inventory right now. Compare itemKnown.
     */
    private static boolean held(ServerPlayer p,String id){
        return p.getInventory().countItem(item(id)) > 0;
    }
    /**
     * Broader than held. The item also counts if the player ever crafted or used it, so a tool
     * crafted once keeps giving its signal after it has been thrown away.
     */
    private static boolean itemKnown(ServerPlayer p,String id){
        Item it = item(id);
        return p.getInventory().countItem(it) > 0 || p.getStats().getValue(Stats.ITEM_CRAFTED.get(it)) > 0 || p.getStats().getValue(Stats.ITEM_USED.get(it)) > 0;
    }
    /**
     * Clamps the statistic so that callers never see a negative value.
     */
    private static int stat(ServerPlayer p,Identifier stat){
        return Math.max(0,p.getStats().getValue(Stats.CUSTOM,stat));
    }
    /**
     * An advancement id the server does not have returns false instead of throwing.
     */
    private static boolean done(ServerPlayer p,String id){
        AdvancementHolder a = p.level().getServer().getAdvancements().get(Identifier.parse(id));
        return a != null && p.getAdvancements().getOrStartProgress(a).isDone();
    }
    /**
     * Can only add a key. A false signal never removes an idea that another check has already
     * added.
     */
    private static void signal(Set<String> set,String key,boolean known){
        if(known) set.add(key);
    }

    /**
     * With no civic platform set up, every player is unauthorized, which stops observe, blanks
     * snapshot and makes change fail.
     */
    public static boolean authorized(ServerPlayer p){
        return CivicRuntime.platform()!=null && CivicRuntime.platform().authorized(p);
    }

    /** Records which journal ideas the player's items, stats and progress reveal or show as understood. */
    public static void observe(ServerPlayer p){
        // Nothing is recorded while the player is unauthorized, in a tutorial borrow or locked by
        // the class arena, so those states leave no trace in the journal.
        if(!authorized(p) || TutorialService.borrowed(p) || ClassArena.activityLocked(p)) return;
        ContextJournalState state = ContextJournalState.get(p.level().getServer());
        ContextJournalState.Notes old = state.notes(p.getUUID());
        // Insertion-ordered copies of the stored lists. Their order is the order of discovery,
        // which snapshot uses for its newest-first sort and its overview. Known ideas are only
        // ever added, never removed, here.
        LinkedHashSet<String> known = new LinkedHashSet<>(old.known());
        LinkedHashSet<String> learned = new LinkedHashSet<>(old.understood());
        // Ideas signalled by the current scan. A plain set is enough because the catalog loop at
        // the end sets the final order.
        HashSet<String> current = new HashSet<>();
        signal(current,"textiles",itemKnown(p,"braritec_rpg:electric_spinning_wheel") || held(p,"braritec_rpg:spindle_yarn") || held(p,"braritec_rpg:woven_fabric") || held(p,"braritec_rpg:woven_tunic") || held(p,"braritec_rpg:woven_trousers"));
        signal(current,"milling",itemKnown(p,"braritec_rpg:electric_millstone") || held(p,"braritec_rpg:flour") || held(p,"braritec_rpg:dough"));
        signal(current,"hemomancy",held(p,"braritec_rpg:carmine_seal"));
        signal(current,"necromancy",held(p,"braritec_rpg:bone_effigy"));
        signal(current,"maturation",itemKnown(p,"braritec_rpg:maturation_jar") || held(p,"braritec_rpg:herb_cheese") || held(p,"braritec_rpg:pickled_roots"));
        signal(current,"runic_defence",itemKnown(p,"braritec_rpg:electric_rune_turret") || held(p,"braritec_rpg:rune_watch") || held(p,"braritec_rpg:rune_follow") || held(p,"braritec_rpg:rune_arc"));
        signal(current,"redstone_setup",itemKnown(p,"minecraft:redstone") || itemKnown(p,"braritec_rpg:electric_battery_basic") || itemKnown(p,"braritec_rpg:electric_inspector"));
        signal(current,"colony_legacy",ColonyCampaign.stage(p)>0 || ColonyRuntime.town(p.level(),p.blockPosition())!=null);
        // Checks slots 0–35 only, which leaves out armour and the offhand. A slot matches if it
        // holds a sword, anything with the BLOCKS_ATTACKS component, a bow or crossbow, or a mod
        // item whose path ends in _wand or _staff.
        signal(current,"combat_styles",IntStream.range(0,36).mapToObj(slot->p.getInventory().getItem(slot)).anyMatch(stack->stack.is(ItemTags.SWORDS) || stack.has(DataComponents.BLOCKS_ATTACKS) || stack.is(Items.BOW) || stack.is(Items.CROSSBOW) || (BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals("braritec_rpg") && (BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().endsWith("_wand") || BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().endsWith("_staff")))));
        signal(current,"trade_route",TradeRouteCampaign.stage(p)>0);
        // Some ideas are marked understood straight from campaign progress: trade route at stage
        // exactly 5, colony at stage 6 or higher.
        if(TradeRouteCampaign.stage(p)==5) learned.add("trade_route");
        if(ColonyCampaign.stage(p)>=6) learned.add("colony_legacy");
        // Restoration counts as known once any discovery in DiscoveryCatalog has a count above
        // zero.
        signal(current,"restoration",DiscoveryCatalog.ALL.stream().anyMatch(f->AdventureJournal.count(p,f.id())>0));
        // Matches any biome whose path starts with "linked_", in any namespace. A biome with no
        // registry key gives false.
        signal(current,"linked_realms",p.level().getBiome(p.blockPosition()).unwrapKey().map(k->k.identifier().getPath().startsWith("linked_")).orElse(false) || itemKnown(p,"braritec_rpg:linked_copper_retort") || itemKnown(p,"braritec_rpg:linked_affinity_lens"));
        if(ProfessionWork.activity(p).contains("linked_fieldwork")) learned.add("linked_realms");
        ExcavationState.Site site = ExcavationState.get(p.level().getServer()).selected(p.getUUID());
        // True only if a site is selected and the player's UUID string appears among its
        // documenters or contributors.
        boolean documented = site!=null && (site.documented.contains(p.getStringUUID()) || site.contributors.contains(p.getStringUUID()));
        signal(current,"archaeology",itemKnown(p,"minecraft:brush") || documented || done(p,"minecraft:adventure/salvage_sherd"));
        // Understanding needs both conditions: the player took part in the site, and the site
        // lists them as having interpreted it.
        if(documented && site.interpreted.contains(p.getStringUUID())) learned.add("archaeology");
        BotanyState.Entry plants = BotanyState.get(p.level().getServer()).entry(p.getUUID());
        signal(current,"botany",plants.found()!=0 || itemKnown(p,"minecraft:torchflower_seeds") || itemKnown(p,"minecraft:pitcher_pod") || done(p,"minecraft:husbandry/obtain_sniffer_egg"));
        if(plants.count()>0) learned.add("botany");
        PotteryState pottery = PotteryState.get(p.level().getServer());
        // Checks pottery slots 0–22 for this player.
        boolean shards = IntStream.range(0,23).anyMatch(slot->pottery.has(p.getUUID(),slot));
        signal(current,"pottery",shards || itemKnown(p,"minecraft:decorated_pot") || done(p,"minecraft:adventure/craft_decorated_pot_using_only_sherds"));
        if(pottery.anyComplete(p.getUUID())) learned.add("pottery");
        List<FossilState.Specimen> fossils = FossilState.get(p.level().getServer()).records(p.getUUID());
        signal(current,"fossils",!fossils.isEmpty());
        if(fossils.stream().anyMatch(FossilState.Specimen::identified)) learned.add("fossils");
        GeologyState.Record rocks = GeologyState.get(p.level().getServer()).record(p.getUUID());
        signal(current,"geology",!rocks.sites().isEmpty() || itemKnown(p,"minecraft:amethyst_shard"));
        if(rocks.sites().stream().anyMatch(GeologyState.Site::interpreted)) learned.add("geology");
        signal(current,"fishing",itemKnown(p,"minecraft:fishing_rod") || stat(p,Stats.FISH_CAUGHT)>0); if(stat(p,Stats.FISH_CAUGHT)>0) learned.add("fishing");
        signal(current,"farming",itemKnown(p,"minecraft:wooden_hoe") || itemKnown(p,"minecraft:iron_hoe") || done(p,"minecraft:husbandry/plant_seed")); if(done(p,"minecraft:husbandry/plant_seed")) learned.add("farming");
        signal(current,"bees",itemKnown(p,"minecraft:honeycomb") || itemKnown(p,"minecraft:honey_bottle") || done(p,"minecraft:husbandry/safely_harvest_honey"));
        signal(current,"herds",stat(p,Stats.ANIMALS_BRED)>0 || done(p,"minecraft:husbandry/breed_an_animal"));
        signal(current,"library",itemKnown(p,"minecraft:written_book") || itemKnown(p,"minecraft:lectern") || itemKnown(p,"minecraft:chiseled_bookshelf"));
        signal(current,"music",itemKnown(p,"minecraft:note_block") || itemKnown(p,"minecraft:goat_horn") || stat(p,Stats.PLAY_RECORD)>0);
        // A written book that BardScore can read marks music as both known and understood in one
        // step, apart from the signal check just above.
        for(int i=0;i<36;i++) if(p.getInventory().getItem(i).is(Items.WRITTEN_BOOK) && BardScore.read(p.getInventory().getItem(i))!=null){current.add("music");learned.add("music");}
        signal(current,"resource_utilities",held(p,"minecraft:poisonous_potato") || held(p,"braritec_rpg:resin_finish") || held(p,"braritec_rpg:ecos_singing_dust"));
        signal(current,"artisan",ArtisanCatalog.IDS.stream().anyMatch(id->itemKnown(p,"braritec_rpg:"+id)));
        signal(current,"monuments",itemKnown(p,"minecraft:beacon") || itemKnown(p,"minecraft:conduit") || done(p,"minecraft:nether/create_beacon") || done(p,"minecraft:nether/create_full_beacon"));
        signal(current,"brewing",itemKnown(p,"minecraft:brewing_stand") || done(p,"minecraft:nether/brew_potion")); if(done(p,"minecraft:nether/brew_potion")) learned.add("brewing");
        signal(current,"enchanting",itemKnown(p,"minecraft:enchanting_table") || stat(p,Stats.ENCHANT_ITEM)>0 || done(p,"minecraft:story/enchant_item"));
        signal(current,"spell_forge",itemKnown(p,"braritec_rpg:spell_forge") || held(p,"braritec_rpg:enchanted_stone")); if(ProfessionWork.activity(p).contains("last_spell_engraving")) learned.add("spell_forge");
        signal(current,"cartography",itemKnown(p,"minecraft:compass") || itemKnown(p,"minecraft:map") || itemKnown(p,"minecraft:filled_map"));
        // The boat statistic is in centimetres, so 10000 means 100 blocks travelled by boat.
        signal(current,"ocean",stat(p,Stats.BOAT_ONE_CM)>=10000 || itemKnown(p,"minecraft:nautilus_shell"));
        // Compares only the dimension path and ignores its namespace.
        signal(current,"nether",p.level().dimension().identifier().getPath().equals("the_nether") || done(p,"minecraft:story/enter_the_nether"));
        signal(current,"end",p.level().dimension().identifier().getPath().equals("the_end") || done(p,"minecraft:story/enter_the_end"));
        DraconicState.Entry dragon = DraconicState.get(p.level().getServer()).entry(p.getUUID());
        // A negative interpretation value means draconic stays not understood. Zero or higher
        // marks it understood.
        signal(current,"draconic",dragon.begun() || itemKnown(p,"minecraft:dragon_egg")); if(dragon.interpretation()>=0) learned.add("draconic");
        signal(current,"trials",itemKnown(p,"minecraft:trial_key") || done(p,"minecraft:adventure/minecraft_trials_edition"));
        signal(current,"melee_weapons",MeleeFamily.of(p.getMainHandItem())!=null || MeleeFamily.of(p.getOffhandItem())!=null);
        VillageCommissionState hunts = VillageCommissionState.get(p.level().getServer()); VillageCommission hunt = hunts.active(p.getStringUUID());
        // Because && binds tighter than ||, this reads as (an active commission that has a hunt)
        // or (a completed hunt). A completed hunt alone is enough for understood.
        signal(current,"unique_hunts",hunt!=null && hunt.hunt().isPresent() || hunts.completedHunt(p.getStringUUID())); if(hunts.completedHunt(p.getStringUUID())) learned.add("unique_hunts");
        // An origin stage of 0 or above makes the idea known, and exactly 2 makes it understood.
        int originStage = OriginService.personalStage(p); signal(current,"origins",originStage>=0); if(originStage==2) learned.add("origins");
        signal(current,"diplomacy",held(p,"minecraft:map") || held(p,"minecraft:filled_map"));
        signal(current,"finances",held(p,"minecraft:emerald") || CivicRuntime.near(p,CivicSite.Kind.BANK)!=null);
        signal(current,"sealed_cargo",held(p,"braritec_rpg:cargo_wrap") || held(p,"braritec_rpg:sealed_cargo"));
        signal(current,"household",held(p,"braritec_rpg:household_book"));
        signal(current,"guilds",itemKnown(p,"braritec_rpg:profession_guild_table"));
        signal(current,"villages",stat(p,Stats.TRADED_WITH_VILLAGER)>0 || done(p,"minecraft:adventure/trade"));
        // New ideas are added in catalog order, after the ones already known. An id that is
        // signalled but missing from the catalog never becomes known.
        for(ContextJournalCatalog.Idea idea:ContextJournalCatalog.IDEAS) if(current.contains(idea.id())) known.add(idea.id());
        // Removes understood ids that are not known. For example, a "trade_route" added above is
        // dropped unless that idea is known.
        learned.retainAll(known);
        // Hidden and focus are carried over unchanged. Only change edits them.
        ContextJournalState.Notes notes = new ContextJournalState.Notes(List.copyOf(known),List.copyOf(learned),old.hidden(),old.focus());
        state.put(p.getUUID(),notes);
    }

    public static ContextJournalPayload snapshot(ServerPlayer p){
        // An unauthorized player gets a "waiting" panel with no entries, an empty focus and zero
        // hidden, but the help document snapshot is still included.
        if(!authorized(p)) return new ContextJournalPayload(text("waiting"),List.of(),"",0,HelpDocuments.snapshot(p));
        ContextJournalState.Notes notes = ContextJournalState.get(p.level().getServer()).notes(p.getUUID());
        ArrayList<ContextJournalPayload.Entry> entries = new ArrayList<>();
        // Goes through known ideas in discovery order and skips the ones the player has hidden.
        for(String id:notes.known()) if(!notes.hidden().contains(id)){
            ContextJournalCatalog.Idea idea = ContextJournalCatalog.get(id);
            // An entry is ready when its catalog tool is in the inventory now. Botany is also
            // ready with a pitcher pod, and restoration ignores the tool and uses the discovery
            // count instead.
            boolean ready = held(p,idea.tool());
            if(id.equals("botany")) ready |= held(p,"minecraft:pitcher_pod");
            if(id.equals("restoration")) ready = DiscoveryCatalog.ALL.stream().anyMatch(f->AdventureJournal.count(p,f.id())>0);
            MutableComponent body = Component.empty();
            // The generic body has a heading, the idea's action text, and a starter line that
            // either confirms the tool or names the missing tool's item.
            body.append(text("next").withStyle(ChatFormatting.GOLD)).append("\n").append(text(id+".action")).append("\n\n").append(ready ? text("starter_ready") : text("starter_missing",item(idea.tool()).getDefaultInstance().getHoverName()));
            // Shows the idea's question until it is understood, and its follow-up text after that.
            if(!notes.understood().contains(id)) body.append("\n\n").append(text(id+".question"));
            else body.append("\n\n").append(text(id+".followup"));
            // Many ids swap the generic body for their service's own document. The ready and
            // understood flags still come from the checks above.
            entries.add(new ContextJournalPayload.Entry(id,idea.topic(),id.equals("diplomacy") ? DiplomacyService.document(p) : id.equals("finances") ? FinanceService.document() : id.equals("sealed_cargo") ? CargoService.document(p) : id.equals("origins") ? OriginService.document(p) : id.equals("household") ? HouseholdService.document(p) : id.equals("guilds") ? GuildService.document(p) : id.equals("trade_route") ? TradeRouteCampaign.document(p) : id.equals("unique_hunts") ? VillageCommissionHunt.document(p) : id.equals("freshness") ? FreshnessHelp.document(p) : id.equals("music") ? CombatBardHelp.document(p) : id.equals("textiles") ? TextileHelp.document(p) : id.equals("necromancy") ? NecromancyHelp.document(p) : id.equals("hemomancy") ? HemomancyHelp.document(p) : id.equals("runic_defence") ? TurretHelp.document(p) : id.equals("maturation") ? MaturationHelp.document(p) : id.equals("milling") ? MillingHelp.document(p) : id.equals("colony_legacy") ? ColonyCampaign.document(p) : id.equals("combat_styles") ? ColonyCombatStyles.document() : body,ready,notes.understood().contains(id)));
        }
        // Entries are grouped as the followed idea first, then ready ones, then the rest, and
        // newest first inside each group, using the negative discovery index. For example, with
        // known [a,b,c], no focus and nothing ready, the order is c(−2), b(−1), a(0).
        entries.sort(Comparator.<ContextJournalPayload.Entry>comparingInt(e->e.id().equals(notes.focus()) ? 0 : e.available() ? 1 : 2).thenComparingInt(e->-notes.known().indexOf(e.id())));
        MutableComponent overview = Component.empty().append(text("intro")).append("\n\n").append(text("observed").withStyle(ChatFormatting.GOLD));
        // With no known ideas the panel greets a new player. Otherwise it lists the last three
        // ideas discovered, newest first.
        if(notes.known().isEmpty()) overview.append("\n").append(text("new_player"));
        else for(String id:notes.known().reversed().stream().limit(3).toList()) overview.append("\n• ").append(text(id+".title"));
        overview.append("\n\n").append(text("optional").withStyle(ChatFormatting.GOLD));
        // A followed idea replaces the suggestions. With no visible entries, the text depends on
        // whether the player has hidden anything. Otherwise the first three sorted entries appear,
        // each tagged as a starter or as remembered.
        if(!notes.focus().isEmpty()) overview.append("\n").append(text("following",text(notes.focus()+".title")));
        else if(entries.isEmpty()) overview.append("\n").append(text(notes.hidden().isEmpty() ? "discover_naturally" : "all_hidden"));
        else for(ContextJournalPayload.Entry e:entries.stream().limit(3).toList()) overview.append("\n• ").append(text(e.id()+".title")).append(" — ").append(text(e.available()?"starter":"remembered"));
        // The rules entry is added only after the overview is built, so it never fills one of the
        // three suggestion spots, but it always comes first in the list, marked ready and not
        // understood.
        entries.addFirst(new ContextJournalPayload.Entry("server_rules","rules",RulesConsultation.document(p),true,false));
        // Sends only the number of hidden ideas, not their ids.
        return new ContextJournalPayload(overview,entries,notes.focus(),notes.hidden().size(),HelpDocuments.snapshot(p));
    }

    /** Applies a follow, hide or restore action; rejects unknown or hidden ideas and actions repeated too quickly. */
    public static boolean change(ServerPlayer p,String action,String id){
        // Any action other than follow, hide or restore is rejected before any state is read.
        if(!authorized(p) || !Set.of("follow","hide","restore").contains(action)) return false;
        ContextJournalState state = ContextJournalState.get(p.level().getServer()); ContextJournalState.Notes n = state.notes(p.getUUID());
        // Restore skips the id check, and "follow none" is allowed so the player can clear the
        // focus. Any other call needs a catalog id that is known and not hidden, so hiding an idea
        // twice fails.
        if(!action.equals("restore") && !(action.equals("follow") && id.equals("none")) && (!ContextJournalCatalog.contains(id) || !n.known().contains(id) || n.hidden().contains(id))) return false;
        // The cooldown is stamped only after validation passes, so rejected calls do not extend
        // it. An action at tick 100 blocks the next one until tick 105.
        long now = p.level().getGameTime(); if(now < NEXT_ACTION.getOrDefault(p,0L)) return false; NEXT_ACTION.put(p,now+5L);
        ArrayList<String> hidden = new ArrayList<>(n.hidden()); String focus=n.focus();
        // Restore clears every hidden idea. Hiding the followed idea also clears the focus, so the
        // focus never points at a hidden entry.
        if(action.equals("restore")) hidden.clear(); else if(action.equals("hide")){hidden.add(id); if(focus.equals(id)) focus="";} else focus = id.equals("none") ? "" : id;
        // Known and understood lists are written back untouched.
        state.put(p.getUUID(),new ContextJournalState.Notes(n.known(),n.understood(),hidden,focus)); return true;
    }

    public static void register(CommandDispatcher<CommandSourceStack> d){
        // Only a source whose entity is a server player can use the command, which is why the
        // handlers below can call getPlayerOrException.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("rpgjournal").requires(s->s.getEntity() instanceof ServerPlayer);
        // The topic has to be a single word, and the exit code comes from requestDocument.
        root.then(Commands.literal("document").then(Commands.argument("topic",StringArgumentType.word()).executes(c->requestDocument(c.getSource().getPlayerOrException(),StringArgumentType.getString(c,"topic")))));
        // follow and hide share the same shape. "follow none" reaches change and clears the focus.
        for(String action:List.of("follow","hide")) root.then(Commands.literal(action).then(Commands.argument("idea",StringArgumentType.word()).executes(c->change(c.getSource().getPlayerOrException(),action,StringArgumentType.getString(c,"idea"))?1:0)));
        // restore takes no idea argument. The empty id is never checked, because change skips
        // validation for restore.
        root.then(Commands.literal("restore").executes(c->change(c.getSource().getPlayerOrException(),"restore","")?1:0));
        d.register(root);
    }
    /**
     * A private constructor, since the class holds only static state and static methods.
     */
    private ContextJournal(){}
}
