/*
 * Builds the tier list by pairing each fortification material with the balance spec at the same
 * index, giving each an id of the form "<material>_tnt". Tier lookups from a block state, an item
 * stack or a primed entity all compare registry ids with a linear scan. Damage, radius, station,
 * tooltip and dispenser code rely on those lookups. Gated items that are not tiers, such as
 * vanilla TNT, fall back to fixed values.
 */
package dev.braritec.rpg.demolition;

import dev.braritec.rpg.fortification.FortificationCatalog;
import dev.braritec.rpg.fortification.FortificationTier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;

public final class TntCatalog {
	/**
	 * index points into TntBalance.TIERS, and halfUnits is copied from that spec when the list is
	 * built.
	 */
	public record Tier(FortificationTier material, int halfUnits, int index) {
		public String path() { return material.id + "_tnt"; }
		public Identifier id() {
			return Identifier.fromNamespaceAndPath("braritec_rpg", path());
		}
		public TntBalance.Spec balance() { return TntBalance.TIERS.get(index); }
		public long basicCost() { return balance().basicCost(); }
		public int station() { return balance().station(); }
	}

	public static final Identifier DOUBLE_CHARGE = Identifier.fromNamespaceAndPath(
			"braritec_rpg", "double_tnt_charge");
	public static final List<Tier> TIERS;
	static {
		// A size mismatch throws during static initialization, so the class fails to load rather
		// than pairing tiers wrongly.
		if (FortificationCatalog.TIERS.size() != TntBalance.TIERS.size()) {
			throw new IllegalStateException("TNT material policy mismatch");
		}
		List<Tier> tiers = new ArrayList<>();
		for (int i = 0; i < FortificationCatalog.TIERS.size(); i++) {
			tiers.add(new Tier(FortificationCatalog.TIERS.get(i), TntBalance.TIERS.get(i).halfUnits(), i));
		}
		TIERS = List.copyOf(tiers);
	}

