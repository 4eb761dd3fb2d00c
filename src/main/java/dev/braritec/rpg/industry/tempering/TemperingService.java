/*
 * Holds the rules for a blade temper stored under KEY in a stack's custom data. quote checks the
 * materials, access, settings and nearby heat and water. It then builds the anvil result,
 * rewriting both the custom data and the lore lines this code owns, and prices it. finish reads
 * the temper back. apply and project turn it into attack speed, damage and knockback modifiers
 * using the cached TemperingConfig. A paused or disabled config removes all three effects.
 * Per-player overlay notices are throttled through the NOTICES map.
 */
package dev.braritec.rpg.industry.tempering;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.mixin.TemperingFurnaceAccess;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.workshop.AnvilNaming;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Optional finish for blades, applied at the anvil with charcoal (agile) or
 * raw iron (firm) next to a heated furnace and a water cauldron, and removed
 * with flint.
 */
public final class TemperingService {
	public static final String KEY = "forest_temper";
	public static final TagKey<Item> BLADES = TagKey.create(Registries.ITEM,
			Identifier.parse("braritec_rpg:temperable_blades"));
	public static final Identifier SPEED = Identifier.parse("braritec_rpg:temper_speed");
	public static final Identifier DAMAGE = Identifier.parse("braritec_rpg:temper_damage");
	public static final Identifier PUSH = Identifier.parse("braritec_rpg:temper_push");

	/**
	 * The until value is a game time in ticks after which the same reason may be shown again.
	 */
	private record Notice(String reason, long until) {}
	private static final Map<ServerPlayer, Notice> NOTICES = new WeakHashMap<>();

	public record Quote(ItemStack result, int levels) {}

	public static MutableComponent text(String key, Object... args) {
		return Component.translatable("tempering.braritec_rpg." + key, args);
	}

	/**
	 * A temper only counts on a single, damageable item carrying the BLADES tag, so stacked or
	 * tag-less items never report a finish.
	 */
	public static boolean compatible(ItemStack stack) {
		return stack.getCount() == 1 && stack.is(BLADES) && stack.isDamageableItem();
	}

	/**
	 * The stored tag must have schema exactly 1 and a kind of agile or firm; anything else reads
	 * as no finish, as does an incompatible stack.
	 */
	public static String finish(ItemStack stack) {
		if (!compatible(stack)) return "";
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
				.getCompoundOrEmpty(KEY);
		String kind = tag.getStringOr("kind", "");
		return tag.getIntOr("schema", 0) == 1 && Set.of("agile", "firm").contains(kind) ? kind : "";
	}

	/**
	 * Because && binds tighter than ||, flint qualifies only on an already tempered blade, while
	 * charcoal or raw iron always qualify here.
	 */
	public static boolean operation(ItemStack source, ItemStack material) {
		return compatible(source) && (material.is(Items.CHARCOAL) || material.is(Items.RAW_IRON)
				|| material.is(Items.FLINT) && !finish(source).isEmpty());
	}

	/**
	 * Recognises the lore lines that describe adds by their translation keys, so they can be told
	 * apart from lore the stack already had.
	 */
	public static boolean description(Component component) {
		return component.getContents() instanceof TranslatableContents translatable
				&& Set.of("tempering.braritec_rpg.finish.agile",
						"tempering.braritec_rpg.finish.firm", "tempering.braritec_rpg.trade.agile",
						"tempering.braritec_rpg.trade.firm", "tempering.braritec_rpg.hint")
						.contains(translatable.getKey());
	}

	private static List<Component> originalLore(ItemStack stack) {
		return stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines().stream()
				.filter(c -> !description(c)).toList();
	}

	/**
	 * The hadLore flag keeps a stack that had no lore component from gaining an empty one. For
	 * example, tempering then using flint on a blade without lore leaves no lines, so the
	 * component is removed again.
	 */
	private static void describe(ItemStack stack, boolean hadLore, String kind) {
		List<Component> lines = new ArrayList<>(originalLore(stack));
		if (!kind.isEmpty()) {
			lines.add(Component.translatableWithFallback("tempering.braritec_rpg.finish." + kind,
					kind.equals("agile") ? "Agile temper" : "Firm temper"));
			lines.add(Component.translatableWithFallback("tempering.braritec_rpg.trade." + kind,
					kind.equals("agile") ? "Faster attacks; less damage per hit." : "Stronger push; slower recovery."));
			lines.add(Component.translatableWithFallback("tempering.braritec_rpg.hint",
					"Anvil + flint: remove. Journal: Forge and tempering."));
		}
		if (lines.isEmpty() && !hadLore) stack.remove(DataComponents.LORE);
		else stack.set(DataComponents.LORE, new ItemLore(lines));
	}

	/**
	 * All three conditions must hold; the chunk check runs first and stops the others for unloaded
	 * positions.
	 */
	public static boolean access(ServerPlayer p, BlockPos at) {
		return p.level().hasChunkAt(at) && LivingTools.access(p, at, false)
				&& FortificationHooks.get().use(p, at);
	}

