/*
 * Builds, looks up and configures entity types for bestiary kinds. A kind's registry id is its id
 * string under the braritec_rpg namespace, so build, type and kind all agree through id().
 * attributes derives each kind's attribute builder from its role and stats.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.AbstractHorse;

public final class BestiaryTypes {
	private BestiaryTypes() {}

	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("braritec_rpg", path);
	}

	/**
	 * Constructs report their creator, and any other entity is resolved through
	 * CreativeMobContexts.owner.
	 */
	public static UUID actor(Entity entity) {
		return entity instanceof BestiaryConstruct c ? c.creator() : CreativeMobContexts.owner(entity);
	}

	/**
	 * Compares only the registry path, ignoring the namespace, by linear search; it returns null
	 * when no kind matches.
	 */
	public static BestiaryKind kind(Entity entity) {
		String path = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
		for (BestiaryKind k : BestiaryKind.values()) if (k.id.equals(path)) return k;
		return null;
	}

	/**
	 * The role picks the class and category: hostiles use MONSTER, constructs use MISC, and both
	 * get fire immunity through elemental. ANIMAL kinds other than moobloom and horned sheep all
	 * become Penguin. Every type takes the kind's size and a tracking range of 8.
	 */
	public static EntityType<? extends PathfinderMob> build(BestiaryKind k) {
		var key = ResourceKey.create(Registries.ENTITY_TYPE, id(k.id));
		return switch (k.role) {
			case HOSTILE -> elemental(EntityType.Builder.of((t, l) -> new BestiaryMonster(t, l, k), MobCategory.MONSTER), k)
				.sized(k.width, k.height).clientTrackingRange(8).build(key);
			case ANIMAL -> k == BestiaryKind.MOOBLOOM
				? EntityType.Builder.of(Moobloom::new, MobCategory.CREATURE).sized(k.width, k.height).clientTrackingRange(8).build(key)
				: k == BestiaryKind.CANON_HORNED_SHEEP
				? EntityType.Builder.of(HornedSheep::new, MobCategory.CREATURE).sized(k.width, k.height).clientTrackingRange(8).build(key)
				: EntityType.Builder.of(Penguin::new, MobCategory.CREATURE).sized(k.width, k.height).clientTrackingRange(8).build(key);
			case MOUNT -> EntityType.Builder.of((t, l) -> new BestiaryMount(t, l, k), MobCategory.CREATURE)
				.sized(k.width, k.height).clientTrackingRange(8).build(key);
			case CONSTRUCT -> elemental(EntityType.Builder.of((t, l) -> new BestiaryConstruct(t, l, k), MobCategory.MISC), k)
				.sized(k.width, k.height).clientTrackingRange(8).build(key);
		};
	}

	/**
	 * Applies fireImmune only when a canonical definition exists and says so; otherwise the
	 * builder is returned unchanged.
	 */
	private static <T extends net.minecraft.world.entity.Entity> EntityType.Builder<T> elemental(
		EntityType.Builder<T> builder, BestiaryKind kind) {
		var definition = CanonicalBestiary.of(kind);
		return definition != null && definition.fireImmune() ? builder.fireImmune() : builder;
	}

	/**
	 * The caller's T is never checked against the class actually registered under the id.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends PathfinderMob> EntityType<T> type(BestiaryKind k) {
		return (EntityType<T>) BuiltInRegistries.ENTITY_TYPE.getValue(id(k.id));
	}

	/**
	 * Mounts start from horse base attributes and all other kinds from the generic mob set. Armor
	 * is 8 for the redstone golem, 4 for other constructs and 0 otherwise. Knockback resistance is
	 * 0.6 for the golem or any kind with troopCost of 9 or more, so a kind with troopCost 8 gets
	 * 0.
	 */
	public static AttributeSupplier.Builder attributes(BestiaryKind k) {
		var a = k.role == BestiaryKind.Role.MOUNT ? AbstractHorse.createBaseHorseAttributes() : Mob.createMobAttributes();
		if (k == BestiaryKind.CANON_FUSEFLY || k == BestiaryKind.CANON_WILDFIRE) a.add(Attributes.FLYING_SPEED, 0.2);
		if (k.role == BestiaryKind.Role.ANIMAL) a.add(Attributes.TEMPT_RANGE, 10.0);
		return a.add(Attributes.MAX_HEALTH, k.health).add(Attributes.MOVEMENT_SPEED, k.speed)
			.add(Attributes.ATTACK_DAMAGE, k.damage).add(Attributes.FOLLOW_RANGE, 24.0)
			.add(Attributes.ARMOR, k == BestiaryKind.REDSTONE_GOLEM ? 8.0 : k.role == BestiaryKind.Role.CONSTRUCT ? 4.0 : 0.0)
			.add(Attributes.KNOCKBACK_RESISTANCE, k == BestiaryKind.REDSTONE_GOLEM || k.troopCost >= 9 ? 0.6 : 0.0);
	}
}
