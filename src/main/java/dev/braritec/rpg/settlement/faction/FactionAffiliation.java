/*
 * Keeps a settlement's faction as four entries in the town's string and number maps, and changes
 * it in two steps: quote, then confirm. preview checks that the player can manage the town in
 * person at its bell. It then stores a Quote, pinned to the current revision and an expiry tick,
 * in a per-player map. valid later repeats every check and accepts only that same quote object.
 * confirm commits a copied town with the new faction and the next revision, so any other revision
 * change makes open quotes stale. tick drops quotes that no longer validate, and clear drops a
 * server's quotes and its cached config.
 */
package dev.braritec.rpg.settlement.faction;

import dev.braritec.rpg.economy.VillageCommissionState;
import dev.braritec.rpg.settlement.CivicCommunityService;
import dev.braritec.rpg.settlement.colony.ColonyCommerce;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.ColonyState;
import dev.braritec.rpg.settlement.colony.ColonyTown;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/** Reads and changes a settlement's faction association. */
public final class FactionAffiliation {
    /**
     * ID lives in the town's strings map, and the other three keys live in its numbers map.
     */
    public static final String ID = "faction/id", SCHEMA = "faction/schema",
            CHANGED = "faction/changed", REVISION = "faction/revision";
    /**
     * invalid marks partial or malformed faction data. A town with none of the four keys gives
     * (false, null), meaning it has no faction and may still take one.
     */
    public record Selection(boolean invalid, NpcFaction faction) {}
    public record Quote(ServerLevel level, String town, NpcFaction faction, long revision,
            long until, FactionConfig config) {}
    /**
     * Holds at most one open quote per player, weakly keyed so a player object that is no longer
     * referenced loses its entry. preview caps it at 128 players.
     */
    private static final Map<ServerPlayer, Quote> VIEWS = new WeakHashMap<>();
    private FactionAffiliation() {}
    /**
     * Counts only the keys not yet present. With 16,382 numbers and only SCHEMA present, two more
     * are needed, giving 16,384, which still passes; one more entry would fail.
     */
    private static boolean room(ColonyTown town) { return town.strings.size() + (town.strings.containsKey(ID) ? 0 : 1) <= 8_192
            && town.numbers.size() + (town.numbers.containsKey(SCHEMA) ? 0 : 1)
            + (town.numbers.containsKey(CHANGED) ? 0 : 1)
            + (town.numbers.containsKey(REVISION) ? 0 : 1) <= 16_384; }

    public static Selection inspect(ColonyTown town) {
        if (town == null) return new Selection(false, null);
        boolean id = town.strings.containsKey(ID);
        boolean schema = town.numbers.containsKey(SCHEMA);
        boolean changed = town.numbers.containsKey(CHANGED);
        boolean revision = town.numbers.containsKey(REVISION);
        // Having no keys at all means the town is unaffiliated, not broken.
        if (!id && !schema && !changed && !revision) return new Selection(false, null);
        Optional<NpcFaction> faction = NpcFaction.byId(town.string(ID));
        // Every condition must hold: the id is known, SCHEMA equals 1, CHANGED is at least 0 and
        // REVISION is at least 1. If any one fails, the data is marked invalid, and preview and
        // adoptNatural then refuse to write over it. REVISION is checked only by its value.
        return id && schema && town.number(SCHEMA) == 1 && changed
                && town.number(CHANGED) >= 0 && town.number(REVISION) >= 1
                && !faction.isEmpty() ? new Selection(false, faction.get())
                : new Selection(true, null);
    }

    /**
     * The town object must still be the one registered under its name. The player must be
     * connected, be the live instance in the player list, hold a faction session and manage
     * rights, and stand within 6 blocks of the charter center (squared distance 36). That center
     * must be in a loaded chunk, hold a bell, and be permitted. The chunk check comes before the
     * block read.
     */
    private static boolean access(ServerPlayer player, ColonyTown town) {
        return town != null
                && ColonyState.get(player.level().getServer()).town(town.charter.town()) == town
                && player.connection != null && player.connection.isAcceptingMessages()
                && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && FactionService.session(player) && ColonyRuntime.mayManage(player, town.charter.town())
                && town.charter.center().distToCenterSqr(player.position()) <= 36
                && player.level().hasChunkAt(town.charter.center())
                && player.level().getBlockState(town.charter.center()).is(Blocks.BELL)
                && ColonyRuntime.permitted(player.level(), town, town.charter.center(), false);
    }

    /**
     * Exposes access so the counter and form classes apply the same manager test.
     */
    public static boolean manager(ServerPlayer player, ColonyTown town) { return access(player, town); }
    public static Optional<Quote> preview(ServerPlayer player, String town, NpcFaction selected) {
        ColonyTown current = ColonyState.get(player.level().getServer()).town(town);
        FactionConfig cfg = FactionConfig.get(player.level().getServer())
                .filter(FactionConfig::enabled).orElse(null);
        // Refuses when the config is missing or disabled, no faction was chosen, access fails, or
        // the stored data is invalid. It also refuses when 128 other players already hold quotes;
        // a player who is replacing their own quote is not counted against that cap.
        if (cfg == null || selected == null || !access(player, current)
                || inspect(current).invalid() || !VIEWS.containsKey(player)
                        && VIEWS.size() >= 128)
            return Optional.empty();
        // The expiry is the game time plus quoteTicks. With the default 600, a quote taken at tick
        // 1,000 stays valid through tick 1,600, because valid rejects only when until is less than
        // now.
        Quote quote = new Quote(player.level(), town, selected,
                current.number(REVISION), player.level().getGameTime() + cfg.quoteTicks(), cfg);
        // Replaces this player's earlier quote, so the older object stops passing valid.
        VIEWS.put(player, quote);
        return Optional.of(quote);
    }

