/*
 * Keeps each server's city accounts (coins, plot and island slots, builders, invitations, wins) in
 * one JSON document under the world folder. It answers ownership queries from lookup maps that
 * reindex builds from that document. get loads or creates the ledger once per server, checking the
 * document with validate. Callers take a copy through account, change it, and hand it back to save
 * or saveProgress. Both build a new document that shares untouched accounts with the old one, and
 * replace data only once the write is accepted. close removes the ledger and closes its checkpoint
 * writer.
 */
package dev.braritec.rpg.industry.city;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.classarena.BoundedSnapshotWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class CityLedger {
    public static final int LEGACY_PRICE_COINS = 1000;
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * One ledger per server. close removes it, and the weak keys also let it go once the server
     * object is no longer referenced.
     */
    private static final Map<MinecraftServer, CityLedger> STORES = new WeakHashMap<>();
    private final Path file;
    private JsonObject data;
    private final BoundedSnapshotWriter checkpoints;
    /**
     * Lookups derived from data. Only reindex assigns them, and always as whole unmodifiable
     * replacements.
     */
    private Map<UUID, Integer> plotIndex = Map.of();
    private Map<UUID, Integer> islandIndex = Map.of();
    private Map<Integer, UUID> plotOwners = Map.of();
    private Map<Integer, UUID> islandOwners = Map.of();
    private Map<UUID, UUID> collaborators = Map.of();
    private List<UUID> buildingOwners = List.of();

    /**
     * Any failure, from an unreadable file to a wrong schema, becomes one IllegalStateException.
     * Because get uses computeIfAbsent, a failed load stores nothing, and the next get tries
     * again.
     */
    private CityLedger(MinecraftServer server) {
        try {
            this.file = server.getWorldPath(LevelResource.ROOT).resolve("forest-city/accounts.json");
            if (Files.exists(file)) {
            if (Files.size(file) > 32 * 1024 * 1024) throw new IllegalStateException("Oversized city ledger");
            data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            if (data.get("schema").getAsInt() != 1) throw new IllegalStateException("Unsupported city schema");
            } else {
            data = new JsonObject();
            data.addProperty("schema", 1);
            data.add("accounts", new JsonObject());
        }
            validate(data);
            reindex();
            checkpoints = new BoundedSnapshotWriter("Forest city checkpoints", 1);
        } catch (Exception error) {
            throw new IllegalStateException("City ledger unavailable; transactions disabled", error);
        }
    }

    /**
     * Checks the whole document. Island slots must be in range and unique, and each plot must be
     * -1 or a unique slot below MAX_PLOTS. Coins must not be negative. An account may list
     * builders only if it holds a plot, and at most four of them. Each builder must not be the
     * owner, must not be listed under any other account, and must map to at most 16 characters. At
     * most eight invitations are allowed, each with a non-negative expiry. An account lacking plot
     * or coins also throws.
     */
    private static void validate(JsonObject data) {
        Set<Integer> slots = new HashSet<>(), islands = new HashSet<>();
        Set<UUID> collaborators = new HashSet<>();
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("accounts").entrySet()) {
            UUID owner = UUID.fromString(entry.getKey());
            JsonObject account = entry.getValue().getAsJsonObject();
            if (account.has("island") && (account.get("island").getAsInt() < 0 || account.get("island").getAsInt() >= CityLayout.MAX_PLOTS || !islands.add(account.get("island").getAsInt())))
                throw new IllegalStateException("Invalid island owner");
            int slot = account.get("plot").getAsInt();
            if (account.get("coins").getAsLong() < 0 || slot < -1 || slot >= CityLayout.MAX_PLOTS || slot >= 0 && !slots.add(slot))
                throw new IllegalStateException("Invalid or duplicate city account");
            PlotRules.validate(account);
            if (account.has("builders")) {
                JsonObject builders = account.getAsJsonObject("builders");
                if (slot < 0 || builders.size() > 4) throw new IllegalStateException("Invalid plot builders");
                for (Map.Entry<String, JsonElement> builder : builders.entrySet()) {
                    UUID id = UUID.fromString(builder.getKey());
                    if (id.equals(owner) || !collaborators.add(id) || builder.getValue().getAsString().length() > 16)
                        throw new IllegalStateException("Duplicate plot collaborator");
                }
            }
            if (account.has("invitations")) {
                JsonObject invitations = account.getAsJsonObject("invitations");
                if (invitations.size() > 8) throw new IllegalStateException("Too many invitations");
                for (Map.Entry<String, JsonElement> invite : invitations.entrySet()) {
                    UUID.fromString(invite.getKey());
                    if (invite.getValue().getAsLong() < 0) throw new IllegalStateException("Invalid invitation expiry");
                }
            }
        }
    }

    public static CityLedger get(MinecraftServer server) { return STORES.computeIfAbsent(server, CityLedger::new); }
    public int activeTier(UUID player) {
        JsonObject account = accounts().getAsJsonObject(player.toString());
        return account == null ? -1 : PlotRules.activeTier(account);
    }
    /**
     * True only when player is recorded as a builder under owner. A null owner never matches.
     */
    public boolean builder(UUID owner, UUID player) { return owner != null && owner.equals(collaborators.get(player)); }
    public UUID buildingFor(UUID player) { return collaborators.get(player); }

    private JsonObject accounts() { return data.getAsJsonObject("accounts"); }
    /**
     * Returns a deep copy, so edits stay private until passed to save. An unknown id gets a fresh,
     * unstored account: 0 coins, plot -1, nothing built and no wins.
     */
    public JsonObject account(UUID id) {
        JsonObject existing = accounts().getAsJsonObject(id.toString());
        if (existing != null) return existing.deepCopy();
        JsonObject created = new JsonObject();
        created.addProperty("coins", 0);
        created.addProperty("plot", -1);
        created.addProperty("built", 0);
        created.add("wins", new JsonArray());
        return created;
    }

    public int plot(UUID id) { return plotIndex.getOrDefault(id, -1); }
    public long coins(UUID id) {
        JsonObject account = accounts().getAsJsonObject(id.toString());
        return account == null ? 0L : account.get("coins").getAsLong();
    }
    public boolean resident(UUID id) { return plot(id) >= 0; }
    public Map<UUID, Integer> plots() { return plotIndex; }
    public List<UUID> buildingOwners() { return buildingOwners; }
    /**
     * Takes the owner of the grid cell nearest x, z, then tests the position relative to that
     * plot's center against the owner's active tier. For x 300, z 0 the nearest cell is slot 4 at
     * grid (1, 0), so PlotRules.contains sees 28, 0. Returns null when the position lies outside
     * any owned plot.
     */
    public UUID plotOwner(int x, int z) {
        UUID owner = plotOwners.get(CityLayout.nearestPlot(x, z));
        if (owner == null) return null;
        CityLayout.Grid grid = CityLayout.grid(plot(owner));
        return PlotRules.contains(activeTier(owner), x - CityLayout.SPACING * grid.x(), z - CityLayout.SPACING * grid.z()) ? owner : null;
    }
    public int island(UUID id) { return islandIndex.getOrDefault(id, -1); }
    public UUID islandOwner(int slot) { return islandOwners.get(slot); }
    /**
     * Copies top-level entries only; child elements stay shared with source.
     */
    private static JsonObject shallow(JsonObject source) {
        JsonObject copy = new JsonObject();
        source.entrySet().forEach(entry -> copy.add(entry.getKey(), entry.getValue()));
        return copy;
    }
    /**
     * Builds the next document without touching data. It makes a new root and accounts object,
     * deep-copies the changed account, and shares the other accounts by reference.
     */
    private JsonObject changed(UUID id, JsonObject account) {
        JsonObject root = shallow(data), accounts = shallow(accounts());
        accounts.add(id.toString(), account.deepCopy());
        root.add("accounts", accounts);
        return root;
    }
    /**
     * Pretty-printed with a trailing newline. Above 32 MiB it throws, which is the same cap the
     * constructor applies when loading.
     */
    private static byte[] encode(JsonObject data) {
        byte[] bytes = (JSON.toJson(data) + "\n").getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 32 * 1024 * 1024) throw new IllegalStateException("City account storage limit reached");
        return bytes;
    }
    /**
     * validate runs before anything is written, so a rejected account changes nothing. data and
     * the lookups switch only after writeNow returns, and a failed write leaves both on the old
     * document.
     */
    public synchronized void save(UUID id, JsonObject account) {
        JsonObject next = changed(id, account);
        validate(next);
        try {
            checkpoints.writeNow(file, () -> encode(next));
            data = next;
            reindex();
        } catch (Exception error) { throw new IllegalStateException("City transaction not committed", error); }
    }

    /**
     * Build-progress updates only. The account must equal the stored one once built and roadsBuilt
     * are taken from the stored copy. Raising built from 3 to 4 passes, while any change to coins
     * throws. data moves to the new document once offer accepts the checkpoint.
     */
    public synchronized void saveProgress(UUID id, JsonObject account) {
        // Only build progress may differ from the stored account.
        JsonObject previous = account(id), candidate = account.deepCopy();
        candidate.add("built", previous.get("built"));
        // Matching the stored roadsBuilt, or its absence, keeps a changed roadsBuilt from failing
        // the comparison.
        if (previous.has("roadsBuilt")) candidate.add("roadsBuilt", previous.get("roadsBuilt"));
        else candidate.remove("roadsBuilt");
        if (!candidate.equals(previous)) throw new IllegalArgumentException("Routine city progress cannot modify ownership or payments");
        PlotRules.validate(account);
        JsonObject next = changed(id, account);
        if (!checkpoints.offer(file, () -> encode(next))) throw new IllegalStateException("City checkpoint queue unavailable");
        data = next;
    }

    /**
     * Plot and island maps keep the document's account order. buildingOwners lists plot owners
     * whose active tier is below their tier and who have no payment field.
     */
    private void reindex() {
        Map<UUID, Integer> plots = new LinkedHashMap<>(), islands = new LinkedHashMap<>();
        Map<Integer, UUID> plotOwners = new HashMap<>(), islandOwners = new HashMap<>();
        Map<UUID, UUID> collaborators = new HashMap<>();
        List<UUID> ownersInProgress = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : accounts().entrySet()) {
            UUID owner = UUID.fromString(entry.getKey());
            JsonObject account = entry.getValue().getAsJsonObject();
            int plot = account.get("plot").getAsInt();
            if (plot >= 0) {
                plots.put(owner, plot);
                plotOwners.put(plot, owner);
                if (PlotRules.activeTier(account) < PlotRules.tier(account) && !account.has("payment")) ownersInProgress.add(owner);
            }
            if (account.has("island")) {
                int slot = account.get("island").getAsInt();
                islands.put(owner, slot);
                islandOwners.put(slot, owner);
            }
            if (account.has("builders"))
                for (String collaborator : account.getAsJsonObject("builders").keySet())
                    collaborators.put(UUID.fromString(collaborator), owner);
        }
        plotIndex = Collections.unmodifiableMap(plots);
        islandIndex = Collections.unmodifiableMap(islands);
        this.plotOwners = Map.copyOf(plotOwners);
        this.islandOwners = Map.copyOf(islandOwners);
        this.collaborators = Map.copyOf(collaborators);
        buildingOwners = List.copyOf(ownersInProgress);
    }

    public static void close(MinecraftServer server) {
        // Removed before closing, so even a failed close leaves no ledger for this server.
        CityLedger ledger = STORES.remove(server);
        if (ledger != null) {
            try {
                ledger.checkpoints.close();
            } catch (IOException exception) {
                throw new IllegalStateException("City checkpoints not confirmed", exception);
            }
        }
    }

    /**
     * Credits ten coins per wave, once per victory id: wave 7 adds 70, and a repeated id returns
     * false without saving. addExact throws instead of wrapping on overflow, and save validates
     * and writes before true is returned.
     */
    public boolean reward(UUID player, UUID victory, int wave) {
        if (wave < 1 || wave > 10) throw new IllegalArgumentException("Invalid wave victory");
        JsonObject account = account(player);
        for (var win : account.getAsJsonArray("wins")) if (win.getAsString().equals(victory.toString())) return false;
        if (account.getAsJsonArray("wins").size() >= 65536) throw new IllegalStateException("City receipt limit reached");
        account.getAsJsonArray("wins").add(victory.toString());
        account.addProperty("coins", Math.addExact(account.get("coins").getAsLong(), wave * 10L));
        save(player, account);
        return true;
    }

    public Map<UUID, Integer> islands() { return islandIndex; }

    /**
     * One past the highest island in use, so gaps are never reused. Throws once slot 4095 is
     * taken.
     */
    public int nextIsland() {
        int highest = -1;
        for (var entry : accounts().entrySet()) {
            JsonObject account = entry.getValue().getAsJsonObject();
            if (account.has("island")) highest = Math.max(highest, account.get("island").getAsInt());
        }
        if (highest >= CityLayout.MAX_PLOTS - 1) throw new IllegalStateException("Island limit reached");
        return highest + 1;
    }

    /**
     * The lowest free slot, so gaps are filled first. Returns -1 when all 4096 slots are taken.
     */
    public int nextPlot() {
        Set<Integer> occupied = new HashSet<>(plots().values());
        for (int slot = 0; slot < CityLayout.MAX_PLOTS; slot++) if (!occupied.contains(slot)) return slot;
        return -1;
    }
}
