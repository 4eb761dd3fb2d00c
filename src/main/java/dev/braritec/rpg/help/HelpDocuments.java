/*
 * Tracks which dynamic help topic each server player is viewing and builds that topic's text on
 * demand. request records a short-lived view under a per-player rate limit. snapshot returns the
 * current topic's document while the view is live. document routes each topic to the service that
 * builds its text, falling back to a translated notice and a throttled log warning when building
 * fails. Per-player state lives in two weak maps, so entries vanish once a player object is no
 * longer referenced elsewhere.
 */
package dev.braritec.rpg.help;

import dev.braritec.rpg.building.BuildExamples;
import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.economy.VillageCommissionHunt;
import dev.braritec.rpg.industry.CollectionAdvice;
import dev.braritec.rpg.industry.ProgressionAdvice;
import dev.braritec.rpg.industry.ailment.Ailments;
import dev.braritec.rpg.industry.archaeology.ExcavationJournal;
import dev.braritec.rpg.industry.cargo.CargoService;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.ferment.MaturationHelp;
import dev.braritec.rpg.industry.finance.FinanceService;
import dev.braritec.rpg.industry.fishing.AnglingService;
import dev.braritec.rpg.industry.forging.ForgeWorkshopHelp;
import dev.braritec.rpg.industry.geology.GeologyService;
import dev.braritec.rpg.industry.guild.GuildService;
import dev.braritec.rpg.industry.household.HouseholdService;
import dev.braritec.rpg.industry.jewelry.JewelryHelp;
import dev.braritec.rpg.industry.lapidary.FacetHelp;
import dev.braritec.rpg.industry.locks.AdventureLocks;
import dev.braritec.rpg.industry.mastery.MasterHelp;
import dev.braritec.rpg.industry.mill.MillingHelp;
import dev.braritec.rpg.industry.mill.PressHelp;
import dev.braritec.rpg.industry.morph.MorphRuntime;
import dev.braritec.rpg.industry.music.CombatBardHelp;
import dev.braritec.rpg.industry.naval.ShipDeckHelp;
import dev.braritec.rpg.industry.naval.ShipSails;
import dev.braritec.rpg.industry.oath.OathService;
import dev.braritec.rpg.industry.origin.OriginService;
import dev.braritec.rpg.industry.ritual.RitualService;
import dev.braritec.rpg.industry.siege.BallistaHelp;
import dev.braritec.rpg.industry.siege.catapult.CatapultHelp;
import dev.braritec.rpg.industry.siege.ram.RamHelp;
import dev.braritec.rpg.industry.spell.ChronomancyHelp;
import dev.braritec.rpg.industry.spell.HemomancyHelp;
import dev.braritec.rpg.industry.spell.NecromancyHelp;
import dev.braritec.rpg.industry.spell.SpellChoices;
import dev.braritec.rpg.industry.spirit.AstralRuntime;
import dev.braritec.rpg.industry.spirit.SpiritRuntime;
import dev.braritec.rpg.industry.tanning.TanningHelp;
import dev.braritec.rpg.industry.tempering.TemperingService;
import dev.braritec.rpg.industry.textile.TextileHelp;
import dev.braritec.rpg.industry.turret.TurretHelp;
import dev.braritec.rpg.industry.ui.ExpeditionPreparation;
import dev.braritec.rpg.industry.weather.WeatherService;
import dev.braritec.rpg.industry.wildlife.WildlifeStudy;
import dev.braritec.rpg.nutrition.FreshnessHelp;
import dev.braritec.rpg.official.aurora.AuroraHarbor;
import dev.braritec.rpg.settlement.colony.TradeRouteCampaign;
import dev.braritec.rpg.settlement.diplomacy.DiplomacyService;
import dev.braritec.rpg.settlement.faction.FactionRuntime;
import dev.braritec.rpg.tutorial.ContextTutorial;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

public final class HelpDocuments {
    /**
     * One player's view. topic is empty after a close request, until is the last game tick at
     * which snapshot still serves the view, and nextRequest is the first tick at which a new topic
     * request is accepted.
     */
    private record View(String topic, long until, long nextRequest) {}
    /**
     * WeakHashMap is not synchronized, so every call into this class must come from the same
     * thread.
     */
    private static final Map<ServerPlayer, View> VIEWS = new WeakHashMap<>();
    /**
     * Per player, the game tick before which no further failure warning is logged.
     */
    private static final Map<ServerPlayer, Long> WARNED = new WeakHashMap<>();