	/**
	 * The double charge stacks to 32 and carries one translated lore line.
	 */
	public static Item doubleCharge() {
		return new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, DOUBLE_CHARGE))
				.stacksTo(32)
				.component(DataComponents.LORE, new ItemLore(List.of(
						Component.translatable("demolition.braritec_rpg.double_charge")))));
	}

	public static Tier tier(BlockState state) {
		Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		// Returns null for any block that is not a tier block, including vanilla TNT.
		return TIERS.stream().filter(tier -> tier.id().equals(id)).findFirst().orElse(null);
	}

	public static Tier tier(ItemStack stack) {
		// Non-block items resolve to null.
		return stack.getItem() instanceof BlockItem block ? tier(block.getBlock().defaultBlockState()) : null;
	}

	public static Tier tier(Entity entity) {
		// Reads the block state carried by the primed entity, so a tier is found only if preserve
		// or a dispenser set that state.
		return entity instanceof PrimedTnt primed ? tier(primed.getBlockState()) : null;
	}

	public static boolean gated(ItemStack stack) {
		// Gated items are vanilla TNT, the TNT minecart, the double charge and every tier block.
		return stack.is(Items.TNT) || stack.is(Items.TNT_MINECART)
				|| BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(DOUBLE_CHARGE)
				|| tier(stack) != null;
	}

	public static int required(ItemStack stack) {
		Tier tier = tier(stack);
		// Gated items that are not tiers need station 3.
		return tier == null ? 3 : tier.station();
	}

	public static int units(Entity entity) {
		Tier tier = tier(entity);
		// TNT that is not a tier deals 2 half-units.
		return tier == null ? 2 : tier.halfUnits();
	}

	public static int targetUnits(Entity entity, boolean entrance) {
		Tier tier = tier(entity);
		return tier == null ? 2 : tier.balance().damage(entrance);
	}

	public static double structuralRadius(Entity entity, double radius) {
		Tier tier = tier(entity);
		// For TNT that is not a tier, the radius is clamped to the range 0.5 to 4.0: 6 becomes 4.0
		// and 0.2 becomes 0.5. Tiers use half their diameter instead.
		return tier == null ? Math.min(4.0D,
				Math.max(0.5D, radius)) : tier.balance().radius(radius);
	}

	public static String source(Entity entity, String fallback) {
		Tier tier = tier(entity);
		// Tier explosions are labelled with their id, and all others keep the caller's fallback.
		return tier == null ? fallback : tier.id().toString();
	}

	public static void preserve(PrimedTnt primed, BlockState state) {
		// Only tier states are copied onto the entity, so other TNT keeps the entity's own state.
		if (tier(state) != null) primed.setBlockState(state);
	}

	public static Block block(Tier tier) {
		// Copies every property of vanilla TNT and gives the block the tier's id.
		return new TierTntBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.TNT)
				.setId(ResourceKey.create(Registries.BLOCK, tier.id())));
	}

	public static Item.Properties properties(Tier tier) {
		return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, tier.id()))
				.useBlockDescriptionPrefix();
	}

	public static void tooltip(ItemStack stack, List<Component> lines) {
		// Items that are not gated get no extra lines. Gated items that are not tiers get a single
		// basic line, and tiers get profile, power, cost, radius and secondary lines.
		if (!gated(stack)) return;
		Tier tier = tier(stack);
		if (tier == null) {
			lines.add(Component.translatable("demolition.braritec_rpg.basic").withStyle(ChatFormatting.GRAY));
			return;
		}
		lines.add(Component.translatable("demolition.braritec_rpg.profile." +
				tier.balance().profile().name().toLowerCase(Locale.ROOT)).withStyle(ChatFormatting.GRAY));
		// Power is shown in full units, so 5 half-units display as 2.5.
		lines.add(Component.translatable("demolition.braritec_rpg.power", tier.halfUnits() / 2.0D)
				.withStyle(ChatFormatting.GRAY));
		lines.add(Component.translatable("demolition.braritec_rpg.cost", Long.toString(tier.basicCost()))
				.withStyle(ChatFormatting.GRAY));
		// The radius line shows the diameter value.
		lines.add(Component.translatable("demolition.braritec_rpg.radius", tier.balance().diameter())
				.withStyle(ChatFormatting.GRAY));
		lines.add(Component.translatable("demolition.braritec_rpg.secondary")
				.withStyle(ChatFormatting.GRAY));
	}

	// Dispensers prime tiered TNT as an entity that keeps the tier's block state.
	public static void installDispensers() {
		for (Tier tier : TIERS) {
			Block block = BuiltInRegistries.BLOCK.getValue(tier.id());
			DispenserBlock.registerBehavior(block.asItem(), new DefaultDispenseItemBehavior() {
				@Override
				protected ItemStack execute(BlockSource source, ItemStack stack) {
					// If the TNT rule is not true, the stack is returned unchanged and nothing is
					// used up.
					if (!Boolean.TRUE.equals(source.level().getGameRules().get(GameRules.TNT_EXPLODES))) {
						return stack;
					}
					BlockPos pos = source.pos().relative(source.state().getValue(DispenserBlock.FACING));
					// The entity spawns centred in x and z on the block the dispenser faces, at
					// that block's floor height, with no owner.
					PrimedTnt entity = new PrimedTnt(source.level(), pos.getX() + 0.5D, pos.getY(),
							pos.getZ() + 0.5D, null);
					// Setting the tier state lets tier(Entity) find the tier when the TNT
					// explodes.
					entity.setBlockState(block.defaultBlockState());
					// If the spawn fails, the item is not consumed.
					if (!source.level().addFreshEntity(entity)) return stack;
					source.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
							SoundEvents.TNT_PRIMED, SoundSource.BLOCKS, 1.0F, 1.0F);
					source.level().gameEvent(null, GameEvent.ENTITY_PLACE, pos);
					// One item is used up only after the entity spawns successfully.
					stack.shrink(1);
					return stack;
				}
			});
		}
	}

	private TntCatalog() {}
}
