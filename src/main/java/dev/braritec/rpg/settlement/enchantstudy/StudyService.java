/*
 * Holds the server-side rules for enchantment study as static methods over a per-player StudyState
 * record. Studied items and anvil results record enchantments with seen and applied levels.
 * Research spends experience and paid materials to set a focus with three charges, which focus and
 * spendFocus let enchanting consume at a table with enough bookshelf power. The menu's actions
 * each first require a still-valid study menu for that exact table. Records are read, a new value
 * is derived from them, and the result is written back with put.
 */
package dev.braritec.rpg.settlement.enchantstudy;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.enchanting.RunicGrades;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.turret.RuneInscription;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.settlement.CivicCommunityService;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EnchantingTableBlock;

/** Enchantment study records, research focus and journal printing. */
public final class StudyService {
	public static MutableComponent text(String key, Object... arguments) {
		return Component.translatable("study.braritec_rpg." + key, arguments);
	}

	public static String id(Holder<Enchantment> enchantment) {
		// Throws when the holder has no registry key; the namespaced id string is the key used in
		// study records.
		return enchantment.unwrapKey().orElseThrow().identifier().toString();
	}

	/**
	 * Returns true for every holder, so each filter that uses it keeps every enchantment.
	 */
	public static boolean allowed(Holder<Enchantment> enchantment) {
		return true;
	}

	public static StudyState.Record record(ServerPlayer player) {
		return StudyState.get(player.level().getServer()).record(player.getUUID());
	}

	private static void put(ServerPlayer player, StudyState.Record value) {
		StudyState.get(player.level().getServer()).put(player.getUUID(), value);
	}