    /**
     * Builds the text for one topic. Most topics go to their own service; some join a translated
     * details text with extra sections separated by a blank line. Unknown topics fall through to a
     * plain translation key.
     */
    public static Component document(ServerPlayer p, String topic) {
        try {
            return switch (topic) {
                case "aurora_harbor" -> AuroraHarbor.document(p);
                // copy() gives a mutable component, so append can be chained onto the translatable
                // text.
                case "service" -> Component.translatable("help.aldermoor_rpg.service.details").copy().append("\n\n").append(AdventureGames.coordination(p));
                case "contextual_tutorial" -> ContextTutorial.document(p);
                // The three orientation topics share one branch, and the topic string selects both
                // the translation key and the first activity shown.
                case "orientation_explore", "orientation_build", "orientation_colony" -> Component.translatable("help.aldermoor_rpg." + topic + ".details").copy().append("\n\n").append(ExpeditionPreparation.firstActivity(p, topic)).append("\n\n").append(ExpeditionPreparation.document(p));
                case "building_examples" -> BuildExamples.document().copy().append("\n\n").append(ForgeWorkshopHelp.document(p));
                case "copper" -> Component.translatable("help.aldermoor_rpg.copper.details").copy().append("\n\n").append(ProgressionAdvice.document());
                case "survival" -> TutorialService.survivalAdvice(p).copy().append("\n\n").append(ExpeditionPreparation.document(p));
                case "spellcraft" -> SpellChoices.document(p);
                case "wildlife" -> WildlifeStudy.journal(p);
                case "geology" -> GeologyService.journal(p);
                case "angling" -> AnglingService.journal(p);
                case "art" -> CollectionAdvice.art(p);
                case "archaeology" -> ExcavationJournal.document(p);
                // Starts from an empty component so the three translated parts join as siblings.
                // The rail and secondary guides get current power figures from the electric config
                // as format arguments.
                case "redstone" -> Component.empty().append(Component.translatable("help.aldermoor_rpg.redstone.details")).append("\n\n")
                        .append(Component.translatable("redstone.aldermoor_rpg.rail_help", ElectricService.config().railPower())).append("\n\n")
                        .append(Component.translatable("redstone.aldermoor_rpg.secondary.guide", ElectricService.config().lampPower(), ElectricService.config().workshopPower(), ElectricService.config().hopperPower()));
                // These ids are passed through unchanged, letting MasterHelp choose content per
                // id.
                case "runic_grades", "master_preparations", "masters" -> MasterHelp.document(p, topic);
                case "chronomancy" -> ChronomancyHelp.document(p);
                case "astral" -> AstralRuntime.document(p);
                case "spirit_halls" -> SpiritRuntime.document(p);
                case "metamorphosis" -> MorphRuntime.document(p);
                case "trade_route" -> TradeRouteCampaign.document(p);
                case "factions" -> FactionRuntime.document(p);
                case "unique_hunts" -> VillageCommissionHunt.document(p);
                case "diplomacy" -> DiplomacyService.document(p);
                case "finances" -> FinanceService.document();
                case "sealed_cargo" -> CargoService.document(p);
                case "origins" -> OriginService.document(p);
                case "household" -> HouseholdService.document(p);
                case "guilds" -> GuildService.document(p);
                case "jewelry" -> JewelryHelp.document(p);
                case "lapidary" -> FacetHelp.document(p);
                case "freshness" -> FreshnessHelp.document(p);
                case "music" -> CombatBardHelp.document(p);
                case "textiles" -> TextileHelp.document(p);
                case "ailments" -> Ailments.document(p);
                // sky_detectors and dual_weapons are fixed text with no player-specific part.
                case "sky_detectors" -> Component.translatable("redstone.aldermoor_rpg.sensor.guide");
                case "dual_weapons" -> Component.translatable("help.aldermoor_rpg.dual_weapons.details");
                case "lockpicking" -> AdventureLocks.document(p);
                case "rituals" -> RitualService.document(p);
                case "local_weather" -> WeatherService.document(p);
                case "oaths" -> OathService.document(p);
                case "necromancy" -> NecromancyHelp.document(p);
                case "hemomancy" -> HemomancyHelp.document(p);
                case "runic_defence" -> TurretHelp.document(p);
                case "sailing" -> ShipSails.document(p);
                case "decks" -> ShipDeckHelp.document(p);
                case "tempering" -> TemperingService.document(p);
                case "tanning" -> TanningHelp.document(p);
                case "maturation" -> MaturationHelp.document(p);
                case "milling" -> MillingHelp.document(p).copy().append("\n\n").append(ForgeWorkshopHelp.document(p));
                case "support_catapult" -> CatapultHelp.document(p);
                case "siege_ram" -> RamHelp.document(p);
                case "mooring_ballista" -> BallistaHelp.document(p);
                case "pressing" -> PressHelp.document(p);
                // Any other topic, including one with no translation entry, becomes the key
                // help.aldermoor_rpg.<topic>.details.
                default -> Component.translatable("help.aldermoor_rpg." + topic + ".details");
            };
        } catch (RuntimeException unavailable) {
            long now = p.level().getGameTime();
            // A missing entry reads as tick 0, so the first failure always logs. Each logged
            // warning then mutes the next ones for 1200 ticks: a failure at tick 5000 logs and
            // stores 6200, and failures from 5001 to 6199 stay silent. Only the exception's simple
            // class name is logged.
            if (now >= WARNED.getOrDefault(p, 0L)) {
                WARNED.put(p, now + 1_200L);
                LoggerFactory.getLogger("ForestHelp").warn("Current help document unavailable; basic guidance retained ({})", unavailable.getClass().getSimpleName());
            }
            return Component.translatable("help.aldermoor_rpg.current_unavailable");
        }
    }

