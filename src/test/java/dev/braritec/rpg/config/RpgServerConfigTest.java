/*
 * Checks the balance config record: defaults validate, out-of-range fields are reported by key,
 * and migration upgrades old unedited sections while keeping edited ones.
 */
package dev.braritec.rpg.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Each case changes only the schema number and the stealth section, and takes every other section
 * from the defaults.
 */
class RpgServerConfigTest {
    /**
     * The arguments follow the record's component order, with stealth as the second-to-last
     * section. Every other section is copied from the defaults.
     */
    private static RpgServerConfig withSchemaAndStealth(int schema, RpgServerConfig.StealthBalance stealth) {
        RpgServerConfig d = RpgServerConfig.defaults();
        return new RpgServerConfig(schema, d.spawnDirector(), d.challengeWorldgen(), d.mmr(), d.survival(), d.territory(),
                d.enemies(), d.challenges(), d.seasons(), d.rewards(), d.enemyScaling(), d.mmrAdvanced(), d.survivalAdvanced(),
                d.encounters(), d.agriculture(), d.siege(), d.balanceTelemetry(), d.attributes(), d.rest(), stealth, d.batSupport());
    }

    @Test
    void defaultsValidateAndTheServerRunsOnThem() {
        assertEquals(List.of(), RpgServerConfig.defaults().validationErrors());
        assertEquals(RpgServerConfig.defaults(), RpgServerConfigService.current(TestServer.host().server()));
    }

    @Test
    void validationReportsEachBadFieldByKey() {
        var bad = new RpgServerConfig.StealthBalance(0, 24, 14, 25, 20, 100, 12, 35, 60, 10, 30, 64);
        assertEquals(List.of("schemaVersion", "stealth.updateIntervalTicks", "stealth.investigationThreshold"),
                withSchemaAndStealth(RpgServerConfig.CURRENT_SCHEMA + 1, bad).validationErrors());
    }

    @Test
    void migrationStampsCurrentSchemaAndKeepsEditedSections() {
        var edited = new RpgServerConfig.StealthBalance(5, 24, 14, 25, 55, 100, 12, 35, 60, 10, 30, 64);
        RpgServerConfig migrated = withSchemaAndStealth(3, edited).migrateToCurrentBalance();
        assertEquals(RpgServerConfig.CURRENT_SCHEMA, migrated.schemaVersion());
        assertEquals(edited, migrated.stealth());
        RpgServerConfig current = RpgServerConfig.defaults();
        assertSame(current, current.migrateToCurrentBalance());
    }
}
