/*
 * Runs a per-player investigation campaign whose progress is a numeric stage stored, like every
 * other value here, as a string entry in ColonyCampaignState under a "player/<uuid>/" prefix.
 * Starting beside a resident sets stage 1, timed observations of natural linked machines in two
 * dimensions reach 3, three connections at one resonance observatory reach 4, a Molt Custodian
 * kill after a recorded encounter gives 5, and picking a style artifact gives 6, after which
 * regional fieldwork and repeat kills add chronicles. The menu and action methods share fixed slot
 * numbers, so both must change together. Item-changing steps run through
 * EconomyJournal.runAttached naming the "colony_campaign" attachment, and every hook also forwards
 * to TradeRouteCampaign.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.endgame.ecos.EcosCatalog;
import dev.braritec.rpg.endgame.ecos.EcosCreature;
import dev.braritec.rpg.endgame.ecos.EcosRuntime;
import dev.braritec.rpg.endgame.ecos.EcosState;
import dev.braritec.rpg.industry.artifact.ArtifactKind;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.linked.LinkedCatalog;
import dev.braritec.rpg.industry.linked.LinkedMachineEntity;
import dev.braritec.rpg.industry.living.ContextActionMenu;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.exchange.EconomicAttachments;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Investigation campaign connecting civic choices to observatories, ruins, and the Molt Custodian. */
public final class ColonyCampaign {
    /**
     * Set on the first initializeEconomy call so later calls register the attachment only once.
     */
    private static boolean registered;
    /**
     * Index-aligned with ARTIFACTS: style index i is rewarded with artifact i, so slot 19 gives
     * index 1, "marksman" and FROST.
     */
    public static final List<String> STYLES = List.of("counterattack", "marksman", "control", "support");
    /**
     * The menu and the reward both resolve these to items in the "braritec_rpg" namespace by the
     * kind's id, so the order here fixes which item each reward slot gives.
     */
    private static final List<ArtifactKind> ARTIFACTS = List.of(ArtifactKind.HORN, ArtifactKind.FROST, ArtifactKind.SEEDS, ArtifactKind.HONEY);

    private ColonyCampaign() { }

    /** Registers the campaign state as an economy attachment so it is snapshotted and restored with it. */
    public static void initializeEconomy() {
        if (registered) return;
        registered = true;
        EconomicAttachments.register(
            "colony_campaign",
            new EconomicAttachments.Part(
                server -> ColonyCampaignState.get(server).snapshot(server),
                (server, data) -> ColonyCampaignState.get(server).restore(server, data)));
    }

    private static Component text(String key, Object ... values) {
        // Every message is a translatable key under one prefix, so text("stage.2") resolves
        // "legacy.braritec_rpg.stage.2".
        return Component.translatable("legacy.braritec_rpg." + key, values);
    }

    private static String key(ServerPlayer player) {
        // Per-player prefix; town entries use "town/<name>/" and the trade-route counter read in
        // ruinMenu uses "trade/player/<uuid>/", so these keys stay apart in the shared state.
        return "player/" + player.getUUID() + "/";
    }

    public static int stage(ServerPlayer player) {
        // This class only ever writes the stage as one of the literals "1" to "6"; menu treats 0
        // as not yet started.
        return ColonyCampaignState.get(player.level().getServer()).number(key(player) + "stage");
    }

    private static boolean valid(ServerPlayer player) {
        // Gate for most mutations: the state must report valid and hold fewer than 64990 entries,
        // the player must be alive and neither creative nor spectator, the civic platform must
        // exist and authorize them, the artifact context must hold, and their journal must be
        // unlocked. participated and fieldwork do not call it.
        return ColonyCampaignState.get(player.level().getServer()).valid()
            && ColonyCampaignState.get(player.level().getServer()).entries.size() < 64990
            && player.isAlive()
            && !player.isCreative()
            && !player.isSpectator()
            && CivicRuntime.platform() != null
            && CivicRuntime.platform().authorized(player)
            && ArtifactRuntime.context(player)
            && !EconomyJournal.locked(player);
    }

