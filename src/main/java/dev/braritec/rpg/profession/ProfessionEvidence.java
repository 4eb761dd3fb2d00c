/*
 * Keeps per-player proof of work inside the activity tag. It stores hashed receipts so that an
 * identity counts only once per trade, cumulative work units per trade, and cooldown deadlines.
 * Each writing method copies the activity tag, edits the copy and saves it through
 * ProfessionWork.store together with the current mastery data. discovery and completed pair a
 * first-time receipt with an experience award. stage computes new mastery data against a
 * caller-held state without saving it, so the caller must commit.
 */
package dev.braritec.rpg.profession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class ProfessionEvidence {
    /**
     * Produces a SHA-256 hash of the UTF-8 bytes as 64 lowercase hex characters, which turns
     * identities of any length into fixed-length tag keys.
     */
    public static String hash(String value) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256")
                            .digest(value.getBytes(StandardCharsets.UTF_8))
            );
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to support SHA-256, so this branch only turns the
            // checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns true only the first time an identity is seen for the trade, and stores that receipt;
     * a null identity, one over 8192 characters, or a player who is not ready or is invalid gets
     * false and nothing is stored.
     */
    public static boolean first(ServerPlayer p, Profession trade, String identity) {
        if (!ProfessionWork.ready() || ProfessionWork.invalid(p)
                || identity == null || identity.length() > 8192) {
            return false;
        }
        CompoundTag state = ProfessionWork.activity(p).copy();
        CompoundTag root = state.getCompoundOrEmpty("proof");
        CompoundTag receipts = root.getCompoundOrEmpty(trade.getSerializedName());
        String key = hash(identity);
        // Each trade holds at most 512 receipts; once the limit is reached, every new identity
        // returns false, so first-time credit stops for that trade.
        if (receipts.contains(key) || receipts.size() >= 512) {
            return false;
        }
        receipts.putBoolean(key, true);
        root.put(trade.getSerializedName(), receipts);
        state.put("proof", root);
        ProfessionWork.store(p, ProfessionWork.data(p), state);
        return true;
    }

    /**
     * Uses the same receipt rules on a tag the caller holds, but skips the readiness and validity
     * checks and does not save; the caller must persist state.
     */
    public static boolean first(CompoundTag state, Profession trade, String identity) {
        CompoundTag root = state.getCompoundOrEmpty("proof");
        CompoundTag receipts = root.getCompoundOrEmpty(trade.getSerializedName());
        String key = hash(identity);
        if (receipts.contains(key) || receipts.size() >= 512) {
            return false;
        }
        receipts.putBoolean(key, true);
        root.put(trade.getSerializedName(), receipts);
        state.put("proof", root);
        return true;
    }

    public static long count(ServerPlayer p, Profession trade) {
        // Returns 0 for a trade that has never recorded work.
        return ProfessionWork.activity(p).getCompoundOrEmpty("work_units")
                .getLongOr(trade.getSerializedName(), 0L);
    }

    public static void work(ServerPlayer p, Profession trade, int units) {
        // Ignores units that are zero or negative; one call adds at most 4096, and the total is
        // clamped to one billion, so 999,999,000 plus 4096 stays at 1,000,000,000.
        if (units <= 0) {
            return;
        }
        CompoundTag state = ProfessionWork.activity(p).copy();
        CompoundTag all = state.getCompoundOrEmpty("work_units");
        all.putLong(
                trade.getSerializedName(),
                Math.min(1_000_000_000L, all.getLongOr(trade.getSerializedName(), 0L) + Math.min(4_096, units))
        );
        state.put("work_units", all);
        ProfessionWork.store(p, ProfessionWork.data(p), state);
    }

    /**
     * Acts as a cooldown gate: it returns true and opens a new window of millis when the key's
     * previous deadline has passed, and returns false while the key is still cooling down.
     */
    public static boolean interval(ServerPlayer p, String key, long millis) {
        if (!ProfessionWork.ready() || ProfessionWork.invalid(p) || key.length() > 256) {
            return false;
        }
        CompoundTag state = ProfessionWork.activity(p).copy();
        CompoundTag times = state.getCompoundOrEmpty("intervals");
        String id = hash(key);
        long now = System.currentTimeMillis();
        CompoundTag deadlines = state.getCompoundOrEmpty("interval_deadlines");
        long until = deadlines.getLongOr(id, 0L);
        if (until > now) {
            return false;
        }
        // Entries in the older "intervals" tag hold a last-use time; an absent entry defaults to
        // Long.MIN_VALUE / 2 so that now minus it cannot overflow and the check passes, while a
        // clock that has gone back before the stored time is refused.
        long legacy = times.getLongOr(id, Long.MIN_VALUE / 2);
        if (now < legacy || now - legacy < millis) {
            return false;
        }
        // Expired deadlines are pruned before the 1024 cap is checked, so stale keys do not use up
        // room.
        for (String expired : new ArrayList<>(deadlines.keySet())) {
            if (deadlines.getLongOr(expired, Long.MAX_VALUE) <= now) {
                deadlines.remove(expired);
            }
        }
        if (!deadlines.contains(id) && deadlines.size() >= 1024) {
            return false;
        }
        // addExact throws on overflow instead of wrapping to a deadline in the past; the older
        // entry for this key is removed, so only the deadline remains.
        deadlines.putLong(id, Math.addExact(now, millis));
        state.put("interval_deadlines", deadlines);
        times.remove(id);
        state.put("intervals", times);
        ProfessionWork.store(p, ProfessionWork.data(p), state);
        return true;
    }

    public static int event(ServerPlayer p, Profession trade, String action, int xp, int units) {
        // Returns the experience awarded, or 0 when the system is not ready or the player is
        // invalid; the action is prefixed with the trade's serialized name.
        return ProfessionWork.ready() && !ProfessionWork.invalid(p)
                ? ProfessionWork.award(p, trade, xp, trade.getSerializedName() + ":" + action, units)
                : 0;
    }

    public static int discovery(ServerPlayer p, Profession trade, String family, String identity) {
        // Awards 40 experience and one unit the first time a family and identity pair is seen, and
        // 0 on every repeat.
        return first(p, trade, family + ":" + identity) ? event(p, trade, "discovery:" + family, 40, 1) : 0;
    }

    public static int completed(
            ServerPlayer p,
            Profession trade,
            String family,
            String identity,
            int xp
    ) {
        return first(p, trade, family + ":" + identity) ? event(p, trade, family, xp, 1) : 0;
    }

    public static ProfessionMasteryData stage(
            ServerPlayer p,
            Profession trade,
            String action,
            int xp,
            int units,
            CompoundTag state
    ) {
        // Does not save anything; an invalid player gets the unchanged data and the state is left
        // untouched.
        ProfessionMasteryData before = ProfessionWork.data(p);
        if (ProfessionWork.invalid(p)) {
            return before;
        }
        ProfessionJobs.recordWork(state, trade, action, units);
        ProfessionConfig.Settings cfg = ProfessionConfig.get(p.level().getServer());
        // A paused trade earns no experience, but the work is still recorded in state; otherwise
        // the configured experience goes through the activity limiter with the action cap and
        // window.
        int earned = before.paused(trade)
                ? 0
                : ProfessionActivityLimiter.award(
                        state,
                        trade,
                        trade.getSerializedName() + ":" + action,
                        ProfessionConfig.xp(p.level().getServer(), trade.getSerializedName() + ":" + action, xp),
                        units,
                        System.currentTimeMillis(),
                        cfg.actionCap(),
                        cfg.windowMillis()
                );
        // Marks the trade discovered, adds the earned experience and settles the result against
        // the configured slot count.
        return before.discover(trade).add(trade, earned).settle(cfg.slots());
    }

    private ProfessionEvidence() {
    }
}
