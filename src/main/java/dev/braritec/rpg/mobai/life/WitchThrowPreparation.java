/*
 * Delays a witch's potion throw. begin picks the potion and records the target and due time. tick
 * checks on every call that the throw is still valid and releases it once due, and cancel clears
 * the pending state. The chosen stack is also pushed to the witch's Carrier preview and cleared
 * with it. pending is true exactly while a target is stored.
 */
package dev.braritec.rpg.mobai.life;

import dev.braritec.rpg.creature.FrostPotion;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownLingeringPotion;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.Vec3;

/**
 * Holds a chosen potion for a short wind-up before the witch throws it; the throw is cancelled
 * if the target is lost in the meantime.
 */
public final class WitchThrowPreparation {
	public static final int WINDUP_TICKS = 8;

	private LivingEntity target;
	private ItemStack potion = ItemStack.EMPTY;
	private long due;

	public boolean pending() {
		return target != null;
	}

	public boolean begin(Witch witch, LivingEntity observed) {
		if (pending() || !(witch.level() instanceof ServerLevel) || witch.isDrinkingPotion() || !witch.isAlive() || observed == null || !observed.isAlive()) {
			return false;
		}

		target = observed;
		// choose picks the potion type wrapped as a splash potion, and FrostPotion.select returns
		// the stack actually thrown.
		potion = FrostPotion.select(witch, observed, PotionContents.createItemStack(Items.SPLASH_POTION, choose(witch, observed)));
		due = witch.level().getGameTime() + WINDUP_TICKS;
		((Carrier) witch).forest$throwPreview(potion.copy());
		return true;
	}

	public void cancel(Witch witch) {
		target = null;
		potion = ItemStack.EMPTY;
		((Carrier) witch).forest$throwPreview(ItemStack.EMPTY);
	}

	public void tick(Witch witch) {
		if (!pending() || !(witch.level() instanceof ServerLevel level)) {
			return;
		}

		// Cancels if the target dies, changes level, is no longer the witch's target, is over 12
		// blocks away (squared 144), or is out of sight.
		if (!witch.isAlive() || witch.isNoAi() || witch.isDrinkingPotion() || !target.isAlive() || target.level() != level || witch.getTarget() != target || witch.distanceToSqr(target) > 144 || !witch.getSensing().hasLineOfSight(target)) {
			cancel(witch);
			return;
		}

		witch.getLookControl().setLookAt(target, 30, 30);
		if (level.getGameTime() < due) {
			return;
		}

		// Target and potion are copied first, because cancel clears both fields.
		var release = target;
		var selected = potion.copy();
		cancel(witch);

		var motion = release.getDeltaMovement();
		// Aims one tick ahead of the target's motion. The vertical aim gains 0.2 per block of
		// horizontal distance as arc, and throws within 2 blocks use the slower speed.
		double deltaX = release.getX() + motion.x - witch.getX();
		double deltaY = release.getEyeY() - 1.100000023841858 - witch.getY();
		double deltaZ = release.getZ() + motion.z - witch.getZ();
		double horizontal = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
		if (selected.is(Items.LINGERING_POTION)) {
			Projectile.spawnProjectileUsingShoot(ThrownLingeringPotion::new, level, selected, witch, deltaX, deltaY + horizontal * .2, deltaZ, horizontal <= 2 ? .45F : .75F, 8);
		} else {
			Projectile.spawnProjectileUsingShoot(ThrownSplashPotion::new, level, selected, witch, deltaX, deltaY + horizontal * .2, deltaZ, horizontal <= 2 ? .45F : .75F, 8);
		}
		// Throwing at a raider ends with the witch clearing its target.
		if (release instanceof Raider) {
			witch.setTarget(null);
		}
		if (!witch.isSilent()) {
			witch.playSound(SoundEvents.WITCH_THROW, 1, .8F + witch.getRandom().nextFloat() * .4F);
		}
	}

	/** Picks the potion for the target; raiders get healing or regeneration. */
	public static Holder<Potion> choose(Witch witch, LivingEntity observed) {
		// Raiders at 4 health or less get healing, otherwise regeneration.
		if (observed instanceof Raider) {
			return observed.getHealth() <= 4 ? Potions.HEALING : Potions.REGENERATION;
		}

		Vec3 motion = observed.getDeltaMovement();
		double deltaX = observed.getX() + motion.x - witch.getX();
		double deltaZ = observed.getZ() + motion.z - witch.getZ();
		double horizontal = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
		// Rules are checked in order. For example, a target 10 blocks out that is already slowed,
		// has 20 health and no poison gets poison.
		if (horizontal >= 8.0 && !observed.hasEffect(MobEffects.SLOWNESS)) {
			return Potions.SLOWNESS;
		}
		if (observed.getHealth() >= 8 && !observed.hasEffect(MobEffects.POISON)) {
			return Potions.POISON;
		}
		// Weakness needs close range, no existing weakness and a one-in-four roll; anything else
		// falls through to harming.
		if (horizontal <= 3.0 && !observed.hasEffect(MobEffects.WEAKNESS) && witch.getRandom().nextFloat() < .25F) {
			return Potions.WEAKNESS;
		}
		return Potions.HARMING;
	}

	public interface Carrier {
		ItemStack forest$throwPreview();

		void forest$throwPreview(ItemStack potion);

		WitchThrowPreparation forest$throwPreparation();
	}
}