    public static Component document(ServerPlayer player) {
        ColonyCampaignState state = ColonyCampaignState.get(player.level().getServer());
        // These two checks mirror the first two conditions of valid, so the document tells the
        // player why actions are being refused.
        if (!state.valid()) return text("recovery");
        if (state.entries.size() >= 64990) return text("capacity");
        int stage = stage(player);
        // Stage text, a blank line, then the hint for the same stage, e.g. "stage.3" followed by
        // "next.3".
        MutableComponent body = Component.empty().append(text("stage." + stage)).append("\n\n").append(text("next." + stage));
        String route = state.get(key(player) + "route");
        if (!route.isEmpty()) body.append("\n\n").append(text("route", route));
        String resident = state.get(key(player) + "resident");
        if (!resident.isEmpty()) body.append("\n").append(text("contact", resident));
        // Chronicles appear only after the style reward, showing the capped repeat count and the
        // last region studied.
        if (stage >= 6) body.append("\n\n").append(text("chronicles",
            state.number(key(player) + "repeat_count"),
            state.get(key(player) + "repeat_region")));
        return body.append("\n\n").append(text("optional"));
    }

    /**
     * Fills rows by slot; only slots 18 to 21, 27 to 29 and 30 have branches in action, while 9 to
     * 14 are informational.
     */
    public static void menu(ServerPlayer player, String town, Rows rows) {
        rows.add(30, Items.CHEST_MINECART, TradeRouteCampaign.text("title"), TradeRouteCampaign.document(player));
        for (int index = 0; index < 4; index++) {
            ColonyCombatStyles.Style style = ColonyCombatStyles.ALL.get(index);
            // Reads the first four entries of ColonyCombatStyles.ALL, so that list needs at least
            // four styles.
            rows.add(11 + index, style.icon(), text("style." + style.id()), ColonyCombatStyles.describe(style));
        }
        rows.add(9, Items.WRITABLE_BOOK, text("title"), document(player));
        rows.add(10, Items.BELL, text("community"), text(
            "community_choice",
            ColonyCampaignState.get(player.level().getServer()).get("town/" + town + "/choice")));
        if (stage(player) == 0) {
            rows.add(18, Items.BOOK, text("begin"), text("begin_help"));
        } else if (stage(player) == 5) {
            for (int index = 0; index < 4; index++) {
                rows.add(
                    18 + index,
                    BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", ARTIFACTS.get(index).id)),
                    text("style." + STYLES.get(index)),
                    text("style_detail." + STYLES.get(index)),
                    text("reward_once"));
            }
        } else {
            rows.add(18, Items.BOOK, text("print"), text("print_cost"));
        }
        // Same condition as the community branch in action, so only shown rows can be acted on.
        if (stage(player) >= 5 && ColonyRuntime.mayManage(player, town)) {
            rows.add(27, Items.CHISELED_BOOKSHELF, text("choice.archive"), text("choice_detail.archive"));
            rows.add(28, Items.CRAFTING_TABLE, text("choice.knowledge"), text("choice_detail.knowledge"));
            rows.add(29, Items.BARREL, text("choice.route"), text("choice_detail.route"));
        }
    }

