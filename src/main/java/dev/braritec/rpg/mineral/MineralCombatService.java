/*
 * Adjusts combat damage for silver and starsteel gear. modifyDamage handles a player's melee or
 * arrow hit on a non-player. It applies the starsteel bonus and, for silver-vulnerable, undead or
 * inverted-heal victims holding silver, the silver bonus, remembering that hit per thread.
 * acceptedDamage must follow with the same victim and source, so a silver charge is spent only
 * when damage landed. damageScope hides that pending hit from nested hurt calls.
 * reduceIncomingDamage scales damage to players by reinforced armour.
 */
package dev.braritec.rpg.mineral;

import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.spell.SpellDamage;

import java.util.function.BooleanSupplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;

public final class MineralCombatService {
	private static final TagKey<EntityType<?>> SILVER_VULNERABLE = TagKey.create(Registries.ENTITY_TYPE,
			Identifier.fromNamespaceAndPath("braritec_rpg", "silver_vulnerable"));
	private static final float SILVER_MULTIPLIER = 1.25F;
	private static final float STARSTEEL_WEAPON_MULTIPLIER = 1.08F;
	private static final float STARSTEEL_ARMOR_REDUCTION_PER_PIECE = 0.03F;

	private record Hit(LivingEntity victim, DamageSource source, ItemStack weapon, AbstractArrow arrow) {
	}

	/**
	 * Pending silver hit between modifyDamage and acceptedDamage on the current thread.
	 */
	private static final ThreadLocal<Hit> HIT = new ThreadLocal<>();

	private MineralCombatService() {
	}

	public static float modifyDamage(LivingEntity victim, DamageSource source, float amount) {
		// Spell and artifact damage, non-positive amounts, player victims and damage not credited
		// to a player pass through unchanged.
		if (SpellDamage.active(source) || source.is(ArtifactRuntime.DAMAGE) || amount <= 0F
				|| victim instanceof ServerPlayer || !(source.getEntity() instanceof ServerPlayer attacker)) return amount;
		// Melee means the player is also the direct entity. Any other direct entity that is not an
		// arrow leaves the damage untouched.
		boolean melee = source.getDirectEntity() == attacker;
		AbstractArrow arrow = source.getDirectEntity() instanceof AbstractArrow projectile ? projectile : null;
		if (!melee && arrow == null) return amount;
		ItemStack weapon = melee ? attacker.getMainHandItem() : ItemStack.EMPTY;
		float result = amount;
		// Bonuses multiply. For example, 10 damage becomes 10.8 with starsteel and then 13.5 if
		// silver also applies.
		if (melee ? MineralItemData.reinforced(weapon) : MineralProjectile.reinforced(arrow))
			result *= STARSTEEL_WEAPON_MULTIPLIER;
		Holder<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(victim.getType());
		if ((type.is(SILVER_VULNERABLE) || type.is(EntityTypeTags.UNDEAD) || victim.isInvertedHealAndHarm())
				&& (melee ? MineralItemData.silverCharges(weapon) > 0 : MineralProjectile.silverAvailable(arrow))) {
			result *= SILVER_MULTIPLIER;
			// Recorded only when the silver bonus applied, so acceptedDamage has nothing to spend
			// otherwise.
			HIT.set(new Hit(victim, source, weapon, arrow));
		}
		return result;
	}

	public static void acceptedDamage(LivingEntity victim, DamageSource source, float effectiveDamage) {
		Hit hit = HIT.get();
		// The exact victim and source objects must match and damage must be positive. Otherwise
		// the pending hit stays.
		if (hit == null || hit.victim() != victim || hit.source() != source || effectiveDamage <= 0F) return;
		HIT.remove();
		// Arrows settle through MineralProjectile.silverHit, and melee weapons lose one charge,
		// which setSilverCharges keeps from going below zero.
		if (hit.arrow() != null) MineralProjectile.silverHit(hit.arrow());
		else if (!hit.weapon().isEmpty()) MineralItemData.setSilverCharges(hit.weapon(),
				MineralItemData.silverCharges(hit.weapon()) - 1);
	}

	/**
	 * Runs the hurt call with no pending hit and then restores the outer one. A nested damage call
	 * therefore cannot consume or overwrite the charge of the hit that started it.
	 */
	public static boolean damageScope(BooleanSupplier nativeHurt) {
		Hit previous = HIT.get();
		HIT.remove();
		try {
			return nativeHurt.getAsBoolean();
		} finally {
			if (previous == null) HIT.remove();
			else HIT.set(previous);
		}
	}

	public static float reduceIncomingDamage(LivingEntity victim, float amount) {
		if (!(victim instanceof ServerPlayer player) || amount <= 0F) return amount;
		int pieces = 0;
		for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
				EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
			if (MineralItemData.reinforced(player.getItemBySlot(slot))) pieces++;
		}
		// Each reinforced armour piece removes 3 percent, and four pieces reach the 0.88 floor, so
		// 10 damage becomes 8.8.
		return amount * Math.max(0.88F, 1F - pieces * STARSTEEL_ARMOR_REDUCTION_PER_PIECE);
	}
}
