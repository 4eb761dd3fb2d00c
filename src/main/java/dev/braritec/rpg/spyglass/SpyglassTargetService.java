/*
 * Builds what a player sees through an actively used spyglass, either a mob snapshot or a
 * siege-structure snapshot, on the server. Both entry points first require that the player is
 * alive and currently using a spyglass item, then pick a reach of 128 blocks for the silvered
 * spyglass or 96 otherwise. For mobs, a view-vector ray picks the entity, and snapshot gathers
 * identity, combat stats, abilities, primary attributes, visible equipment and any mounted
 * formation into a SpyglassTargetSnapshot. Every string passes through publicText first, so it
 * fits the length and character rules that the snapshot records check when they are built.
 */
package dev.braritec.rpg.spyglass;

import dev.braritec.rpg.attributes.PrimaryAttributes;
import dev.braritec.rpg.enemy.EnemyAbility;
import dev.braritec.rpg.enemy.EnemyAttachments;
import dev.braritec.rpg.enemy.EnemyProfile;
import dev.braritec.rpg.enemy.mount.MountedFormationAttachments;
import dev.braritec.rpg.enemy.mount.MountedFormationData;
import dev.braritec.rpg.enemy.mount.MountedFormationPairValidator;
import dev.braritec.rpg.identity.MobMmrIdentity;
import dev.braritec.rpg.identity.MobMmrIdentityAttachments;
import dev.braritec.rpg.mineral.FantasyMineralContent;
import dev.braritec.rpg.mmr.MobThreatRating;
import dev.braritec.rpg.neutral.NeutralMobAttachments;
import dev.braritec.rpg.neutral.NeutralMobProfile;
import dev.braritec.rpg.territory.SiegeStructureInspectionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Server-side authority for spyglass inspection of the player's current
 * optical target.
 */
public final class SpyglassTargetService {
    /**
     * Six slots, in a fixed order, whose serialized names are exactly the six slot ids that
     * EquipmentEntry accepts. Because each slot appears once, equipment can never exceed
     * MAX_EQUIPMENT or repeat a slot id.
     */
    private static final List<EquipmentSlot> PUBLIC_EQUIPMENT_SLOTS = List.of(
            EquipmentSlot.MAINHAND,
            EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    );

    private SpyglassTargetService() {
    }

    /**
     * Returns empty when the player is not using a spyglass, when the ray hits a block or nothing,
     * or when the resolver yields no mob. If any gathered value breaks a snapshot record check,
     * the IllegalArgumentException is not caught here.
     */
    public static Optional<SpyglassTargetSnapshot> inspect(ServerPlayer player) {
        if (!isActivelyUsingSpyglass(player)) {
            return Optional.empty();
        }
        double reach = player.getUseItem().is(FantasyMineralContent.SILVERED_SPYGLASS) ? 128.0 : 96.0;
        // Only non-spectator, pickable entities within reach along the player's view vector can be
        // hit.
        HitResult hit = ProjectileUtil.getHitResultOnViewVector(
                player,
                EntitySelector.NO_SPECTATORS.and(Entity::isPickable),
                reach
        );
        if (!(hit instanceof EntityHitResult entityHit)) {
            return Optional.empty();
        }
        Mob living = SpyglassTargetResolver.inspectableMob(entityHit.getEntity());
        return living == null ? Optional.empty() : Optional.of(snapshot(living));
    }

    /**
     * Uses the same gate and reach rule as inspect, then hands both to the siege inspection
     * service. A null result from that service becomes an empty Optional rather than a snapshot.
     */
    public static Optional<SpyglassStructureSnapshot> inspectStructure(
            ServerPlayer player
    ) {
        if (!isActivelyUsingSpyglass(player)) {
            return Optional.empty();
        }
        double reach = player.getUseItem().is(FantasyMineralContent.SILVERED_SPYGLASS) ? 128.0 : 96.0;
        return Optional.ofNullable(SiegeStructureInspectionService.inspect(player, reach))
                .map(SpyglassStructureSnapshot::from);
    }

    private static boolean isActivelyUsingSpyglass(ServerPlayer player) {
        return player != null
                && player.isAlive()
                && player.isUsingItem()
                && player.getUseItem().getItem() instanceof SpyglassItem;
    }