    public static void action(ServerPlayer player, String town, int slot) {
        // Every slot, including the trade-route row, requires the player to pass valid.
        if (!valid(player)) return;
        if (slot == 30) {
            player.closeContainer();
            TradeRouteCampaign.open(player, town);
            return;
        }
        ColonyCampaignState state = ColonyCampaignState.get(player.level().getServer());
        int stage = stage(player);
        // Picks the nearest adult resident with line of sight by squared distance; if none
        // qualifies nothing is written and the player stays at stage 0.
        if (stage == 0 && slot == 18) {
            ColonyTown colony = ColonyState.get(player.level().getServer()).town(town);
            if (colony == null) return;
            Villager resident = ColonyRuntime.residents(player.level(), colony).stream()
                .filter(candidate -> !candidate.isBaby() && candidate.hasLineOfSight(player))
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
            if (resident == null) return;
            state.set(key(player) + "stage", "1");
            state.set(key(player) + "town", town);
            // The resident's full name is stored as text and later shown by document as the
            // contact.
            state.set(key(player) + "resident", CivicRuntime.identity(resident).fullName());
            player.sendSystemMessage(text("dialogue.begin", resident.getDisplayName()));
            return;
        }
        if (stage == 5 && slot >= 18 && slot <= 21) {
            int style = slot - 18;
            player.closeContainer();
            EconomyJournal.runAttached(
                List.of(player),
                "legacy_style_reward",
                Set.of("colony_campaign"),
                () -> {
                    // Rechecked inside the journaled action because the menu was built earlier;
                    // once a reward has moved the player to stage 6, another click returns false
                    // and gives nothing.
                    if (stage(player) != 5) return false;
                    List<ItemStack> inventory = ProfessionTransaction.inventory(player);
                    ItemStack reward = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", ARTIFACTS.get(style).id)));
                    // An id that resolves to an empty stack, or a failed give, returns false
                    // before any state changes.
                    if (reward.isEmpty() || !ProfessionTransaction.give(player, inventory, reward)) return false;
                    // Writes the working inventory list back only after the reward has been added
                    // to it.
                    CivicInventory.restore(player, inventory);
                    state.set(key(player) + "style", STYLES.get(style));
                    state.set(key(player) + "stage", "6");
                    return true;
                });
            return;
        }
        // Slot 27 maps to "archive", 28 to "knowledge", 29 to "route" through the slot minus 27
        // index.
        if (stage >= 5 && slot >= 27 && slot <= 29 && ColonyRuntime.mayManage(player, town)) {
            chooseCommunity(player, town, List.of("archive", "knowledge", "route").get(slot - 27));
            return;
        }
        // Stage 5 clicks on 18 already returned above, so printing applies at stages 1 to 4 and 6;
        // one book becomes a signed copy of the current document, and commit runs only if both the
        // take and the give succeed.
        if (stage > 0 && slot == 18 && ProfessionWork.ready()) {
            List<ItemStack> inventory = ProfessionTransaction.inventory(player);
            if (!ProfessionTransaction.take(player, inventory, Items.BOOK, 1)) return;
            ItemStack document = LibraryDocuments.book(
                LibraryDocuments.plain(player, text("title")),
                player.getName().getString(),
                LibraryDocuments.pages(LibraryDocuments.plain(player, document(player))),
                0);
            if (!ProfessionTransaction.give(player, inventory, document)) return;
            ProfessionTransaction.commit(player, inventory, ProfessionWork.data(player), ProfessionWork.activity(player));
        }
    }

    /**
     * First choice wins: once the town's choice entry is non-empty later calls do nothing. The
     * choice is also copied into the colony's strings under "legacy_project", so ColonyState is
     * marked dirty.
     */
    private static void chooseCommunity(ServerPlayer player, String town, String choice) {
        ColonyCampaignState state = ColonyCampaignState.get(player.level().getServer());
        ColonyTown colony = ColonyState.get(player.level().getServer()).town(town);
        if (colony == null || !state.get("town/" + town + "/choice").isEmpty()) return;
        state.set("town/" + town + "/choice", choice);
        colony.strings.put("legacy_project", choice);
        ColonyState.get(player.level().getServer()).setDirty();
        player.sendOverlayMessage(text("community_selected", text("choice." + choice)));
    }

