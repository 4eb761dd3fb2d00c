/*
 * Checks at runtime that key content is in place: the registry ids of several blocks and items,
 * content catalog sizes, the trade and night-spawn catalogs, the legendary eligibility rule, MMR
 * limits in the active config, and the server config file. run gathers live values from
 * registries, catalogs and config into an AuditInput. evaluate then turns that plain data into a
 * fixed list of named pass/fail checks, so the checks can run without a server. The Snapshot
 * passes only when every check passes, and run logs either PASS with the check count or the failed
 * ids.
 */
package dev.braritec.rpg.diagnostics;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.backpack.BackpackItems;
import dev.braritec.rpg.challenge.ChallengeGeneratorBlocks;
import dev.braritec.rpg.challenge.ChallengeStructureCatalog;
import dev.braritec.rpg.companion.NeutralMountCatalog;
import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.death.DeathRemainsBlocks;
import dev.braritec.rpg.economy.BasicTrade;
import dev.braritec.rpg.endgame.EndgameItems;
import dev.braritec.rpg.enemy.mount.MountedEncounterCatalog;
import dev.braritec.rpg.enemy.pillar.MeleePillarBlocks;
import dev.braritec.rpg.hopper.CalibratedHopperBlocks;
import dev.braritec.rpg.legendary.LegendaryPolicy;
import dev.braritec.rpg.navigation.NavigationItems;
import dev.braritec.rpg.nether.NetherCampaignItems;
import dev.braritec.rpg.ocean.OceanCampaignItems;
import dev.braritec.rpg.railway.RailwayBlocks;
import dev.braritec.rpg.spawn.RegionalBossCatalog;
import dev.braritec.rpg.spawn.SpawnDirector;
import dev.braritec.rpg.spawn.SpawnDirectorCatalogs;
import dev.braritec.rpg.spawn.SpecialEncounterCatalog;
import dev.braritec.rpg.team.ClanTableBlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Items;

public final class RpgRuntimeAudit {
    private RpgRuntimeAudit() {
    }

    /**
     * Called from the server-start hook and from /rpg auditoria; each call reads everything again,
     * so the result reflects state at that moment.
     */
    public static Snapshot run(MinecraftServer server) {
        RpgServerConfig config = RpgServerConfigService.current(server);
        // String.valueOf turns each registry key into its namespace:path text. A null key becomes
        // the text "null", which fails the comparison in evaluate instead of throwing.
        AuditInput input = new AuditInput(
            String.valueOf(BuiltInRegistries.BLOCK.getKey(ChallengeGeneratorBlocks.BLOCK)),
            String.valueOf(BuiltInRegistries.BLOCK.getKey(MeleePillarBlocks.SCAFFOLD)),
            Arrays.stream(BasicTrade.values()).map(BasicTrade::id).toList(),
            Arrays.stream(SpawnDirector.DimensionGroup.values())
                .flatMap(dimension -> Arrays.stream(SpawnDirector.BiomeGroup.values())
                    .flatMap(biome -> SpawnDirectorCatalogs.entries(dimension, biome).stream()))
                .map(SpawnDirector.Entry::speciesId).distinct().toList(),
            LegendaryPolicy.speciesEligible(Identifier.parse("minecraft:ravager"))
                && !LegendaryPolicy.speciesEligible(Identifier.parse("minecraft:zombie")),
            config.mmr().maxCreditsPerWindow() > 0 && config.mmr().maxCreditsPerSpecies() > 0
                && config.mmr().maxSpawnerCreditsPerSpecies() >= 0 && config.mmrAdvanced().combatTagSeconds() > 0
                && config.mmrAdvanced().recentTeamBlockMinutes() >= 0,
            NeutralMountCatalog.profiles().size() >= 8
                && MountedEncounterCatalog.pairings().size() >= 10
                && SpecialEncounterCatalog.encounters().size() >= 19
                && SpecialEncounterCatalog.bosses().size() >= 11
                && RegionalBossCatalog.profiles().size() >= 11
                && ChallengeStructureCatalog.size() >= 19,
            List.of(
                String.valueOf(BuiltInRegistries.BLOCK.getKey(DeathRemainsBlocks.REMAINS)),
                String.valueOf(BuiltInRegistries.BLOCK.getKey(CalibratedHopperBlocks.CALIBRATED_HOPPER)),
                String.valueOf(BuiltInRegistries.BLOCK.getKey(ClanTableBlocks.CLAN_TABLE)),
                String.valueOf(BuiltInRegistries.BLOCK.getKey(RailwayBlocks.COPPER_RAIL))
            ),
            List.of(
                String.valueOf(BuiltInRegistries.ITEM.getKey(BackpackItems.BACKPACK)),
                String.valueOf(BuiltInRegistries.ITEM.getKey(NavigationItems.CARTOGRAPHERS_ATLAS)),
                String.valueOf(BuiltInRegistries.ITEM.getKey(EndgameItems.ECHO_COMPASS)),
                String.valueOf(BuiltInRegistries.ITEM.getKey(Items.STRAW_BED)),
                String.valueOf(BuiltInRegistries.ITEM.getKey(NetherCampaignItems.INFERNAL_WARD_CHARM)),
                String.valueOf(BuiltInRegistries.ITEM.getKey(OceanCampaignItems.HEART_OF_THE_DEEP))
            ),
            server != null,
            server != null && RpgServerConfigService.diagnostics(server).validFile()
        );
        Snapshot snapshot = evaluate(input);
        if (snapshot.passed()) {
            BraritecRpgMod.LOGGER.info("Auditoría transversal: PASS ({} checks).", snapshot.checks().size());
        } else {
            BraritecRpgMod.LOGGER.error("Auditoría transversal: FAIL {}", snapshot.failedIds());
        }
        return snapshot;
    }