    /**
     * An enemy profile takes precedence: neutralProfiled is true only when there is no enemy
     * profile. With neither, the snapshot gets PROFILE_NONE, blank rarity and title, no abilities
     * and empty attributes, which the snapshot's fallback check requires.
     */
    static SpyglassTargetSnapshot snapshot(Mob living) {
        EnemyProfile enemyProfile = EnemyAttachments.profile(living);
        NeutralMobProfile neutralProfile = NeutralMobAttachments.profile(living);
        boolean enemyProfiled = enemyProfile != null;
        boolean neutralProfiled = !enemyProfiled && neutralProfile != null;
        MobMmrIdentity mmrIdentity = MobMmrIdentityAttachments.get(living);
        String customName = living.getCustomName() == null
                ? ""
                : publicText(living.getCustomName().getString(), 128);
        // An MMR identity's generated name wins over the enemy procedural name. A non-enemy target
        // without an MMR identity gets an empty proper name.
        String properName = mmrIdentity != null
                ? publicText(mmrIdentity.generatedName(), 128)
                : enemyProfiled ? publicText(enemyProfile.proceduralName(), 128) : "";
        SpyglassTargetSnapshot.Identity identity = new SpyglassTargetSnapshot.Identity(
                publicText(living.getType().getDescriptionId(), 128),
                customName,
                properName,
                enemyProfiled ? publicText(enemyProfile.titleId(), 64) : "",
                enemyProfiled ? SpyglassTargetSnapshot.PROFILE_ENEMY
                        : neutralProfiled ? SpyglassTargetSnapshot.PROFILE_NEUTRAL
                        : SpyglassTargetSnapshot.PROFILE_NONE,
                enemyProfiled ? enemyProfile.rarity().id() : ""
        );
        SpyglassTargetSnapshot.CombatStats stats = new SpyglassTargetSnapshot.CombatStats(
                Math.max(0.0, Math.min(living.getHealth(), living.getMaxHealth())),
                living.getMaxHealth(),
                Math.max(0.0, living.getArmorValue()),
                attributeOrMissing(living, Attributes.ARMOR_TOUGHNESS),
                publicAttackPower(living),
                attributeOrMissing(living, Attributes.ATTACK_SPEED),
                attributeOrMissing(living, Attributes.MOVEMENT_SPEED),
                attributeOrMissing(living, Attributes.KNOCKBACK_RESISTANCE)
        );
        // The whole ability list is copied as-is. The snapshot constructor rejects it unless its
        // size equals the rarity's ability slots, has no duplicates and lists only known,
        // functional, mutually compatible abilities.
        List<String> abilityIds = enemyProfiled
                ? enemyProfile.abilities().stream().map(EnemyAbility::id).toList()
                : List.of();
        PrimaryAttributes publicAttributes = enemyProfiled
                ? enemyProfile.primaryAttributes()
                : neutralProfiled ? neutralProfile.primaryAttributes() : PrimaryAttributes.empty();
        return new SpyglassTargetSnapshot(
                SpyglassTargetSnapshot.CURRENT_SCHEMA_VERSION,
                living.getId(),
                identity,
                publicAttributes,
                stats,
                abilityIds,
                equipment(living),
                formation(living)
        );
    }

    /**
     * Only non-empty stacks are recorded, in the order of PUBLIC_EQUIPMENT_SLOTS. The result is an
     * unmodifiable copy.
     */
    private static List<SpyglassTargetSnapshot.EquipmentEntry> equipment(LivingEntity living) {
        List<SpyglassTargetSnapshot.EquipmentEntry> equipment = new ArrayList<>();
        for (EquipmentSlot slot : PUBLIC_EQUIPMENT_SLOTS) {
            ItemStack stack = living.getItemBySlot(slot);
            if (!stack.isEmpty()) {
                equipment.add(new SpyglassTargetSnapshot.EquipmentEntry(
                        publicText(slot.getSerializedName(), 16),
                        publicText(stack.getItem().getDescriptionId(), 128),
                        stack.isEnchanted()
                ));
            }
        }
        return List.copyOf(equipment);
    }

    /**
     * Reports a formation only when both sides agree. A rider looks at its vehicle, while a mount
     * searches its passengers for the UUID stored as its companion. The pair must then pass the
     * reciprocal check using each side's own formation data. A missing companion or a mismatched
     * pair yields empty.
     */
    private static Optional<SpyglassTargetSnapshot.FormationSummary> formation(LivingEntity living) {
        MountedFormationData self = MountedFormationAttachments.get(living);
        if (self == null) {
            return Optional.empty();
        }

        Entity companion = switch (self.role()) {
            case RIDER -> living.getVehicle();
            case MOUNT -> living.getPassengers().stream()
                    .filter(passenger -> passenger.getUUID().equals(self.companionId()))
                    .findFirst()
                    .orElse(null);
        };
        MountedFormationData other = companion == null
                ? null
                : MountedFormationAttachments.get(companion);
        if (companion == null
                || !MountedFormationPairValidator.reciprocal(
                living.getUUID(),
                self,
                companion.getUUID(),
                other
        )) {
            return Optional.empty();
        }

        return Optional.of(new SpyglassTargetSnapshot.FormationSummary(
                self.role().id(),
                publicText(companion.getType().getDescriptionId(), 128),
                self.neutralMount()
        ));
    }

    /**
     * Returns MISSING_STAT (-1) when the entity has no such attribute, or when its value is
     * non-finite or negative. These are the only values validateOptionalStat accepts besides
     * non-negative finite numbers.
     */
    private static double attributeOrMissing(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return SpyglassTargetSnapshot.MISSING_STAT;
        }
        double value = instance.getValue();
        return Double.isFinite(value) && value >= 0.0 ? value : SpyglassTargetSnapshot.MISSING_STAT;
    }

    /**
     * Reports attack power as missing only when the entity has no attack damage attribute and is
     * not an Enemy. Otherwise it defers to MobThreatRating, whose result must be finite and either
     * non-negative or exactly -1, or CombatStats throws.
     */
    private static double publicAttackPower(LivingEntity entity) {
        if (entity.getAttribute(Attributes.ATTACK_DAMAGE) == null && !(entity instanceof Enemy)) {
            return SpyglassTargetSnapshot.MISSING_STAT;
        }
        return MobThreatRating.attackPower(entity);
    }

    /**
     * Returns "" for null or blank input. Otherwise it copies characters, skipping ISO control
     * characters, until maximumLength characters have been kept, then trims. For example, "
     * Bob\n" with limit 128 becomes "Bob". The limit counts kept characters, not input characters.
     */
    private static String publicText(String value, int maximumLength) {
        if (value == null || value.isBlank()) {
            return "";
        }
        StringBuilder safe = new StringBuilder(Math.min(value.length(), maximumLength));
        for (int index = 0; index < value.length() && safe.length() < maximumLength; index++) {
            char character = value.charAt(index);
            if (!Character.isISOControl(character)) {
                safe.append(character);
            }
        }
        return safe.toString().trim();
    }
}