    /**
     * Observation is a timed hold: the first use at a point stores "<point>/<gameTime>", and a
     * later use at the same point counts only 100 to 400 ticks after it.
     */
    public static boolean observe(ServerPlayer player, BlockPos position) {
        if (!valid(player)) return false;
        if (stage(player) < 1 || stage(player) > 2) return false;
        if (!(player.level().getBlockEntity(position) instanceof LinkedMachineEntity machine)) return false;
        if (!machine.natural || !LivingTools.access(player, position, false) || !player.isWithinBlockInteractionRange(position, 0.0)) return false;
        ColonyCampaignState state = ColonyCampaignState.get(player.level().getServer());
        // The point includes the dimension id, so equal coordinates in another dimension are a
        // different point.
        String point = player.level().dimension().identifier() + " " + position.toShortString();
        String k = key(player);
        long now = player.level().getGameTime();
        String start = state.get(k + "observing");
        // Matching on the point plus "/" means using any other machine restarts the timer there.
        if (!start.startsWith(point + "/")) {
            state.set(k + "observing", point + "/" + now);
            player.sendOverlayMessage(text("observe", 5));
            return true;
        }
        long since;
        // The timestamp follows the point and its slash; a malformed value clears the entry and
        // still reports the interaction as handled.
        try { since = Long.parseLong(start.substring(point.length() + 1)); }
        catch (NumberFormatException exception) { state.set(k + "observing", ""); return true; }
        if (now - since < 100L) {
            // Remaining seconds rounded up: started at tick 1000 and used at 1050, (100 - 50 + 19)
            // / 20 gives 3.
            player.sendOverlayMessage(text("observe", (100L - (now - since) + 19L) / 20L));
            return true;
        }
        // A hold older than 400 ticks is discarded, so the next use starts a fresh timer.
        if (now - since > 400L) { state.set(k + "observing", ""); return true; }
        int stage = stage(player);
        String dim = player.level().dimension().identifier().toString();
        // Stage 1 records the first dimension and starts the route; stage 2 advances only in a
        // different dimension, otherwise it just clears the timer.
        if (stage == 1) {
            state.set(k + "stage", "2");
            state.set(k + "first_dimension", dim);
            state.set(k + "route", point);
        } else if (stage == 2 && !dim.equals(state.get(k + "first_dimension"))) {
            state.set(k + "stage", "3");
            state.set(k + "route", state.get(k + "route") + " → " + point);
        }
        state.set(k + "observing", "");
        // Reports completed observations: stage 2 shows 1, stage 3 shows 2, clamped to the range 0
        // to 2.
        player.sendOverlayMessage(text("research_progress", Math.clamp(stage(player) - 1, 0, 2)));
        return true;
    }

    /**
     * The public entry always starts with the chooser step.
     */
    public static boolean ruinMenu(ServerPlayer player, BlockPos position) { return ruinMenu(player, position, true); }

    /**
     * Returns the observatory site only when all campaign checks pass and the player has no ruin
     * yet or this is the one they already bound; otherwise null.
     */
    private static EcosRuntime.Site legacyRuin(ServerPlayer player, BlockPos position) {
        if (!valid(player)) return null;
        if (stage(player) != 3) return null;
        if (!player.isWithinBlockInteractionRange(position, 0.0)) return null;
        if (!EcosRuntime.access(player, position)
            || !player.level().getBlockState(position).is(EcosCatalog.block("observatory_dial"))) return null;
        EcosRuntime.Site site = EcosRuntime.site(player.level(), position);
        if (site == null || !site.kind().equals("resonance_observatory")) return null;
        String selected = ColonyCampaignState.get(player.level().getServer()).get(key(player) + "ruin");
        return selected.isEmpty() || selected.equals(site.key()) ? site : null;
    }

    /**
     * Rechecks the same conditions for one site key, used as the condition passed with the context
     * menus built in ruinMenu.
     */
    private static boolean sameRuin(ServerPlayer player, BlockPos position, String site) {
        EcosRuntime.Site current = legacyRuin(player, position);
        return current != null && current.key().equals(site);
    }

