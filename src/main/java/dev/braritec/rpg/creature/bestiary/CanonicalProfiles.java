/*
 * Loads a bundled JSON catalogue of profiles once, when the class initialises, and applies one to
 * a mob by tagging it with PREFIX plus the id, then changing its equipment, age, creeper charge,
 * rabbit variant, maximum health and goals according to the profile's traits. The profile tag is
 * the shared state: of reads it back, installRuntime rebuilds goals from it, and action swaps
 * abilities by trait. A separate no-progress tag is read by noProgress and copied by
 * inheritExclusion. apply tags the mob before it calls installRuntime, so installRuntime can find
 * the profile.
 */
package dev.braritec.rpg.creature.bestiary;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.creature.bestiary.BestiaryKind.Ability;
import dev.braritec.rpg.creature.mixin.CanonicalCreeperAccess;
import dev.braritec.rpg.creature.mixin.CanonicalRabbitAccess;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.mixin.MobGoalSelectorAccessor;
import dev.braritec.rpg.spawn.ArmorVeteranTactics;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Fixed catalogue of canonical profiles applied to marked mobs.
 *
 * <p>A body mark prevents a second profile from being applied to the same mob.</p> */
public final class CanonicalProfiles {
    /**
     * A mob's profile tag is this prefix followed by the profile id, for example
     * "forest_canonical_profile:" plus "some_id".
     */
    public static final String PREFIX = "forest_canonical_profile:";
    /**
     * Closed set of trait names; a definition that lists any other name fails construction, which
     * makes the whole catalogue fail to load.
     */
    private static final Set<String> TRAITS = Set.of("baby", "charged", "ice", "trident", "captain", "sword",
            "armor", "armor_2", "visage", "vessel", "imperfect", "clone", "false_king", "echo", "binding", "blight",
            "ravenous", "reaping", "savage", "spiked", "killer", "ancient", "soul_corrupted");

    /** @param ability the name of a catalogued ability, or empty for none. */
    public record Definition(String id, String entity, String context, List<String> traits, List<String> mounts,
            String ability, boolean boss, String habitat, String relation) {
        /**
         * Checks the bounds of every field: an id of 1 to 100 lowercase letters, digits or
         * underscores; a namespaced entity id such as "minecraft:zombie" (a namespace like
         * "other:zombie" is rejected); at most 6 known traits; at most 3 vanilla mounts; a habitat
         * of at most 150 characters; and a relation of exactly "hostile" or "neutral". Set.of
         * rejects a null relation by throwing NullPointerException, so that case also fails
         * construction.
         */
        public Definition { if (id == null || !id.matches("[a-z0-9_]{1,100}")
                || entity == null || !entity.matches("(?:minecraft|manolistto_rpg):[a-z0-9_]{1,100}")
                || context == null || traits == null || traits.size() > 6 || traits.stream().anyMatch(t -> !TRAITS.contains(t))
                || mounts == null || mounts.size() > 3 || mounts.stream().anyMatch(m -> !m.matches("minecraft:[a-z0-9_]{1,100}"))
                || ability == null || habitat == null || habitat.length() > 150 || !Set.of("hostile", "neutral").contains(relation))
                throw new IllegalArgumentException("Canonical profile bounds");
            // Immutable copies, so later changes to the lists passed in cannot alter the
            // definition; List.copyOf also throws on null elements.
            traits = List.copyOf(traits);
            mounts = List.copyOf(mounts);
            // Enum valueOf throws for a name that is not a constant, so only an empty string or a
            // real Ability name gets through.
            if (!ability.isEmpty()) Ability.valueOf(ability); }
    }

    /**
     * Built during class initialisation; any catalogue error becomes ExceptionInInitializerError,
     * and the class is then unusable.
     */
    private static final Map<String, Definition> ALL = load();
    private static Map<String, Definition> load() {
        try (InputStream in = CanonicalProfiles.class.getResourceAsStream("/data/braritec_rpg/balance/canonical_adaptations.json")) {
            if (in == null) throw new IOException("Missing canonical reuse catalogue");
            // Reads one byte past the limit, so a file larger than 524288 bytes is detected
            // instead of being silently cut short.
            byte[] bytes = in.readNBytes(524289);
            if (bytes.length > 524288) throw new IOException("Canonical reuse size");
            JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            // The schema must be exactly 1; a missing "schema" key throws a RuntimeException,
            // which the catch below also turns into an initialisation error.
            if (root.get("schema").getAsInt() != 1) throw new IOException("Canonical reuse schema");
            LinkedHashMap<String, Definition> out = new LinkedHashMap<>();
            for (JsonElement row : root.getAsJsonArray("entries")) {
                Definition d = new Gson().fromJson(row, Definition.class);
                // putIfAbsent returns the earlier entry when an id repeats, so a duplicate id is
                // rejected; the 513th distinct entry makes the size 513 and is rejected too.
                if (out.putIfAbsent(d.id(), d) != null || out.size() > 512) throw new IOException("Canonical profile identity");
            }
            // Map.copyOf gives an immutable map, but its iteration order is unspecified, which is
            // why all sorts the values.
            return Map.copyOf(out);
        } catch (IOException | RuntimeException invalid) { throw new ExceptionInInitializerError(invalid); }
    }

