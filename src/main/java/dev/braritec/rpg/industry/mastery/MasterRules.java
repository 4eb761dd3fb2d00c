/*
 * Holds the master workshop balance values, read once from a bundled JSON resource when the class
 * first loads and shared through get(). Loading and validation run together: Gson fills the
 * record, the compact constructor rejects out-of-range limits, and any failure is rethrown as
 * IllegalStateException. Because that happens in a static initializer, a bad or missing file
 * surfaces as ExceptionInInitializerError on first use of the class.
 */
package dev.braritec.rpg.industry.mastery;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

public record MasterRules(
        int apprenticeServiceLevel,
        double workLevelGrowth,
        int maximumCommunityOrders,
        int maximumPlayerOrders,
        int quoteTicks,
        int laborBase,
        int laborLevelDivisor,
        int buybackBudget,
        int buybackWindowTicks,
        int merchantReserve,
        Map<String, Price> artillery
) {
    /**
     * Initialised once per class loader; every caller of get() sees this same immutable instance.
     */
    private static final MasterRules CURRENT = load();

    public MasterRules {
        // The apprentice service level must be exactly 15, and player orders may never exceed
        // community orders, so a per-player cap can always fit inside the shared one.
        if (apprenticeServiceLevel != 15 || !Double.isFinite(workLevelGrowth)
                || workLevelGrowth < 1.0 || workLevelGrowth > 4.0
                || maximumCommunityOrders < 1 || maximumCommunityOrders > 16
                || maximumPlayerOrders < 1 || maximumPlayerOrders > 4
                || maximumPlayerOrders > maximumCommunityOrders
                || quoteTicks < 40 || quoteTicks > 1_200 || laborBase < 1 || laborLevelDivisor < 1
                || buybackBudget < 0 || buybackBudget > 256
                || buybackWindowTicks < 24_000 || merchantReserve < 0 || merchantReserve > 64
                || artillery == null || artillery.size() > 8) {
            throw new IllegalArgumentException("Invalid master workshop limits");
        }

        // Map.copyOf makes the price table unmodifiable and throws NullPointerException on null
        // keys or values.
        artillery = Map.copyOf(artillery);
    }

    public static MasterRules get() {
        return CURRENT;
    }

    /**
     * Integer division gives a stepped fee, e.g. laborBase 4, divisor 10, level 37 gives 4 + 3 =
     * 7. The constructor keeps the divisor at least 1, so this never divides by zero.
     */
    public int fee(int level) {
        return laborBase + level / laborLevelDivisor;
    }

    private static MasterRules load() {
        try (InputStream in = MasterRules.class.getResourceAsStream(
                "/data/braritec_rpg/balance/master_workshops.json")) {
            if (in == null) throw new IOException("master_workshops.json missing");
            return Objects.requireNonNull(new Gson().fromJson(
                    new InputStreamReader(in, StandardCharsets.UTF_8), MasterRules.class));
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot load Forest master workshop balance", failure);
        }
    }

    /**
     * Purchase must stay strictly below sale, so buying an item back always pays less than selling
     * it, e.g. sale 10 allows purchase 0 to 9.
     */
    public record Price(int sale, int purchase, int stockTarget) {
        public Price {
            if (sale < 1 || purchase < 0 || purchase >= sale
                    || stockTarget < 1 || stockTarget > 64) {
                throw new IllegalArgumentException("Invalid artillery price");
            }
        }
    }
}