    /**
     * With choose true and trade-route investigation also possible, a chooser appears first and
     * its book entry calls back with choose false to reach the path menu.
     */
    private static boolean ruinMenu(ServerPlayer player, BlockPos position, boolean choose) {
        if (!valid(player)) return false;
        if (stage(player) != 3) return false;
        if (!player.isWithinBlockInteractionRange(position, 0.0)) return false;
        if (!EcosRuntime.access(player, position)
            || !player.level().getBlockState(position).is(EcosCatalog.block("observatory_dial"))) return false;
        EcosRuntime.Site site = EcosRuntime.site(player.level(), position);
        if (site == null || !site.kind().equals("resonance_observatory")) return false;
        // A ruin not eligible for this campaign is handed to the trade route or answered with
        // "ruin_bound"; either way the interaction counts as handled.
        if (legacyRuin(player, position) == null) {
            if (!TradeRouteCampaign.canInvestigate(player, position)) {
                player.sendOverlayMessage(text("ruin_bound"));
                return true;
            }
            return TradeRouteCampaign.ruinMenu(player, position);
        }
        if (choose && TradeRouteCampaign.canInvestigate(player, position)) {
            ColonyCampaignState state = ColonyCampaignState.get(player.level().getServer());
            ContextActionMenu.open(player, text("investigations"), List.of(new ContextActionMenu.Action(
                Items.BOOK, text("title"), text("investigation_detail", state.number(key(player) + "connections")),
                () -> ruinMenu(player, position, false)),
                new ContextActionMenu.Action(Items.MAP, TradeRouteCampaign.text("title"), text(
                    "investigation_detail", state.number("trade/player/" + player.getUUID() + "/connections")),
                    () -> TradeRouteCampaign.ruinMenu(player, position))),
                () -> sameRuin(player, position, site.key()) && TradeRouteCampaign.canInvestigate(player, position));
            return true;
        }
        // The magic path only prints help here, because a magic connection is recorded through
        // magic instead.
        ContextActionMenu.open(player, text("ruin"), List.of(
            new ContextActionMenu.Action(Items.REDSTONE, text("path.redstone"), text(
                "path_cost.redstone", ElectricService.config().sensorPower()), () -> contribute(player, position, site.key(), "redstone")),
            new ContextActionMenu.Action(Items.GLASS_BOTTLE, text("path.alchemy"), text("path_cost.alchemy"), () -> contribute(player, position, site.key(), "alchemy")),
            new ContextActionMenu.Action(Items.AMETHYST_SHARD, text("path.magic"), text("path_cost.magic"), () -> player.sendSystemMessage(text("magic_help")))),
            () -> sameRuin(player, position, site.key()));
        return true;
    }

    /**
     * Runs later from a menu, so phase, power and every gate are checked again before any cost is
     * taken. Redstone costs two redstone, any other method one prepared_tide_focused, and
     * recordRuin's result decides whether the journaled action succeeds.
     */
    private static void contribute(ServerPlayer player, BlockPos position, String site, String method) {
        if (!prepared(player, position, site, method)) return;
        if (!valid(player)) return;
        if (stage(player) != 3) return;
        if (!player.isWithinBlockInteractionRange(position, 0.0)) return;
        if (!EcosRuntime.access(player, position)) return;
        player.closeContainer();
        EconomyJournal.runAttached(List.of(player), "legacy_ruin_" + method, Set.of("colony_campaign"), () -> {
            List<ItemStack> inventory = ProfessionTransaction.inventory(player);
            if (method.equals("redstone")) {
                if (!ProfessionTransaction.take(player, inventory, Items.REDSTONE, 2)) return false;
            } else if (!ProfessionTransaction.take(player, inventory, LinkedCatalog.item("prepared_tide_focused"), 1)) return false;
            CivicInventory.restore(player, inventory);
            return recordRuin(player, position, site, method);
        });
    }