    /**
     * Reads only its input, so the same input always gives the same snapshot. It always adds the
     * same eleven checks in the same order, and that order fixes the order of failedIds.
     */
    static Snapshot evaluate(AuditInput input) {
        List<Check> checks = new ArrayList<>();
        checks.add(new Check("challenge_block", "braritec_rpg:challenge_generator".equals(input.challengeBlockId())));
        checks.add(new Check("pillar_block", "braritec_rpg:enemy_cobblestone_scaffold".equals(input.pillarBlockId())));
        // Needs exactly three trade ids with no duplicates: [a, b, a] has size 3 but a set size of
        // 2, so it fails.
        checks.add(new Check("trade_catalog", input.tradeIds().size() == 3 && new HashSet<>(input.tradeIds()).size() == input.tradeIds().size()));
        // run already passes a distinct list, so from run only the minimum of 11 can fail here;
        // the set comparison matters only for input that was not deduplicated.
        checks.add(new Check("night_catalog", input.nightSpeciesIds().size() >= 11 && new HashSet<>(input.nightSpeciesIds()).size() == input.nightSpeciesIds().size()));
        checks.add(new Check("legendary_gate", input.legendaryGateValid()));
        checks.add(new Check("mmr_caps", input.mmrCapsValid()));
        checks.add(new Check("content_catalogs", input.contentCatalogsValid()));
        checks.add(new Check("recent_blocks", input.recentBlockIds().equals(List.of(
            "braritec_rpg:death_remains",
            "braritec_rpg:calibrated_hopper",
            "braritec_rpg:clan_table",
            "braritec_rpg:copper_rail"
        ))));
        checks.add(new Check("recent_items", input.recentItemIds().equals(List.of(
            "braritec_rpg:backpack",
            "braritec_rpg:cartographers_atlas",
            "braritec_rpg:end_echo_compass",
            "minecraft:straw_bed",
            "braritec_rpg:infernal_ward_charm",
            "braritec_rpg:heart_of_the_deep"
        ))));
        checks.add(new Check("server_context", input.serverPresent()));
        checks.add(new Check("server_config", input.serverConfigValid()));
        return new Snapshot(checks);
    }

    public record AuditInput(
        String challengeBlockId,
        String pillarBlockId,
        List<String> tradeIds,
        List<String> nightSpeciesIds,
        boolean legendaryGateValid,
        boolean mmrCapsValid,
        boolean contentCatalogsValid,
        List<String> recentBlockIds,
        List<String> recentItemIds,
        boolean serverPresent,
        boolean serverConfigValid
    ) {
        /**
         * List.copyOf makes each list unmodifiable and cut off from the caller's list. A null list
         * or null element throws NullPointerException at construction.
         */
        public AuditInput {
            tradeIds = List.copyOf(tradeIds);
            nightSpeciesIds = List.copyOf(nightSpeciesIds);
            recentBlockIds = List.copyOf(recentBlockIds);
            recentItemIds = List.copyOf(recentItemIds);
        }
    }

    public record Check(String id, boolean passed) {
    }

    /**
     * Checks are copied the same way. passed uses allMatch, which is true for an empty list, but
     * evaluate always supplies eleven checks.
     */
    public record Snapshot(List<Check> checks) {
        public Snapshot {
            checks = List.copyOf(checks);
        }

        public boolean passed() {
            return checks.stream().allMatch(Check::passed);
        }

        /**
         * Returns failed ids in check order, the same order evaluate added them.
         */
        public List<String> failedIds() {
            return checks.stream().filter(check -> !check.passed()).map(Check::id).toList();
        }
    }
}
