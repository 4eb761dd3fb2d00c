/*
 * Builds extra item stacks for three creative tabs and splices them into each tab's displayed and
 * search lists, just after a chosen anchor item. The public publish gathers several groups of
 * stacks: master preparation doses at grade 1, each followed by its promoted copy; promoted forms
 * of every enabled minecraft-namespace potion in all containers; and enchanted books. The private
 * publish then rewrites one tab at a time. Books that carry a rune_book_ model first evict any
 * plain enchanted book that differs only in its model, so the modeled book takes that twin's
 * place. The rewritten lists are written back through CreativeTabContentsAccess.
 */
package dev.braritec.rpg.industry.mastery;

import dev.braritec.rpg.enchanting.PreparationGrades;
import dev.braritec.rpg.enchanting.RunicGrades;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.mixin.CreativeTabContentsAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

/** Adds master preparations and rune books to the creative tabs, replacing plain rune book twins. */
public final class MasterCreative {
	/**
	 * True for an enchanted book whose item model is in the braritec_rpg namespace with a path
	 * starting rune_book_work_ or rune_book_runic_.
	 */
	private static boolean modeledRune(final ItemStack stack) {
		final var model = stack.get(DataComponents.ITEM_MODEL);
		return stack.is(Items.ENCHANTED_BOOK)
			&& model != null
			&& model.getNamespace().equals("braritec_rpg")
			&& (model.getPath().startsWith("rune_book_work_") || model.getPath().startsWith("rune_book_runic_"));
	}

	/**
	 * A plain twin is an enchanted book that still shows the default enchanted_book model and
	 * would equal the modeled book if it had the same model.
	 */
	private static boolean plainRuneTwin(final ItemStack original, final ItemStack modeled) {
		if (!original.is(Items.ENCHANTED_BOOK)
			|| !Objects.equals(original.get(DataComponents.ITEM_MODEL), Identifier.withDefaultNamespace("enchanted_book"))
		) return false;
		// Copying before setting the model leaves the tab's own stack untouched. Comparing all
		// components keeps any book with a different enchantment or level.
		final var copy = original.copy();
		copy.set(DataComponents.ITEM_MODEL, modeled.get(DataComponents.ITEM_MODEL));
		return ItemStack.isSameItemSameComponents(copy, modeled);
	}

	private static void publish(
		final ResourceKey<CreativeModeTab> key,
		final Item anchor,
		final List<ItemStack> additions
	) {
		// When the key is missing from the registry, the whole tab is skipped silently.
		final var tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(key.identifier());
		if (tab == null) return;
		final var displayed = new ArrayList<>(tab.getDisplayItems());
		// This set is keyed by item and components, so adding a stack that is already present
		// leaves a single copy.
		final Set<ItemStack> search = ItemStackLinkedSet.createTypeAndComponentsSet();
		search.addAll(tab.getSearchTabDisplayItems());

		// Twins are removed before the anchor is located, so the insert position counts only the
		// stacks that remain.
		for (final var addition : additions) if (modeledRune(addition)) {
			displayed.removeIf(stack -> plainRuneTwin(stack, addition));
			search.removeIf(stack -> plainRuneTwin(stack, addition));
		}

		// Additions go just after the first stack of the anchor item; with no anchor, at ends at
		// the list size and additions are appended. With the anchor at index 3, at becomes 4, and
		// each insert advances at so the additions keep their order.
		int at = 0;
		while (at < displayed.size() && displayed.get(at).getItem() != anchor) at++;
		if (at < displayed.size()) at++;
		for (final var addition : additions) {
			// An addition that is already displayed with equal components is not added again, and
			// at does not advance for it.
			if (displayed.stream().noneMatch(stack -> ItemStack.isSameItemSameComponents(stack, addition)))
				displayed.add(at++, addition);
			search.add(addition);
		}
		((CreativeTabContentsAccess) tab).forest$displayItems(displayed);
		((CreativeTabContentsAccess) tab).forest$searchItems(search);
	}

	/**
	 * Composes the stack at grade 50 through PreparationGrades. The potion loop drops any result
	 * that comes back empty.
	 */
	private static ItemStack promoted(final ItemStack original) {
		return PreparationGrades.composed(original, 50);
	}

	public static void publish(final CreativeModeTab.ItemDisplayParameters parameters) {
		final var drinks = new ArrayList<ItemStack>();
		final var combat = new ArrayList<ItemStack>();
		// Every kind gets a grade 1 dose in each of the three bottle containers, with each dose
		// followed by its grade 50 form.
		for (final var kind : MasterPreparations.Kind.values())
			for (final var container : List.of(Items.POTION, Items.SPLASH_POTION, Items.LINGERING_POTION)) {
				final var regular = MasterPreparations.dose(kind, container, 1);
				drinks.add(regular);
				drinks.add(promoted(regular));
			}
		// Only kinds flagged arrow get tipped arrows, and these go to the combat list.
		for (final var kind : MasterPreparations.Kind.values()) if (kind.arrow) {
			final var regular = MasterPreparations.dose(kind, Items.TIPPED_ARROW, 1);
			combat.add(regular);
			combat.add(promoted(regular));
		}
		// Only potions keyed in the minecraft namespace and enabled by the current feature flags
		// are promoted.
		parameters.holders().lookupOrThrow(Registries.POTION).listElements()
			.filter(potion ->
				potion.unwrapKey().map(key -> key.identifier().getNamespace().equals("minecraft")).orElse(false)
				&& potion.value().isEnabled(parameters.enabledFeatures())
			)
			.forEach(potion -> {
				for (final var container : List.of(Items.POTION, Items.SPLASH_POTION, Items.LINGERING_POTION, Items.TIPPED_ARROW)) {
					final var result = promoted(PotionContents.createItemStack(container, potion));
					if (!result.isEmpty())
						(container == Items.TIPPED_ARROW ? combat : drinks).add(result);
				}
			});

		final var books = new ArrayList<ItemStack>();
		// Enchantments that RunicGrades.vanilla accepts become level 50 books. The mod's work_ and
		// runic_ enchantments become level 1 books with a model path of rune_book_ plus their own
		// path, for example runic_… becomes rune_book_runic_…, a prefix that modeledRune looks
		// for.
		parameters.holders().lookupOrThrow(Registries.ENCHANTMENT).listElements().forEach(enchantment -> {
			if (RunicGrades.vanilla(enchantment))
				books.add(EnchantmentHelper.createBook(new EnchantmentInstance(enchantment, 50)));
			else if (enchantment.unwrapKey().map(key ->
				key.identifier().toString().startsWith("braritec_rpg:work_")
				|| key.identifier().toString().startsWith("braritec_rpg:runic_")
			).orElse(false)) {
				final var book = EnchantmentHelper.createBook(new EnchantmentInstance(enchantment, 1));
				book.set(
					DataComponents.ITEM_MODEL,
					IndustryCatalog.id("rune_book_" + enchantment.unwrapKey().orElseThrow().identifier().getPath())
				);
				books.add(book);
			}
		});

		// Each list goes to its own tab after its anchor: bottles after the potion, arrows after
		// the tipped arrow, books after the enchanted book.
		publish(CreativeModeTabs.FOOD_AND_DRINKS, Items.POTION, drinks);
		publish(CreativeModeTabs.COMBAT, Items.TIPPED_ARROW, combat);
		publish(CreativeModeTabs.INGREDIENTS, Items.ENCHANTED_BOOK, books);
	}

	private MasterCreative() {
	}
}