	public static ItemEnchantments enchants(ItemStack stack) {
		// Enchanted books and the silvered reference keep enchantments in the stored-enchantments
		// component, other items in the regular one; a stack lacking it yields an empty set.
		return stack.getOrDefault(stack.is(Items.ENCHANTED_BOOK)
				|| BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(
						Identifier.fromNamespaceAndPath("braritec_rpg", "silvered_reference"))
				? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
	}

	public static boolean access(ServerPlayer player, BlockPos position) {
		// Requires civic permission, pet access, the player within 8 blocks of the table centre
		// (64 is 8 squared), and the block still being an enchanting table.
		return CivicRuntime.allowed(player, position, false) && PetService.access(player, position)
				&& position.distToCenterSqr(player.position()) <= 64.0 && player.level().getBlockState(position).is(Blocks.ENCHANTING_TABLE);
	}

	public static void open(ServerPlayer player, BlockPos position) {
		if (!access(player, position)) {
			player.sendSystemMessage(text("denied"));
			return;
		}
		// The menu is bound to this player rather than the provider's player argument, so
		// stillValid ties it to whoever opened it.
		player.openMenu(new SimpleMenuProvider((id, inventory, who) -> new StudyMenu(id, inventory, player, position), text("title")));
	}

	/** Returns whether this player has the study menu for this table open and still valid. */
	public static boolean active(ServerPlayer player, BlockPos position) {
		// Actions need the open menu to be a study menu for this exact position, not merely a
		// reachable table.
		return access(player, position) && player.containerMenu instanceof StudyMenu menu
				&& menu.table().equals(position) && menu.stillValid(player);
	}

	public static InteractionResult use(ServerPlayer player, InteractionHand hand, BlockPos position) {
		if (hand != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()
				|| !player.level().getBlockState(position).is(Blocks.ENCHANTING_TABLE))
			return InteractionResult.PASS;
		// Sneaking with a book opens rune inscription; anything else opens the study menu.
		if (player.getMainHandItem().is(Items.BOOK))
			RuneInscription.open(player, position);
		else open(player, position);
		return InteractionResult.SUCCESS;
	}

	/**
	 * Records the enchantments on a stack as seen, and also as applied when
	 * {@code applied} is set.
	 */
	public static void observe(ServerPlayer player, ItemStack stack, boolean applied) {
		// Creative-style, spectating, dead or arena-locked players never add to their records.
		if (player == null || !player.isAlive() || player.hasInfiniteMaterials() || player.isSpectator()
				|| ClassArena.activityLocked(player))
			return;
		// Silvered references never count as applied.
		if (BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(
				Identifier.fromNamespaceAndPath("braritec_rpg", "silvered_reference")))
			applied = false;
		StudyState.Record value = record(player);
		for (Holder<Enchantment> enchantment : enchants(stack).keySet())
			if (allowed(enchantment)) {
				// Levels above RunicGrades.maximum are capped and zero levels skipped before the
				// record is updated.
				int level = Math.min(enchants(stack).getLevel(enchantment), RunicGrades.maximum(enchantment));
				if (level > 0) value = value.observed(id(enchantment), level, applied);
			}
		// The record is written back once, after all enchantments are merged.
		put(player, value);
	}

	public static void anvil(ServerPlayer player, ItemStack input, ItemStack output) {
		if (player == null || player.hasInfiniteMaterials() || player.isSpectator())
			return;
		// Only raised levels count; Sharpness 2 becoming Sharpness 3 records level 3, while an
		// unchanged Unbreaking 1 records nothing.
		ItemEnchantments current = enchants(output), before = enchants(input);
		ItemStack reference = new ItemStack(Items.ENCHANTED_BOOK);
		ItemEnchantments.Mutable difference = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
		for (Holder<Enchantment> enchantment : current.keySet())
			if (current.getLevel(enchantment) > before.getLevel(enchantment))
				difference.set(enchantment, current.getLevel(enchantment));
		reference.set(DataComponents.STORED_ENCHANTMENTS, difference.toImmutable());
		// The difference is wrapped in a temporary enchanted book so observe reads stored
		// enchantments; it counts as applied unless the anvil produced a book.
		observe(player, reference, !output.is(Items.ENCHANTED_BOOK));
	}

	public static boolean study(ServerPlayer player, BlockPos table, int slot) {
		// The slot must be 0–35, which also rejects the menu's -1 offhand default, and the
		// platform must report it unlocked.
		if (!active(player, table) || slot < 0 || slot >= 36 || !CivicRuntime.platform().unlocked(player, slot))
			return false;
		ItemStack stack = player.getInventory().getItem(slot);
		if (enchants(stack).keySet().stream().noneMatch(StudyService::allowed)) {
			player.sendSystemMessage(text("no_enchants"));
			return false;
		}
		// Studying records enchantments only as seen; applied counts come from observe with
		// applied set, or from anvil.
		observe(player, stack, false);
		player.sendSystemMessage(text("learned"));
		return true;
	}

	public static Holder<Enchantment> resolve(Level level, String value) {
		Identifier identity = Identifier.tryParse(value);
		// Unparseable text, including the empty selection, and unknown ids both give null instead
		// of throwing.
		return identity == null ? null : level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(identity).orElse(null);
	}

	public static List<Holder<Enchantment>> catalog(ServerPlayer player) {
		// Ids that no longer resolve are dropped, and the rest are sorted by id string so menu
		// pages stay stable between refreshes.
		return record(player).entries().keySet().stream().map(value -> resolve(player.level(), value))
				.filter(Objects::nonNull).filter(StudyService::allowed)
				.sorted(Comparator.comparing(StudyService::id)).toList();
	}

	public static List<Holder<Enchantment>> conflicts(Level level, Holder<Enchantment> enchantment) {
		// Lists every registered enchantment other than this one that cannot coexist with it.
		return level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).listElements()
				.filter(value -> !value.equals(enchantment))
				.filter(StudyService::allowed)
				.filter(value -> !Enchantment.areCompatible(enchantment, value))
				.map(value -> (Holder<Enchantment>) value).toList();
	}

	/** Explains whether this enchantment can be carried over to the target item. */
	public static Component compatibility(ItemStack target, Holder<Enchantment> enchantment) {
		// Checks run in order: no item, unsupported item, clash with an enchantment already
		// present, already enchanted (needing an anvil), then compatible.
		if (target.isEmpty()) return text("select");
		if (!RunicGrades.supports(enchantment, target)) return text("unsupported");
		ItemEnchantments current = enchants(target);
		List<Component> blocked = current.keySet().stream().filter(value -> !value.equals(enchantment))
				.filter(value -> !Enchantment.areCompatible(enchantment, value))
				.map(value -> value.value().description()).toList();
		if (!blocked.isEmpty()) return text("conflict", join(blocked));
		if (target.isEnchanted()) return text("anvil");
		return text("compatible");
	}

