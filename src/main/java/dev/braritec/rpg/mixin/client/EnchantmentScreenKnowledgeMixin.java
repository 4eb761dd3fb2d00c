/*
 * Extends the enchanting table screen with a study button and page arrows, puts real enchantment
 * names in place of the random glyph text, and draws a page counter. The buttons send inventory
 * button clicks 5, 3 and 4 through the game mode. The menu, read through
 * EnchantmentKnowledgeMenuAccess, reports whether knowledge is active and how many pages exist.
 * While the background is drawn, a cursor reset at its head walks the offer slots, so each
 * redirected name call is matched to the next offer with a cost.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.inventory.InventoryScreenAccess;
import dev.braritec.rpg.enchanting.EnchantmentKnowledgeMenuAccess;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.EnchantmentNames;
import net.minecraft.client.gui.screens.inventory.EnchantmentScreen;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.enchantment.Enchantment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EnchantmentScreen.class)
abstract class EnchantmentScreenKnowledgeMixin extends Screen {
	/**
	 * Index of the next offer slot to inspect. It is reset to 0 at the start of every background
	 * pass and advanced by each name lookup.
	 */
	@Unique private int braritecRpg$visibleOfferCursor;
	/**
	 * Both arrow references are kept so they can be shown or hidden every frame; they are null
	 * until init has run.
	 */
	@Unique private Button braritecRpg$previousPage;
	@Unique private Button braritecRpg$nextPage;

	protected EnchantmentScreenKnowledgeMixin(Component title) {
		super(title);
	}

	@Inject(method = "init", at = @At("TAIL"))
	private void studyButton(CallbackInfo ci) {
		EnchantmentScreen screen = (EnchantmentScreen) (Object) this;
		Minecraft mc = Minecraft.getInstance();
		// Centres the 176 by 166 container panel; on a 427-wide screen, left is (427 - 176) / 2 =
		// 125.
		int left = (width - 176) / 2;
		int top = (height - 166) / 2;
		// The study button sits 22 pixels above the panel; pressing it sends button id 5 for this
		// menu's container.
		addRenderableWidget(Button.builder(Component.translatable("study.braritec_rpg.short"), b -> {
			if (mc.gameMode != null) {
				mc.gameMode.handleInventoryButtonClick(((EnchantmentMenu) (Object) screen.getMenu()).containerId, 5);
			}
		}).bounds(left + 4, top - 22, 86, 20).build());
		// The previous arrow sends id 3 and the next arrow sends id 4. The 12-pixel arrows at x
		// offsets 122 and 164 frame the counter box drawn from 134 to 164.
		braritecRpg$previousPage = addRenderableWidget(Button.builder(Component.literal("<"), b -> {
			if (mc.gameMode != null) mc.gameMode.handleInventoryButtonClick(((EnchantmentMenu) (Object) screen.getMenu()).containerId, 3);
		}).bounds(left + 122, top + 71, 12, 12).tooltip(Tooltip.create(Component.translatable("study.braritec_rpg.previous"))).build());
		braritecRpg$nextPage = addRenderableWidget(Button.builder(Component.literal(">"), b -> {
			if (mc.gameMode != null) mc.gameMode.handleInventoryButtonClick(((EnchantmentMenu) (Object) screen.getMenu()).containerId, 4);
		}).bounds(left + 164, top + 71, 12, 12).tooltip(Tooltip.create(Component.translatable("study.braritec_rpg.next_page"))).build());
	}

	/**
	 * Runs before each frame is drawn, so the arrows follow the menu's latest page count.
	 */
	@Inject(method = "extractRenderState", at = @At("HEAD"))
	private void braritecRpg$pageAvailability(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta, CallbackInfo ci) {
		// Does nothing until init has created the arrows.
		if (braritecRpg$previousPage == null) return;
		EnchantmentKnowledgeMenuAccess access = (EnchantmentKnowledgeMenuAccess) ((EnchantmentScreen) (Object) this).getMenu();
		boolean multiple = access.braritecRpg$knowledgeActive() && access.braritecRpg$knowledgePages() > 1;
		// Hidden arrows are also made inactive, so they cannot be clicked.
		braritecRpg$previousPage.active = braritecRpg$previousPage.visible = multiple;
		braritecRpg$nextPage.active = braritecRpg$nextPage.visible = multiple;
	}

	/**
	 * This reset must come before the background's name calls. Otherwise the previous frame would
	 * leave the cursor past the end, and every name would fall back to random text.
	 */
	@Inject(method = "extractBackground", at = @At("HEAD"))
	private void braritecRpg$resetVisibleOfferCursor(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta, CallbackInfo ci) {
		braritecRpg$visibleOfferCursor = 0;
	}

	/**
	 * Replaces each random-name call in the background with the real name of the next offer. The
	 * cursor assumes the calls come in slot order, one for each offer with a positive cost.
	 */
	@Redirect(method = "extractBackground", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/inventory/EnchantmentNames;getRandomName(Lnet/minecraft/client/gui/Font;I)Lnet/minecraft/network/chat/FormattedText;"))
	private FormattedText braritecRpg$showEnchantName(EnchantmentNames names, Font font, int width) {
		EnchantmentScreen screen = (EnchantmentScreen) (Object) this;
		int slot = braritecRpg$nextPopulatedOffer(screen);
		Minecraft minecraft = Minecraft.getInstance();
		// Falls back to the random glyph text when no populated slot remains or no client level is
		// loaded for the registry lookup.
		if (slot < 0 || minecraft.level == null) return names.getRandomName(font, width);
		int clue = ((EnchantmentMenu) (Object) screen.getMenu()).enchantClue[slot];
		int level = ((EnchantmentMenu) (Object) screen.getMenu()).levelClue[slot];
		// A negative clue id or a level below 1 also falls back to random text.
		if (clue < 0 || level < 1) return names.getRandomName(font, width);
		Registry<Enchantment> registry = minecraft.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
		// Looks up the enchantment by its numeric registry id; an id with no entry falls back as
		// well.
		Optional<Holder.Reference<Enchantment>> enchantment = registry.get(clue);
		if (enchantment.isEmpty()) return names.getRandomName(font, width);
		return braritecRpg$fitEnchantName(font, width, enchantment.orElseThrow(), level);
	}

	@Unique
	private int braritecRpg$nextPopulatedOffer(EnchantmentScreen screen) {
		// Skips slots whose cost is zero or less. With costs {5, 0, 12}, two calls get slots 0 and
		// 2, and a third call gets -1.
		while (braritecRpg$visibleOfferCursor < ((EnchantmentMenu) (Object) screen.getMenu()).costs.length) {
			int slot = braritecRpg$visibleOfferCursor++;
			if (((EnchantmentMenu) (Object) screen.getMenu()).costs[slot] > 0) return slot;
		}
		return -1;
	}

	/**
	 * Returns the full name when it fits. Otherwise it cuts the description to fit and appends an
	 * ellipsis and the level numeral, so the level stays readable.
	 */
	@Unique
	private static FormattedText braritecRpg$fitEnchantName(Font font, int width, Holder<Enchantment> enchantment, int level) {
		Component fullName = Enchantment.getFullname(enchantment, level);
		if (font.width(fullName) <= width) return fullName;
		Component numeral = Component.translatable("enchantment.level." + level);
		String suffix = " " + numeral.getString();
		// This is the width left for the name after reserving room for the suffix and ellipsis,
		// kept at least 1. For example, width 80, suffix 12 and ellipsis 9 leave 59.
		int nameWidth = Math.max(1, width - font.width(suffix) - font.width("..."));
		// Cuts the plain description rather than the full name, so the numeral is never truncated.
		String shortened = font.plainSubstrByWidth(enchantment.value().description().getString(), nameWidth);
		return Component.literal(shortened + "..." + suffix);
	}

	/**
	 * Drawn after the screen's own rendering so it sits on top, and only when knowledge is active
	 * with more than one page.
	 */
	@Inject(method = "extractRenderState", at = @At("TAIL"))
	private void braritecRpg$renderKnowledgePage(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta, CallbackInfo ci) {
		InventoryScreenAccess layout = (InventoryScreenAccess) this;
		Font font = Minecraft.getInstance().font;
		EnchantmentKnowledgeMenuAccess access = (EnchantmentKnowledgeMenuAccess) ((EnchantmentScreen) (Object) this).getMenu();
		if (!access.braritecRpg$knowledgeActive()) return;
		int leftPos = layout.braritecRpg$left();
		int y = layout.braritecRpg$top() + 72;
		int pages = access.braritecRpg$knowledgePages();
		if (pages <= 1) return;
		// The page index is zero-based, so index 0 of 3 pages reads 1/3.
		Component page = Component.literal((access.braritecRpg$knowledgePage() + 1) + "/" + pages);
		// A translucent dark box between the arrows, 12 pixels tall, starting one pixel above the
		// text row.
		graphics.fill(leftPos + 134, y - 1, leftPos + 164, y + 11, 0xA0000000);
		// Centres the text on x offset 149, the middle of the 134 to 164 box.
		graphics.text(font, page, leftPos + 149 - font.width(page) / 2, y + 1, 0xFFE6D690, false);
	}
}
