/*
 * Runs the player-facing justice operations of a town council and the periodic NPC service checks.
 * open requires council viewing before showing the menu. quote freezes a case, an operation, a
 * bread amount, a depot id and an expiry, and status re-checks every condition and returns a
 * translation key suffix. confirm either shows that key or, when the status is ready, runs apply
 * inside ColonyCommerce.service. tick flushes JusticeProofs and then advances NPC service cases
 * from the worker's recorded work, eight cases at a time.
 */
package dev.braritec.rpg.settlement.justice;

import dev.braritec.rpg.economy.VillageCommissionState;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.colony.ColonyCommerce;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.ColonyState;
import dev.braritec.rpg.settlement.colony.ColonyStore;
import dev.braritec.rpg.settlement.colony.ColonyTown;
import dev.braritec.rpg.settlement.diplomacy.DiplomacyService;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;
import dev.braritec.rpg.settlement.faction.FactionCounter;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.LoggerFactory;

/** Justice quotes and operations offered at the council screen. */
public final class JusticeService {
    /**
     * status later compares incident by object identity and depot by id, and until is the game
     * time after which the quote has expired.
     */
    public record Quote(String town, JusticeCase incident, Operation operation,
                        int bread, String depot, long until) {}

    public enum Operation { RESTITUTION, SERVICE, REPORT, PARDON }

    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("justice.braritec_rpg." + key, args);
    }

    /**
     * Overworld game time is the single clock for quote expiry and case revisions.
     */
    public static long clock(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /**
     * Needs both diplomacy viewing and a council for the town.
     */
    public static boolean viewing(ServerPlayer player, String townId) {
        ColonyTown town = ColonyState.get(player.level().getServer()).town(townId);
        return DiplomacyService.viewing(player, townId) && town != null &&
                DiplomacyService.council(player.level(), town);
    }

    /** Managers see every case of the town; others only the cases involving them. */
    public static List<JusticeCase> visible(ServerPlayer player, String townId) {
        JusticeState cases = JusticeState.get(player.level().getServer());
        return DiplomacyService.manager(player, townId)
                ? cases.town(townId) : cases.involved(player.getUUID(), townId);
    }

    public static void open(ServerPlayer player, String townId) {
        if (!viewing(player, townId)) {
            // A failed check tells a player who is viewing but has no council apart from one who
            // is too far away.
            player.sendOverlayMessage(text(DiplomacyService.viewing(player, townId)
                    ? "council_missing" : "council_far"));
            return;
        }
        // Does nothing if another container is open or an item is held on the cursor.
        if (player.containerMenu == player.inventoryMenu && player.inventoryMenu.getCarried().isEmpty())
            JusticeMenu.open(player, townId);
    }

    private static ColonyStore depot(ServerPlayer player, String townId) {
        ColonyTown town = ColonyState.get(player.level().getServer()).town(townId);
        return town == null ? null : FactionCounter.store(player.level(), town);
    }

    /**
     * The player's completed commission count for the town, used as the service baseline and as
     * the measure of progress.
     */
    public static long completed(ServerPlayer player, String townId) {
        return VillageCommissionState.get(player.level().getServer())
                .standing(player.getStringUUID(), townId).completed();
    }

    /**
     * Sums the positive completed and master-work numbers of one worker,
     * saturating at Long.MAX_VALUE instead of overflowing.
     */
    public static long npcWork(Villager worker, ColonyTown town) {
        // The trailing slash ends each prefix right after the worker's UUID, so only this worker's
        // entries are summed; non-positive values are skipped.
        String ordinary = "completed/" + worker.getUUID() + "/";
        String professional = "master_work/" + worker.getUUID() + "/";
        long result = 0L;
        for (var e : town.numbers.entrySet())
            if ((e.getKey().startsWith(ordinary) || e.getKey().startsWith(professional))
                    && e.getValue() > 0L) {
                // For example, if result is Long.MAX_VALUE - 5 and the next value is 10, the
                // method returns Long.MAX_VALUE instead of wrapping to a negative sum.
                if (Long.MAX_VALUE - result < e.getValue()) return Long.MAX_VALUE;
                result += e.getValue();
            }
        return result;
    }

    public static Quote quote(ServerPlayer player, String townId, JusticeCase incident,
                              Operation operation) {
        // Returns null without a config or an incident; a missing depot is recorded as an empty
        // id, which status later rejects for restitution.
        JusticeConfig config = JusticeConfig.get(player.level().getServer()).orElse(null);
        ColonyStore depot = depot(player, townId);
        return config == null || incident == null ? null : new Quote(townId, incident, operation,
                config.restitutionBread(), depot == null ? "" : depot.id,
                clock(player.level().getServer()) + config.quoteTicks());
    }

    /**
     * The checks run in a fixed order, and the first failure decides the returned key: expired,
     * disabled, proofs, changed, then rights, then the operation itself.
     */
    public static String status(ServerPlayer player, Quote quote) {
        if (quote == null || !viewing(player, quote.town()) || !EconomyRealm.player(player) ||
                clock(player.level().getServer()) > quote.until()) return "expired";
        JusticeConfig config = JusticeConfig.get(player.level().getServer()).orElse(null);
        if (config == null || !config.enabled()) return "disabled";
        if (!JusticeProofs.ready(player.level().getServer())) return "proofs";
        JusticeState cases = JusticeState.get(player.level().getServer());
        // Any replacement of the case since the quote yields changed, even one with equal content,
        // because the comparison is by identity.
        JusticeCase current = cases.get(quote.incident().sequence());
        if (current != quote.incident() || !current.open() ||
                !current.evidence().town().equals(quote.town())) return "changed";
        // Only the player who is the actor of a player case counts as its owner.
        boolean owner = current.evidence().player() &&
                current.evidence().actor().equals(player.getUUID());
        // A pardon depends only on manager rights, not on ownership.
        if (quote.operation() == Operation.PARDON)
            return DiplomacyService.manager(player, quote.town()) ? "ready" : "owner";
        if (!owner) return "not_yours";
        return switch (quote.operation()) {
            case RESTITUTION -> {
                ColonyStore depot = depot(player, quote.town());
                if (depot == null || !depot.id.equals(quote.depot())) yield "depot";
                // A trial run: the bread is offered to a copy of the 27 depot slots, so the real
                // depot is unchanged by the check.
                ItemStack check = new ItemStack(Items.BREAD, quote.bread());
                var inv = ProfessionTransaction.inventory(player);
                if (!ProfessionTransaction.take(player, inv, Items.BREAD, quote.bread()))
                    yield "bread";
                ColonyStore copy = new ColonyStore(depot.id, depot.pos);
                for (int i = 0; i < 27; i++) copy.items.set(i, depot.items.get(i).copy());
                yield copy.put(check) ? "ready" : "full";
            }
            // Service can start only from stage 0.
            case SERVICE -> current.stage() == 0 ? "ready" : "in_service";
            // Needs stage 1 and more completed commissions than the baseline; with a baseline of
            // 3, the player needs at least 4.
            case REPORT -> current.stage() == 1 && completed(player, quote.town())
                    > current.baseline() ? "ready" : "work";
            case PARDON -> "owner";
        };
    }

    public static boolean apply(ServerPlayer player, Quote quote) {
        // status is run again here because apply is also reached through ColonyCommerce.service.
        if (!status(player, quote).equals("ready")) return false;
        JusticeState cases = JusticeState.get(player.level().getServer());
        JusticeCase incident = quote.incident();
        long now = clock(player.level().getServer());
        // Refuses to act before the case's last revision time.
        if (now < incident.revised()) return false;
        return switch (quote.operation()) {
            case RESTITUTION -> {
                ColonyStore depot = depot(player, quote.town());
                var inv = ProfessionTransaction.inventory(player);
                // Each step runs only if the previous one succeeded: take the bread, put it in the
                // depot, then close the case with code 2. The inventory is written back and the
                // colony state marked dirty only after all three succeed.
                if (depot == null || !ProfessionTransaction.take(player, inv, Items.BREAD,
                        quote.bread()) || !depot.put(new ItemStack(Items.BREAD, quote.bread())) ||
                        !cases.replace(incident, incident.close(2, "restitution", now)))
                    yield false;
                CivicInventory.restore(player, inv);
                ColonyState.get(player.level().getServer()).setDirty();
                yield true;
            }
            // Starts service with the player's current commission count as the baseline.
            case SERVICE -> cases.replace(incident, incident.service(
                    completed(player, quote.town()), now));
            case REPORT -> cases.service(incident, completed(player, quote.town()), now);
            // A pardon closes the case with code 3 and reason dismissed.
            case PARDON -> cases.replace(incident, incident.close(3, "dismissed", now));
        };
    }

    public static boolean confirm(JusticeMenu menu, Quote quote) {
        ServerPlayer player = menu.owner();
        // Acts only while this menu is still the player's open, valid container.
        if (player.containerMenu != menu || !menu.stillValid(player)) return false;
        String reason = status(player, quote);
        // A status other than ready is shown to the player, and the menu is refreshed so it
        // reflects the current state.
        if (!reason.equals("ready")) {
            player.sendOverlayMessage(text("status." + reason));
            menu.refresh();
            menu.broadcastFullState();
            return false;
        }
        // The menu is closed before the operation runs.
        player.closeContainer();
        boolean accepted = ColonyCommerce.service(player, quote.town(), Set.of("justice"),
                () -> apply(player, quote));
        player.sendOverlayMessage(text(accepted ? "saving" : "changed"));
        return accepted;
    }

    public static void tick(MinecraftServer server) {
        // Runs every 40 ticks and only when the economy journal is ready.
        if (server.getTickCount() % 40 != 0 || !EconomyJournal.ready()) return;
        JusticeProofs.flush(server);
        // Service advances only once no proofs are pending and the queue is valid and saved, so
        // NPC cases reflect all queued evidence and outcomes first.
        if (!JusticeProofs.ready(server)) return;
        Optional<JusticeConfig> config = JusticeConfig.get(server);
        if (config.isEmpty() || !config.get().enabled() ||
                JusticeState.available(server).isEmpty()) return;
        try {
            JusticeState cases = JusticeState.get(server);
            List<JusticeCase> active = cases.active();
            if (active.isEmpty()) return;
            // A rotating window that starts at (tick count / 40 * 8) mod size. With 20 active
            // cases, successive runs start at 0, 8, 16, 4, 12, and each run visits up to eight
            // cases, wrapping past the end of the list.
            int slice = Math.floorMod(server.getTickCount() / 40 * 8, active.size());
            for (int i = 0; i < Math.min(8, active.size()); i++) {
                JusticeCase incident = active.get((slice + i) % active.size());
                // Only NPC cases in stage 1 are serviced here.
                if (incident.evidence().player() || incident.stage() != 1) continue;
                ServerLevel level = server.getLevel(incident.evidence().place().dimension());
                ColonyTown town = ColonyState.get(server).town(incident.evidence().town());
                // Skipped when the level is missing, the town is gone, its center chunk is not
                // loaded, or its commit or commerce lock is held.
                if (level == null || town == null || !level.hasChunkAt(town.charter.center()) ||
                        ColonyCommit.locked(server, town.charter.town()) ||
                        ColonyCommerce.locked(server, town.charter.town())) continue;
                // The actor must be loaded, alive and still belong to the same town.
                if (!(level.getEntity(incident.evidence().actor()) instanceof Villager worker) ||
                        !worker.isAlive() || ColonyRuntime.town(worker) != town) continue;
                // Progress uses the worker's saturated work total, and the time used is never
                // earlier than the case's last revision.
                cases.service(incident, npcWork(worker, town), Math.max(clock(server),
                        incident.revised()));
            }
        } catch (RuntimeException invalid) {
            // A runtime failure ends this run after a log line; the next run starts afresh.
            LoggerFactory.getLogger("ForestCivicJustice").error(
                    "Civic service paused; originals retained ({})", invalid.getClass().getSimpleName());
        }
    }

    public static boolean refuses(ServerPlayer player, Villager resident) {
        // A villager never refuses while justice is disabled or the cases are unavailable.
        if (JusticeConfig.get(player.level().getServer()).filter(JusticeConfig::enabled).isEmpty() ||
                JusticeState.available(player.level().getServer()).isEmpty()) return false;
        try {
            // Refuses a player who has an open assault case against this resident or against its
            // lineage.
            return JusticeState.get(player.level().getServer()).actor(player.getUUID()).stream()
                    .anyMatch(c -> c.open() && c.evidence().kind().equals("assault") &&
                            (c.evidence().victim().equals(resident.getUUID()) ||
                            c.evidence().victim().equals(CivicRuntime.lineage(resident))));
        } catch (RuntimeException ignored) {
            // An error while checking the cases is treated as no refusal.
            return false;
        }
    }

    private JusticeService() {
    }
}