	public static Component join(List<Component> values) {
		MutableComponent result = Component.empty();
		for (Component value : values) {
			// A separator is added only after something has been appended, so no leading comma
			// appears.
			if (!result.getSiblings().isEmpty()) result.append(", ");
			result.append(value);
		}
		// An empty list yields the translated none text instead of an empty component.
		return values.isEmpty() ? text("none") : result;
	}

	public static int required(int applied, int anvilCost, boolean treasure) {
		// Applied 2, anvil cost 4, not treasure gives 2 + 8 + 4 = 14; anvil cost adds at most 8
		// and the total is clamped to 1–30.
		return Math.clamp(2L + applied * 4L + Math.min(8, anvilCost) + (treasure ? 4 : 0), 1, 30);
	}

	public static int power(Level level, BlockPos table) {
		int books = 0;
		for (BlockPos offset : EnchantingTableBlock.BOOKSHELF_OFFSETS) {
			BlockPos position = table.offset(offset);
			// Only bookshelves in loaded chunks are counted.
			if (level.hasChunk(position.getX() >> 4, position.getZ() >> 4)
					&& EnchantingTableBlock.isValidBookShelf(level, table, offset)) ++books;
		}
		// Scales shelf count to 8–30: none gives 8, 7 gives 8 + 154 / 15 = 18, and 15 or more
		// gives 30.
		return 8 + 22 * Math.min(15, books) / 15;
	}

	public record Focus(Holder<Enchantment> enchantment, int level, int required) {
	}

	/** Returns the research focus usable at this table for the given item, or null. */
	public static Focus focus(ServerPlayer player, BlockPos table, ItemStack equipment) {
		// Empty items, plain books and non-enchantable items never take a focus.
		if (player == null || !access(player, table) || equipment.isEmpty()
				|| equipment.is(Items.BOOK) || !equipment.isEnchantable()) return null;
		StudyState.Record value = record(player);
		Holder<Enchantment> source = resolve(player.level(), value.focus());
		// No charges, an unknown id, a treasure, curse or non-table enchantment, or one the item
		// cannot take, each disqualify the focus.
		if (value.charges() <= 0 || source == null || !allowed(source)
				|| source.is(EnchantmentTags.TREASURE) || source.is(EnchantmentTags.CURSE)
				|| !source.is(EnchantmentTags.IN_ENCHANTING_TABLE) || !RunicGrades.supports(source, equipment))
			return null;
		// The granted level is the lowest of the stored focus level, the applied count, and the
		// enchantment's maximum level.
		int applied = Math.min(value.level(), Math.min(value.entry(value.focus()).applied(), source.value().getMaxLevel()));
		if (applied < 1) return null;
		int paid = required(applied, source.value().getAnvilCost(), false);
		// A requirement of 14 needs at least 5 shelves, since 4 give 8 + 88 / 15 = 13 and 5 give
		// 15.
		return paid <= power(player.level(), table) ? new Focus(source, applied, paid) : null;
	}

	/** Consumes one focus charge if the focus matches the given enchantment and level. */
	public static boolean spendFocus(ServerPlayer player, BlockPos table, ItemStack equipment,
			Holder<Enchantment> selected, int level) {
		Focus focus = focus(player, table, equipment);
		// The focus is recomputed so a charge is spent only when the chosen enchantment and level
		// match it exactly.
		if (focus == null || !focus.enchantment().equals(selected) || focus.level() != level) return false;
		StudyState.Record value = record(player);
		// Keeps the focus id and level and lowers charges by one; at zero, focus returns null.
		put(player, value.project(value.focus(), value.level(), value.charges() - 1));
		return true;
	}

