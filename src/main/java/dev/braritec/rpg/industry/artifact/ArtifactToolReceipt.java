/*
 * Persists per-tool artifact cooldowns in a player's activity tag and replays them into
 * ArtifactLedger. stage validates the request, rereads every stored receipt, keeps the latest one
 * per tool, adds the new one and writes a schema-2 map; for echo_decoy it also writes the older
 * single key. reconcile later rereads both keys and restores every receipt whose tool or global
 * cooldown is still running. Both paths go through read, so malformed data throws
 * IllegalArgumentException. stage passes that exception on before any write, and reconcile turns
 * it into false.
 */
package dev.braritec.rpg.industry.artifact;

import dev.braritec.rpg.profession.ProfessionWork;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Stored cooldown receipts for active artifact tools, restored into the ledger on reconcile. */
public final class ArtifactToolReceipt {
    private static final String KEY = "artifact_tool_commit", MULTI = "artifact_tool_receipts";
    private static final Set<String> TOOLS = Set.of("echo_decoy", "dissonance_chime", "carmine_seal", "bone_effigy", "bard_aliento", "chronal_focus", "jewelry_attunement",
            ArtifactKind.REGENERATION.id, ArtifactKind.SHIELDING.id, ArtifactKind.FROST.id);

    /**
     * Both until and global are absolute times on the clock that reconcile compares with
     * System.currentTimeMillis. tag is a copy of the stored compound, so it can be placed into a
     * freshly built map.
     */
    private record Receipt(String tool, CompoundTag tag, long until, long global) {}

    private static Receipt read(CompoundTag r, String expected) {
        String tool = r.getStringOr("tool", "");
        // This is parsed only to validate it: a missing or malformed id throws
        // IllegalArgumentException, which rejects the receipt.
        UUID.fromString(r.getStringOr("id", ""));
        long created = r.getLongOr("created", -1L), until = r.getLongOr("until", -1L), global = r.getLongOr("global", -1L);
        // The bounds mirror stage: until lies 1 to 120000 ms after created, the longest being a
        // 2400-tick cooldown at 50 ms per tick, and global lies exactly 6000 ms after created. The
        // tool field must also match the key the receipt was stored under.
        if (!TOOLS.contains(tool) || !tool.equals(expected) || r.getIntOr("schema", 0) != 1 || created < 0L || until <= created
                || until - created > 120000L || global <= created || global - created != 6000L) throw new IllegalArgumentException("Invalid artifact tool receipt");
        return new Receipt(tool, r.copy(), until, global);
    }

    private static List<Receipt> readAll(CompoundTag activity) {
        List<Receipt> out = new ArrayList<>();
        // The legacy key only ever holds an echo_decoy receipt, so it is checked against that
        // tool.
        if (activity.contains(KEY)) out.add(read(activity.getCompound(KEY).orElseThrow(() -> new IllegalArgumentException("Invalid legacy tool receipt")), "echo_decoy"));
        if (activity.contains(MULTI)) {
            CompoundTag root = activity.getCompound(MULTI).orElseThrow(() -> new IllegalArgumentException("Invalid tool receipts"));
            // The root must hold exactly schema and tools; an extra key is rejected rather than
            // ignored.
            if (root.getIntOr("schema", 0) != 2 || !root.keySet().equals(Set.of("schema", "tools")))
                throw new IllegalArgumentException("Tool receipt schema");
            CompoundTag tools = root.getCompound("tools").orElseThrow(() -> new IllegalArgumentException("Tool receipt entries"));
            // stage never writes an empty map, and there cannot be more valid entries than known
            // tools.
            if (tools.isEmpty() || tools.size() > TOOLS.size()) throw new IllegalArgumentException("Tool receipt bounds");
            for (String key : tools.keySet()) out.add(read(tools.getCompound(key).orElseThrow(() -> new IllegalArgumentException("Tool receipt entry")), key));
        }
        return List.copyOf(out);
    }

    public static CompoundTag stage(CompoundTag activity, String tool, long now, int cooldown) {
        if (!TOOLS.contains(tool) || cooldown < 1 || cooldown > 2400 || now < 0L || now > Long.MAX_VALUE - 120000L)
            throw new IllegalArgumentException("Artifact tool receipt");
        // Reading everything first means invalid stored data throws before activity is modified.
        List<Receipt> prior = readAll(activity);
        CompoundTag tools = new CompoundTag();
        // Legacy and map entries can both carry echo_decoy, and only the one with the later until
        // survives. getCompoundOrEmpty gives -1 for a tool not yet seen, so the first receipt for
        // each tool always goes in.
        for (Receipt r : prior) {
            CompoundTag previous = tools.getCompoundOrEmpty(r.tool());
            if (previous.getLongOr("until", -1L) < r.until()) tools.put(r.tool(), r.tag());
        }
        CompoundTag receipt = new CompoundTag();
        receipt.putInt("schema", 1);
        receipt.putString("id", UUID.randomUUID().toString());
        receipt.putString("tool", tool);
        receipt.putLong("created", now);
        // The cooldown is given in ticks. For example, 200 ticks at now 1000 gives until 11000 and
        // global 7000.
        receipt.putLong("until", now + (long) cooldown * 50L);
        receipt.putLong("global", now + 6000L);
        // The new receipt replaces any older one for the same tool.
        tools.put(tool, receipt);
        CompoundTag root = new CompoundTag();
        root.putInt("schema", 2);
        root.put("tools", tools);
        activity.put(MULTI, root);
        // Legacy single-receipt key, still read back alongside the schema-2 map.
        if (tool.equals("echo_decoy")) activity.put(KEY, receipt.copy());
        return activity;
    }

    public static boolean reconcile(ServerPlayer p) {
        if (!ProfessionWork.ready()) return true;
        CompoundTag data = ProfessionWork.activity(p);
        try {
            List<Receipt> receipts = readAll(data);
            long now = System.currentTimeMillis();
            // A receipt stays relevant while either its own tool cooldown or the shared 6000 ms
            // global cooldown is still running.
            List<Receipt> active = receipts.stream().filter(receipt -> receipt.until() > now || receipt.global() > now).toList();
            if (active.isEmpty()) return true;
            ArtifactLedger ledger = ArtifactLedger.get(p.level().getServer());
            // If the ledger has no room, nothing is restored and the caller gets false.
            if (!ledger.room(p.getUUID(), now)) return false;
            for (Receipt r : active) ledger.restoreTool(p.getUUID(), r.tool(), r.until(), r.global());
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private ArtifactToolReceipt() {}
}