    public static boolean valid(ServerPlayer player, Quote quote) {
        // The check is by identity: only the exact Quote last stored for this player passes, and
        // only in the same level before it expires.
        if (quote == null || VIEWS.get(player) != quote
                || quote.level() != player.level() || quote.until() < player.level().getGameTime())
            return false;
        ColonyTown current = ColonyState.get(player.level().getServer()).town(quote.town());
        // Fails if the revision moved since preview, or if the current config is disabled or no
        // longer equals the config captured in the quote.
        return access(player, current) && !inspect(current).invalid()
                && current.number(REVISION) == quote.revision()
                && FactionConfig.get(player.level().getServer()).filter(FactionConfig::enabled)
                .filter(quote.config()::equals).isPresent();
    }

    public static boolean confirm(ServerPlayer player, Quote quote) {
        if (!valid(player, quote)) return false;
        int changeTicks = quote.config().changeTicks();
        ColonyTown current = ColonyState.get(player.level().getServer()).town(quote.town());
        Selection previous = inspect(current);
        // Picking the faction already held succeeds without writing anything and uses up the
        // quote.
        if (previous.faction() == quote.faction()) {
            VIEWS.remove(player, quote);
            return true;
        }
        long now = player.level().getGameTime(), changed = current.number(CHANGED);
        // Refuses when there is no room, the revision would overflow, a commit or commerce lock is
        // held, or the cooldown is still running. For example, with changeTicks 24,000 and CHANGED
        // 10,000, a change is allowed from tick 34,000. A CHANGED value later than the current
        // time also blocks.
        if (!room(current) || current.number(REVISION) == Long.MAX_VALUE
                || ColonyCommit.locked(player.level().getServer(), quote.town())
                || ColonyCommerce.locked(player.level().getServer(), quote.town())
                || current.numbers.containsKey(CHANGED) && (changed > now || now - changed < changeTicks))
            return false;
        // The edit goes to a copy, so the live town changes only if begin accepts it.
        ColonyTown after = ColonyCommit.copy(player.level(), current);
        after.strings.put(ID, quote.faction().id);
        after.numbers.put(SCHEMA, 1L);
        after.numbers.put(CHANGED, now);
        after.numbers.put(REVISION, current.number(REVISION) + 1);
        // If begin fails, the quote stays stored until it expires or tick removes it.
        if (!ColonyCommit.begin(player.level(), current, after, List.of())) return false;
        VIEWS.remove(player, quote);
        return true;
    }

    /**
     * Standing is looked up by the player's UUID string together with the town name.
     */
    public static int reputation(ServerPlayer player, String town) {
        return VillageCommissionState.get(player.level().getServer()).standing(
                player.getUUID().toString(), town).reputation();
    }

    /** Stores the faction derived from the residents' specialty for an enrolled natural settlement. */
    public static boolean adoptNatural(ServerLevel level, ColonyTown current) {
        // Writes only to an unaffiliated town with valid data that has faction/enrolled_new equal
        // to 1, a natural origin and an enabled charter. The town must also be the registered
        // instance, in this level's dimension, permitted and unlocked. inspect runs before the
        // null check because it handles null itself.
        Selection selection = inspect(current);
        if (FactionConfig.get(level.getServer()).filter(FactionConfig::enabled).isEmpty()
                || current == null || selection.invalid() || selection.faction() != null
                || !room(current)
                || ColonyState.get(level.getServer()).town(current.charter.town()) != current
                || !current.charter.dimension().equals(level.dimension().identifier().toString())
                || current.number("faction/enrolled_new") != 1
                || !current.charter.origin().equals("natural") || !current.charter.enabled()
                || !ColonyRuntime.permitted(level, current, current.charter.center(), false)
                || ColonyCommit.locked(level.getServer(), current.charter.town())
                || ColonyCommerce.locked(level.getServer(), current.charter.town()))
            return false;
        Optional<NpcFaction> faction = NpcFaction.specialty(
                CivicCommunityService.specialty(ColonyRuntime.residents(level, current)));
        // Residents whose specialty maps to no faction leave the town unaffiliated.
        if (faction.isEmpty()) return false;
        ColonyTown after = ColonyCommit.copy(level, current);
        after.strings.put(ID, faction.get().id);
        after.numbers.put(SCHEMA, 1L);
        after.numbers.put(CHANGED, level.getGameTime());
        // The revision starts at 1, the lowest value inspect accepts. No cooldown applies, since
        // nothing was set before.
        after.numbers.put(REVISION, 1L);
        return ColonyCommit.begin(level, current, after, List.of());
    }

    /**
     * The two-argument remove drops the entry only while this exact quote is still the stored one.
     */
    public static void cancel(ServerPlayer player, Quote quote) { VIEWS.remove(player, quote); }
    public static void tick(MinecraftServer server) {
        // Touches only this server's players, and removes every quote that is expired or no longer
        // validates.
        VIEWS.entrySet().removeIf(e -> e.getKey().level().getServer() == server && !valid(e.getKey(), e.getValue()));
    }
    public static void clear(MinecraftServer server) {
        // Also drops the cached config, so the next get reads the file again.
        VIEWS.keySet().removeIf(p -> p.level().getServer() == server); FactionConfig.clear(server);
    }
}
