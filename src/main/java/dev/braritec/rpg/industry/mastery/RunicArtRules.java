/*
 * Loads one immutable set of balance numbers for the runic arts from a classpath JSON resource
 * when the class is first initialised, and rejects the whole set if any value lies outside its
 * allowed range. The static field is filled by load(), which parses the resource into this record.
 * The compact constructor checks every field before the instance exists, so get() only ever hands
 * out a checked set. Any failure aborts class initialisation instead of falling back to defaults.
 */
package dev.braritec.rpg.industry.mastery;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** Fail-closed balance for the Forest runic arts, loaded from the bundled runic_arts.json. */
public record RunicArtRules(
        int maximumGrade, int tableMaximumGrade, int advancedShelves, int advancedMinimumLevel,
        int advancedMaximumLevel, int promotionBaseFee, int promotionAmethystBase,
        int promotionAmethystDivisor, double arrowPhysicalFactor, int arrowsPerDose,
        int controlReuseTicks, double harmonicGrowth, double highProtectionDenominator,
        double instantHarmPerGrade, double instantHealingPerGrade, int cadenceDrawTicks,
        int cadenceRecoveryTicks, int ballisticDrawTicks, double ballisticVelocityFactor,
        double guardAdditionalSpeed, int guardPulseCost, int guardPulseTicks,
        int extendedFuseTicks, double sutureRetainedFraction, int suturePauseTicks,
        int tracePoints, int traceMaxAgeTicks, int traceRange, int collectionStacks,
        int maximumVolley, int volleyGradeStep, double volleySpreadMinimum,
        double quickChargeMinimum, double quickChargeTail, double maximumTridentStrength,
        double maximumFishingReduction, double mendingGrowth, int fireInitialSeconds,
        int fireSecondSeconds, int fireMaximumSeconds, double pvpResistanceTail,
        double pvpHighProtectionDenominator, double pvpInstantHarmPerGrade,
        double pvpInstantHealingPerGrade, int pvpRegenerationIntervalTicks,
        int pvpPoisonIntervalTicks, int pvpWitherIntervalTicks,
        int pvpStrongControlMaximumTicks, int pvpSlowMaximumAmplifier,
        int pvpLevitationMaximumAmplifier
) {
    /**
     * Set once, when the class is initialised. If load() throws, initialisation fails with
     * ExceptionInInitializerError and later uses of the class fail with NoClassDefFoundError, so
     * no code runs against a missing or partial balance.
     */
    private static final RunicArtRules CURRENT = load();

    /**
     * The checks run before any field is assigned, so an invalid combination never becomes an
     * object. They are split into a general block and a PvP block, and each block has its own
     * message.
     */
    public RunicArtRules {
        // Besides their fixed ranges, several fields are bounded by each other: tableMaximumGrade
        // is at most maximumGrade, advancedMaximumLevel is at least advancedMinimumLevel,
        // cadenceRecoveryTicks is at least cadenceDrawTicks, and the fire seconds never decrease
        // from initial to second to maximum. Each double is first tested with Double.isFinite,
        // because NaN makes every plain comparison false and would slip through. maximumVolley
        // must be odd, so only 3, 5, 7 or 9 pass, and 4 fails the modulo test. A maximumGrade of 0
        // fails at once, since it must equal 50 exactly.
        if (maximumGrade != 50 || tableMaximumGrade < 5 || tableMaximumGrade > maximumGrade
                || advancedShelves < 15 || advancedShelves > 64 || advancedMinimumLevel < 30
                || advancedMaximumLevel < advancedMinimumLevel || advancedMaximumLevel > 200
                || promotionBaseFee < 1 || promotionBaseFee > 50 || promotionAmethystBase < 1
                || promotionAmethystDivisor < 1 || !Double.isFinite(arrowPhysicalFactor)
                || arrowPhysicalFactor <= 0 || arrowPhysicalFactor > 1 || arrowsPerDose < 1
                || arrowsPerDose > 8 || controlReuseTicks < 100 || controlReuseTicks > 1_200
                || !Double.isFinite(harmonicGrowth) || harmonicGrowth < 0.25
                || harmonicGrowth > 2 || !Double.isFinite(highProtectionDenominator)
                || highProtectionDenominator < 20 || !Double.isFinite(instantHarmPerGrade)
                || instantHarmPerGrade <= 0 || instantHarmPerGrade > 2
                || !Double.isFinite(instantHealingPerGrade)
                || instantHealingPerGrade <= 0 || instantHealingPerGrade > 1
                || cadenceDrawTicks < 1 || cadenceDrawTicks > 8
                || cadenceRecoveryTicks < cadenceDrawTicks || cadenceRecoveryTicks > 40
                || ballisticDrawTicks < 4 || ballisticDrawTicks > 40
                || !Double.isFinite(ballisticVelocityFactor)
                || ballisticVelocityFactor <= 1 || ballisticVelocityFactor > 1.5
                || !Double.isFinite(guardAdditionalSpeed)
                || guardAdditionalSpeed < 0.1 || guardAdditionalSpeed > 2
                || guardPulseCost < 1 || guardPulseCost > 5
                || guardPulseTicks < 10 || guardPulseTicks > 40
                || extendedFuseTicks < 20 || extendedFuseTicks > 100
                || !Double.isFinite(sutureRetainedFraction)
                || sutureRetainedFraction <= 0 || sutureRetainedFraction > 0.5
                || suturePauseTicks < 20 || suturePauseTicks > 100
                || tracePoints < 8 || tracePoints > 64
                || traceMaxAgeTicks < 200 || traceMaxAgeTicks > 4_800
                || traceRange < 8 || traceRange > 48
                || collectionStacks < 8 || collectionStacks > 64
                || maximumVolley < 3 || maximumVolley > 9 || maximumVolley % 2 == 0
                || volleyGradeStep < 10 || volleyGradeStep > 25
                || !Double.isFinite(volleySpreadMinimum)
                || volleySpreadMinimum < 4 || volleySpreadMinimum > 10
                || !Double.isFinite(quickChargeMinimum)
                || quickChargeMinimum < 0.15 || quickChargeMinimum > 0.4
                || !Double.isFinite(quickChargeTail)
                || quickChargeTail < 0 || quickChargeTail > 0.5
                || !Double.isFinite(maximumTridentStrength)
                || maximumTridentStrength < 3 || maximumTridentStrength > 6
                || !Double.isFinite(maximumFishingReduction)
                || maximumFishingReduction < 15 || maximumFishingReduction > 25
                || !Double.isFinite(mendingGrowth) || mendingGrowth <= 0 || mendingGrowth > 0.25
                || fireInitialSeconds < 1 || fireSecondSeconds < fireInitialSeconds
                || fireMaximumSeconds < fireSecondSeconds || fireMaximumSeconds > 20) {
            // A single failing field rejects the whole set, and the message does not say which
            // check failed.
            throw new IllegalArgumentException(
                    "Invalid runic arts balance; no partial rule set is accepted"
            );
        }
        // The PvP values are checked separately. pvpLevitationMaximumAmplifier may only be 0 or 1,
        // and pvpResistanceTail must lie between 0 and 0.02 inclusive.
        if (!Double.isFinite(pvpResistanceTail)
                || pvpResistanceTail < 0 || pvpResistanceTail > 0.02
                || !Double.isFinite(pvpHighProtectionDenominator)
                || pvpHighProtectionDenominator < 80
                || pvpHighProtectionDenominator > 400
                || !Double.isFinite(pvpInstantHarmPerGrade) || pvpInstantHarmPerGrade <= 0
                || pvpInstantHarmPerGrade > 2 || !Double.isFinite(pvpInstantHealingPerGrade)
                || pvpInstantHealingPerGrade <= 0 || pvpInstantHealingPerGrade > 1
                || pvpRegenerationIntervalTicks < 10
                || pvpRegenerationIntervalTicks > 50
                || pvpPoisonIntervalTicks < 5 || pvpPoisonIntervalTicks > 25
                || pvpWitherIntervalTicks < 5 || pvpWitherIntervalTicks > 40
                || pvpStrongControlMaximumTicks < 20
                || pvpStrongControlMaximumTicks > 60
                || pvpSlowMaximumAmplifier < 1 || pvpSlowMaximumAmplifier > 3
                || pvpLevitationMaximumAmplifier < 0
                || pvpLevitationMaximumAmplifier > 1) {
            throw new IllegalArgumentException("Invalid contextual PvP runic balance");
        }
    }

    /**
     * Returns the same shared instance on every call. Reaching this method means loading and
     * validation have already succeeded.
     */
    public static RunicArtRules get() {
        return CURRENT;
    }

    private static RunicArtRules load() {
        // The leading slash makes the path resolve from the classpath root rather than from this
        // class's package.
        try (InputStream input = RunicArtRules.class.getResourceAsStream(
                "/data/braritec_rpg/balance/runic_arts.json"
        )) {
            // getResourceAsStream returns null instead of throwing when the resource is absent, so
            // that case is turned into an exception here and takes the common failure path below.
            if (input == null) throw new IOException("runic_arts.json missing");
            // requireNonNull covers a parse that yields null instead of an object, such as an
            // empty resource. The bytes are decoded as UTF-8 whatever the platform default charset
            // is, and try-with-resources closes the input stream.
            return Objects.requireNonNull(new Gson().fromJson(
                    new InputStreamReader(input, StandardCharsets.UTF_8),
                    RunicArtRules.class
            ));
        } catch (Exception failure) {
            // Every Exception is caught, including the IllegalArgumentException from the
            // constructor checks, and rethrown as one unchecked error with the cause attached, so
            // the original reason stays in the stack trace.
            throw new IllegalStateException("Cannot load Forest runic arts balance", failure);
        }
    }
}