    /**
     * Returns the definitions sorted by id, so callers get the same order on every run.
     */
    public static List<Definition> all() { return ALL.values().stream().sorted(Comparator.comparing(Definition::id)).toList(); }

    /** Clone and echo profiles are excluded from progress. */
    public static boolean noProgressProfile(Definition d) { return d.traits().contains("clone") || d.traits().contains("echo"); }
    /**
     * Returns null for an unknown id.
     */
    public static Definition get(String id) { return ALL.get(id); }
    /**
     * Returns a definition only when exactly one prefixed tag names a known profile; for example,
     * tags for two different profiles, or one unknown id, give null.
     */
    public static Definition of(Entity entity) {
        if (entity == null) return null;
        Definition found = null; for (String tag : entity.entityTags()) if (tag.startsWith(PREFIX)) {
            Definition next = ALL.get(tag.substring(PREFIX.length())); if (next == null || found != null) return null; found = next; }
        return found; }

    public static boolean apply(Mob mob, String id) {
        // The mob's registry key must equal the definition's entity string, for example
        // "minecraft:zombie", or nothing is applied.
        Definition d = get(id); if (d == null || !d.entity().equals(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString())) return false;
        // Repeating the same profile returns true without applying it again; a mob that already
        // has a different profile returns false.
        Definition previous = of(mob); if (previous != null) return previous.id().equals(id);
        // A prefixed tag that of rejected (an unknown id or several marks) still blocks a new
        // profile.
        if (mob.entityTags().stream().anyMatch(t -> t.startsWith(PREFIX))) return false;
        // Loot pickup is turned off so the equipment set below is not swapped for picked-up items.
        mob.addTag(PREFIX + id); mob.setCanPickUpLoot(false);
        if (d.traits().contains("baby") && mob instanceof Zombie zombie) zombie.setBaby(true);
        if (d.traits().contains("charged") && mob instanceof Creeper creeper)
            creeper.getEntityData().set(CanonicalCreeperAccess.forest$powered(), true);
        if (d.traits().contains("killer") && (Object) mob instanceof Rabbit rabbit)
            ((CanonicalRabbitAccess) rabbit).forest$variant(Rabbit.Variant.EVIL);
        // Both trident and sword write the main hand; sword runs later, so a profile with both
        // traits ends up holding the iron sword.
        if (d.traits().contains("trident")) mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(net.minecraft.world.item.Items.TRIDENT));
        if (d.traits().contains("sword")) mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(net.minecraft.world.item.Items.IRON_SWORD));
        if (d.traits().contains("armor") || d.traits().contains("armor_2")) {
            boolean tier2 = d.traits().contains("armor_2");
            mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(tier2 ? net.minecraft.world.item.Items.IRON_HELMET : net.minecraft.world.item.Items.CHAINMAIL_HELMET));
            mob.setItemSlot(EquipmentSlot.CHEST, new ItemStack(tier2 ? net.minecraft.world.item.Items.IRON_CHESTPLATE : net.minecraft.world.item.Items.CHAINMAIL_CHESTPLATE));
        }
        // Runs after the armour block, so a captain banner replaces an armour helmet in the head
        // slot.
        if (d.traits().contains("captain")) mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(net.minecraft.world.item.Items.BANNER.white()));
        if (d.traits().contains("ancient")) {
            AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
            if (health != null) {
                Identifier key = Identifier.fromNamespaceAndPath("braritec_rpg", "canonical_ancient");
                // The fixed key makes a repeated call replace the modifier instead of stacking it;
                // ADD_MULTIPLIED_BASE 0.2 on a base of 20 adds 4, giving 24 when there are no
                // other modifiers.
                health.addOrReplacePermanentModifier(new AttributeModifier(key, 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
            // Raising the maximum does not heal the mob, so its current health is set to the new
            // maximum here.
            mob.setHealth(mob.getMaxHealth());
            mob.addTag("forest_canonical_ancient_health_v1");
        }
        if (d.traits().contains("clone") || d.traits().contains("echo")) {
            // This tag is what noProgress checks and what inheritExclusion passes on to children.
            mob.addTag("forest_canonical_no_progress");
            CreativeMobContexts.temporary(mob, 400);
        }
        // The name uses the translation key "canonical.braritec_rpg." plus the id; every slot
        // that holds an item gets a drop chance of 0, so none of the mob's current gear drops.
        mob.setCustomName(Component.translatable("canonical.braritec_rpg." + d.id())); for (EquipmentSlot slot : EquipmentSlot.values()) if (!mob.getItemBySlot(slot).isEmpty()) mob.setDropChance(slot, 0f);
        // Called after the tag is added, because installRuntime finds the profile through of.
        installRuntime(mob); return true;
    }


    /** Player targeting goal with its own type, so it is installed only once. */
    private static final class CanonicalTarget extends NearestAttackableTargetGoal<Player> {
        /**
         * The third argument makes the goal target only players the mob can see.
         */
        CanonicalTarget(Mob mob) { super(mob, Player.class, true); }
    }

    /** Installs the runtime goals for a mob that already carries a profile mark. */
    public static void installRuntime(Mob mob) {
        // Returns early when the mob has no single valid profile tag, or when it is a
        // BestiaryMonster.
        Definition d = of(mob); if (d == null || mob instanceof BestiaryMonster) return;
        if (d.traits().contains("soul_corrupted") || d.traits().contains("ancient")) {
            // The tactics family comes from the definition's entity id, not from the mob instance.
            String family = ArmorVeteranTactics.family(d.entity());
            ArmorVeteranTactics.install(mob, family);
        }
        // Only ancient profiles get the extra goals below.
        if (!d.traits().contains("ancient")) return;
        // Ancient goats gain the bestiary attack goal once; every ancient body gains a player target goal once.
        if (mob instanceof Goat goat && mob.getGoalSelector().getAvailableGoals().stream()
                .noneMatch(g -> g.getGoal() instanceof BestiaryAttackGoal))
            mob.getGoalSelector().addGoal(2, new BestiaryAttackGoal(goat, BestiaryKind.CANON_HORNED_SHEEP));
        // The target selector is reached through the mixin accessor interface.
        GoalSelector targets = ((MobGoalSelectorAccessor) mob).braritecRpg$getTargetSelector();
        // The check for the private CanonicalTarget type means repeated calls, from apply and
        // later, never add a second player-target goal.
        if (targets.getAvailableGoals().stream().noneMatch(g -> g.getGoal() instanceof CanonicalTarget))
            targets.addGoal(2, new CanonicalTarget(mob));
    }

    /**
     * Traits are checked in a fixed priority order and the first match wins; for example, traits
     * blight and savage give SPORE_BOLT. soul_corrupted always returns from its switch, so with an
     * original of SMASH it returns SMASH and never reaches later traits such as binding.
     */
    public static BestiaryKind.Ability action(PathfinderMob mob, BestiaryKind.Ability original) {
        Definition d = of(mob); if (d == null) return original;
        if (d.traits().contains("sword")) return Ability.BRACE; if (d.traits().contains("false_king")) return Ability.ICE;
        if (d.traits().contains("soul_corrupted")) return switch (original) {
            case VOLLEY, ARROW, DART_VOLLEY -> Ability.SOUL_VOLLEY; case LUNGE -> Ability.BLINK_STRIKE; case GOO_BOLT -> Ability.CHILL_BOLT; default -> original; };
        if (d.traits().contains("binding")) return Ability.SNARE; if (d.traits().contains("blight")) return Ability.SPORE_BOLT;
        if (d.traits().contains("reaping")) return Ability.SOUL_BEAM; if (d.traits().contains("savage")) return Ability.CHARGE;
        if (d.traits().contains("spiked")) return Ability.SMASH; if (d.traits().contains("visage")) return Ability.SOUL_VOLLEY;
        if (d.traits().contains("vessel")) return Ability.ENDER_SLAM; if (d.traits().contains("imperfect")) return Ability.SOUL_BEAM;
        return original; }

    /** Whether the entity carries the no-progress mark. */
    public static boolean noProgress(Entity mob) { return mob != null && mob.entityTags().contains("forest_canonical_no_progress"); }

    /** Copies the parent's no-progress mark and its test expiry tags to the child. */
    public static void inheritExclusion(Mob child, Entity parent) { if (!noProgress(parent)) return;
        // The child gets the no-progress tag, plus every "forest_test_until:" tag the parent
        // carries.
        child.addTag("forest_canonical_no_progress");
        for (String tag : parent.entityTags()) if (tag.startsWith("forest_test_until:")) child.addTag(tag); }

    private CanonicalProfiles() {}
}