	/**
	 * Scans the 5×3×5 box around the anvil, skipping blocks the player fails access on. Heat is
	 * reported before water, so a setup missing both returns heat.
	 */
	public static String support(ServerPlayer p, BlockPos anvil) {
		boolean heat = false;
		boolean water = false;
		for (BlockPos q : BlockPos.betweenClosed(anvil.offset(-2, -1, -2), anvil.offset(2, 1, 2))) {
			if (!access(p, q)) continue;
			BlockState state = p.level().getBlockState(q);
			if (state.is(Blocks.WATER_CAULDRON)) water = true;
			if ((state.is(Blocks.FURNACE) || state.is(Blocks.BLAST_FURNACE))
					&& p.level().getBlockEntity(q) instanceof AbstractFurnaceBlockEntity furnace
					&& ((TemperingFurnaceAccess) (Object) furnace).forest$temperHeat() > 0) heat = true;
		}
		return !heat ? "heat" : !water ? "water" : "";
	}

	/**
	 * A notice repeats immediately when the reason changes, but the same reason is shown at most
	 * once every 100 ticks per player.
	 */
	private static void explain(ServerPlayer p, String why) {
		long now = p.level().getGameTime();
		Notice old = NOTICES.get(p);
		if (old == null || !old.reason.equals(why) || now >= old.until) {
			p.sendOverlayMessage(text(why));
			NOTICES.put(p, new Notice(why, now + 100L));
		}
	}

	public static Quote quote(ServerPlayer p, BlockPos anvil, ItemStack source, ItemStack material,
							  String rename, boolean explain) {
		// The material must be a plain stack with no component changes, and every outside
		// readiness check must pass before anything is built.
		if (!operation(source, material) || !material.getComponentsPatch().isEmpty()
				|| !ProfessionWork.ready() || ProfessionWork.invalid(p)
				|| !ArtifactRuntime.context(p) || !EconomyJournal.ready() || !access(p, anvil)) return null;
		CompoundTag data = source.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		String old = finish(source);
		// Custom data that holds KEY but fails to read as a finish is left alone. A limit of 253
		// original lore lines leaves room for the three added lines, so the total stays at most
		// 256.
		if (old.isEmpty() && data.contains(KEY) || originalLore(source).size() > 253) return null;
		// On a stack that is already tempered, the flag stored at first application is used,
		// because the current lore includes the lines this code added.
		boolean hadLore = old.isEmpty() ? source.has(DataComponents.LORE)
				: data.getCompoundOrEmpty(KEY).getBooleanOr("lore_present", false);
		TemperingConfig cfg = TemperingConfig.get(p.level().getServer()).orElse(null);
		ItemStack out = source.copyWithCount(1);
		int levels;
		// Removal works even while tempering is paused, falling back to the default removal cost
		// when no valid config is cached.
		if (material.is(Items.FLINT) && !old.isEmpty()) {
			CustomData.update(DataComponents.CUSTOM_DATA, out, d -> d.remove(KEY));
			describe(out, hadLore, "");
			levels = cfg == null ? TemperingConfig.DEFAULT.removeLevels() : cfg.removeLevels();
		} else {
			if (cfg == null || !cfg.enabled()) {
				if (explain) explain(p, "paused");
				return null;
			}
			// Only charcoal or raw iron reach this branch, since flint without a finish fails
			// operation.
			String kind = material.is(Items.CHARCOAL) ? "agile" : "firm";
			// Re-applying the same kind is refused, but switching agile to firm replaces the tag.
			if (kind.equals(old)) return null;
			String why = support(p, anvil);
			if (!why.isEmpty()) {
				if (explain) explain(p, why);
				return null;
			}
			CompoundTag tag = new CompoundTag();
			tag.putInt("schema", 1);
			tag.putString("kind", kind);
			tag.putBoolean("lore_present", hadLore);
			CustomData.update(DataComponents.CUSTOM_DATA, out, d -> d.put(KEY, tag));
			describe(out, hadLore, kind);
			levels = cfg.applyLevels();
		}
		// Rename cost is added on top, so the default apply cost of 2 becomes 2 plus whatever
		// AnvilNaming.apply returns.
		levels += AnvilNaming.apply(source, out, rename);
		return new Quote(out, levels);
	}

	/**
	 * Reconciles one transient modifier and leaves it untouched when the amount and operation
	 * already match. Attack speed is scaled by ADD_MULTIPLIED_TOTAL while the other attributes
	 * take a flat ADD_VALUE.
	 */
	private static void modifier(ServerPlayer p, Holder<Attribute> attribute,
								 Identifier id, double amount) {
		AttributeInstance instance = p.getAttribute(attribute);
		if (instance == null) return;
		AttributeModifier old = instance.getModifier(id);
		AttributeModifier.Operation operation = attribute.equals(Attributes.ATTACK_SPEED)
				? AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL : AttributeModifier.Operation.ADD_VALUE;
		if (amount == 0.0D) {
			if (old != null) instance.removeModifier(id);
		} else if (old == null || old.amount() != amount || old.operation() != operation) {
			instance.removeModifier(id);
			instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
		}
	}

