/*
 * Holds the server's balance and runtime tuning as one immutable record, with a nested record for
 * each subsystem. Construction replaces every missing section with that section's defaults, so all
 * accessors are non-null. It also rebuilds a zero seasonal temperature offset for schema versions
 * below 6. migrateToCurrentBalance upgrades a config below CURRENT_SCHEMA: a section that still
 * exactly matches one of its alpha111 or alpha288 default sets becomes the current defaults, and
 * an edited section is kept. validationErrors runs each section's private validate method, which
 * appends a dotted key for every out-of-range field, and returns those keys. Both methods rely on
 * the constructor's null filling and never change the instance.
 */
package dev.braritec.rpg.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Root record whose components are the sections, in the order that the canonical constructor,
 * defaults() and migrateToCurrentBalance all use. Any section may be passed as null, and the
 * compact constructor below replaces it.
 */
public record RpgServerConfig(
        int schemaVersion,
        SpawnDirector spawnDirector,
        ChallengeWorldgen challengeWorldgen,
        MmrBalance mmr,
        SurvivalBalance survival,
        TerritoryRuntime territory,
        EnemyRuntime enemies,
        ChallengeRuntime challenges,
        SeasonBalance seasons,
        RewardBalance rewards,
        EnemyScalingBalance enemyScaling,
        MmrAdvancedBalance mmrAdvanced,
        SurvivalAdvancedBalance survivalAdvanced,
        EncounterBalance encounters,
        AgricultureBalance agriculture,
        SiegeBalance siege,
        BalanceTelemetry balanceTelemetry,
        AttributeBalance attributes,
        RestBalance rest,
        StealthBalance stealth,
        BatSupportBalance batSupport
) {
    /**
     * Highest schema version the code accepts. validationErrors rejects anything above it,
     * migrateToCurrentBalance stamps it on upgraded configs, and defaults() uses it, so a fresh
     * default config never needs migrating.
     */
    public static final int CURRENT_SCHEMA = 11;
    public static final String DEFAULT_BALANCE_STATUS = "HUMAN_BALANCE_PENDING";

    /**
     * Each null section is replaced by its own defaults() before the fields are assigned, which is
     * why no later method checks for null. The order matters for seasons: the null fill must come
     * before the schema check, which calls seasons.maximumTemperatureOffset().
     */
    public RpgServerConfig {
        spawnDirector = spawnDirector == null ? SpawnDirector.defaults() : spawnDirector;
        challengeWorldgen = challengeWorldgen == null ? ChallengeWorldgen.defaults() : challengeWorldgen;
        mmr = mmr == null ? MmrBalance.defaults() : mmr;
        survival = survival == null ? SurvivalBalance.defaults() : survival;
        territory = territory == null ? TerritoryRuntime.defaults() : territory;
        enemies = enemies == null ? EnemyRuntime.defaults() : enemies;
        challenges = challenges == null ? ChallengeRuntime.defaults() : challenges;
        seasons = seasons == null ? SeasonBalance.defaults() : seasons;
        // Below schema 6, an offset of exactly 0.0 counts as absent and is rebuilt from the
        // default offset, keeping the four season values. For example, schema 5 with (24, 100, 90,
        // 65, 0.0) becomes (24, 100, 90, 65, 0.35). From schema 6 on, a 0.0 offset is kept, and
        // validation later reports it as below 0.05.
        if (schemaVersion < 6 && seasons.maximumTemperatureOffset() == 0.0D) {
            seasons = new SeasonBalance(
                    seasons.daysPerSeason(),
                    seasons.summerCropGrowthPercent(),
                    seasons.autumnCropGrowthPercent(),
                    seasons.winterCropGrowthPercent(),
                    SeasonBalance.defaults().maximumTemperatureOffset()
            );
        }
        rewards = rewards == null ? RewardBalance.defaults() : rewards;
        enemyScaling = enemyScaling == null ? EnemyScalingBalance.defaults() : enemyScaling;
        mmrAdvanced = mmrAdvanced == null ? MmrAdvancedBalance.defaults() : mmrAdvanced;
        survivalAdvanced = survivalAdvanced == null ? SurvivalAdvancedBalance.defaults() : survivalAdvanced;
        encounters = encounters == null ? EncounterBalance.defaults() : encounters;
        agriculture = agriculture == null ? AgricultureBalance.defaults() : agriculture;
        siege = siege == null ? SiegeBalance.defaults() : siege;
        balanceTelemetry = balanceTelemetry == null ? BalanceTelemetry.defaults() : balanceTelemetry;
        attributes = attributes == null ? AttributeBalance.defaults() : attributes;
        rest = rest == null ? RestBalance.defaults() : rest;
        stealth = stealth == null ? StealthBalance.defaults() : stealth;
        batSupport = batSupport == null ? BatSupportBalance.defaults() : batSupport;
    }

    /**
     * Shorthand constructor that passes null for every section after challengeWorldgen, so the
     * compact constructor fills all of them with their defaults.
     */
    public RpgServerConfig(
            int schemaVersion,
            SpawnDirector spawnDirector,
            ChallengeWorldgen challengeWorldgen
    ) {
        this(schemaVersion, spawnDirector, challengeWorldgen, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Passes null for every section after enemies; the compact constructor then supplies those
     * sections' defaults.
     */
    public RpgServerConfig(
            int schemaVersion,
            SpawnDirector spawnDirector,
            ChallengeWorldgen challengeWorldgen,
            MmrBalance mmr,
            SurvivalBalance survival,
            TerritoryRuntime territory,
            EnemyRuntime enemies
    ) {
        this(schemaVersion, spawnDirector, challengeWorldgen, mmr, survival, territory, enemies, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Passes null for every section after challenges, which the compact constructor replaces with
     * defaults, exactly as the shorter overloads do.
     */
    public RpgServerConfig(
            int schemaVersion, SpawnDirector spawnDirector, ChallengeWorldgen challengeWorldgen,
            MmrBalance mmr, SurvivalBalance survival, TerritoryRuntime territory, EnemyRuntime enemies,
            ChallengeRuntime challenges
    ) {
        this(schemaVersion, spawnDirector, challengeWorldgen, mmr, survival, territory, enemies, challenges, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Every section is at its defaults and the schema is CURRENT_SCHEMA, so
     * migrateToCurrentBalance returns this config unchanged and, judging by the default values,
     * validationErrors finds nothing.
     */
    public static RpgServerConfig defaults() {
        return new RpgServerConfig(
                CURRENT_SCHEMA,
                SpawnDirector.defaults(),
                ChallengeWorldgen.defaults(),
                MmrBalance.defaults(),
                SurvivalBalance.defaults(),
                TerritoryRuntime.defaults(),
                EnemyRuntime.defaults(),
                ChallengeRuntime.defaults(),
                SeasonBalance.defaults(),
                RewardBalance.defaults(),
                EnemyScalingBalance.defaults(),
                MmrAdvancedBalance.defaults(),
                SurvivalAdvancedBalance.defaults(),
                EncounterBalance.defaults(),
                AgricultureBalance.defaults(),
                SiegeBalance.defaults(),
                BalanceTelemetry.defaults(),
                AttributeBalance.defaults(),
                RestBalance.defaults(),
                StealthBalance.defaults(),
                BatSupportBalance.defaults()
        );
    }


    /**
     * A config at or above CURRENT_SCHEMA is returned as the same instance, including versions
     * above it, which validationErrors still flags. Otherwise a new config at CURRENT_SCHEMA is
     * built. A section becomes its current defaults only when it equals a listed alpha set under
     * record equality, which compares every component. A single edited value keeps the whole
     * section as configured. Sections with no alpha set (challengeWorldgen, territory, rewards and
     * the later ones) are carried over untouched.
     */
    public RpgServerConfig migrateToCurrentBalance() {
        if (schemaVersion >= CURRENT_SCHEMA) {
            return this;
        }
        return new RpgServerConfig(
                CURRENT_SCHEMA,
                this.spawnDirector.equals(SpawnDirector.alpha111Defaults()) ? SpawnDirector.defaults()
                        : spawnDirector,
                challengeWorldgen,
                this.mmr.equals(MmrBalance.alpha111Defaults()) ? MmrBalance.defaults()
                        : mmr,
                this.survival.equals(SurvivalBalance.alpha111Defaults())
                        || this.survival.equals(SurvivalBalance.alpha288Defaults()) ? SurvivalBalance.defaults()
                        : survival,
                territory,
                this.enemies.equals(EnemyRuntime.alpha111Defaults()) ? EnemyRuntime.defaults()
                        : enemies,
                this.challenges.equals(ChallengeRuntime.alpha111Defaults())
                        ? ChallengeRuntime.defaults()
                        : challenges,
                this.seasons.equals(SeasonBalance.alpha111Defaults()) ? SeasonBalance.defaults()
                        : seasons,
                rewards,
                enemyScaling,
                mmrAdvanced,
                this.survivalAdvanced.equals(SurvivalAdvancedBalance.alpha288Defaults())
                        ? SurvivalAdvancedBalance.defaults()
                        : survivalAdvanced,
                encounters,
                agriculture,
                siege,
                balanceTelemetry,
                attributes,
                rest,
                stealth,
                batSupport
        );
    }

    /**
     * Never throws. Each failing field adds one dotted key, and an empty list means every section
     * passed. Keys appear in section order, and one section can add several. List.copyOf returns
     * an unmodifiable list, so callers cannot add to or clear the result.
     */
    public List<String> validationErrors() {
        List<String> errors = new ArrayList<>();
        // The range is 1 to CURRENT_SCHEMA inclusive, so 0 or 12 adds "schemaVersion". Migration
        // is not applied here, so an old version such as 3 passes this check.
        if (schemaVersion < 1 || schemaVersion > CURRENT_SCHEMA) {
            errors.add("schemaVersion");
        }
        // Each validate is private to its nested record but can be called here because nested
        // types share private access with the enclosing record. All of them append to the same
        // mutable list.
        spawnDirector.validate(errors);
        challengeWorldgen.validate(errors);
        mmr.validate(errors);
        survival.validate(errors);
        territory.validate(errors);
        enemies.validate(errors);
        challenges.validate(errors);
        seasons.validate(errors);
        rewards.validate(errors);
        enemyScaling.validate(errors);
        mmrAdvanced.validate(errors);
        survivalAdvanced.validate(errors);
        encounters.validate(errors);
        agriculture.validate(errors);
        siege.validate(errors);
        balanceTelemetry.validate(errors);
        attributes.validate(errors);
        rest.validate(errors);
        stealth.validate(errors);
        batSupport.validate(errors);
        return List.copyOf(errors);
    }

    /**
     * Spawn director tuning. Its validate checks every field on its own, so one bad config can
     * report several spawnDirector keys.
     */
    public record SpawnDirector(
            int nearbyMmrRadius,
            int worldReplacementPercent,
            int queueCapPerDimension,
            int lowRarityShift,
            int highRarityShift,
            int raidRarityShift,
            int structureRarityShift
    ) {
        public static SpawnDirector defaults() {
            return new SpawnDirector(64, 18, 256, -300, 350, 150, 100);
        }

        /**
         * Package-private and called only from migrateToCurrentBalance, to recognise an unedited
         * section that should become defaults().
         */
        static SpawnDirector alpha111Defaults() {
            return new SpawnDirector(64, 25, 256, -250, 500, 250, 150);
        }

        private void validate(List<String> errors) {
            if (this.nearbyMmrRadius < 8 || this.nearbyMmrRadius > 256) {
                errors.add("spawnDirector.nearbyMmrRadius");
            }
            if (this.worldReplacementPercent < 0 || this.worldReplacementPercent > 100) {
                errors.add("spawnDirector.worldReplacementPercent");
            }
            if (this.queueCapPerDimension < 16 || this.queueCapPerDimension > 4096) {
                errors.add("spawnDirector.queueCapPerDimension");
            }
            if (!validShift(this.lowRarityShift)) {
                errors.add("spawnDirector.lowRarityShift");
            }
            if (!validShift(this.highRarityShift)) {
                errors.add("spawnDirector.highRarityShift");
            }
            if (!validShift(this.raidRarityShift)) {
                errors.add("spawnDirector.raidRarityShift");
            }
            if (!validShift(this.structureRarityShift)) {
                errors.add("spawnDirector.structureRarityShift");
            }
        }

        /**
         * Inclusive symmetric bound used for all four shift fields. For example, -5000 and 5000
         * pass and 5001 fails. The defaults, -300 to 350, sit well inside it.
         */
        private static boolean validShift(int shift) {
            return shift >= -5000 && shift <= 5000;
        }
    }

    /**
     * Challenge placement limits, where the backlog cap must also be at least the per-tick
     * placement count.
     */
    public record ChallengeWorldgen(int backlogCapPerDimension, int placementsPerTick) {
        public static ChallengeWorldgen defaults() {
            return new ChallengeWorldgen(256, 8);
        }

        private void validate(List<String> errors) {
            if (this.placementsPerTick < 1 || this.placementsPerTick > 64) {
                errors.add("challengeWorldgen.placementsPerTick");
            }
            // For example, placementsPerTick 32 with backlog 20 adds only the backlog key.
            // placementsPerTick 100 with backlog 50 adds both keys, because 50 is also below 100.
            if (this.backlogCapPerDimension < 16 || this.backlogCapPerDimension > 8192
                    || this.backlogCapPerDimension < this.placementsPerTick) {
                errors.add("challengeWorldgen.backlogCapPerDimension");
            }
        }
    }

    /**
     * Elo and credit-cap tuning. The caps are nested: spawner per species ≤ per species ≤ per
     * window, and per area ≤ per window.
     */
    public record MmrBalance(
            int eloK,
            double eloDivisor,
            int pveAreaBlockSize,
            int maxCreditsPerWindow,
            int maxCreditsPerSpecies,
            int maxCreditsPerArea,
            int maxSpawnerCreditsPerSpecies,
            double assistMmrShare
    ) {
        public static MmrBalance defaults() {
            return new MmrBalance(32, 400.0D, 32, 30, 8, 12, 2, 0.25D);
        }

        /**
         * Differs from defaults() only in the window, species and area caps (20, 5, 6 against 30,
         * 8, 12). Migration uses it to detect an unedited section.
         */
        static MmrBalance alpha111Defaults() {
            return new MmrBalance(32, 400.0D, 32, 20, 5, 6, 2, 0.25D);
        }

        private void validate(List<String> errors) {
            if (eloK < 1 || eloK > 256) {
                errors.add("mmr.eloK");
            }
            // Double.isFinite is checked first so NaN and infinities are rejected explicitly,
            // before the 50 to 5000 range test.
            if (!Double.isFinite(eloDivisor) || eloDivisor < 50.0D || eloDivisor > 5000.0D) {
                errors.add("mmr.eloDivisor");
            }
            if (pveAreaBlockSize < 8 || pveAreaBlockSize > 512) {
                errors.add("mmr.pveAreaBlockSize");
            }
            if (maxCreditsPerWindow < 1 || maxCreditsPerWindow > 10000) {
                errors.add("mmr.maxCreditsPerWindow");
            }
            // The upper bound is another field, so one bad value can cascade. For example,
            // maxCreditsPerWindow 0 fails its own check, and species 8 and area 12 then exceed 0
            // and fail too.
            if (maxCreditsPerSpecies < 1 || maxCreditsPerSpecies > maxCreditsPerWindow) {
                errors.add("mmr.maxCreditsPerSpecies");
            }
            if (maxCreditsPerArea < 1 || maxCreditsPerArea > maxCreditsPerWindow) {
                errors.add("mmr.maxCreditsPerArea");
            }
            // Unlike the other caps, spawner credits may be 0. They may not exceed
            // maxCreditsPerSpecies; the defaults satisfy this with 2 ≤ 8 ≤ 30.
            if (maxSpawnerCreditsPerSpecies < 0 || maxSpawnerCreditsPerSpecies > maxCreditsPerSpecies) {
                errors.add("mmr.maxSpawnerCreditsPerSpecies");
            }
            // A fraction from 0.0 to 1.0 inclusive. The default 0.25 passes and 1.5 or NaN fails.
            if (!Double.isFinite(assistMmrShare) || assistMmrShare < 0.0D || assistMmrShare > 1.0D) {
                errors.add("mmr.assistMmrShare");
            }
        }
    }

    /**
     * Energy and thirst tuning. Migration recognises two earlier default sets for this section.
     */
    public record SurvivalBalance(
            int energyUpdateIntervalTicks,
            int sprintDrainPerUpdate,
            int recoveryPerUpdate,
            int waterBottleRestore,
            int thirstDrainUnitsPerPoint,
            int dehydrationDamageIntervalTicks
    ) {
        public static SurvivalBalance defaults() {
            return new SurvivalBalance(12, 1, 3, 9, 8500, 100);
        }

        static SurvivalBalance alpha288Defaults() {
            return new SurvivalBalance(6, 1, 2, 7, 6500, 100);
        }

        static SurvivalBalance alpha111Defaults() {
            return new SurvivalBalance(4, 1, 2, 6, 6000, 80);
        }

        private void validate(List<String> errors) {
            if (energyUpdateIntervalTicks < 1 || energyUpdateIntervalTicks > 100) {
                errors.add("survival.energyUpdateIntervalTicks");
            }
            if (sprintDrainPerUpdate < 1 || sprintDrainPerUpdate > 100) {
                errors.add("survival.sprintDrainPerUpdate");
            }
            if (recoveryPerUpdate < 1 || recoveryPerUpdate > 100) {
                errors.add("survival.recoveryPerUpdate");
            }
            if (waterBottleRestore < 0 || waterBottleRestore > 20) {
                errors.add("survival.waterBottleRestore");
            }
            // Thirst drain units per point must be 100 to 1_000_000. The default 8500 and both
            // alpha values (6500 and 6000) fall inside that range.
            if (thirstDrainUnitsPerPoint < 100 || thirstDrainUnitsPerPoint > 1_000_000) {
                errors.add("survival.thirstDrainUnitsPerPoint");
            }
            // The dehydration interval is 20 to 72_000 ticks, so the alpha111 value of 80 would
            // also pass.
            if (dehydrationDamageIntervalTicks < 20 || dehydrationDamageIntervalTicks > 72_000) {
                errors.add("survival.dehydrationDamageIntervalTicks");
            }
        }
    }

    /**
     * Three tick intervals that share one 1 to 72_000 range check.
     */
    public record TerritoryRuntime(
            int claimRefreshIntervalTicks,
            int siegeVisualRefreshIntervalTicks,
            int siegeSessionCleanupIntervalTicks
    ) {
        public static TerritoryRuntime defaults() {
            return new TerritoryRuntime(20, 20, 1_200);
        }

        private void validate(List<String> errors) {
            if (!validInterval(claimRefreshIntervalTicks)) {
                errors.add("territory.claimRefreshIntervalTicks");
            }
            if (!validInterval(siegeVisualRefreshIntervalTicks)) {
                errors.add("territory.siegeVisualRefreshIntervalTicks");
            }
            if (!validInterval(siegeSessionCleanupIntervalTicks)) {
                errors.add("territory.siegeSessionCleanupIntervalTicks");
            }
        }

        /**
         * Inclusive range shared by all three territory intervals; 0 and negative values fail.
         */
        private static boolean validInterval(int value) {
            return value >= 1 && value <= 72_000;
        }
    }

    /**
     * Enemy runtime settings. Migration replaces the section only when it still holds (10, 200).
     */
    public record EnemyRuntime(int legendaryBarRefreshIntervalTicks, int mountChancePerTenThousand) {
        public static EnemyRuntime defaults() {
            return new EnemyRuntime(10, 150);
        }

        static EnemyRuntime alpha111Defaults() {
            return new EnemyRuntime(10, 200);
        }

        private void validate(List<String> errors) {
            if (legendaryBarRefreshIntervalTicks < 1 || legendaryBarRefreshIntervalTicks > 1_200) {
                errors.add("enemies.legendaryBarRefreshIntervalTicks");
            }
            // Valid from 0 to 10_000 inclusive. The default is 150; the alpha value of 200 also
            // passes.
            if (mountChancePerTenThousand < 0 || mountChancePerTenThousand > 10_000) {
                errors.add("enemies.mountChancePerTenThousand");
            }
        }
    }

    /**
     * Wave challenge tuning. The wave and mob counts have the same narrow 2 to 8 range.
     */
    public record ChallengeRuntime(
            int maxWaves,
            int maxMobsPerWave,
            int baseRewardXp,
            int rewardXpPerWave,
            int cooldownTicks
    ) {
        public static ChallengeRuntime defaults() {
            return new ChallengeRuntime(4, 8, 12, 8, 4_800);
        }

        static ChallengeRuntime alpha111Defaults() {
            return new ChallengeRuntime(4, 8, 1, 2, 2_400);
        }

        private void validate(List<String> errors) {
            // Both counts must be 2 to 8. The defaults 4 and 8 put maxMobsPerWave at its upper
            // bound, so raising it fails.
            if (maxWaves < 2 || maxWaves > 8) {
                errors.add("challenges.maxWaves");
            }
            if (maxMobsPerWave < 2 || maxMobsPerWave > 8) {
                errors.add("challenges.maxMobsPerWave");
            }
            if (baseRewardXp < 0 || baseRewardXp > 10_000) {
                errors.add("challenges.baseRewardXp");
            }
            if (rewardXpPerWave < 0 || rewardXpPerWave > 1_000) {
                errors.add("challenges.rewardXpPerWave");
            }
            // Cooldown range 20 to 720_000 ticks. The default 4_800 is twice the alpha value of
            // 2_400.
            if (cooldownTicks < 20 || cooldownTicks > 720_000) {
                errors.add("challenges.cooldownTicks");
            }
        }
    }

    /**
     * Seasonal length, crop growth and temperature-offset tuning. The offset also takes part in
     * the root constructor's schema-5 rebuild.
     */
    public record SeasonBalance(
            int daysPerSeason,
            int summerCropGrowthPercent,
            int autumnCropGrowthPercent,
            int winterCropGrowthPercent,
            double maximumTemperatureOffset
    ) {
        /**
         * The four-argument form supplies offset 0.35, the same value defaults() uses, so it never
         * produces the 0.0 that the root constructor treats as absent.
         */
        public SeasonBalance(
                int daysPerSeason,
                int summerCropGrowthPercent,
                int autumnCropGrowthPercent,
                int winterCropGrowthPercent
        ) {
            this(daysPerSeason, summerCropGrowthPercent, autumnCropGrowthPercent, winterCropGrowthPercent, 0.35D);
        }

        public static SeasonBalance defaults() {
            return new SeasonBalance(24, 100, 95, 75, 0.35D);
        }

        /**
         * Matches defaults() except for autumn and winter growth (90 and 65 against 95 and 75).
         */
        static SeasonBalance alpha111Defaults() {
            return new SeasonBalance(24, 100, 90, 65, 0.35D);
        }

        private void validate(List<String> errors) {
            // Days per season must be 1 to 96 inclusive; the default is 24.
            if (daysPerSeason < 1 || daysPerSeason > 96) {
                errors.add("seasons.daysPerSeason");
            }
            if (!validGrowth(summerCropGrowthPercent)) {
                errors.add("seasons.summerCropGrowthPercent");
            }
            if (!validGrowth(autumnCropGrowthPercent)) {
                errors.add("seasons.autumnCropGrowthPercent");
            }
            if (!validGrowth(winterCropGrowthPercent)) {
                errors.add("seasons.winterCropGrowthPercent");
            }
            // The offset must be finite and 0.05 to 1.0. A 0.0 that escaped the pre-6 rebuild, at
            // schema 6 or later, is reported here.
            if (!Double.isFinite(maximumTemperatureOffset)
                    || maximumTemperatureOffset < 0.05D || maximumTemperatureOffset > 1.0D) {
                errors.add("seasons.maximumTemperatureOffset");
            }
        }

        /**
         * Growth percent is 10 to 100 inclusive, so no season can exceed 100. The summer default
         * already sits at that ceiling.
         */
        private static boolean validGrowth(int percent) {
            return percent >= 10 && percent <= 100;
        }
    }

    /**
     * Rarity weights plus four percentage multipliers. The weights must add up to exactly 10_000.
     */
    public record RewardBalance(
            int commonWeight,
            int uncommonWeight,
            int rareWeight,
            int mythicWeight,
            int legendaryWeight,
            int equipmentDropPercent,
            int globalDropPercent,
            int regionalBossXpPercent,
            int regionalBossTrophyPercent
    ) {
        public static RewardBalance defaults() {
            return new RewardBalance(7_400, 1_800, 600, 150, 50, 100, 100, 100, 100);
        }

        private void validate(List<String> errors) {
            // The sum is widened to long so large weights cannot wrap around int. For example, two
            // weights of 2_000_000_000 would overflow an int but not a long. Defaults: 7_400 +
            // 1_800 + 600 + 150 + 50 = 10_000.
            long total = (long) commonWeight + uncommonWeight + rareWeight + mythicWeight + legendaryWeight;
            // One shared key covers all five weights. A negative weight or any total other than
            // 10_000 adds only "rewards.rarityWeights".
            if (commonWeight < 0 || uncommonWeight < 0 || rareWeight < 0 || mythicWeight < 0
                    || legendaryWeight < 0 || total != 10_000L) {
                errors.add("rewards.rarityWeights");
            }
            // The four percentages use validPercent, which allows 0 to 500; the defaults are all
            // 100.
            if (!validPercent(equipmentDropPercent)) {
                errors.add("rewards.equipmentDropPercent");
            }
            if (!validPercent(globalDropPercent)) {
                errors.add("rewards.globalDropPercent");
            }
            if (!validPercent(regionalBossXpPercent)) {
                errors.add("rewards.regionalBossXpPercent");
            }
            if (!validPercent(regionalBossTrophyPercent)) {
                errors.add("rewards.regionalBossTrophyPercent");
            }
        }
    }

    /**
     * Attribute budget for each rarity tier, read through budget() by ordinal and validated as a
     * non-decreasing sequence.
     */
    public record EnemyScalingBalance(
            int commonAttributeBudget,
            int uncommonAttributeBudget,
            int rareAttributeBudget,
            int mythicAttributeBudget,
            int legendaryAttributeBudget
    ) {
        public static EnemyScalingBalance defaults() {
            return new EnemyScalingBalance(3, 5, 7, 10, 14);
        }

        /**
         * Maps ordinals 0 to 4 to the five fields in declaration order, so budget(3) on the
         * defaults returns 10. Any other ordinal, including negative ones, throws
         * IllegalArgumentException.
         */
        public int budget(int rarityOrdinal) {
            return switch (rarityOrdinal) {
                case 0 -> commonAttributeBudget;
                case 1 -> uncommonAttributeBudget;
                case 2 -> rareAttributeBudget;
                case 3 -> mythicAttributeBudget;
                case 4 -> legendaryAttributeBudget;
                default -> throw new IllegalArgumentException("Unknown rarity ordinal");
            };
        }

        /**
         * Each budget must be 0 to 20 and no smaller than the one before. At index 0 the
         * short-circuit on index > 0 skips the comparison. The loop stops at the first failure, so
         * at most one key is added. For example, (3, 5, 4, 10, 14) fails at index 2.
         */
        private void validate(List<String> errors) {
            int[] values = {
                    commonAttributeBudget, uncommonAttributeBudget, rareAttributeBudget,
                    mythicAttributeBudget, legendaryAttributeBudget
            };
            for (int index = 0; index < values.length; index++) {
                if (values[index] < 0 || values[index] > 20
                        || index > 0 && values[index] < values[index - 1]) {
                    errors.add("enemyScaling.attributeBudgets");
                    break;
                }
            }
        }
    }

    /**
     * Time windows and assist thresholds for MMR credit. The area window is bounded by the credit
     * window.
     */
    public record MmrAdvancedBalance(
            int creditWindowSeconds,
            int areaWindowSeconds,
            int combatTagSeconds,
            double assistMinDamage,
            double assistMinShare,
            int maxAssistsPerDefeat,
            int recentTeamBlockMinutes
    ) {
        public static MmrAdvancedBalance defaults() {
            // 24 * 60 gives 1440 minutes, well under the 43_200 ceiling checked below.
            return new MmrAdvancedBalance(600, 300, 15, 4.0D, 0.20D, 3, 24 * 60);
        }

        private void validate(List<String> errors) {
            if (creditWindowSeconds < 10 || creditWindowSeconds > 86_400) {
                errors.add("mmrAdvanced.creditWindowSeconds");
            }
            // The area window must be at least 10 and at most creditWindowSeconds; the defaults
            // satisfy this with 300 ≤ 600. Shrinking the credit window to 200 flags the area
            // window.
            if (areaWindowSeconds < 10 || areaWindowSeconds > creditWindowSeconds) {
                errors.add("mmrAdvanced.areaWindowSeconds");
            }
            if (combatTagSeconds < 1 || combatTagSeconds > 600) {
                errors.add("mmrAdvanced.combatTagSeconds");
            }
            if (!Double.isFinite(assistMinDamage) || assistMinDamage < 0.1D || assistMinDamage > 1_000.0D) {
                errors.add("mmrAdvanced.assistMinDamage");
            }
            // Assist damage must be finite and 0.1 to 1000, and the share finite and 0.01 to 1.0.
            // NaN fails both checks.
            if (!Double.isFinite(assistMinShare) || assistMinShare < 0.01D || assistMinShare > 1.0D) {
                errors.add("mmrAdvanced.assistMinShare");
            }
            // Zero assists is allowed, which is the lower end of the 0 to 32 range.
            if (maxAssistsPerDefeat < 0 || maxAssistsPerDefeat > 32) {
                errors.add("mmrAdvanced.maxAssistsPerDefeat");
            }
            if (recentTeamBlockMinutes < 0 || recentTeamBlockMinutes > 43_200) {
                errors.add("mmrAdvanced.recentTeamBlockMinutes");
            }
        }
    }

    /**
     * Additional thirst restores and thresholds. Migration recognises one earlier default set for
     * this section.
     */
    public record SurvivalAdvancedBalance(
            int potionRestore,
            int honeyBottleRestore,
            int milkBucketRestore,
            int minimumThirstToSprint,
            int minimumThirstForRegeneration,
            int energyExhaustionRecoveryThreshold,
            double hungerExhaustionPerRecoveredEnergy
    ) {
        public static SurvivalAdvancedBalance defaults() {
            return new SurvivalAdvancedBalance(2, 3, 4, 5, 10, 15, 0.005D);
        }

        /**
         * Differs from defaults() in the sprint and regeneration thirst minimums (7 and 14 against
         * 5 and 10) and in the exhaustion rate (0.020 against 0.005).
         */
        static SurvivalAdvancedBalance alpha288Defaults() {
            return new SurvivalAdvancedBalance(2, 3, 4, 7, 14, 15, 0.020D);
        }

        /**
         * Restore amounts and thirst minimums share a 0 to 20 range. The energy threshold is 1 to
         * 100, and the exhaustion rate must be a finite fraction from 0 to 1.
         */
        private void validate(List<String> errors) {
            if (!between(potionRestore, 0, 20)) {
                errors.add("survivalAdvanced.potionRestore");
            }
            if (!between(honeyBottleRestore, 0, 20)) {
                errors.add("survivalAdvanced.honeyBottleRestore");
            }
            if (!between(milkBucketRestore, 0, 20)) {
                errors.add("survivalAdvanced.milkBucketRestore");
            }
            if (!between(minimumThirstToSprint, 0, 20)) {
                errors.add("survivalAdvanced.minimumThirstToSprint");
            }
            if (!between(minimumThirstForRegeneration, 0, 20)) {
                errors.add("survivalAdvanced.minimumThirstForRegeneration");
            }
            if (!between(energyExhaustionRecoveryThreshold, 1, 100)) {
                errors.add("survivalAdvanced.energyExhaustionRecoveryThreshold");
            }
            if (!Double.isFinite(hungerExhaustionPerRecoveredEnergy)
                    || hungerExhaustionPerRecoveredEnergy < 0.0D
                    || hungerExhaustionPerRecoveredEnergy > 1.0D) {
                errors.add("survivalAdvanced.hungerExhaustionPerRecoveredEnergy");
            }
        }
    }

    /**
     * Encounter chances per ten thousand and minimum tick spacing.
     */
    public record EncounterBalance(
            int specialEncounterChancePerTenThousand,
            int regionalBossChancePerTenThousand,
            int minimumTicksBetweenSpecialEncounters,
            int minimumTicksBetweenRegionalBosses
    ) {
        public static EncounterBalance defaults() {
            // Both chances are at the top of the 0 to 10_000 range and both spacings are at their
            // lower bound of 0.
            return new EncounterBalance(10_000, 10_000, 0, 0);
        }

        private void validate(List<String> errors) {
            if (!between(specialEncounterChancePerTenThousand, 0, 10_000)) {
                errors.add("encounters.specialEncounterChancePerTenThousand");
            }
            if (!between(regionalBossChancePerTenThousand, 0, 10_000)) {
                errors.add("encounters.regionalBossChancePerTenThousand");
            }
            if (!between(minimumTicksBetweenSpecialEncounters, 0, 720_000)) {
                errors.add("encounters.minimumTicksBetweenSpecialEncounters");
            }
            // The regional boss spacing allows up to 7_200_000 ticks, ten times the 720_000 limit
            // for special encounters.
            if (!between(minimumTicksBetweenRegionalBosses, 0, 7_200_000)) {
                errors.add("encounters.minimumTicksBetweenRegionalBosses");
            }
        }
    }

    /**
     * Agriculture score weights and quality and yield thresholds. The two bonus thresholds are
     * checked against each other.
     */
    public record AgricultureBalance(
            int fertilityPoints,
            int rotationPoints,
            int favoredSeasonPoints,
            int favoredBiomePoints,
            int greenhousePoints,
            int highQualityThreshold,
            int firstBonusYieldThreshold,
            int secondBonusYieldThreshold,
            int maximumGrowthBonusPercent
    ) {
        public static AgricultureBalance defaults() {
            return new AgricultureBalance(10, 20, 15, 10, 15, 45, 25, 55, 35);
        }

        /**
         * The five score weights must each be 0 to 100. They share one key, and the loop stops at
         * the first bad weight, so the key is added once.
         */
        private void validate(List<String> errors) {
            int[] weights = {
                    fertilityPoints, rotationPoints, favoredSeasonPoints,
                    favoredBiomePoints, greenhousePoints
            };
            for (int weight : weights) {
                if (!between(weight, 0, 100)) {
                    errors.add("agriculture.scoreWeights");
                    break;
                }
            }
            // The high-quality threshold is checked on its own against 1 to 1_000, with no link to
            // the bonus thresholds.
            if (!between(highQualityThreshold, 1, 1_000)) {
                errors.add("agriculture.highQualityThreshold");
            }
            // The two thresholds check each other. The first must be 1 up to the second, and the
            // second must be from the first up to 1_000. For example, first 60 with second 55 adds
            // both keys, while the defaults 25 and 55 pass.
            if (!between(firstBonusYieldThreshold, 1, secondBonusYieldThreshold)) {
                errors.add("agriculture.firstBonusYieldThreshold");
            }
            if (!between(secondBonusYieldThreshold, firstBonusYieldThreshold, 1_000)) {
                errors.add("agriculture.secondBonusYieldThreshold");
            }
            if (!between(maximumGrowthBonusPercent, 0, 100)) {
                errors.add("agriculture.maximumGrowthBonusPercent");
            }
        }
    }

    /**
     * Siege repair, session and prepaid-maintenance durations, each with its own inclusive range
     * starting at 1.
     */
    public record SiegeBalance(
            int ordinaryStructureRepairMinutes,
            int beaconRepairMinutes,
            int siegeSessionMinutes,
            int maximumPrepaidMaintenanceHours
    ) {
        public static SiegeBalance defaults() {
            return new SiegeBalance(10, 60, 10, 72);
        }

        /**
         * Repair times are 1 to 10_080 minutes, a session is 1 to 1_440 minutes, and prepaid
         * maintenance is 1 to 8_760 hours.
         */
        private void validate(List<String> errors) {
            if (!between(ordinaryStructureRepairMinutes, 1, 10_080)) {
                errors.add("siege.ordinaryStructureRepairMinutes");
            }
            if (!between(beaconRepairMinutes, 1, 10_080)) {
                errors.add("siege.beaconRepairMinutes");
            }
            if (!between(siegeSessionMinutes, 1, 1_440)) {
                errors.add("siege.siegeSessionMinutes");
            }
            if (!between(maximumPrepaidMaintenanceHours, 1, 8_760)) {
                errors.add("siege.maximumPrepaidMaintenanceHours");
            }
        }
    }

    /**
     * Telemetry snapshot settings. The enabled flag is not range-checked.
     */
    public record BalanceTelemetry(
            boolean enabled,
            int snapshotIntervalSeconds,
            int earlyGameMaxHours,
            int midGameMaxHours,
            int retentionDays
    ) {
        public static BalanceTelemetry defaults() {
            return new BalanceTelemetry(true, 300, 8, 40, 90);
        }

        private void validate(List<String> errors) {
            if (!between(snapshotIntervalSeconds, 30, 3_600)) {
                errors.add("balanceTelemetry.snapshotIntervalSeconds");
            }
            if (!between(earlyGameMaxHours, 1, 1_000)) {
                errors.add("balanceTelemetry.earlyGameMaxHours");
            }
            // Mid-game hours must be at least early-game hours plus one. With the defaults 8 and
            // 40 this means 40 ≥ 9. Early 50 with mid 40 flags only the mid key.
            if (!between(midGameMaxHours, earlyGameMaxHours + 1, 10_000)) {
                errors.add("balanceTelemetry.midGameMaxHours");
            }
            if (!between(retentionDays, 1, 3_650)) {
                errors.add("balanceTelemetry.retentionDays");
            }
        }
    }

    /**
     * Per-point attribute effects, mostly doubles with individual ceilings, plus one integer
     * percentage.
     */
    public record AttributeBalance(
            double damagePerStrength,
            double healthPerVitality,
            double attackSpeedPerDexterity,
            double movementPercentPerAgility,
            double resistancePerWillpower,
            double experiencePercentPerIntelligence,
            double luckPerLuck,
            double blockBreakSpeedPercentPerStrength,
            double blockInteractionRangePerDexterity,
            int thirstSavingPercentPerVitality
    ) {
        public static AttributeBalance defaults() {
            return new AttributeBalance(0.015D, 1.5D, 0.0075D, 0.75D, 1.0D,
                    1.0D, 0.25D, 1.5D, 0.025D, 1);
        }

        /**
         * Every double must be finite and within [0, its ceiling], for example attack speed up to
         * 0.25. Thirst saving is an integer from 0 to 4.
         */
        private void validate(List<String> errors) {
            if (!finiteBetween(damagePerStrength, 0.0D, 2.0D)) {
                errors.add("attributes.damagePerStrength");
            }
            if (!finiteBetween(healthPerVitality, 0.0D, 10.0D)) {
                errors.add("attributes.healthPerVitality");
            }
            if (!finiteBetween(attackSpeedPerDexterity, 0.0D, 0.25D)) {
                errors.add("attributes.attackSpeedPerDexterity");
            }
            if (!finiteBetween(movementPercentPerAgility, 0.0D, 3.0D)) {
                errors.add("attributes.movementPercentPerAgility");
            }
            if (!finiteBetween(resistancePerWillpower, 0.0D, 5.0D)) {
                errors.add("attributes.resistancePerWillpower");
            }
            if (!finiteBetween(experiencePercentPerIntelligence, 0.0D, 5.0D)) {
                errors.add("attributes.experiencePercentPerIntelligence");
            }
            if (!finiteBetween(luckPerLuck, 0.0D, 2.0D)) {
                errors.add("attributes.luckPerLuck");
            }
            if (!finiteBetween(blockBreakSpeedPercentPerStrength, 0.0D, 5.0D)) {
                errors.add("attributes.blockBreakSpeedPercentPerStrength");
            }
            if (!finiteBetween(blockInteractionRangePerDexterity, 0.0D, 0.10D)) {
                errors.add("attributes.blockInteractionRangePerDexterity");
            }
            if (!between(thirstSavingPercentPerVitality, 0, 4)) {
                errors.add("attributes.thirstSavingPercentPerVitality");
            }
        }
    }

    /**
     * Rest tuning. The four energy percentages must rise from camp to bed and from exposed to
     * sheltered.
     */
    public record RestBalance(
            int earliestNightSkipTick,
            int campDurationTicks,
            int campfireRadius,
            int threatRadius,
            int minimumFoodLevel,
            int minimumThirstLevel,
            int exposedCampEnergyPercent,
            int shelteredCampEnergyPercent,
            int exposedBedEnergyPercent,
            int shelteredBedEnergyPercent,
            int campThirstDrainUnits,
            double campFoodExhaustion
    ) {
        public static RestBalance defaults() {
            return new RestBalance(15_000, 100, 6, 12, 6, 4, 20,
                    35, 70, 100, 325, 1.0D);
        }

        private void validate(List<String> errors) {
            // Valid from 12_542 to 23_999 inclusive; the default is 15_000.
            if (!between(earliestNightSkipTick, 12_542, 23_999)) {
                errors.add("rest.earliestNightSkipTick");
            }
            if (!between(campDurationTicks, 40, 1_200)) {
                errors.add("rest.campDurationTicks");
            }
            if (!between(campfireRadius, 2, 16)) {
                errors.add("rest.campfireRadius");
            }
            if (!between(threatRadius, 4, 32)) {
                errors.add("rest.threatRadius");
            }
            if (!between(minimumFoodLevel, 0, 20)) {
                errors.add("rest.minimumFoodLevel");
            }
            if (!between(minimumThirstLevel, 0, 20)) {
                errors.add("rest.minimumThirstLevel");
            }
            // The percentages form a chain: exposedCamp ≤ shelteredCamp ≤ exposedBed ≤
            // shelteredBed ≤ 100, which the defaults meet with 20 ≤ 35 ≤ 70 ≤ 100. Raising
            // exposedCamp to 40 flags only shelteredCamp, because each check compares one
            // neighbour.
            if (!between(exposedCampEnergyPercent, 0, 100)) {
                errors.add("rest.exposedCampEnergyPercent");
            }
            if (!between(shelteredCampEnergyPercent, exposedCampEnergyPercent, 100)) {
                errors.add("rest.shelteredCampEnergyPercent");
            }
            if (!between(exposedBedEnergyPercent, shelteredCampEnergyPercent, 100)) {
                errors.add("rest.exposedBedEnergyPercent");
            }
            if (!between(shelteredBedEnergyPercent, exposedBedEnergyPercent, 100)) {
                errors.add("rest.shelteredBedEnergyPercent");
            }
            // Camp thirst drain may be 0 to 100_000 units. Food exhaustion must be finite and 0 to
            // 20.
            if (!between(campThirstDrainUnits, 0, 100_000)) {
                errors.add("rest.campThirstDrainUnits");
            }
            if (!finiteBetween(campFoodExhaustion, 0.0D, 20.0D)) {
                errors.add("rest.campFoodExhaustion");
            }
        }
    }

    /**
     * Stealth update rate, sense ranges, escalation thresholds and alert tuning.
     */
    public record StealthBalance(
            int updateIntervalTicks,
            int baseVisualRange,
            int baseHearingRange,
            int suspicionThreshold,
            int investigationThreshold,
            int detectionThreshold,
            int decayPerSecond,
            int ambushBonusPercent,
            int ambushCooldownTicks,
            int alertRadius,
            int alertSuspicion,
            int maxMobsPerPlayer
    ) {
        public static StealthBalance defaults() {
            return new StealthBalance(4, 24, 14, 25, 55, 100, 12,
                    35, 60, 10, 30, 64);
        }

        private void validate(List<String> errors) {
            if (!between(updateIntervalTicks, 1, 20)) {
                errors.add("stealth.updateIntervalTicks");
            }
            if (!between(baseVisualRange, 8, 64)) {
                errors.add("stealth.baseVisualRange");
            }
            if (!between(baseHearingRange, 4, 48)) {
                errors.add("stealth.baseHearingRange");
            }
            // The thresholds must strictly increase. Suspicion is 1 to 99, investigation is above
            // suspicion and at most 99, and detection is above investigation and at most 1_000.
            // The defaults 25, 55 and 100 satisfy this.
            if (!between(suspicionThreshold, 1, 99)) {
                errors.add("stealth.suspicionThreshold");
            }
            if (!between(investigationThreshold, suspicionThreshold + 1, 99)) {
                errors.add("stealth.investigationThreshold");
            }
            if (!between(detectionThreshold, investigationThreshold + 1, 1_000)) {
                errors.add("stealth.detectionThreshold");
            }
            // Decay per second and alert suspicion are both capped at detectionThreshold. The
            // defaults 12 and 30 are well below 100, and a detection threshold that is too low can
            // make them fail too.
            if (!between(decayPerSecond, 1, detectionThreshold)) {
                errors.add("stealth.decayPerSecond");
            }
            if (!between(ambushBonusPercent, 0, 100)) {
                errors.add("stealth.ambushBonusPercent");
            }
            if (!between(ambushCooldownTicks, 1, 1_200)) {
                errors.add("stealth.ambushCooldownTicks");
            }
            if (!between(alertRadius, 2, 32)) {
                errors.add("stealth.alertRadius");
            }
            if (!between(alertSuspicion, 0, detectionThreshold)) {
                errors.add("stealth.alertSuspicion");
            }
            if (!between(maxMobsPerPlayer, 8, 256)) {
                errors.add("stealth.maxMobsPerPlayer");
            }
        }
    }

    /**
     * Bat support pulse settings. The enabled flag is not range-checked.
     */
    public record BatSupportBalance(
            boolean enabled,
            int pulseIntervalTicks,
            int radius,
            int maxHostilesPerPulse,
            int effectDurationTicks,
            int maxBatsProcessedPerSecond
    ) {
        public static BatSupportBalance defaults() {
            return new BatSupportBalance(true, 80, 12, 6, 120, 32);
        }

        /**
         * The pulse interval and effect duration share a 20 to 1_200 range; the defaults are 80
         * and 120.
         */
        private void validate(List<String> errors) {
            if (!between(pulseIntervalTicks, 20, 1_200)) {
                errors.add("batSupport.pulseIntervalTicks");
            }
            if (!between(radius, 4, 32)) {
                errors.add("batSupport.radius");
            }
            if (!between(maxHostilesPerPulse, 1, 32)) {
                errors.add("batSupport.maxHostilesPerPulse");
            }
            if (!between(effectDurationTicks, 20, 1_200)) {
                errors.add("batSupport.effectDurationTicks");
            }
            if (!between(maxBatsProcessedPerSecond, 1, 256)) {
                errors.add("batSupport.maxBatsProcessedPerSecond");
            }
        }
    }

    /**
     * Allows 0 to 500 inclusive and is used only by RewardBalance's four percentages, so a
     * multiplier of up to five times 100 is accepted.
     */
    private static boolean validPercent(int value) {
        return value >= 0 && value <= 500;
    }

    /**
     * Returns false for NaN or either infinity before comparing. Both bounds are inclusive, so
     * finiteBetween(0.0, 0.0, 2.0) is true.
     */
    private static boolean finiteBetween(double value, double minimum, double maximum) {
        return Double.isFinite(value) && value >= minimum && value <= maximum;
    }

    /**
     * Both bounds are inclusive. When minimum is greater than maximum no value passes, which is
     * how cross-field checks such as between(first, 1, second) fail when second is below 1.
     */
    private static boolean between(int value, int minimum, int maximum) {
        return value >= minimum && value <= maximum;
    }
}
