/*
 * Builds a written book whose eight pages are translatable text keys, so each client shows them in
 * its own language. The key list is built once, and create() maps it to pages on every call,
 * returning a fresh stack each time.
 */
package dev.braritec.rpg.starter;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

public final class RpgGuideBook {
	public static final String TITLE = "Guía Forest of Dearest Wishes";
	public static final String AUTHOR = "Example Author";
	/**
	 * Keys end in 1 through 8, both inclusive.
	 */
	public static final List<String> PAGE_KEYS = IntStream.rangeClosed(1, 8)
		.mapToObj(index -> "guide.braritec_rpg.quick." + index)
		.toList();

	private RpgGuideBook() {
	}

	public static ItemStack create() {
		var book = new ItemStack(Items.WRITTEN_BOOK);
		List<Filterable<Component>> pages = PAGE_KEYS.stream()
			.map(key -> Filterable.<Component>passThrough(Component.translatable(key)))
			.toList();
		book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
			Filterable.passThrough(TITLE),
			AUTHOR,
			0,
			pages,
			false
		));
		return book;
	}
}