    /**
     * Returns 0 when the request is refused, 1 when the stored state already matched (same live
     * topic, or already closed), and 2 when the shown topic changes. A null or removed player is
     * refused, as is any topic outside DYNAMIC other than "none".
     */
    public static int request(ServerPlayer p, String topic) {
        if (p == null || p.isRemoved() || !(topic.equals("none") || HelpDocumentKeys.DYNAMIC.contains(topic))) return 0;
        long now = p.level().getGameTime();
        View old = VIEWS.get(p);
        // Closing is never refused, but it keeps the old nextRequest if that is later, and it also
        // starts its own 5-tick wait. For example, an open at tick 100 sets 105; a close at 102
        // sets max(105, 107) = 107.
        if (topic.equals("none")) {
            if (old == null) return 1;
            // The empty-topic view is stored instead of removed, so its nextRequest still
            // throttles the next open.
            VIEWS.put(p, new View("", now + 100L, Math.max(old.nextRequest(), now + 5L)));
            return old.topic().isEmpty() ? 1 : 2;
        }
        // Opens are limited to one per 5 ticks per player; a refused request leaves the existing
        // view untouched.
        if (old != null && now < old.nextRequest()) return 0;
        // Caps the map at 1024 players. Only players without an entry are refused; players already
        // present can still switch topics.
        if (old == null && VIEWS.size() >= 1_024) return 0;
        // Each accepted request renews the view for 100 ticks, so callers must repeat it within
        // that window to keep the document served.
        VIEWS.put(p, new View(topic, now + 100L, now + 5L));
        // Gives 1 only when the same topic was still live. For example, old until 200 and a repeat
        // at tick 150 gives 1, while a repeat at tick 201, after expiry, gives 2.
        return old != null && old.until() >= now && old.topic().equals(topic) ? 1 : 2;
    }

    /**
     * Returns at most one entry, mapping the topic to a freshly built document. Apart from
     * weak-key collection, this is where views are removed.
     */
    public static Map<String, Component> snapshot(ServerPlayer p) {
        View view = VIEWS.get(p);
        if (view == null) return Map.of();
        // Expiry is strict: a view with until 200 is still served at tick 200 and dropped at tick
        // 201.
        if (p.isRemoved() || p.level().getGameTime() > view.until()) {
            VIEWS.remove(p);
            return Map.of();
        }
        // The document is rebuilt on every call rather than cached, so it reflects current player
        // state; a closed view yields an empty map.
        return view.topic().isEmpty() ? Map.of() : Map.of(view.topic(), document(p, view.topic()));
    }

    private HelpDocuments() {
    }
}
