/*
 * Lets a player aim a tool at another system's spell manifestation and, after holding it for a
 * draw time, dispel it at a cost in materials and durability. begin checks availability, picks the
 * aimed target and stores a per-player Draw snapshot of the tool, the damage stats, health, the
 * target and the config. tick re-checks each snapshot every server tick and drops it when the
 * player stops using the item, leaves context or is hurt. release re-validates everything, aims
 * again, charges the materials and cooldown in one commit, then hands the target to whichever
 * system owns it for dismissal. All per-player state lives in three weak maps, which disconnect
 * and clear empty.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.artifact.ArtifactField;
import dev.braritec.rpg.industry.artifact.ArtifactKind;
import dev.braritec.rpg.industry.artifact.ArtifactLedger;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactToolReceipt;
import dev.braritec.rpg.industry.legends.LegendsRuntime;
import dev.braritec.rpg.industry.linked.LinkedEnemy;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.spirit.SpiritRuntime;
import dev.braritec.rpg.industry.turret.TurretRuntime;
import dev.braritec.rpg.industry.weather.WeatherService;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.territory.TerritoryCompatibility;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Countermagic {
    /**
     * Each kind has its own candidate source in candidates, its own liveness test in active and
     * its own dismissal call in release, so a new kind needs a case in all three.
     */
    public enum Kind { CLOUD, ARTIFACT, DECOY, FEEDING_LINK, RUNIC_CIRCUIT, BONE_GUARDIAN, CHRONAL_FOCUS, LOCAL_WEATHER, SPIRIT_SEAL }
    /**
     * Public view of a target, without the owner, entity and lease references that the private
     * Target keeps.
     */
    public record Selection(UUID id, Kind kind, Vec3 position, Component label) {}
    /**
     * Only some kinds fill owner, entity or echo; the rest leave them null, and same compares them
     * by reference.
     */
    private record Target(UUID id, Kind kind, Vec3 at, Component label, ServerPlayer owner, Entity entity, EchoDecoy.Lease echo) {}
    /**
     * The damage and absorbed values are stat counters and health is read at begin; the config is
     * kept so that release can cancel the draw if the config has since changed.
     */
    private record Draw(ServerLevel level, long tick, ItemStack source, int damage, int absorbed, float health,
                        Target target, CountermagicConfig config) {}
    /**
     * until is the server tick before which the same key is not shown again.
     */
    private record Notice(String key, long until) {}
    /**
     * Keyed weakly by player object, so entries also go away once a player object is no longer
     * referenced; disconnect and clear remove them explicitly.
     */
    private static final Map<ServerPlayer, Draw> DRAWS = new WeakHashMap<>();
    /**
     * Holds the tick before which begin refuses a new draw; it is set to 20 ticks after each
     * accepted begin.
     */
    private static final Map<ServerPlayer, Long> PREPARATIONS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Notice> NOTICES = new WeakHashMap<>();
    /**
     * Artifact field kinds that can be countered; both candidates and active check membership.
     */
    private static final Set<ArtifactKind> FIELDS = Set.of(ArtifactKind.REGENERATION, ArtifactKind.SHIELDING,
            ArtifactKind.BREW, ArtifactKind.HONEY, ArtifactKind.LIGHTNING, ArtifactKind.SEEDS);
    private Countermagic() {}

    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("countermagic.braritec_rpg." + key, args);
    }
    // Suppresses repeating the same overlay message within one second.
    private static void notice(ServerPlayer p, String key, Object... args) {
        // Example: a notice at tick 100 stores until 120, so the same key at tick 119 is dropped
        // and at tick 120 is shown; a different key is always shown and replaces the stored one.
        long tick = p.level().getServer().getTickCount();
        Notice old = NOTICES.get(p);
        if (old != null && old.key().equals(key) && tick < old.until()) return;
        NOTICES.put(p, new Notice(key, tick + 20));
        p.sendOverlayMessage(text(key, args));
    }
    /**
     * The player must be the live, connected instance held in the player list, must not be
     * removed, must have only the own inventory menu open, and must pass every service lock below.
     */
    private static boolean context(ServerPlayer p) {
        return p.connection != null && p.connection.isAcceptingMessages()
                && p.level().getServer().getPlayerList().getPlayer(p.getUUID()) == p && !p.isRemoved()
                && ProfessionWork.ready() && !ProfessionWork.invalid(p) && ArtifactRuntime.context(p)
                && !AccountRuntime.blocked(p) && !TutorialService.borrowed(p) && !PrisonService.restricted(p)
                && !EconomyJournal.locked(p) && p.containerMenu == p.inventoryMenu
                && LivingTools.inventoryAccess(p, p.getInventory().getSelectedSlot());
    }
    /**
     * Requires a forge knowledge grade of at least 3, plus a positive spell_learning entry for
     * some ECHO formula whose grade does not exceed the player's.
     */
    private static boolean knows(ServerPlayer p) {
        int grade = SpellForgeMenu.knowledge(p);
        if (grade < 3) return false;
        var learned = ProfessionWork.activity(p).getCompoundOrEmpty("spell_learning");
        return SpellFormula.all().stream().anyMatch(f -> f.affinity() == SpellFormula.Affinity.ECHO && f.grade() <= grade
                && learned.getLongOr(f.key(), 0L) > 0);
    }
    /**
     * Checks run in order and the first failure names the reason; with tell false nothing is
     * shown. The cooldown branch returns at once with seconds rounded up, e.g. 1500 ms left gives
     * (1500 + 999) / 1000 = 2, so the generic notice is skipped.
     */
    public static boolean available(ServerPlayer p, boolean tell) {
        var cfg = CountermagicConfig.get(p.level().getServer()).orElse(null);
        String reason = null;
        if (cfg == null || !cfg.enabled()) reason = "paused";
        else if (!context(p) || p.hurtTime > 0) reason = "context";
        else if (!knows(p)) reason = "knowledge";
        else if (!ArtifactToolReceipt.reconcile(p)) reason = "recovery";
        else {
            var ledger = ArtifactLedger.get(p.level().getServer());
            // The tool cooldown and the ledger capacity use wall-clock milliseconds, not server
            // ticks.
            long wait = ledger.remainingTool(p.getUUID(), "dissonance_chime", System.currentTimeMillis());
            if (wait > 0) { if (tell) notice(p, "wait", (wait + 999) / 1000); return false; }
            if (!ledger.room(p.getUUID(), System.currentTimeMillis())) reason = "capacity";
        }
        if (reason != null && tell) notice(p, reason);
        return reason == null;
    }
    /**
     * Needs a loaded chunk at the target block and consent from the artifact ground, creature and
     * territory CONTROL rules for this player.
     */
    private static boolean permitted(ServerPlayer p, Vec3 at) {
        var q = BlockPos.containing(at);
        return p.level().hasChunkAt(q) && ArtifactRuntime.ground(p, q) && CreatureAccess.allows(p.level(), q, p.getUUID())
                && TerritoryCompatibility.allows(p.level(), q, p.getUUID(), TerritoryCompatibility.Action.CONTROL);
    }
    /**
     * A null or offline owner fails, so kinds that need an owner cannot be countered while the
     * caster is offline; the owner must be in the same level and be either the player or an enemy.
     */
    private static boolean ownerAllowed(ServerPlayer p, ServerPlayer owner) {
        return owner != null && owner.connection != null && owner.connection.isAcceptingMessages()
                && owner.level() == p.level() && p.level().getServer().getPlayerList().getPlayer(owner.getUUID()) == owner
                && ArtifactRuntime.context(owner) && (owner == p || ArtifactRuntime.enemy(p, owner));
    }
    /**
     * Casts from the eyes through collision shapes, ignoring fluids; the 1.0E-4 slack lets a block
     * hit exactly at the target point still count as visible.
     */
    private static boolean visible(ServerPlayer p, Vec3 at) {
        Vec3 start = p.getEyePosition();
        if (!p.level().hasChunksAt(BlockPos.containing(start), BlockPos.containing(at))) return false;
        var hit = p.level().clip(new ClipContext(start, at, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(start)
                + 1.0E-4 >= at.distanceToSqr(start);
    }
    private static boolean active(ServerPlayer p, Target t) {
        // Runic circuits skip the position check here because TurretRuntime.canDisrupt decides for
        // them.
        if (t.kind() != Kind.RUNIC_CIRCUIT && !permitted(p, t.at())) return false;
        if (!visible(p, t.at())) return false;
        return switch (t.kind()) {
            // Every case re-verifies that the target still exists in its owning system, because a
            // Target may be held across many ticks in a Draw.
            case CLOUD -> ownerAllowed(p, t.owner()) && SpellRuntime.manifestation(t.owner(), t.id());
            case ARTIFACT -> ownerAllowed(p, t.owner()) && t.entity() instanceof ArtifactField f
                    && !f.isRemoved() && f.isAlive() && p.level().getEntity(f.getUUID()) == f
                    && FIELDS.contains(f.kind()) && t.owner().getUUID().equals(f.creator()) && f.remaining() > 0
                    && f.manifestationDeadline() > System.currentTimeMillis();
            case DECOY -> ownerAllowed(p, t.owner()) && t.echo() != null && EchoDecoy.manifestation(t.echo());
            // Feeding links have no owner; the enemy must still carry the same link id, and
            // permission is checked at the link node rather than at the aim point.
            case FEEDING_LINK -> t.entity() instanceof LinkedEnemy enemy && enemy.level() == p.level()
                    && p.level().getEntity(enemy.getUUID()) == enemy && ArtifactRuntime.enemy(p, enemy)
                    && enemy.feedingLink() != null && enemy.feedingLink().id().equals(t.id())
                    && permitted(p, Vec3.atCenterOf(enemy.feedingLink().node()));
            case RUNIC_CIRCUIT -> TurretRuntime.canDisrupt(p, t.id());
            case BONE_GUARDIAN -> ownerAllowed(p, t.owner()) && t.entity() instanceof BoneGuardian guardian
                    && guardian.getUUID().equals(t.id()) && p.level().getEntity(t.id()) == guardian
                    && Necromancy.active(guardian);
            case CHRONAL_FOCUS -> ownerAllowed(p, t.owner()) && Chronomancy.manifestation(t.owner(), t.id());
            case LOCAL_WEATHER -> ownerAllowed(p, t.owner()) && WeatherService.manifestation(t.owner(), t.id());
            case SPIRIT_SEAL -> SpiritRuntime.canDisrupt(p, t.id());
        };
    }
    /**
     * Collects every manifestation without activity checks, which aimed applies later. Runic
     * circuits are limited to 16 blocks (256 squared) and feeding links to a box inflated by 16;
     * the other sources are level-wide.
     */
    private static List<Target> candidates(ServerPlayer p) {
        ArrayList<Target> out = new ArrayList<>();
        SpiritRuntime.manifestation(p).ifPresent(at -> {
            var run = SpiritRuntime.run(p);
            // A spirit position without a current run adds no target.
            if (run != null) out.add(new Target(run.id(), Kind.SPIRIT_SEAL, at,
                    text("kind.spirit"), null, null, null));
        });
        for (var field : WeatherService.manifestations(p.level()))
            out.add(new Target(field.id(), Kind.LOCAL_WEATHER, field.at(),
                    text("kind.weather"), field.owner(), null, null));
        for (var focus : Chronomancy.manifestations(p.level()))
            out.add(new Target(focus.id(), Kind.CHRONAL_FOCUS,
                    Vec3.atCenterOf(focus.at()).add(0, 1, 0), text("kind.chronal"), focus.owner(), null, null));
        for (var guardian : Necromancy.manifestations(p.level()))
            out.add(new Target(guardian.getUUID(), Kind.BONE_GUARDIAN, guardian.getEyePosition(),
                    text("kind.bone"), p.level().getServer().getPlayerList().getPlayer(guardian.owner()),
                    guardian, null));
        for (var node : TurretRuntime.manifestations(p.level())) TurretRuntime.manifestation(p.level(), node)
                .ifPresent(at -> { if (at.distanceToSqr(p.position()) <= 256) out.add(new Target(node.id,
                        Kind.RUNIC_CIRCUIT, at, text("kind.runic"), null, null, null)); });
        for (var f : SpellRuntime.manifestations(p.level())) out.add(new Target(f.id(), Kind.CLOUD, f.at(),
                text("kind.cloud"), f.owner(), null, null));
        for (var f : ArtifactRuntime.fields(p.level()))
            if (FIELDS.contains(f.kind())) out.add(new Target(f.getUUID(), Kind.ARTIFACT, f.position()
                    .add(0, .5, 0), Component.translatable("item.braritec_rpg." + f.kind().id),
                    f.creator() == null ? null : p.level().getServer().getPlayerList().getPlayer(f.creator()),
                    f, null));
        for (var f : EchoDecoy.manifestations(p.level())) out.add(new Target(f.id, Kind.DECOY,
                Vec3.atBottomCenterOf(f.at).add(0, 1, 0), text("kind.decoy"),
                p.level().getServer().getPlayerList().getPlayer(f.owner), null, f));
        for (var enemy : p.level().getEntitiesOfClass(LinkedEnemy.class, p.getBoundingBox().inflate(16),
                e -> e.feedingLink() != null)) {
            var link = enemy.feedingLink();
            // The aim point sits 40% of the way from the enemy's eyes toward the centre of the
            // link node.
            out.add(new Target(link.id(), Kind.FEEDING_LINK, enemy.getEyePosition().lerp(Vec3.atCenterOf(link.node()),
                    .4), text("kind.link"), null, enemy, null));
        }
        return out;
    }
    // Picks the nearest active candidate whose small hit box the look ray crosses before any wall.
    private static Target aimed(ServerPlayer p, int range) {
        Vec3 start = p.getEyePosition();
        Vec3 end = start.add(p.getLookAngle().scale(range));
        if (!p.level().hasChunksAt(BlockPos.containing(start), BlockPos.containing(end))) return null;
        // Squared distance to the first block hit; a miss reports the end point, so this is then
        // the full range.
        double distance = p.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).getLocation().distanceToSqr(start);
        // Each target gets a box 1.3 wide, reaching 0.6 below and 0.8 above its point. Boxes
        // behind the first wall, with .001 slack, are dropped before the heavier active test runs,
        // and the nearest remaining entry point wins.
        return candidates(p).stream().map(t -> Map.entry(t, new AABB(t.at().x - .65, t.at().y - .6,
                        t.at().z - .65, t.at().x + .65, t.at().y + .8, t.at().z + .65).clip(start, end)))
                .filter(e -> e.getValue().isPresent() && e.getValue().get().distanceToSqr(start) <= distance + .001)
                .filter(e -> active(p, e.getKey()))
                .min(Comparator.comparingDouble(e -> e.getValue().orElseThrow().distanceToSqr(start)))
                .map(Map.Entry::getKey).orElse(null);
    }
    /**
     * Only checks config and context, not knowledge or cooldown, so a target can be highlighted
     * even when begin would refuse.
     */
    public static Optional<Selection> selection(ServerPlayer p) {
        var cfg = CountermagicConfig.get(p.level().getServer()).orElse(null);
        if (cfg == null || !cfg.enabled() || !context(p)) return Optional.empty();
        Target t = aimed(p, cfg.range());
        return t == null ? Optional.empty() : Optional.of(new Selection(t.id(), t.kind(), t.at(), t.label()));
    }
    /**
     * These counters rise whenever the player is hurt or absorbs damage, so comparing them with
     * the snapshot detects a hit during the draw.
     */
    private static int damage(ServerPlayer p) { return p.getStats().getValue(Stats.CUSTOM.get(Stats.DAMAGE_TAKEN)); }
    private static int absorbed(ServerPlayer p) { return p.getStats().getValue(Stats.CUSTOM.get(Stats.DAMAGE_ABSORBED)); }
    public static boolean begin(ServerPlayer p, ItemStack source) {
        if (!available(p, true)) return false;
        long tick = p.level().getServer().getTickCount();
        // Blocks a new draw within 20 ticks of the previous accepted begin.
        if (tick < PREPARATIONS.getOrDefault(p, 0L)) return false;
        var cfg = CountermagicConfig.get(p.level().getServer()).orElseThrow();
        // At most 16 draws are held at once across all players; a player who already has one may
        // replace it.
        if (DRAWS.size() >= 16 && !DRAWS.containsKey(p)) { notice(p, "capacity"); return false; }
        Target t = aimed(p, cfg.range());
        if (t == null) { notice(p, "target"); return false; }
        // The preparation timer is set only once a target is found, so a failed aim does not delay
        // a retry.
        PREPARATIONS.put(p, tick + 20);
        // The tool is copied so that later changes to the held stack show up in ItemStack.matches.
        DRAWS.put(p, new Draw(p.level(), p.level().getGameTime(), source.copy(), damage(p), absorbed(p),
                p.getHealth(), t, cfg));
        // The cooldown is shown divided by 20.
        notice(p, "preview", t.label(), cfg.amethyst(), cfg.stones(), cfg.cooldown() / 20.0);
        return true;
    }
    /**
     * Entity, owner and lease are compared by identity, so a replacement object with the same id
     * does not count as the same target.
     */
    private static boolean same(Target a, Target b) {
        return b != null && a.kind() == b.kind() && a.id().equals(b.id())
                && a.owner() == b.owner() && a.entity() == b.entity() && a.echo() == b.echo();
    }
    public static boolean release(ServerPlayer p, ItemStack source) {
        // The draw is removed before any check, so every failure below needs a fresh begin.
        Draw d = DRAWS.remove(p);
        var cfg = CountermagicConfig.get(p.level().getServer()).orElse(null);
        // Release is valid only between cfg.draw() and 100 game ticks after begin, with the same
        // config and level, and with the exact main-hand stack: single, damageable, not already at
        // max damage, a CountermagicItem and equal to the snapshot.
        if (d == null || cfg == null || !cfg.equals(d.config()) || d.level() != p.level()
                || p.level().getGameTime() - d.tick() < cfg.draw() || p.level().getGameTime() - d.tick() > 100
                || source != p.getMainHandItem() || source.getCount() != 1 || !source.isDamageableItem()
                || source.getDamageValue() < 0 || source.getDamageValue() >= source.getMaxDamage()
                || !(source.getItem() instanceof CountermagicItem)
                || !ItemStack.matches(source, d.source())) { notice(p, "changed"); return false; }
        // Any new damage or absorption, or health below the snapshot, cancels even if the target
        // is still valid.
        if (d.damage() != damage(p) || d.absorbed() != absorbed(p) || p.getHealth() < d.health()) {
            notice(p, "interrupted"); return false;
        }
        if (!available(p, true)) return false;
        // Aiming again must yield the same target as at begin; see same.
        Target current = aimed(p, cfg.range());
        if (!same(d.target(), current)) { notice(p, "target_lost"); return false; }
        // Both materials come out of the same working inventory, which is written back only by the
        // commit below.
        var inventory = ProfessionTransaction.inventory(p);
        if (!ProfessionTransaction.take(p, inventory, Items.AMETHYST_SHARD, cfg.amethyst())
                || !ProfessionTransaction.take(p, inventory, ScrollInscription.stone(), cfg.stones())) {
            notice(p, "materials", cfg.amethyst(), cfg.stones()); return false;
        }
        int slot = p.getInventory().getSelectedSlot(); var tool = inventory.get(slot);
        // Base wear of 1 passes through enchantment durability processing and is clamped to 0..16.
        int wear = tool.isDamageableItem() ? Math.clamp(EnchantmentHelper.processDurabilityChange(p.level(),
                tool, 1), 0, 16) : 0;
        // Example: damage 63, max 64, wear 1 gives 64 >= 64, so the tool breaks; the long cast
        // keeps the sum from overflowing.
        boolean broken = tool.isDamageableItem() && tool.getDamageValue() + (long) wear >= tool.getMaxDamage();
        if (broken) inventory.set(slot, ItemStack.EMPTY); else if (wear > 0) tool.setDamageValue(tool.getDamageValue()+wear);
        // The cooldown receipt is staged on a copy of the activity data and saved in the same
        // commit as the inventory change.
        var activity = ArtifactToolReceipt.stage(ProfessionWork.activity(p).copy(), "dissonance_chime",
                System.currentTimeMillis(), cfg.cooldown());
        // A countered spirit seal records its run id in the committed activity data.
        if (current.kind() == Kind.SPIRIT_SEAL) activity.putString("forest_spirit_seal", current.id().toString());
        ProfessionTransaction.commit(p, inventory, ProfessionWork.data(p), activity);
        ArtifactToolReceipt.reconcile(p);
        // Dismissal happens only after the commit; a false result means the target changed between
        // validation and commit, which is treated as an error.
        boolean removed = switch (current.kind()) {
            case CLOUD -> SpellRuntime.dismissManifestation(current.owner(), current.id());
            case ARTIFACT -> { current.entity().discard(); yield true; }
            case DECOY -> EchoDecoy.dismissManifestation(current.echo());
            case FEEDING_LINK -> ((LinkedEnemy) current.entity()).disruptFeeding(current.id());
            case RUNIC_CIRCUIT -> TurretRuntime.disrupt(p, current.id());
            case BONE_GUARDIAN -> { Necromancy.finish((BoneGuardian) current.entity()); yield true; }
            case CHRONAL_FOCUS -> Chronomancy.dismiss(current.owner(), current.id());
            case LOCAL_WEATHER -> WeatherService.dismiss(current.owner(), current.id());
            case SPIRIT_SEAL -> SpiritRuntime.counterDisrupt(p, current.id());
        };
        if (!removed) throw new IllegalStateException("Validated counter-magic lease changed inside the server commit");
        LegendsRuntime.sharedCooldown(p);
        // The break event uses the stack still held by release, since the slot was already
        // emptied.
        if (broken) p.onEquippedItemBroken(source, EquipmentSlot.MAINHAND);
        p.level().sendParticles(ParticleTypes.ENCHANT, current.at().x, current.at().y, current.at().z,
                8, .25, .35, .25, .02);
        p.level().playSound(null, BlockPos.containing(current.at()), SoundEvents.AMETHYST_BLOCK_BREAK,
                SoundSource.PLAYERS, .6F, 1.5F);
        notice(p, "disrupted", current.label());
        return true;
    }
    /**
     * Only draws whose level belongs to this server are handled, so several servers can share the
     * maps.
     */
    public static void tick(MinecraftServer server) {
        var iterator = DRAWS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next(); ServerPlayer p = entry.getKey(); Draw d = entry.getValue();
            if (d.level().getServer() != server) continue;
            // A draw is dropped silently when the player changes level, loses context, stops using
            // the item, swaps the stack or passes 100 ticks.
            if (p.level() != d.level() || !context(p) || !p.isUsingItem()
                    || !ItemStack.matches(p.getMainHandItem(), d.source())
                    || p.level().getGameTime() - d.tick() > 100) { iterator.remove(); continue; }
            // Being hurt also stops the item use so the player sees the interruption at once.
            if (d.damage() != damage(p) || d.absorbed() != absorbed(p) || p.getHealth() < d.health()) {
                iterator.remove(); p.stopUsingItem(); notice(p, "interrupted"); continue;
            }
            // Marks the corners of the drawn target every few ticks.
            if (server.getTickCount() % 6 == 0 && active(p, d.target())) {
                Vec3 at = d.target().at();
                // Offsets match the top and bottom corners of the aim box, slightly inset
                // vertically.
                for (double[] point : new double[][] { {-.6, .65, 0}, {.6, .65, 0}, {-.6, -.4, 0}, {.6, -.4, 0} })
                    p.level().sendParticles(ParticleTypes.ENCHANT, at.x + point[0], at.y + point[1],
                            at.z + point[2], 1, 0, 0, 0, 0);
            }
        }
    }
    /**
     * Forgets all per-player state when a player leaves.
     */
    public static void disconnect(ServerPlayer p) { DRAWS.remove(p); PREPARATIONS.remove(p); NOTICES.remove(p); }
    /**
     * Removes only entries whose player belongs to this server, then clears that server's cached
     * config.
     */
    public static void clear(MinecraftServer server) {
        DRAWS.keySet().removeIf(p -> p.level().getServer() == server);
        PREPARATIONS.keySet().removeIf(p -> p.level().getServer() == server);
        NOTICES.keySet().removeIf(p -> p.level().getServer() == server);
        CountermagicConfig.clear(server);
    }
}