	public static boolean research(ServerPlayer player, BlockPos table, String value) {
		if (!active(player, table)) return false;
		Holder<Enchantment> enchantment = resolve(player.level(), value);
		StudyState.Record record = record(player);
		// Only one focus may be active; it must be used up or cancelled first.
		if (record.charges() > 0) {
			player.sendSystemMessage(text("active"));
			return false;
		}
		// Research needs a table-obtainable, non-treasure, non-curse enchantment the player has
		// applied at least once.
		if (enchantment == null || !allowed(enchantment) || enchantment.is(EnchantmentTags.TREASURE)
				|| enchantment.is(EnchantmentTags.CURSE) || !enchantment.is(EnchantmentTags.IN_ENCHANTING_TABLE)
				|| record.entry(value).applied() < 1) {
			player.sendSystemMessage(text("research_locked"));
			return false;
		}
		// Experience is checked before payment, so a player below level 3 loses no materials.
		if (player.experienceLevel < 3) {
			player.sendSystemMessage(text("cost"));
			return false;
		}
		if (!CivicCommunityService.pay(player, Map.of(Items.LAPIS_LAZULI, 4,
				Items.AMETHYST_SHARD, 2, Items.PAPER, 2)))
			return false;
		// Levels are taken only after payment succeeds.
		player.giveExperienceLevels(-3);
		// Sets the focus to this id with three charges, at the applied count capped to the
		// enchantment's maximum level.
		put(player, record.project(value, Math.min(record.entry(value).applied(), enchantment.value().getMaxLevel()), 3));
		// Profession evidence is recorded only when interval allows it for this enchantment's key
		// over an 86,400,000 ms window.
		if (ProfessionEvidence.interval(player, "enchantment_study:" + value, 86_400_000L))
			ProfessionEvidence.event(player, Profession.ENCHANTING, "qualified_study", 24, 1);
		player.sendSystemMessage(text("ready"));
		return true;
	}

	/** Clears the active research focus. */
	public static void cancel(ServerPlayer player, BlockPos table) {
		if (active(player, table)) {
			StudyState.Record value = record(player);
			// An empty id with zero level and charges clears the focus, since resolve turns the
			// empty id into null.
			put(player, value.project("", 0, 0));
		}
	}

	public static Component journal(ServerPlayer player) {
		StudyState.Record value = record(player);
		Holder<Enchantment> focus = resolve(player.level(), value.focus());
		// Shows how many enchantments are recorded and, while charges remain, the focus name with
		// its level and charge count.
		return text("journal", value.entries().size(), focus != null && value.charges() > 0
				? text("focus", Enchantment.getFullname(focus, value.level()), value.charges()) : text("next"));
	}

	/** Prints a notebook entry for a seen enchantment, paid with one book. */
	public static boolean print(ServerPlayer player, BlockPos table, String value) {
		if (!active(player, table)) return false;
		Holder<Enchantment> enchantment = resolve(player.level(), value);
		// Only enchantments seen at least once can be printed.
		if (enchantment == null || record(player).entry(value).seen() < 1) return false;
		MutableComponent rendered = text("entry", enchantment.value().description(), record(player).entry(value).seen(),
				RunicGrades.maximum(enchantment)).append("\n").append(text("exclusives",
						join(conflicts(player.level(), enchantment).stream().map(value2 -> value2.value().description()).toList())))
				.append("\n").append(journal(player));
		ItemStack copy = LibraryDocuments.book(LibraryDocuments.plain(player, text("notebook")),
				player.getName().getString(), LibraryDocuments.pages(LibraryDocuments.plain(player, rendered)), 0);
		List<ItemStack> result = CivicInventory.inserted(player, copy);
		// A null result means the book cannot fit, and the player is told before anything is paid.
		if (result == null) {
			player.sendSystemMessage(text("space"));
			return false;
		}
		// The book is paid for only after the space check passes; a failed payment ends the action
		// with nothing given.
		if (!CivicCommunityService.pay(player, Map.of(Items.BOOK, 1))) return false;
		CivicInventory.restore(player, CivicInventory.inserted(player, copy));
		return true;
	}
}