    /**
     * The trade route handles the spell first; when this ruin is not eligible its result is
     * returned unchanged.
     */
    public static boolean magic(ServerPlayer player, BlockPos position) {
        boolean trade = TradeRouteCampaign.magic(player, position);
        EcosRuntime.Site site = legacyRuin(player, position);
        if (site == null) return trade;
        // If the trade route took the spell and the ruin's phase differs from this campaign's next
        // connection, the interaction ends as handled without the phase message.
        if (trade && ruinPhase(player, position, site.key())
            != ColonyCampaignState.get(player.level().getServer()).number(key(player) + "connections")) return true;
        return (prepared(player, position, site.key(), "magic") && recordRuin(player, position, site.key(), "magic")) || trade;
    }

    private static boolean prepared(ServerPlayer player, BlockPos position, String site, String method) {
        // The expected phase equals the connections already made, so connection 0, 1 or 2 needs
        // phase 0, 1 or 2.
        return ruinReady(player, position, site, ColonyCampaignState.get(player.level().getServer()).number(key(player) + "connections"), method);
    }

    static int ruinPhase(ServerPlayer player, BlockPos position, String site) {
        EcosState ecos = EcosState.get(player.level().getServer());
        long cycle = ecos.number("site-state/" + site + "/cycle");
        // A stored cycle above zero wins, e.g. cycle 7 gives phase 1; otherwise the phase comes
        // from EcosRuntime for the position.
        return cycle > 0L ? (int) (cycle % 3L) : EcosRuntime.phase(player.level(), position);
    }

    static boolean ruinReady(ServerPlayer player, BlockPos position, String site, int expected, String method) {
        // Also fails once all three connections are made, since 3 is out of range.
        if (expected < 0 || expected >= 3 || ruinPhase(player, position, site) != expected) {
            player.sendOverlayMessage(text(method.equals("magic") ? "ruin_spell_phase" : "ruin_not_ready"));
            return false;
        }
        // Only the redstone path also needs a powered distributor next to the ruin.
        return !method.equals("redstone") || ruinSupply(player, position);
    }

    /**
     * Scans all six neighbours for a loaded "distributor" electric block and succeeds on the first
     * that the player may use, that receives a redstone signal, is supplied the sensor power and
     * has a battery connected. Otherwise the message names the furthest check any neighbour
     * reached: no reader, no access, no signal, or no power.
     */
    private static boolean ruinSupply(ServerPlayer player, BlockPos position) {
        ServerLevel level = player.level();
        boolean reader = false;
        boolean allowed = false;
        boolean signal = false;
        for (Direction direction : Direction.values()) {
            BlockPos at = position.relative(direction);
            if (!level.hasChunkAt(at)
                || !(level.getBlockEntity(at) instanceof ElectricBlockEntity device)
                || !device.kind().equals("distributor")) continue;
            reader = true;
            if (!device.stillValid(player)) continue;
            allowed = true;
            if (!level.hasNeighborSignal(at)) continue;
            signal = true;
            boolean powered = ElectricService.supplied(level, at, ElectricService.config().sensorPower());
            if (powered && ElectricService.batteryConnected(level, at)) return true;
        }
        player.sendOverlayMessage(text(!reader ? "ruin_reader" : !allowed ? "ruin_reader_access" : !signal ? "ruin_signal" : "ruin_power"));
        return false;
    }

    private static boolean recordRuin(ServerPlayer player, BlockPos position, String site, String method) {
        ColonyCampaignState state = ColonyCampaignState.get(player.level().getServer());
        String k = key(player);
        String selected = state.get(k + "ruin");
        // The first connection binds the ruin; a different site is refused afterwards.
        if (!selected.isEmpty() && !selected.equals(site)) return false;
        int progress = state.number(k + "connections");
        if (progress >= 3) return false;
        state.set(k + "ruin", site);
        state.set(k + "connections", Integer.toString(progress + 1));
        // The method is stored per connection index, "path/0" to "path/2".
        state.set(k + "path/" + progress, method);
        // Each recorded connection is mirrored into the trade-route campaign.
        TradeRouteCampaign.recordRuin(player, position, site, method);
        // The third connection advances to stage 4 and appends the ruin position to the route.
        if (progress + 1 == 3) {
            state.set(k + "stage", "4");
            state.set(k + "route", state.get(k + "route") + " → " + position.toShortString());
        }
        player.level().sendParticles(ParticleTypes.END_ROD, position.getX() + .5, position.getY() + 1.0, position.getZ() + .5, 6, .4, .3, .4, .01);
        player.sendOverlayMessage(text("connections", progress + 1));
        return true;
    }