	/** Projects the temper of the given weapon onto an attack attribute snapshot. */
	public static void project(Player player, ItemStack weapon, AttributeInstance snapshot) {
		// Only server players are changed, and any attribute other than the three attack ones is
		// left as it is.
		if (!(player instanceof ServerPlayer p)) return;
		var attribute = snapshot.getAttribute();
		if (!attribute.equals(Attributes.ATTACK_SPEED) && !attribute.equals(Attributes.ATTACK_DAMAGE)
				&& !attribute.equals(Attributes.ATTACK_KNOCKBACK)) return;
		// Clearing all three ids first keeps a snapshot from holding a value for a weapon other
		// than the one given.
		snapshot.removeModifier(SPEED);
		snapshot.removeModifier(DAMAGE);
		snapshot.removeModifier(PUSH);
		TemperingConfig cfg = TemperingConfig.get(p.level().getServer()).filter(TemperingConfig::enabled).orElse(null);
		// The kind can only be non-empty when cfg is non-null, so the cfg calls below never run on
		// null.
		String kind = cfg != null && ArtifactRuntime.context(p) ? finish(weapon) : "";
		// With the defaults, agile gives +0.15 total speed multiplier and −1.5 damage, and firm
		// gives −0.15 speed and +0.8 knockback.
		double amount = attribute.equals(Attributes.ATTACK_SPEED)
				? kind.equals("agile") ? cfg.agileCadencePercent() / 100.0 : kind.equals("firm")
				? -cfg.firmCadencePenaltyPercent() / 100.0 : 0.0
				: attribute.equals(Attributes.ATTACK_DAMAGE)
				? kind.equals("agile") ? -cfg.agileDamageCost() : 0.0
				: kind.equals("firm") ? cfg.firmKnockback() : 0.0;
		if (amount != 0.0D) snapshot.addOrUpdateTransientModifier(new AttributeModifier(
				attribute.equals(Attributes.ATTACK_SPEED) ? SPEED : attribute.equals(Attributes.ATTACK_DAMAGE)
						? DAMAGE : PUSH, amount, attribute.equals(Attributes.ATTACK_SPEED)
						? AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL : AttributeModifier.Operation.ADD_VALUE));
	}

	/**
	 * Applies the same values as project to the player's live attributes from the main-hand item;
	 * amounts of zero remove the modifiers.
	 */
	public static void apply(ServerPlayer p) {
		TemperingConfig cfg = TemperingConfig.get(p.level().getServer()).filter(TemperingConfig::enabled).orElse(null);
		String kind = cfg != null && ArtifactRuntime.context(p) ? finish(p.getMainHandItem()) : "";
		modifier(p, Attributes.ATTACK_SPEED, SPEED, kind.equals("agile")
				? cfg.agileCadencePercent() / 100.0 : kind.equals("firm")
				? -cfg.firmCadencePenaltyPercent() / 100.0 : 0.0);
		modifier(p, Attributes.ATTACK_DAMAGE, DAMAGE, kind.equals("agile") ? -cfg.agileDamageCost() : 0.0);
		modifier(p, Attributes.ATTACK_KNOCKBACK, PUSH, kind.equals("firm") ? cfg.firmKnockback() : 0.0);
	}

	public static void completed(ServerPlayer p, BlockPos at, ItemStack before, ItemStack after) {
		// Sound and smoke play only when the finish actually changed, so a rename-only anvil use
		// stays silent.
		if (finish(before).equals(finish(after))) return;
		p.level().playSound(null, at, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.5F, 1.3F);
		p.level().sendParticles(ParticleTypes.SMOKE, at.getX() + 0.5D, at.getY() + 0.9D, at.getZ() + 0.5D,
				4, 0.15D, 0.1D, 0.15D, 0.01D);
	}

	public static void tooltip(ItemStack stack, Consumer<Component> out) {
		if (compatible(stack) && finish(stack).isEmpty()) out.accept(text("optional_hint"));
	}

	public static Component document(ServerPlayer p) {
		MutableComponent out = text("intro");
		TemperingConfig cfg = TemperingConfig.get(p.level().getServer()).filter(TemperingConfig::enabled).orElse(null);
		// A missing, invalid or disabled config shows the paused text in place of the values.
		if (cfg == null) return out.append("\n\n").append(text("paused"));
		return out.append("\n\n").append(text("materials", cfg.applyLevels(), cfg.removeLevels()))
				.append("\n\n").append(text("agile_values", cfg.agileCadencePercent(), cfg.agileDamageCost()))
				.append("\n\n").append(text("firm_values", cfg.firmKnockback(), cfg.firmCadencePenaltyPercent()))
				.append("\n\n").append(text("conservation"));
	}

	private TemperingService() {}
}
