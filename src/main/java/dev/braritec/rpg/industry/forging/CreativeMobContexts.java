/*
 * Manages mobs that a creative-mode player spawns from egg catalog entries for testing. Such mobs
 * carry tags: an owner UUID, an optional owned flag and an optional wall-clock expiry, and other
 * systems read these tags to exclude the mobs from progress, check their owner and discard them
 * once expired. place runs a long chain of guard checks, then builds, marks and configures the mob
 * before adding it to the world, and discards it on any later failure. Ecos boss tests also write
 * a site record into EcosState, which site, bounds, siteInteraction and finishSite read back and
 * clear.
 */
package dev.braritec.rpg.industry.forging;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.creature.bestiary.BestiaryConstruct;
import dev.braritec.rpg.creature.bestiary.BestiaryKind;
import dev.braritec.rpg.creature.bestiary.BestiaryMonster;
import dev.braritec.rpg.creature.bestiary.CanonicalJockeys;
import dev.braritec.rpg.creature.bestiary.CanonicalProfiles;
import dev.braritec.rpg.creature.bestiary.CanonicalSummons;
import dev.braritec.rpg.creature.bestiary.CanonicalTestBoss;
import dev.braritec.rpg.endgame.ecos.EcosCatalog;
import dev.braritec.rpg.enemy.EnemyRuntime;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.TroopBudget;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.drake.DrakeConfig;
import dev.braritec.rpg.industry.spell.BoneGuardian;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.spawn.ArmorSpawnConfig;
import dev.braritec.rpg.spawn.ArmorSpawnDirector;
import dev.braritec.rpg.spawn.ArmorSpawnRules;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CreativeMobContexts {
    /**
     * OWNER and EXPIRY are prefixes followed by a UUID string or an epoch-millisecond value; OWNED
     * is a bare flag tag with no payload.
     */
    private static final String OWNER = "forest_test_owner:", OWNED = "forest_test_owned", EXPIRY = "forest_test_until:";
    /**
     * A null entity yields false, so callers may pass a missing attacker or projectile directly.
     */
    public static boolean test(Entity e) { return e != null && e.entityTags().contains("forest_creative_mob"); }
    /**
     * Either the causing entity or the direct one, such as a projectile, is enough; unlike the
     * check below, this overload does not guard against a null source.
     */
    public static boolean test(DamageSource source) { return test(source.getEntity()) || test(source.getDirectEntity()); }
    /**
     * Progress is withheld for marked mobs, bound summons and mobs whose canonical profile
     * disallows progress.
     */
    public static boolean progressExcluded(Entity entity) {
        return test(entity) || CanonicalSummons.bound(entity) || CanonicalProfiles.noProgress(entity);
    }
    public static boolean progressExcluded(DamageSource source) {
        return source != null && (progressExcluded(source.getEntity()) || progressExcluded(source.getDirectEntity()));
    }
    /**
     * Unmarked entities return null even if they carry an owner tag; the first owner tag that
     * parses as a UUID wins, and malformed ones are skipped.
     */
    public static java.util.UUID owner(Entity e) {
        if (!test(e)) return null;
        for (String tag : e.entityTags()) if (tag.startsWith(OWNER)) try { return java.util.UUID.fromString(tag.substring(OWNER.length())); } catch (IllegalArgumentException ignored) {}
        return null;
    }
    public static boolean owned(Entity e) { return test(e) && e.entityTags().contains(OWNED); }
    /**
     * The owner counts only while online, in creative mode, alive, not spectating and in this same
     * level; client-side entities always return false.
     */
    public static boolean validOwner(Entity e) {
        if (!(e.level() instanceof ServerLevel l)) return false;
        java.util.UUID id = owner(e);
        ServerPlayer p = id == null ? null : l.getServer().getPlayerList().getPlayer(id);
        return p != null && p.isCreative() && p.isAlive() && !p.isSpectator() && p.level() == l;
    }
    /**
     * ArmorSpawnDirector.test runs before the owner tags are added; persistence stops natural
     * despawning, and no expiry is set here, so placed mobs stay until removed by other means.
     */
    public static void mark(Mob mob, ServerPlayer player, boolean owned) {
        ArmorSpawnDirector.test(mob);
        mob.addTag(OWNER + player.getUUID());
        if (owned) mob.addTag(OWNED);
        mob.setPersistenceRequired();
    }
    /**
     * Only the owner is copied, never the OWNED flag, and every inherited child gets a 600-tick
     * lifetime, which is 30000 ms.
     */
    public static void inherit(Mob child, Entity parent) {
        // The canonical no-progress mark and a summon binding pass on first, as progressExcluded
        // reads all three.
        CanonicalProfiles.inheritExclusion(child, parent); CanonicalSummons.inherit(child, parent);
        if (!test(parent)) return;
        ArmorSpawnDirector.test(child);
        java.util.UUID owner = owner(parent);
        if (owner != null) child.addTag(OWNER + owner);
        temporary(child, 600);
    }
    /**
     * Ticks are clamped to 1..12000 and converted at 50 ms each, so the expiry lies at most 600000
     * ms ahead; for 600 ticks the stored value is now plus 30000. It is wall-clock time, so it
     * keeps running while the server is paused.
     */
    public static void temporary(Mob mob, int ticks) {
        mob.addTag(EXPIRY + (System.currentTimeMillis() + Math.clamp(ticks, 1, 12000) * 50L));
    }
    /**
     * Decides whether an entity created by a parent mob may be kept. Bound-summon parents always
     * refuse, unmarked parents always allow without tagging anything, and a marked parent with no
     * readable owner refuses.
     */
    public static boolean descendant(ServerLevel level, Entity created, Mob parent) {
        if (CanonicalSummons.bound(parent)) return false;
        if (!test(parent)) return true;
        java.util.UUID author = owner(parent);
        if (author == null) return false;
        // limit(5) is enough to detect more than four bodies without walking a longer passenger
        // chain.
        List<Mob> bodies = created.getSelfAndPassengers().filter(Mob.class::isInstance).map(Mob.class::cast).limit(5).toList();
        if (bodies.isEmpty() || bodies.size() > 4) return false;
        // The cap is the per-dimension spawn queue cap, but never more than 64. For example, 30
        // owned mobs within 32 blocks plus 3 new bodies gives 33, which passes.
        int cap = Math.min(64, EnemyRuntime.config(level.getServer()).spawnDirector().queueCapPerDimension());
        if (level.getEntitiesOfClass(Mob.class, parent.getBoundingBox().inflate(32), m -> test(m) && author.equals(owner(m))).size() + bodies.size() > cap) return false;
        // Every body is validated before any is tagged, so a refusal leaves no body partly marked.
        for (Mob body : bodies) if (!level.hasChunkAt(body.blockPosition()) || !CreatureAccess.allows(level, body.blockPosition(), author)) return false;
        for (Mob body : bodies) {
            inherit(body, parent);
            body.setCanPickUpLoot(false);
            for (EquipmentSlot slot : EquipmentSlot.values()) body.setDropChance(slot, 0);
        }
        return true;
    }
    /**
     * Only marked or no-progress mobs are considered. A bone-guardian tag on a mob that is not a
     * BoneGuardian removes it at once; otherwise only the first expiry tag decides, and an
     * unparsable value counts as expired.
     */
    public static void expire(Mob mob) {
        if (!test(mob) && !CanonicalProfiles.noProgress(mob)) return;
        if (mob.entityTags().contains("forest_test_bone_guardian") && !(mob instanceof BoneGuardian)) {
            mob.discard();
            return;
        }
        for (String tag : mob.entityTags()) if (tag.startsWith(EXPIRY)) {
            try {
                if (System.currentTimeMillis() >= Long.parseLong(tag.substring(EXPIRY.length()))) mob.discard();
            } catch (NumberFormatException invalid) { mob.discard(); }
            return;
        }
    }
    /**
     * Always returns false, so callers can report the reason and fail in one statement.
     */
    private static boolean deny(ServerPlayer p, String reason) { p.sendOverlayMessage(MobEggCatalog.text(reason)); return false; }
    /**
     * All of these must hold: chunk loaded, inside the world border, interaction allowed,
     * fortification hooks ready and permitting a build, and creature access granted to the player.
     * If the hooks are not ready, every position is refused.
     */
    public static boolean permitted(ServerPlayer p, BlockPos pos) {
        return p.level().hasChunkAt(pos) && p.level().getWorldBorder().isWithinBounds(pos) && p.level().mayInteract(p, pos)
                && FortificationHooks.ready() && FortificationHooks.get().build(p, pos)
                && CreatureAccess.allows(p.level(), pos, p.getUUID());
    }
    /**
     * Scans a 13 by 13 footprint from one below center up to height minus one above it; height 4
     * covers 13*13*5 = 845 positions. The floor layer must have sturdy tops, and higher layers
     * must be free of collision, except that with fixtures the center layer may hold the three
     * listed ecos blocks.
     */
    public static boolean arena(ServerPlayer p, BlockPos center, int height, boolean fixtures) {
        for (BlockPos point : BlockPos.betweenClosed(center.offset(-6, -1, -6), center.offset(6, height - 1, 6))) {
            if (!permitted(p, point)) return false;
            BlockState state = p.level().getBlockState(point);
            if (point.getY() < center.getY()) {
                if (!state.isFaceSturdy(p.level(), point, Direction.UP)) return false;
            } else if (!state.getCollisionShape(p.level(), point).isEmpty()
                    && (!fixtures || point.getY() != center.getY()
                    || (!state.is(EcosCatalog.block("impact_pillar")) && !state.is(EcosCatalog.block("loom_anchor")) && !state.is(EcosCatalog.block("loom_router"))))) return false;
        }
        return true;
    }
    /**
     * Returns true only when a mob was created; every refusal shows an overlay message. The checks
     * before creation ensure no entity exists yet when they fail, while regional bosses and bone
     * guardians hand off to their own spawners.
     */
    public static boolean place(ServerPlayer player, BlockPos pos, MobEggCatalog.Entry entry) {
        if (!player.isCreative() || player.isSpectator() || !player.isAlive()) return deny(player, "mode");
        if (!ArtifactRuntime.context(player) || TutorialService.borrowed(player) || AccountRuntime.blocked(player) || EconomyJournal.locked(player)) return deny(player, "context");
        // A squared distance of 64 means the block center must be within 8 blocks of the player.
        if (!permitted(player, pos) || player.distanceToSqr(Vec3.atCenterOf(pos)) > 64) return deny(player, "permission");
        ServerLevel level = player.level();
        // The budget counts only this player's marked mobs within 32 blocks of the target, using
        // the same cap of at most 64 as descendant.
        if (level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(32), m -> test(m) && player.getUUID().equals(owner(m))).size()
                >= Math.min(64, EnemyRuntime.config(level.getServer()).spawnDirector().queueCapPerDimension())) return deny(player, "budget");
        if (!entry.variant().isEmpty() && ArmorSpawnConfig.get(level.getServer()).isEmpty()) return deny(player, "configuration");
        if (entry.context() == MobEggCatalog.Context.DRAKE
                && DrakeConfig.get(level.getServer()).filter(DrakeConfig::enabled).isEmpty()) return deny(player, "configuration");
        if (entry.context() == MobEggCatalog.Context.WATER && !level.getFluidState(pos).is(FluidTags.WATER)) return deny(player, "water");
        // Peaceful difficulty refuses monsters, both boss kinds and any armor variant, even if
        // their category is not MONSTER.
        if (level.getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL && (entry.type().getCategory() == MobCategory.MONSTER
                || entry.context() == MobEggCatalog.Context.REGIONAL_BOSS
                || entry.context() == MobEggCatalog.Context.ECOS_BOSS
                || !entry.variant().isEmpty())) return deny(player, "difficulty");
        // Regional boss entries may name a profile that CanonicalProfiles does not know; every
        // other named profile must resolve and match the entry's entity.
        CanonicalProfiles.Definition canonical = entry.profile().isEmpty() ? null : CanonicalProfiles.get(entry.profile());
        if (!entry.profile().isEmpty() && entry.context() != MobEggCatalog.Context.REGIONAL_BOSS && canonical == null) return deny(player, "profile");
        if (canonical != null && !canonical.entity().equals(entry.entity())) return deny(player, "profile");
        if (canonical != null && CanonicalTestBoss.water(canonical) && !level.getFluidState(pos).is(FluidTags.WATER)) return deny(player, "water");
        // preflight returns false without deny here, so it is left to report its own reason.
        if (!CanonicalTestBoss.preflight(player, pos, canonical)) return false;
        // Regional bosses need a clear 4-high arena and are spawned and tagged entirely by
        // RegionalBossRuntime.
        if (entry.context() == MobEggCatalog.Context.REGIONAL_BOSS) {
            if (!arena(player, pos, 4, false)) return deny(player, "arena");
            Mob boss = dev.braritec.rpg.spawn.RegionalBossRuntime.spawnForTest(level, pos, entry.profile(), player);
            if (boss == null) return deny(player, "space");
            player.sendOverlayMessage(MobEggCatalog.text("test_created"));
            return true;
        }
        if (entry.context() == MobEggCatalog.Context.BONE_GUARDIAN) return dev.braritec.rpg.industry.spell.Necromancy.spawnCreative(player, pos);
        if (entry.context() == MobEggCatalog.Context.ECOS_BOSS
                && dev.braritec.rpg.endgame.ecos.EcosState.get(level.getServer()).creativeSites().size() >= 64) {
            return deny(player, "budget");
        }
        if (entry.context() == MobEggCatalog.Context.ECOS_BOSS && !ecosArena(player, pos, entry.id())) return deny(player, "ecos_arena");
        // A null or non-Mob result is reported as "space", the same as a blocked position.
        Entity created = entry.type().create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (!(created instanceof Mob mob)) return deny(player, "space");
        mob.snapTo(Vec3.atBottomCenterOf(pos));
        // Only troop, mount, ecos companion and drake entries get the OWNED flag; all others carry
        // just the owner tag.
        mark(mob, player, java.util.Set.of(MobEggCatalog.Context.TROOP,
                MobEggCatalog.Context.MOUNT,
                MobEggCatalog.Context.ECOS_COMPANION,
                MobEggCatalog.Context.DRAKE).contains(entry.context()));
        // finalizeSpawn can hand out gear, so loot pickup and drop chances are set after it, for
        // filled slots only.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.SPAWN_ITEM_USE, null);
        mob.setCanPickUpLoot(false);
        for (EquipmentSlot slot : EquipmentSlot.values()) if (!mob.getItemBySlot(slot).isEmpty()) mob.setDropChance(slot, 0);
        if (canonical != null && !CanonicalProfiles.apply(mob, entry.profile())) {
            mob.discard();
            return deny(player, "profile");
        }
        if (entry.context() == MobEggCatalog.Context.CANONICAL_SUMMON) {
            String issue = CanonicalSummons.testVex(player, mob);
            if (!issue.isEmpty()) {
                mob.discard();
                return deny(player, issue);
            }
        }
        CanonicalTestBoss.prepare(mob);
        // Except for water entries, water canonical bosses and ender dragons, the block below must
        // have a sturdy top as well as the mob being free of collision.
        boolean ground = entry.context() != MobEggCatalog.Context.WATER && !CanonicalTestBoss.water(canonical)
                && !(mob instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon);
        if (!level.noCollision(mob) || (ground && !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP))) {
            mob.discard();
            return deny(player, "space");
        }
        BestiaryMonster caster = null;
        // The caster must be a live necromancer owned by this player within 12 blocks, with a
        // summon room and line of sight; the nearest wins, and ties fall back to UUID order so the
        // choice is stable.
        if (entry.context() == MobEggCatalog.Context.BOUND_SKELETON) {
            caster = level.getEntitiesOfClass(BestiaryMonster.class, new AABB(pos).inflate(12), m -> m.isAlive()
                            && m.kind == BestiaryKind.NECROMANCER && test(m) && player.getUUID().equals(owner(m))
                            && m.summonRoom(level) && m.hasLineOfSight(mob)).stream()
                    .min(Comparator.comparingDouble((BestiaryMonster m) -> m.distanceToSqr(mob)).thenComparing(Entity::getUUID))
                    .orElse(null);
            if (caster == null) {
                mob.discard();
                return deny(player, "summoner");
            }
            ((BestiaryMonster) mob).bind(caster);
        }
        // Troops must be pathfinders that fit the player's temporary troop budget; constructs and
        // material golems get the player as owner, and iron golems are flagged player-created.
        if (entry.context() == MobEggCatalog.Context.TROOP) {
            if (!(mob instanceof PathfinderMob troop)
                    || !TroopBudget.roomForTemporary(player, troop, TroopBudget.cost(troop))) {
                mob.discard();
                return deny(player, "budget");
            }
            if (mob instanceof BestiaryConstruct constructed) constructed.owner(player.getUUID());
            else if (mob instanceof dev.braritec.rpg.industry.city.MaterialGolem golem) golem.owner(player.getUUID());
            else if (mob instanceof net.minecraft.world.entity.animal.golem.IronGolem ironGolem) ironGolem.setPlayerCreated(true);
        }
        if (mob instanceof dev.braritec.rpg.creature.bestiary.BestiaryMount mount) {
            mount.setOwner(player);
            mount.setTamed(true);
            mount.setAge(0);
        }
        if (mob instanceof dev.braritec.rpg.endgame.ecos.EcosCreature companion
                && entry.context() == MobEggCatalog.Context.ECOS_COMPANION) companion.initializeCreativeCompanion(player);
        if (mob instanceof dev.braritec.rpg.industry.drake.ChorusDrake drake) drake.initializeCreative(player);
        if (!entry.variant().isEmpty()) ArmorSpawnDirector.testVariant(mob, ArmorSpawnRules.Variant.valueOf(entry.variant()));
        CanonicalJockeys.Plan jockey = null;
        // The owned count plus the mounts plus this mob must stay within the cap: 60 + 2 + 1 = 63
        // passes at 64, while 62 + 2 + 1 = 65 fails.
        if (canonical != null && !canonical.mounts().isEmpty()) {
            int count = level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(32),
                    m -> test(m) && player.getUUID().equals(owner(m))).size();
            if (count + canonical.mounts().size() + 1 > Math.min(64, EnemyRuntime.config(level.getServer()).spawnDirector().queueCapPerDimension())) {
                mob.discard();
                return deny(player, "budget");
            }
            jockey = CanonicalJockeys.prepare(player, mob, canonical);
            if (jockey == null) {
                mob.discard();
                return deny(player, "jockey_context");
            }
        }
        // A jockey plan adds the mob and its mounts itself in place of addFreshEntity; on failure
        // both the plan's entities and the mob are discarded.
        if (jockey != null) {
            if (!jockey.add(player, mob)) {
                jockey.discard();
                mob.discard();
                return deny(player, "jockey_context");
            }
        } else if (!level.addFreshEntity(mob)) {
            mob.discard();
            return deny(player, "space");
        }
        // Repeated once the mob is in the world, so equipment present by then also drops nothing.
        for (EquipmentSlot slot : EquipmentSlot.values()) if (!mob.getItemBySlot(slot).isEmpty()) mob.setDropChance(slot, 0);
        // The caster, vex source and ecos site are notified only after the mob exists in the
        // world, so each can refer to a live entity.
        if (caster != null) caster.raised((BestiaryMonster) mob);
        if (entry.context() == MobEggCatalog.Context.CANONICAL_SUMMON
                && mob instanceof net.minecraft.world.entity.monster.Vex vex
                && vex.getOwner() instanceof Mob source) CanonicalSummons.nativeRaised(source, mob);
        if (entry.context() == MobEggCatalog.Context.ECOS_BOSS) registerSite(player, pos, (dev.braritec.rpg.endgame.ecos.EcosCreature) mob);
        player.sendOverlayMessage(MobEggCatalog.text("test_created"));
        return true;
    }
    /**
     * Valid only in the End and only where no existing site covers the center. Horizon weavers
     * need a 22-high arena, loom anchors at the four corners offset by 4 and a loom router 5
     * blocks north; other bosses need a 4-high arena with impact pillars at the corners.
     */
    private static boolean ecosArena(ServerPlayer p, BlockPos center, String id) {
        if (p.level().dimension() != Level.END || dev.braritec.rpg.endgame.ecos.EcosRuntime.site(p.level(), center) != null) return false;
        boolean weaver = id.endsWith("horizon_weaver");
        if (!arena(p, center, weaver ? 22 : 4, true)) return false;
        for (int x : new int[]{-4, 4}) for (int z : new int[]{-4, 4}) {
            if (!p.level().getBlockState(center.offset(x, 0, z)).is(EcosCatalog.block(weaver ? "loom_anchor" : "impact_pillar"))) return false;
        }
        return !weaver || p.level().getBlockState(center.offset(0, 0, -5)).is(EcosCatalog.block("loom_router"));
    }
    /**
     * The key is "creative/" plus the boss UUID. The site row stores dimension, x, y, z, arena
     * height (22 or 4) and species id joined by '|', the format parseSite reads back; the boss
     * UUID is also stored, and the encounter starts for this player.
     */
    private static void registerSite(ServerPlayer p, BlockPos center, dev.braritec.rpg.endgame.ecos.EcosCreature boss) {
        String key = "creative/" + boss.getUUID();
        new BoundingBox(center.getX() - 6, center.getY() - 1, center.getZ() - 6,
                center.getX() + 6, center.getY() + (boss.species == EcosCatalog.Species.HORIZON_WEAVER ? 21 : 3), center.getZ() + 6);
        var state = dev.braritec.rpg.endgame.ecos.EcosState.get(p.level().getServer());
        state.set("creative-site/" + key, p.level().dimension().identifier() + "|" + center.getX() + "|" + center.getY() + "|" + center.getZ()
                + "|" + (boss.species == EcosCatalog.Species.HORIZON_WEAVER ? 22 : 4) + "|" + boss.species.id);
        state.set("site-state/" + key + "/boss", boss.getStringUUID());
        boss.encounter(key, p.getUUID());
    }
    /**
     * Rows are sorted so the scan order is stable, and at most 64 are checked; the first parsed
     * site whose bounds contain the point is returned.
     */
    public static dev.braritec.rpg.endgame.ecos.EcosRuntime.Site site(ServerLevel level, BlockPos point) {
        var state = dev.braritec.rpg.endgame.ecos.EcosState.get(level.getServer());
        int count = 0;
        for (String row : state.creativeSites().stream().sorted().toList()) {
            if (++count > 64) break;
            String key = row.substring("creative-site/".length());
            var parsed = parseSite(level, key, state.get(row));
            if (parsed != null && parsed.bounds().isInside(point)) return parsed;
        }
        return null;
    }
    /**
     * Needs exactly six fields, this level's dimension and a height of 4 or 22. Bad numbers throw
     * NumberFormatException, a subclass of IllegalArgumentException, so they also yield null. With
     * y = 64 and height 22 the bounds run from y 63 to 85, x and z plus or minus 6.
     */
    private static dev.braritec.rpg.endgame.ecos.EcosRuntime.Site parseSite(ServerLevel level, String key, String value) {
        try {
            String[] parts = value.split("\\|");
            if (parts.length != 6 || !parts[0].equals(level.dimension().identifier().toString())) return null;
            int x = Integer.parseInt(parts[1]), y = Integer.parseInt(parts[2]), z = Integer.parseInt(parts[3]);
            int height = Integer.parseInt(parts[4]);
            if (height != 4 && height != 22) return null;
            return new dev.braritec.rpg.endgame.ecos.EcosRuntime.Site(parts[5].equals("horizon_weaver") ? "resonance_loom" : "molting_garden",
                    key, new BoundingBox(x - 6, y - 1, z - 6, x + 6, y + height - 1, z + 6));
        } catch (IllegalArgumentException invalid) { return null; }
    }
    /**
     * Non-creative keys and missing or malformed records both give null.
     */
    public static BoundingBox bounds(ServerLevel level, String key) {
        if (!key.startsWith("creative/")) return null;
        var site = parseSite(level, key, dev.braritec.rpg.endgame.ecos.EcosState.get(level.getServer()).get("creative-site/" + key));
        return site == null ? null : site.bounds();
    }
    /**
     * Only marked ecos creatures with a creative site key are cleared; this removes the site row
     * and every site-state entry under that key.
     */
    public static void finishSite(ServerLevel level, dev.braritec.rpg.endgame.ecos.EcosCreature mob) {
        if (!test(mob) || !mob.site().startsWith("creative/")) return;
        var state = dev.braritec.rpg.endgame.ecos.EcosState.get(level.getServer());
        state.remove("creative-site/" + mob.site());
        for (String key : state.keys("site-state/" + mob.site() + "/")) state.remove(key);
    }
    /**
     * Returns true for any creative site, so the interaction counts as handled even when only the
     * hint message is shown. Brushing an anchor counts at most 4 anchors and wears the brush only
     * outside creative; once 4 are counted, a veil membrane on the router is consumed and sets
     * exposure to game time plus 200 ticks.
     */
    public static boolean siteInteraction(ServerPlayer p, BlockPos pos, String kind, dev.braritec.rpg.endgame.ecos.EcosRuntime.Site site) {
        if (site == null || !site.key().startsWith("creative/")) return false;
        var state = dev.braritec.rpg.endgame.ecos.EcosState.get(p.level().getServer());
        String prefix = "site-state/" + site.key();
        ItemStack held = p.getMainHandItem();
        if (kind.equals("loom_anchor") && held.is(Items.BRUSH)) {
            if (state.once(prefix + "/anchor/" + pos.asLong())) {
                state.number(prefix + "/anchors", Math.min(4, state.number(prefix + "/anchors") + 1));
                if (!p.isCreative()) held.hurtAndBreak(1, p, EquipmentSlot.MAINHAND);
            }
            p.sendOverlayMessage(MobEggCatalog.text("test_anchors", state.number(prefix + "/anchors")));
        } else if (kind.equals("loom_router") && state.number(prefix + "/anchors") >= 4
                && held.is(EcosCatalog.item("veil_membrane"))) {
            held.consume(1, p);
            state.number(prefix + "/exposed", p.level().getGameTime() + 200);
            p.sendOverlayMessage(MobEggCatalog.text("test_exposed"));
        } else p.sendOverlayMessage(MobEggCatalog.text("ecos_arena"));
        return true;
    }
    private CreativeMobContexts() {}
}