    public static void participated(ServerPlayer player, EcosCreature boss) {
        TradeRouteCampaign.participated(player, boss);
        // Only a Molt Custodian tied to a site, seen at stage 4 or 6, is recorded, so completion
        // can require that this player took part in that fight.
        if ((stage(player) != 4 && stage(player) != 6) || boss.species != EcosCatalog.Species.MOLT_CUSTODIAN || boss.site().isEmpty()) return;
        ColonyCampaignState.get(player.level().getServer()).set(key(player) + "encounter", boss.getUUID().toString());
    }

    /**
     * Checks every player in the level: at stage 4 the kill advances to stage 5, and at stage 6 it
     * counts a repeat only when fieldwork has armed one and this boss was not the last one
     * counted.
     */
    public static void completed(ServerLevel level, EcosCreature boss) {
        TradeRouteCampaign.completed(level, boss);
        if (boss.species != EcosCatalog.Species.MOLT_CUSTODIAN) return;
        ColonyCampaignState state = ColonyCampaignState.get(level.getServer());
        for (ServerPlayer player : level.players()) {
            if (valid(player)
                && player.distanceToSqr(boss) < 48.0 * 48.0
                && state.get(key(player) + "encounter").equals(boss.getUUID().toString())
                && stage(player) == 4) {
                state.set(key(player) + "stage", "5");
                player.sendSystemMessage(text("dialogue.complete"));
            } else if (valid(player)
                && stage(player) == 6
                && state.get(key(player) + "encounter").equals(boss.getUUID().toString())
                && player.distanceToSqr(boss) < 48.0 * 48.0
                && !state.get(key(player) + "repeat_ready").isEmpty()
                && !state.get(key(player) + "last_repeat").equals(boss.getUUID().toString())) {
                state.set(key(player) + "last_repeat", boss.getUUID().toString());
                state.set(key(player) + "repeat_ready", "");
                // The chronicle count stops at 99, the same limit fieldwork checks before arming.
                state.set(key(player) + "repeat_count", Integer.toString(Math.min(99, state.number(key(player) + "repeat_count") + 1)));
                player.sendOverlayMessage(text("repeat_complete"));
            }
        }
    }

    /**
     * Arms one repeat per 256 by 256 block region per dimension, keyed
     * "dim/floorDiv(x,256)/floorDiv(z,256)", so x = -10, z = 600 gives region -1/2. A region
     * counts once, and nothing is armed while a repeat is pending or the count is at 99.
     */
    public static void fieldwork(ServerPlayer player, String action) {
        if (stage(player) != 6) return;
        ColonyCampaignState state = ColonyCampaignState.get(player.level().getServer());
        if (state.number(key(player) + "repeat_count") >= 99 || !state.get(key(player) + "repeat_ready").isEmpty()) return;
        String region = player.level().dimension().identifier() + "/"
            + Math.floorDiv(player.blockPosition().getX(), 256) + "/"
            + Math.floorDiv(player.blockPosition().getZ(), 256);
        if (!state.get(key(player) + "studied/" + region).isEmpty()) return;
        state.set(key(player) + "studied/" + region, "1");
        state.set(key(player) + "repeat_region", region);
        state.set(key(player) + "repeat_ready", action);
        player.sendOverlayMessage(text("repeat_ready"));
    }

    /**
     * Callback through which menu places a row at a slot with an icon, a title and any number of
     * detail lines.
     */
    @FunctionalInterface
    public interface Rows {
        void add(int slot, Item icon, Component title, Component ... detail);
    }
}
