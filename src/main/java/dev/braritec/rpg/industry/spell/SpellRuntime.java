/*
 * Handles spell casting from resonance weapons and spell scrolls on the server. A cast is first
 * checked, then charged in stones, weapon durability, optional energy and a wall-clock cooldown.
 * Its form then becomes either an instant effect or pending per-player work: travelling shots,
 * lingering cloud fields and damage-over-time wears. Weapon casts run use, then onUseTick while
 * drawing, then release or a channelled BEAM, then cast, pay, manifest and apply. tick advances
 * each player's pending work once per game tick and discards all of it when the player's context
 * check fails. Energy costs depend on hooks installed through energy and energySnapshot.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.classarena.WaveDefense;
import dev.braritec.rpg.combat.CombatControl;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.endgame.ecos.EcosRuntime;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.lapidary.FacetBinding;
import dev.braritec.rpg.industry.lapidary.FacetService;
import dev.braritec.rpg.industry.linked.LinkedEnemy;
import dev.braritec.rpg.industry.linked.LinkedFieldwork;
import dev.braritec.rpg.industry.linked.LinkedMachineBlock;
import dev.braritec.rpg.industry.linked.LinkedMachineEntity;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.mastery.CombatRunes;
import dev.braritec.rpg.industry.mastery.MasterPreparations;
import dev.braritec.rpg.industry.siege.BallistaControlState;
import dev.braritec.rpg.industry.weather.WeatherService;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.mobai.life.AdventureCombatGoal;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.resonance.ResonanceEnchantments;
import dev.braritec.rpg.resonance.ResonanceWeapon;
import dev.braritec.rpg.settlement.colony.ColonyCampaign;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.tutorial.AcademyPractice;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.cubemob.MagmaCube;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SpellRuntime {
    /**
     * A projectile in flight. at and velocity change every tick while spell, power and range stay
     * fixed from the cast. tick removes the shot once ticks has passed 60 or its straight-line
     * distance from origin exceeds range.
     */
    private static final class Shot {
        final SpellFormula spell;
        final float power;
        final String dimension;
        final Vec3 origin;
        Vec3 at;
        Vec3 velocity;
        int ticks;
        final double range;

        Shot(SpellFormula spell, float power, String dimension, Vec3 origin, Vec3 velocity, double range) {
            this.spell = spell;
            this.power = power;
            this.dimension = dimension;
            this.origin = origin;
            this.at = origin;
            this.velocity = velocity;
            this.range = range;
        }
    }

    /**
     * A lingering cloud left where a CLOUD shot landed. until is the game tick it expires and next
     * is the game tick of its next pulse. The record is immutable, so tick replaces the list entry
     * after every pulse.
     */
    private record Field(UUID id, SpellFormula spell, float power, Vec3 at, String dimension, long until, long next, int applications) {
    }

    /**
     * Read-only view of a live field together with the player who owns it, as returned by
     * manifestations.
     */
    public record Manifestation(UUID id, ServerPlayer owner, Vec3 at, long until) {
    }

    /**
     * Only fields whose owner is currently in this level are visited, because the loop walks
     * level.players(). A field is also skipped if it belongs to another dimension, has expired, or
     * sits in an unloaded chunk. The result is an unmodifiable copy, so callers cannot change the
     * owners' field lists.
     */
    public static List<Manifestation> manifestations(ServerLevel level) {
        ArrayList<Manifestation> out = new ArrayList<>();
        String dimension = level.dimension().identifier().toString();
        for (ServerPlayer owner : level.players()) {
            Work work = WORK.get(owner);
            if (work == null) continue;
            for (Field field : work.fields) {
                if (field.dimension.equals(dimension)
                        && field.until > level.getGameTime()
                        && level.hasChunkAt(BlockPos.containing(field.at))) {
                    out.add(new Manifestation(field.id, owner, field.at, field.until));
                }
            }
        }
        return List.copyOf(out);
    }

    /**
     * True only if the owner has a field with this id in the owner's current dimension that has
     * not yet expired.
     */
    public static boolean manifestation(ServerPlayer owner, UUID id) {
        Work work = WORK.get(owner);
        return work != null && work.fields.stream().anyMatch(field -> field.id.equals(id)
                && field.dimension.equals(owner.level().dimension().identifier().toString())
                && field.until > owner.level().getGameTime());
    }

    /**
     * Removes the matching field and returns whether one was removed. Fields that have expired or
     * belong to another dimension are left for tick to discard.
     */
    public static boolean dismissManifestation(ServerPlayer owner, UUID id) {
        Work work = WORK.get(owner);
        return work != null && work.fields.removeIf(field -> field.id.equals(id)
                && field.dimension.equals(owner.level().dimension().identifier().toString())
                && field.until > owner.level().getGameTime());
    }

    /**
     * Pending damage over time on one target, identified by UUID. remaining is spread evenly over
     * pulses, and next is the game tick of the next pulse.
     */
    private record Wear(SpellFormula spell, UUID target, float remaining, int pulses, long next, String dimension) {
    }

    /**
     * All pending spell work of one player. tick stores the last game tick that was processed, so
     * a second call to tick within the same game tick does nothing.
     */
    private static final class Work {
        long tick = -1;
        final List<Shot> shots = new ArrayList<>();
        final List<Field> fields = new ArrayList<>();
        final List<Wear> wears = new ArrayList<>();
    }

    /**
     * Weak keys let a player's Work go away once nothing else holds the player object. A
     * WeakHashMap is not synchronized.
     */
    private static final Map<ServerPlayer, Work> WORK = new WeakHashMap<>();
    /**
     * Until energy installs a predicate, every energy spend is refused, so BEAM and TRANSLATE
     * casts fail with the energy message. The predicate gets the amount to spend and returns
     * whether it was spent.
     */
    private static BiPredicate<ServerPlayer, Integer> ENERGY = (p, n) -> false;
    /**
     * Returns a Runnable that restores the player's energy as it was when captured. castScroll
     * refuses casts that cost energy while this is still null.
     */
    private static Function<ServerPlayer, Runnable> ENERGY_SNAPSHOT;

    /**
     * A null predicate throws at once and leaves the previous one in place.
     */
    public static void energy(BiPredicate<ServerPlayer, Integer> spend) {
        ENERGY = Objects.requireNonNull(spend);
    }

    /**
     * A null function throws at once and leaves the previous one in place.
     */
    public static void energySnapshot(Function<ServerPlayer, Runnable> capture) {
        ENERGY_SNAPSHOT = Objects.requireNonNull(capture);
    }

    private SpellRuntime() {
    }

    /**
     * Every message key gets the spell.braritec_rpg. prefix, so callers pass only the short key.
     */
    public static Component text(String key, Object... a) {
        return Component.translatable("spell.braritec_rpg." + key, a);
    }

    /**
     * Facet lines always come first; nothing else is added if the stack has no formula. The extra
     * lines need a ResonanceWeapon. Range and stone cost include the facet's deltas, and tick
     * counts are divided by 20 to show seconds, so a duration of 60 ticks reads 3.0.
     */
    public static void tooltip(ItemStack s, Consumer<Component> output) {
        FacetService.tooltip(s, output);
        SpellFormula f = SpellFormula.read(s);
        if (f == null) return;
        output.accept(f.name());
        if (s.getItem() instanceof ResonanceWeapon w) {
            FacetBinding facet = FacetService.active(null, s, f);
            output.accept(text("preview", f.range(w) + (facet == null ? 0 : facet.rangeDelta()),
                    f.stones() + (facet == null ? 0 : facet.extraStones()),
                    f.duration() / 20.0, f.recovery() / 20.0));
            output.accept(text("effect.help." + SpellFormula.id(f.effect())));
            output.accept(text("use_help", w.resonanceKind() == ResonanceWeapon.Kind.STAFF
                    ? w.resonanceTier().staffChargeTicks() / 20.0
                    : w.resonanceTier().wandChargeTicks() / 20.0));
        }
    }

    /**
     * Wall-clock milliseconds. The spell_wait cooldown is stored in this unit, so recovery ticks
     * are multiplied by 50 before saving and the cooldown runs in real time, not game time.
     */
    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * All five conditions must hold. If any fails, available reports "context" and tick drops all
     * of the player's pending shots, fields and wears.
     */
    private static boolean context(ServerPlayer p) {
        return ProfessionWork.ready() && ArtifactRuntime.context(p) && !EconomyJournal.locked(p)
                && !AcademyPractice.trainingInjury(p)
                && !PrisonService.restricted(p);
    }

    /**
     * Without a user, the base charge time comes from the tier by weapon kind and then passes
     * through the facet and combat-rune adjustments. The item must be a ResonanceWeapon or the
     * cast throws.
     */
    public static int draw(ItemStack s) {
        ResonanceWeapon w = (ResonanceWeapon) s.getItem();
        return CombatRunes.draw(s, FacetService.draw(null, s,
                w.resonanceKind() == ResonanceWeapon.Kind.WAND ? w.resonanceTier().wandChargeTicks() : w.resonanceTier().staffChargeTicks()));
    }

    /**
     * A staff here uses the crossbow charge duration, at least 8 ticks, instead of the tier's
     * staff value used by draw(ItemStack). Only a Player is handed to the facet lookup, and the
     * MasterPreparations delay is added after the runes.
     */
    public static int draw(ItemStack s, LivingEntity user) {
        ResonanceWeapon w = (ResonanceWeapon) s.getItem();
        int base = w.resonanceKind() == ResonanceWeapon.Kind.STAFF
                ? Math.max(8, CrossbowItem.getChargeDuration(s, user)) : w.resonanceTier().wandChargeTicks();
        return CombatRunes.draw(s, FacetService.draw(user instanceof Player p ? p : null, s, base))
                + MasterPreparations.spellDelay(user);
    }

    /**
     * Returns null when the stack carries no formula. Availability is checked with messages only
     * for a server player, so elsewhere use starts without the check. Starting item use is what
     * later drives onUseTick and release.
     */
    public static InteractionResult use(Level l, Player p, InteractionHand hand) {
        ItemStack s = p.getItemInHand(hand);
        SpellFormula f = SpellFormula.read(s);
        if (f == null) return null;
        if (!(s.getItem() instanceof ResonanceWeapon)) return InteractionResult.FAIL;
        if (p instanceof ServerPlayer sp && !available(sp, s, f, true)) return InteractionResult.FAIL;
        p.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /**
     * The checks run in a fixed order and the first failure picks the message. The Work entry is
     * created even if the check fails, because the capacity test reads it.
     */
    public static boolean available(ServerPlayer p, ItemStack s, SpellFormula f, boolean tell) {
        String reason = null;
        ResonanceWeapon w = (ResonanceWeapon) s.getItem();
        SpellConfig cfg = SpellConfig.get(p.level().getServer());
        Work work = WORK.computeIfAbsent(p, k -> new Work());
        // Positive while the cooldown is still running. A missing spell_wait counts as 0, which
        // gives a negative wait, meaning ready.
        long wait = ProfessionWork.activity(p).getLongOr("spell_wait", 0L) - now();
        if (!context(p) || !LivingTools.inventoryAccess(p, p.getInventory().getSelectedSlot())) {
            reason = "context";
        } else if (WaveDefense.course(p)
                && Set.of(SpellFormula.Effect.ACTIVATE, SpellFormula.Effect.TRANSLATE).contains(f.effect())) {
            reason = "context";
        } else if (!f.valid() || w.resonanceTier().ordinal() < f.minimumTier()) {
            reason = "tier";
        } else if (wait > 0) {
            // Milliseconds are rounded up to whole seconds: a 1500 ms wait gives (1500 + 999) /
            // 1000 = 2. This branch returns at once with its own message key.
            if (tell) p.sendOverlayMessage(text("wait", (wait + 999) / 1000));
            return false;
        } else if (work.shots.size() >= cfg.maxShots()
                || f.form() == SpellFormula.Form.CLOUD && work.fields.size()
                + work.shots.stream().filter(v -> v.spell.form() == SpellFormula.Form.CLOUD).count()
                >= cfg.maxFields()) {
            // A CLOUD spell counts both existing fields and CLOUD shots still in flight, because
            // each of those shots may become a field when it lands.
            reason = "capacity";
        } else if (!s.isDamageableItem() || s.getDamageValue() + wearCost(f) >= s.getMaxDamage()) {
            // The cast must leave at least one point of durability. With max 100 and damage 97, a
            // BURST costing 3 reaches 100 and is refused. Items that cannot take damage are always
            // refused.
            reason = "durability";
        } else if (stones(p) < f.stones() + Optional.ofNullable(FacetService.active(p, s, f))
                .map(FacetBinding::extraStones).orElse(0)) {
            // The cost includes the active facet's extra stones. It is compared against the same
            // accessible slots that pay later empties.
            reason = "stones";
        }
        if (reason != null) {
            if (tell) p.sendOverlayMessage(text(reason));
            return false;
        }
        return true;
    }

    /**
     * Resolved from the registry on every call.
     */
    private static Item stone() {
        return BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("enchanted_stone"));
    }

    /**
     * Only the 36 main inventory slots (hotbar and main grid) count, and only those the player may
     * access. Armor and offhand stacks are ignored.
     */
    private static int stones(ServerPlayer p) {
        int count = 0;
        for (int i = 0; i < 36; i++)
            if (LivingTools.inventoryAccess(p, i) && p.getInventory().getItem(i).is(stone()))
                count += p.getInventory().getItem(i).getCount();
        return count;
    }

    /**
     * Area forms (BURST, CLOUD, PULSE) cost 3 durability, VEIL costs 2, everything else 1.
     * available and pay both use this, so the durability check matches the real charge.
     */
    private static int wearCost(SpellFormula f) {
        return f.form() == SpellFormula.Form.BURST || f.form() == SpellFormula.Form.CLOUD
                || f.form() == SpellFormula.Form.PULSE ? 3
                : f.form() == SpellFormula.Form.VEIL ? 2 : 1;
    }

    /**
     * Takes stones from slots in ascending order, skipping slots the player cannot access. It then
     * wears the facet, damages the weapon in the hand's slot, and saves spell_wait as now plus the
     * rune-adjusted recovery. For example, 40 ticks gives a 2000 ms wait.
     */
    private static void pay(ServerPlayer p, ItemStack weapon, SpellFormula f,
                            InteractionHand hand, FacetBinding facet) {
        int recovery = CombatRunes.recovery(weapon, f.recovery());
        int count = f.stones() + (facet == null ? 0 : facet.extraStones());
        for (int i = 0; i < 36 && count > 0; i++) {
            if (!LivingTools.inventoryAccess(p, i)) continue;
            ItemStack s = p.getInventory().getItem(i);
            if (!s.is(stone())) continue;
            int n = Math.min(count, s.getCount());
            s.shrink(n);
            count -= n;
        }
        // Reached only if fewer stones were found than available counted. Both scan the same
        // slots, so an earlier successful available call keeps this from firing.
        if (count != 0) throw new IllegalStateException("Server spell ammunition invariant");
        if (facet != null) facet.wear(weapon);
        weapon.hurtAndBreak(wearCost(f), p,
                hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        // The activity tag is copied, changed and stored as a whole, so the stored state is never
        // edited in place.
        CompoundTag state = ProfessionWork.activity(p).copy();
        state.putLong("spell_wait", now() + recovery * 50L);
        ProfessionWork.store(p, ProfessionWork.data(p), state);
        // Marks the inventory changed and broadcasts the open menu so the client sees the removed
        // stones and the damaged weapon.
        p.getInventory().setChanged();
        p.containerMenu.broadcastChanges();
    }

    /**
     * elapsed counts ticks since use began. A chime plays on tick 1 and particles every 6 ticks
     * while drawing. After the draw, a BEAM casts again every beamInterval ticks once the cooldown
     * has passed. With draw 20 and interval 5 it tries at 20, 25, 30 and so on. A failed cast ends
     * item use.
     */
    public static void onUseTick(Level l, LivingEntity who, ItemStack s, int remaining) {
        SpellFormula f = SpellFormula.read(s);
        if (f == null || !(who instanceof ServerPlayer p)) return;
        int elapsed = s.getUseDuration(p) - remaining;
        if (elapsed == 1) p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.2F, 1.1F);
        if (elapsed < draw(s, p)) {
            if (elapsed % 6 == 0) p.level().sendParticles(particle(f.affinity()), p.getX(), p.getEyeY() - 0.2,
                    p.getZ(), 2, 0.1, 0.1, 0.1, 0);
            return;
        }
        if (f.form() == SpellFormula.Form.BEAM
                && (elapsed - draw(s, p)) % SpellConfig.get(p.level().getServer()).beamInterval() == 0
                && ProfessionWork.activity(p).getLongOr("spell_wait", 0L) <= now()
                && !cast(p, s, f, p.getUsedItemHand(), true)) p.stopUsingItem();
    }

    /**
     * BEAM already fired during onUseTick, so release only reports success. A non-player user also
     * gets true. A release before the draw completes shows short_draw and casts nothing.
     */
    public static boolean release(ItemStack s, Level l, LivingEntity who, int remaining) {
        SpellFormula f = SpellFormula.read(s);
        if (f == null) return false;
        if (f.form() == SpellFormula.Form.BEAM) return true;
        if (!(who instanceof ServerPlayer p)) return true;
        if (s.getUseDuration(p) - remaining < draw(s, p)) {
            p.sendOverlayMessage(text("short_draw"));
            return false;
        }
        return cast(p, s, f, p.getUsedItemHand(), false);
    }

    /**
     * The weapon must still be the same stack object in that hand, carrying an equal formula, and
     * pass the availability checks. This guards against the held item changing between the draw
     * and the release.
     */
    public static boolean cast(ServerPlayer p, ItemStack weapon, SpellFormula f,
                               InteractionHand hand, boolean channel) {
        if (weapon != p.getItemInHand(hand) || SpellFormula.read(weapon) == null
                || !SpellFormula.read(weapon).equals(f) || !available(p, weapon, f, true)) return false;
        ResonanceWeapon w = (ResonanceWeapon) weapon.getItem();
        SpellConfig cfg = SpellConfig.get(p.level().getServer());
        Work work = WORK.computeIfAbsent(p, k -> new Work());
        // The TRANSLATE destination is found before anything is charged, so a failed search costs
        // nothing.
        Vec3 blink = f.effect() == SpellFormula.Effect.TRANSLATE
                ? blink(p, cfg.blinkRange()) : null;
        if (f.effect() == SpellFormula.Effect.TRANSLATE && blink == null) {
            p.sendOverlayMessage(text("destination"));
            return false;
        }
        // BEAM and TRANSLATE cost 2 energy, less the Hemomancy discount. Energy is spent before
        // stones, and if it is refused nothing else is charged.
        int energy = f.form() == SpellFormula.Form.BEAM || f.effect() == SpellFormula.Effect.TRANSLATE ? 2 : 0;
        int carmine = Hemomancy.discount(p, energy, f);
        if (energy > 0 && !ENERGY.test(p, energy - carmine)) {
            p.sendOverlayMessage(text("energy"));
            return false;
        }
        FacetBinding facet = FacetService.active(p, weapon, f);
        // Base weapon damage plus half a point per enchantment level, cut to 45% when channelled.
        // Damage 6 with level 2 gives 7, or 3.15 channelled.
        float power = (w.targetDamage() + 0.5F * ResonanceEnchantments.level(p.level(), weapon))
                * (channel ? 0.45F : 1F);
        // Charging happens only after every check has passed. The Hemomancy discount is recorded
        // as spent only after paying.
        pay(p, weapon, f, hand, facet);
        Hemomancy.spent(p, carmine);
        MasterPreparations.spellLaunched(p);
        double range = f.range(w) + (facet == null ? 0 : facet.rangeDelta());
        String dim = p.level().dimension().identifier().toString();
        manifest(p, f, power, range, channel, w.resonanceKind() == ResonanceWeapon.Kind.WAND, blink, work);
        return true;
    }

    /**
     * Plays the cast sound, then turns the formula's form into effects. Projectile forms become
     * Shots that tick moves later. CONTACT and BEAM resolve at once along a ray, PULSE hits an
     * area around the caster, and VEIL acts on the caster or teleports them.
     */
    private static void manifest(ServerPlayer p, SpellFormula f, float power, double range,
                                 boolean channel, boolean wand, Vec3 blink, Work work) {
        String dim = p.level().dimension().identifier().toString();
        SpellConfig cfg = SpellConfig.get(p.level().getServer());
        p.level().playSound(null, p.blockPosition(), channel ? SoundEvents.BEACON_AMBIENT
                : SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 0.35F, wand ? 1.4F : 0.85F);
        switch (f.form()) {
            case DART, BURST, CLOUD -> {
                // Darts and bursts fly at 1.4 blocks per tick. A cloud moves at 0.65 with an extra
                // 0.2 upward so it arcs before tick's gravity brings it down. Shots start 0.25
                // blocks ahead of the eyes.
                Vec3 v = p.getLookAngle().scale(f.form() == SpellFormula.Form.CLOUD ? 0.65 : 1.4);
                if (f.form() == SpellFormula.Form.CLOUD) v = v.add(0, 0.2, 0);
                work.shots.add(new Shot(f, power, dim, p.getEyePosition().add(p.getLookAngle().scale(0.25)), v, range));
            }
            case CONTACT, BEAM -> {
                Vec3 start = p.getEyePosition();
                // ACTIVATE and REVEAL clip against outline shapes, so they can hit buttons, levers
                // and other blocks without collision. Other effects stop only at colliding blocks.
                BlockHitResult ray = p.level().clip(new ClipContext(start, start.add(p.getLookAngle().scale(range)),
                        f.effect() == SpellFormula.Effect.ACTIVATE || f.effect() == SpellFormula.Effect.REVEAL
                                ? ClipContext.Block.OUTLINE : ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                line(p, f, start, ray.getLocation(), f.form() == SpellFormula.Form.BEAM ? 18 : 6);
                if (f.effect() == SpellFormula.Effect.REVEAL) revealBlock(p, f, ray);
                // ACTIVATE only works the struck block and returns before any entity can be hit.
                if (f.effect() == SpellFormula.Effect.ACTIVATE) {
                    if (ray.getType() == HitResult.Type.BLOCK) activate(p, ray);
                    return;
                }
                // The nearest eligible entity along the ray is hit, with its box padded by 0.25
                // blocks.
                LivingEntity victim = target(p, f, start, ray.getLocation(), 0.25);
                if (victim != null) apply(p, f, List.of(victim), power, work);
            }
            case PULSE -> {
                ring(p, f, p.position(), f.radius(1));
                ring(p, f, p.position(), f.radius(2));
                ring(p, f, p.position(), f.radius(3));
                // Rings are drawn at the three radii, but targets are taken only within the
                // outermost radius, limited to the configured target count.
                apply(p, f, near(p, f, p.position(), f.radius(3), cfg.targets()), power, work);
            }
            case VEIL -> {
                for (int i = 0; i < 3; i++) ring(p, f, p.position().add(0, i * 0.6, 0), 0.8);
                // With a blink destination the caster is teleported. REVEAL checks targets within
                // 6 blocks, and any other effect applies to the caster.
                if (blink != null) p.teleportTo(p.level(), blink.x, blink.y, blink.z, java.util.Set.of(),
                        p.getYRot(), p.getXRot(), false);
                else if (f.effect() == SpellFormula.Effect.REVEAL) apply(p, f, near(p, f, p.position(), 6, cfg.targets()), power, work);
                else apply(p, f, List.of(p), power, work);
            }
        }
    }

    /**
     * Like available, but there is no tier, durability or stone check. Instead it needs scroll
     * config enabled, the spell known, and the account neither blocked nor borrowed. Cooldown
     * reports only "wait" without seconds, and messages use ScrollInscription's keys.
     */
    public static boolean scrollAvailable(ServerPlayer p, ItemStack stack, SpellFormula f, boolean tell) {
        ScrollConfig cfg = ScrollConfig.get(p.level().getServer()).orElse(null);
        SpellConfig budget = SpellConfig.get(p.level().getServer());
        Work work = WORK.computeIfAbsent(p, k -> new Work());
        String reason = null;
        if (!(stack.getItem() instanceof SpellScrollItem) || stack.isEmpty() || cfg == null || !cfg.enabled())
            reason = "paused";
        else if (!context(p) || AccountRuntime.blocked(p) || TutorialService.borrowed(p)
                || !LivingTools.inventoryAccess(p, p.getInventory().getSelectedSlot()))
            reason = "context";
        else if (!ScrollInscription.known(p, f)) reason = "knowledge";
        else if (WaveDefense.course(p)
                && Set.of(SpellFormula.Effect.ACTIVATE, SpellFormula.Effect.TRANSLATE).contains(f.effect()))
            reason = "context";
        else if (ProfessionWork.activity(p).getLongOr("spell_wait", 0L) > now()) reason = "wait";
        else if (work.shots.size() >= budget.maxShots() || f.form() == SpellFormula.Form.CLOUD
                && work.fields.size() + work.shots.stream().filter(v -> v.spell.form() == SpellFormula.Form.CLOUD).count()
                >= budget.maxFields()) reason = "capacity";
        if (reason != null && tell) p.sendOverlayMessage(ScrollInscription.text(reason));
        return reason == null;
    }

    /**
     * A minimal ResonanceWeapon built from a tier alone, so range and damage formulas that need a
     * weapon can run for scrolls. It always reports itself as a WAND.
     */
    private record ScrollFocus(dev.braritec.rpg.resonance.ResonanceTier resonanceTier)
            implements ResonanceWeapon {
        @Override public ResonanceWeapon.Kind resonanceKind() { return ResonanceWeapon.Kind.WAND; }
    }

    /**
     * Rechecks that the scroll is the same stack in that hand with an equal formula, then spends
     * energy and consumes one scroll in a single transaction. Cooldown, scroll removal and energy
     * are committed together; if the commit throws, the failure is logged and nothing manifests.
     */
    public static boolean castScroll(ServerPlayer p, ItemStack stack, SpellFormula f, InteractionHand hand) {
        if (stack != p.getItemInHand(hand) || !f.equals(SpellFormula.read(stack))
                || !scrollAvailable(p, stack, f, true)) return false;
        Vec3 destination = f.effect() == SpellFormula.Effect.TRANSLATE
                ? blink(p, SpellConfig.get(p.level().getServer()).blinkRange()) : null;
        if (f.effect() == SpellFormula.Effect.TRANSLATE && destination == null) {
            p.sendOverlayMessage(text("destination"));
            return false;
        }
        List<ItemStack> inv = ProfessionTransaction.inventory(p);
        // Main hand uses the selected hotbar slot. Offhand uses index 40, the offhand slot in the
        // player inventory. The stack there must still match the held one.
        int slot = hand == InteractionHand.MAIN_HAND ? p.getInventory().getSelectedSlot() : 40;
        if (slot >= inv.size() || !ItemStack.matches(inv.get(slot), stack)) return false;
        int energy = f.form() == SpellFormula.Form.BEAM || f.effect() == SpellFormula.Effect.TRANSLATE ? 2 : 0;
        // A scroll that costs energy is refused outright until a snapshot hook is installed.
        if (energy > 0 && ENERGY_SNAPSHOT == null) return false;
        // The rollback is captured before ENERGY.test spends anything, so it restores the energy
        // as it was before the cast.
        Runnable rollback = energy > 0 ? ENERGY_SNAPSHOT.apply(p) : () -> { };
        int carmine = Hemomancy.discount(p, energy, f);
        if (energy > 0 && !ENERGY.test(p, energy - carmine)) {
            p.sendOverlayMessage(text("energy"));
            return false;
        }
        // The scroll is taken from the transaction's inventory list. The new spell_wait uses the
        // formula's recovery without combat-rune adjustment.
        inv.get(slot).shrink(1);
        CompoundTag state = ProfessionWork.activity(p).copy();
        state.putLong("spell_wait", now() + f.recovery() * 50L);
        try {
            ProfessionTransaction.commitSideEffects(p, inv, ProfessionWork.data(p), state, rollback);
        } catch (RuntimeException failed) {
            p.sendOverlayMessage(ScrollInscription.text("recovery"));
            org.slf4j.LoggerFactory.getLogger("ForestScrolls")
                    .error("Scroll launch not saved; no manifestation ({})", failed.getClass().getSimpleName());
            return false;
        }
        Hemomancy.spent(p, carmine);
        MasterPreparations.spellLaunched(p);
        // minimumTier is used as an ordinal index into ResonanceTier. A BEAM scroll always counts
        // as channelled, so it deals 45% of the focus damage. Range comes from the focus with no
        // facet delta.
        ScrollFocus focus = new ScrollFocus(dev.braritec.rpg.resonance.ResonanceTier.values()[f.minimumTier()]);
        float power = focus.targetDamage() * (f.form() == SpellFormula.Form.BEAM ? 0.45F : 1F);
        manifest(p, f, power, f.range(focus), f.form() == SpellFormula.Form.BEAM, true, destination,
                WORK.computeIfAbsent(p, k -> new Work()));
        return true;
    }

    /**
     * Support effects target allies instead of enemies.
     */
    private static boolean support(SpellFormula f) {
        return f.effect() == SpellFormula.Effect.RESTORE || f.effect() == SpellFormula.Effect.GUARD;
    }

    /**
     * Every target needs to be alive, not spectating, in the caster's line of sight and standing
     * where the ground check allows. Support spells then need an allied player who is not down,
     * REVEAL accepts anyone but the caster, and all other spells need an enemy.
     */
    private static boolean eligible(ServerPlayer p, SpellFormula f, LivingEntity t) {
        if (!t.isAlive() || t.isSpectator() || !p.hasLineOfSight(t)) return false;
        if (!ArtifactRuntime.ground(p, t.blockPosition())) return false;
        if (support(f)) return t instanceof ServerPlayer a && ArtifactRuntime.context(a)
                && ArtifactRuntime.allied(p, a) && !WoundedService.down(a);
        if (f.effect() == SpellFormula.Effect.REVEAL) return t != p;
        return ArtifactRuntime.enemy(p, t);
    }

    /**
     * Searches a box around the segment, grown by 0.75, for eligible entities whose padded box the
     * segment crosses. It returns the one whose entry point is closest to a. orElseThrow cannot
     * fire, because the filter already required that crossing.
     */
    private static LivingEntity target(ServerPlayer p, SpellFormula f, Vec3 a, Vec3 b, double padding) {
        return p.level().getEntitiesOfClass(LivingEntity.class, new AABB(a, b).inflate(0.75),
                        t -> t != p && eligible(p, f, t) && t.getBoundingBox().inflate(padding).clip(a, b).isPresent())
                .stream().min(Comparator.comparingDouble(t -> t.getBoundingBox().inflate(padding).clip(a, b)
                        .orElseThrow().distanceToSqr(a)))
                .orElse(null);
    }

    /**
     * Takes eligible entities inside a sphere whose eyes can be seen from 0.3 above the centre,
     * nearest first, capped at max.
     */
    private static List<LivingEntity> near(ServerPlayer p, SpellFormula f, Vec3 at, double radius, int max) {
        return p.level().getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(radius),
                        t -> t.distanceToSqr(at) <= radius * radius && eligible(p, f, t)
                                && visible(p, t.getEyePosition(), at.add(0, 0.3, 0)))
                .stream().sorted(Comparator.comparingDouble(t -> t.distanceToSqr(at))).limit(max).toList();
    }

    /**
     * The Ender Dragon, the Wither, or any entity type whose registry path contains one of these
     * words. Bosses are exempt from freezing, root slowness, BIND and REPULSE.
     */
    private static boolean boss(LivingEntity t) {
        String key = BuiltInRegistries.ENTITY_TYPE.getKey(t.getType()).getPath();
        return t instanceof EnderDragon || t instanceof WitherBoss || key.contains("warden")
                || key.contains("custodian") || key.contains("weaver") || key.contains("archon");
    }

    /**
     * Power is split evenly across the targets: power 6 over 3 targets gives a budget of 2 each.
     * Damage to players is then scaled by pvpDamage. Each target except the caster is rechecked
     * for eligibility, since targets may have been gathered earlier.
     */
    private static void apply(ServerPlayer p, SpellFormula f, List<LivingEntity> targets, float power, Work work) {
        if (targets.isEmpty()) return;
        p.level().playSound(null, targets.getFirst().blockPosition(), SoundEvents.AMETHYST_BLOCK_HIT,
                SoundSource.PLAYERS, 0.2F, f.effect() == SpellFormula.Effect.RESTORE ? 1.5F : 0.9F);
        SpellConfig cfg = SpellConfig.get(p.level().getServer());
        float budget = power / targets.size();
        for (LivingEntity t : targets) {
            if (t != p && !eligible(p, f, t)) continue;
            float damage = budget * (t instanceof ServerPlayer ? (float) cfg.pvpDamage() : 1F);
            if (f.affinity() == SpellFormula.Affinity.TIDE && t instanceof LinkedEnemy enemy) enemy.cool();
            if (f.affinity() == SpellFormula.Affinity.TIDE && t instanceof MagmaCube cube) AdventureCombatGoal.cool(cube);
            switch (f.effect()) {
                case IMPACT -> {
                    // Elemental matchups: EMBER does 65% to fire-immune targets, SPARK does 85%
                    // unless the target is in water or wet, and ROOT and TIDE always do 85%.
                    float factor = switch (f.affinity()) {
                        case EMBER -> t.fireImmune() ? 0.65F : 1F;
                        case SPARK -> t.isInWater() || WeatherService.wet(t) ? 1F : 0.85F;
                        case ROOT, TIDE -> 0.85F;
                        default -> 1F;
                    };
                    if (SpellDamage.hurt(p, t, damage * factor)) {
                        // Frost adds 30 frozen ticks but stops one tick short of the freeze
                        // threshold, so the target is never fully frozen by this.
                        if (f.affinity() == SpellFormula.Affinity.FROST && !boss(t))
                            t.setTicksFrozen(Math.min(t.getTicksRequiredToFreeze() - 1, t.getTicksFrozen() + 30));
                        if (f.affinity() == SpellFormula.Affinity.TIDE) t.clearFire();
                        if (f.affinity() == SpellFormula.Affinity.ROOT && !boss(t))
                            effect(p, t, MobEffects.SLOWNESS, 10, 0);
                    }
                }
                case WEAR -> {
                    // At most 24 wears per caster and one per target. 30% of the damage lands now,
                    // and 60% follows over 3 pulses starting 20 ticks later. Damage 10 gives 3
                    // now, then 2 per pulse.
                    if (work.wears.size() < 24 && work.wears.stream().noneMatch(v -> v.target.equals(t.getUUID()))) {
                        SpellDamage.hurt(p, t, damage * 0.3F);
                    work.wears.add(new Wear(f, t.getUUID(), damage * 0.6F, 3,
                                p.level().getGameTime() + 20, p.level().dimension().identifier().toString()));
                    }
                }
                case BIND -> {
                    // Slowness amplifier 1 for 30 ticks on mobs or 20 on players, divided by the
                    // target count with a minimum of 5. Four mobs get 30 / 4 = 7 ticks. Bosses
                    // only get smoke.
                    if (!boss(t)) effect(p, t, MobEffects.SLOWNESS,
                            Math.max(5, (t instanceof ServerPlayer ? 20 : 30) / targets.size()), 1);
                    else p.level().sendParticles(ParticleTypes.SMOKE, t.getX(), t.getY() + 1,
                            t.getZ(), 3, 0.2, 0.2, 0.2, 0);
                }
                case REPULSE -> {
                    if (!boss(t)) {
                        // Works on the horizontal direction from the caster. Repulsion happens
                        // only if the block two blocks beyond the target is loaded, free of fluid
                        // and allowed for the caster. The negated direction components are passed
                        // to repel.
                        Vec3 v = t.position().subtract(p.position()).multiply(1, 0, 1).normalize();
                        BlockPos next = BlockPos.containing(t.position().add(v.scale(2)));
                        if (p.level().hasChunkAt(next) && p.level().getFluidState(next).isEmpty()
                                && CreatureAccess.allows(p.level(), next, p.getUUID()))
                            CombatControl.repel(t, ArtifactRuntime.source(p, p), cfg.knockback(), -v.x, -v.z);
                    }
                }
                case RESTORE -> {
                    if (f.affinity() == SpellFormula.Affinity.ROOT) {
                        float before = t.getHealth();
                        // Heals the lower of the configured cap and half the budget. The support
                        // credit is given only if health actually rose.
                        t.heal((float) Math.min(cfg.healing(), budget * 0.5));
                        if (t.getHealth() > before && t instanceof ServerPlayer ally)
                            ChallengeGeneratorState.get(p.level().getServer()).support(p, ally);
                    } else {
                        // Other affinities cleanse fire and poison. The support credit is given
                        // only if there was something to cleanse.
                        boolean changed = t.isOnFire() || t.hasEffect(MobEffects.POISON);
                        t.clearFire();
                        t.removeEffect(MobEffects.POISON);
                        if (changed && t instanceof ServerPlayer ally)
                            ChallengeGeneratorState.get(p.level().getServer()).support(p, ally);
                    }
                }
                case GUARD -> {
                    // 100 ticks shared across the targets, at least 20: one target gets 100, six
                    // get 16, raised to 20.
                    int time = Math.max(20, 100 / targets.size());
                    switch (f.affinity()) {
                        case ROOT -> {
                            if (!t.hasEffect(MobEffects.ABSORPTION)) {
                                t.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, time, 0), p);
                                // Applies only if the target has no absorption already. Once the
                                // effect has set its amount, that amount is capped at 4 and at
                                // half the budget.
                                t.setAbsorptionAmount(Math.min(t.getAbsorptionAmount(), Math.min(4F, budget * 0.5F)));
                            }
                        }
                        case FROST -> t.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, time, 0), p);
                        case ECHO -> t.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, time, 0), p);
                        case TIDE -> t.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, time, 0), p);
                        default -> {
                        }
                    }
                }
                case REVEAL -> {
                    outline(p, t, f);
                    p.sendOverlayMessage(text("visible_signal", t.getDisplayName()));
                }
            }
            // Particles are sent for every target that passed the eligibility check, even when its
            // effect changed nothing.
            p.level().sendParticles(particle(f.affinity()), t.getX(), t.getY() + 0.6, t.getZ(),
                    f.effect() == SpellFormula.Effect.RESTORE ? 6 : 3, 0.2, 0.3, 0.2, 0.01);
        }
    }

    /**
     * Slowness is skipped for targets that the ballista control state marks immune at the
     * overworld's game time, and the caster gets a notice instead. All other effects go straight
     * to CombatControl.
     */
    private static void effect(ServerPlayer p, LivingEntity t, Holder<MobEffect> type,
                               int ticks, int strength) {
        if (type.equals(MobEffects.SLOWNESS) && BallistaControlState.get(p.level().getServer())
                .immune(t.getUUID(), p.level().getServer().overworld().getGameTime())) {
            dev.braritec.rpg.industry.ui.ActionStatus.of(
                    dev.braritec.rpg.industry.ui.ActionStatus.Category.WAITING, "control")
                    .notice(p, "spell_control");
            return;
        }
        CombatControl.effect(t, new MobEffectInstance(type, ticks, strength), p);
    }

    /**
     * The block must pass the access and fortification checks, and a colony magic handler may take
     * the action first. Buttons and levers are used as if clicked, linked machines toggle enabled,
     * and any other block is left alone.
     */
    private static void activate(ServerPlayer p, BlockHitResult hit) {
        BlockPos q = hit.getBlockPos();
        if (!LivingTools.access(p, q, false)
                || !FortificationHooks.get().use(p, q)) return;
        if (ColonyCampaign.magic(p, q)) return;
        BlockState s = p.level().getBlockState(q);
        if (s.getBlock() instanceof ButtonBlock || s.getBlock() instanceof LeverBlock)
            s.useWithoutItem(p.level(), p, hit);
        else if (s.getBlock() instanceof LinkedMachineBlock
                && p.level().getBlockEntity(q) instanceof LinkedMachineEntity be) {
            // Flipping enabled and calling setChanged marks the block entity's new state to be
            // saved; the fieldwork record follows.
            be.enabled = !be.enabled;
            be.setChanged();
            LinkedFieldwork.record(p, "signals");
        }
    }

    /**
     * Reports something about an accessible struck block, depending on affinity. SPARK gives the
     * strongest signal over all six faces, ECHO gives the Ecos phase name but only in the End, and
     * ROOT names flowers, crops or moss. Particles mark the hit point every time.
     */
    private static void revealBlock(ServerPlayer p, SpellFormula f, BlockHitResult hit) {
        if (hit.getType() != HitResult.Type.BLOCK || !LivingTools.access(p, hit.getBlockPos(), false)) return;
        BlockPos q = hit.getBlockPos();
        BlockState s = p.level().getBlockState(q);
        if (f.affinity() == SpellFormula.Affinity.SPARK) {
            int signal = 0;
            for (Direction d : Direction.values()) signal = Math.max(signal, s.getSignal(p.level(), q, d));
            p.sendOverlayMessage(text("signal_power", signal));
        } else if (f.affinity() == SpellFormula.Affinity.ECHO && p.level().dimension() == Level.END) {
            p.sendOverlayMessage(text("signal_pulse", EcosRuntime.phaseName(EcosRuntime.phase(p.level(), q))));
        } else if (f.affinity() == SpellFormula.Affinity.ROOT
                && (s.is(BlockTags.FLOWERS) || s.getBlock() instanceof CropBlock
                || s.is(net.minecraft.world.level.block.Blocks.MOSS_BLOCK))) {
            p.sendOverlayMessage(text("signal_plant", s.getBlock().getName()));
        }
        p.level().sendParticles(particle(f.affinity()), hit.getLocation().x, hit.getLocation().y, hit.getLocation().z,
                3, 0.08, 0.08, 0.08, 0);
    }

    /**
     * Returns null when riding, gliding or barred from teleporting. It steps 0.25 blocks at a time
     * up to range and stops at the first step that is forbidden, unloaded, in fluid, colliding or
     * out of sight. The destination is the last step at least 1 block out that stands on a sturdy,
     * non-magma floor, or null if there is none.
     */
    public static Vec3 blink(ServerPlayer p, double range) {
        if (p.isPassenger() || p.isFallFlying() || !dev.braritec.rpg.classarena.PrisonService.teleportAllowed(p))
            return null;
        Vec3 start = p.position();
        // The vertical part of the look is halved before normalising, so a steep upward look moves
        // mostly forward rather than straight up.
        Vec3 direction = p.getLookAngle().multiply(1, 0.5, 1).normalize();
        Vec3 valid = null;
        for (double d = 0.25; d <= range; d += 0.25) {
            Vec3 at = start.add(direction.scale(d));
            BlockPos q = BlockPos.containing(at);
            if (!CreatureAccess.allows(p.level(), q, p.getUUID())
                    || !LivingTools.access(p, q, false)
                    || !p.level().hasChunksAt(q.below(), q.above(2))
                    || !p.level().getFluidState(q).isEmpty()
                    || !p.level().noCollision(p, p.getBoundingBox().move(at.subtract(start)))
                    || !visible(p, p.getEyePosition(), at.add(0, p.getEyeHeight(), 0))) break;
            if (d >= 1 && p.level().getBlockState(q.below()).isFaceSturdy(p.level(), q.below(), Direction.UP)
                    && p.level().getBlockState(q.below()).getBlock() != net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)
                valid = at;
        }
        return valid;
    }

    /**
     * True when nothing collidable lies between the two points. Fluids do not block.
     */
    private static boolean visible(ServerPlayer p, Vec3 a, Vec3 b) {
        return p.level().clip(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
                .getType() == HitResult.Type.MISS;
    }

    /**
     * The switch has no default, so adding an Affinity constant will not compile until a particle
     * is chosen for it.
     */
    private static ParticleOptions particle(SpellFormula.Affinity a) {
        return switch (a) {
            case EMBER -> ParticleTypes.FLAME;
            case FROST -> ParticleTypes.SNOWFLAKE;
            case SPARK -> ParticleTypes.ELECTRIC_SPARK;
            case ECHO -> ParticleTypes.END_ROD;
            case TIDE -> ParticleTypes.BUBBLE;
            case ROOT -> ParticleTypes.HAPPY_VILLAGER;
        };
    }

    /**
     * Sends count + 1 evenly spaced particles, both ends included.
     */
    private static void line(ServerPlayer p, SpellFormula f, Vec3 a, Vec3 b, int count) {
        for (int n = 0; n <= count; n++) {
            Vec3 v = a.lerp(b, n / (double) count);
            p.level().sendParticles(particle(f.affinity()), v.x, v.y, v.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Sixteen particles spaced 22.5 degrees apart, raised 0.3 above the centre.
     */
    private static void ring(ServerPlayer p, SpellFormula f, Vec3 at, double r) {
        for (int n = 0; n < 16; n++) {
            double a = n * Math.PI / 8;
            Vec3 v = at.add(Math.cos(a) * r, 0.3, Math.sin(a) * r);
            p.level().sendParticles(particle(f.affinity()), v.x, v.y, v.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Marks four opposite corners of the target's bounding box.
     */
    private static void outline(ServerPlayer p, LivingEntity t, SpellFormula f) {
        AABB box = t.getBoundingBox();
        for (Vec3 at : List.of(new Vec3(box.minX, box.minY, box.minZ), new Vec3(box.maxX, box.maxY, box.maxZ),
                new Vec3(box.minX, box.maxY, box.maxZ), new Vec3(box.maxX, box.minY, box.minZ)))
            p.level().sendParticles(particle(f.affinity()), at.x, at.y, at.z, 1, 0, 0, 0, 0);
    }

    /**
     * Runs at most once per game tick per player, and only if the player already has Work. Shots
     * move and resolve first, then fields pulse, then wears deal damage. A failed context check
     * wipes all three lists.
     */
    public static void tick(ServerPlayer p) {
        if (!ProfessionWork.ready()) return;
        SpellForgeMenu.recover(p);
        Work work = WORK.get(p);
        if (work == null) return;
        long tick = p.level().getGameTime();
        if (work.tick == tick) return;
        work.tick = tick;
        if (!context(p)) {
            work.shots.clear();
            work.fields.clear();
            work.wears.clear();
            return;
        }
        String dim = p.level().dimension().identifier().toString();
        SpellConfig cfg = SpellConfig.get(p.level().getServer());
        var it = work.shots.iterator();
        while (it.hasNext()) {
            Shot s = it.next();
            // ticks is compared before it is incremented, so a shot is removed on the check where
            // ticks has reached 61.
            if (!s.dimension.equals(dim) || s.ticks++ > 60 || s.at.distanceTo(s.origin) > s.range) {
                it.remove();
                continue;
            }
            Vec3 next = s.at.add(s.velocity);
            // A shot whose next step touches an unloaded chunk is dropped, not kept waiting.
            if (!p.level().hasChunksAt(BlockPos.containing(Math.min(s.at.x, next.x), Math.min(s.at.y, next.y), Math.min(s.at.z, next.z)),
                    BlockPos.containing(Math.max(s.at.x, next.x), Math.max(s.at.y, next.y), Math.max(s.at.z, next.z)))) {
                it.remove();
                continue;
            }
            BlockHitResult block = p.level().clip(new ClipContext(s.at, next,
                    s.spell.effect() == SpellFormula.Effect.ACTIVATE || s.spell.effect() == SpellFormula.Effect.REVEAL
                            ? ClipContext.Block.OUTLINE : ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            LivingEntity victim = target(p, s.spell, s.at, block.getLocation(), 0.2);
            boolean impact = victim != null || block.getType() == HitResult.Type.BLOCK;
            // The impact point is where the segment enters the victim's padded box, or the block
            // hit point if it never does.
            Vec3 end = victim == null ? block.getLocation() : victim.getBoundingBox().inflate(0.2)
                    .clip(s.at, block.getLocation()).orElse(block.getLocation());
            line(p, s.spell, s.at, end, s.spell.form() == SpellFormula.Form.DART ? 3 : 6);
            if (impact) {
                if (s.spell.form() == SpellFormula.Form.CLOUD) {
                    // A cloud that lands while the field list is full is lost. A new field's first
                    // pulse comes this same tick, because next equals tick and the field loop runs
                    // after this one.
                    if (work.fields.size() < cfg.maxFields())
                        work.fields.add(new Field(UUID.randomUUID(), s.spell, s.power, end, dim,
                                tick + cfg.cloudTicks(), tick, 0));
                } else if (s.spell.form() == SpellFormula.Form.BURST) {
                    ring(p, s.spell, end, s.spell.radius(2));
                    apply(p, s.spell, near(p, s.spell, end, s.spell.radius(2), cfg.targets()), s.power, work);
                } else if (s.spell.effect() == SpellFormula.Effect.ACTIVATE && block.getType() == HitResult.Type.BLOCK)
                    activate(p, block);
                else if (victim != null) apply(p, s.spell, List.of(victim), s.power, work);
                it.remove();
                continue;
            }
            s.at = next;
            // Cloud shots slow by 2% per tick and fall 0.04 per tick, which gives them their arc.
            if (s.spell.form() == SpellFormula.Form.CLOUD) s.velocity = s.velocity.multiply(0.98, 0.98, 0.98).add(0, -0.04, 0);
        }
        // Walking backwards means removing by index does not shift entries still to be visited.
        for (int i = work.fields.size() - 1; i >= 0; i--) {
            Field f = work.fields.get(i);
            if (!f.dimension.equals(dim) || tick >= f.until
                    || !p.level().hasChunkAt(BlockPos.containing(f.at))) {
                work.fields.remove(i);
                continue;
            }
            if (tick >= f.next) {
                p.level().sendParticles(ParticleTypes.CLOUD, f.at.x, f.at.y + 0.4, f.at.z, 8, 1.2, 0.5, 1.2, 0.01);
                ring(p, f.spell, f.at, f.spell.radius(2));
                // Each pulse applies a quarter of the power and schedules the next one 20 ticks
                // later.
                apply(p, f.spell, near(p, f.spell, f.at, f.spell.radius(2), cfg.targets()), f.power / 4, work);
                work.fields.set(i, new Field(f.id, f.spell, f.power, f.at, dim, f.until, tick + 20, f.applications + 1));
            }
        }
        for (int i = work.wears.size() - 1; i >= 0; i--) {
            Wear dot = work.wears.get(i);
            if (!dot.dimension.equals(dim) || dot.pulses <= 0) {
                work.wears.remove(i);
                continue;
            }
            if (tick < dot.next) continue;
            Entity e = p.level().getEntity(dot.target);
            if (e instanceof LivingEntity t && eligible(p, dot.spell, t)) {
                // The remaining damage is split over the pulses left: 6 over 3 deals 2 now and
                // leaves 4 over 2.
                float damage = dot.remaining / dot.pulses;
                SpellDamage.hurt(p, t, damage);
                p.level().sendParticles(particle(dot.spell.affinity()), t.getX(), t.getY() + 1, t.getZ(), 2, 0.2, 0.3, 0.2, 0);
                work.wears.set(i, new Wear(dot.spell, dot.target, dot.remaining - damage, dot.pulses - 1,
                        tick + 20, dim));
            } else work.wears.remove(i);
        }
    }

    /**
     * Returns the number of shots in flight and the number of live fields, or zeros if the player
     * has no Work.
     */
    public static int[] active(ServerPlayer p) {
        Work w = WORK.get(p);
        return w == null ? new int[]{0, 0} : new int[]{w.shots.size(), w.fields.size()};
    }
}
