/*
 * Replaces the enchanting table's random offers with a paged list from EnchantingKnowledgeService
 * and syncs the mode to the client through three extra data slots: active flag, page and page
 * count. When the input slot changes, refresh rebuilds the three visible rows from the current
 * page. Buttons 3 and 4 turn the page, and button 5 hands the player to the study screen. Buttons
 * 0 to 2 apply the chosen offer on the server after checking it against what the client was shown.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.enchanting.EnchantingKnowledgeRules;
import dev.braritec.rpg.enchanting.EnchantingKnowledgeService;
import dev.braritec.rpg.enchanting.EnchantmentKnowledgeMenuAccess;
import dev.braritec.rpg.feedback.ContextualFeedbackService;
import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.settlement.enchantstudy.StudyService;

import java.util.List;

import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnchantmentMenu.class)
abstract class EnchantmentMenuMixin extends AbstractContainerMenu implements EnchantmentKnowledgeMenuAccess {
	@Shadow @Final private Container enchantSlots;
	/**
	 * Holds the menu's player only when the menu is built on the server; on the client it stays
	 * null, and refresh passes this value to offers as the researcher.
	 */
	@Unique private ServerPlayer braritecRpg$researcher;
	@Shadow @Final private ContainerLevelAccess access;
	@Shadow @Final public int[] costs;
	@Shadow @Final public int[] enchantClue;
	@Shadow @Final public int[] levelClue;
	/**
	 * Index 0 is the active flag, 1 the current page and 2 the page count, so the menu starts
	 * inactive on page 0 of 1. Each entry is bound to a data slot, so server writes reach the
	 * client on the next broadcast.
	 */
	@Unique private final int[] braritecRpg$knowledgeMeta = {0, 0, 1};

	@Shadow public abstract void slotsChanged(Container container);

	protected EnchantmentMenuMixin(MenuType<?> menuType, int containerId) { super(menuType, containerId); }

	@Inject(method = "<init>(ILnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/world/inventory/ContainerLevelAccess;)V", at = @At("RETURN"))
	private void braritecRpg$syncKnowledgeState(int containerId, Inventory inventory, ContainerLevelAccess levelAccess, CallbackInfo ci) {
		braritecRpg$researcher = inventory.player instanceof ServerPlayer p ? p : null;
		// Registers one shared slot per entry in array order, so server and client menus get
		// matching slot indices.
		for (int index = 0; index < braritecRpg$knowledgeMeta.length; index++) {
			this.addDataSlot(DataSlot.shared(braritecRpg$knowledgeMeta, index));
		}
	}

	@Inject(method = "slotsChanged", at = @At("TAIL"))
	private void braritecRpg$replaceRandomOffers(Container changed, CallbackInfo ci) {
		// Only a change to the menu's own enchant container triggers a rebuild, and access.execute
		// runs the rebuild only when the menu has a level and position.
		if (changed != enchantSlots) return;
		ItemStack target = enchantSlots.getItem(0);
		access.execute((level, tablePos) -> braritecRpg$refresh(level, tablePos, target));
	}

	@Inject(method = "clickMenuButton", at = @At("HEAD"), cancellable = true)
	private void braritecRpg$selectKnowledge(Player player, int button, CallbackInfoReturnable<Boolean> callback) {
		// Button 5 is always reported as handled. On the server it closes the table and opens the
		// study screen only if the menu is still valid and StudyService grants access at this
		// table.
		if (button == 5) {
			if (player instanceof ServerPlayer p) access.execute((l, q) -> {
				if (((EnchantmentMenu) (Object) this).stillValid(p) && StudyService.access(p, q)) { p.closeContainer(); StudyService.open(p, q); }
			});
			callback.setReturnValue(true);
			return;
		}
		// An invalid server menu rejects every other button before any state changes.
		if (player instanceof ServerPlayer && !((EnchantmentMenu) (Object) this).stillValid(player)) {
			callback.setReturnValue(false);
			return;
		}
		// On the client, buttons 0 to 4 are reported as handled while knowledge mode is active,
		// without running vanilla logic; in every other case the vanilla method runs.
		if (!(player instanceof ServerPlayer)) {
			if (braritecRpg$knowledgeActive() && button >= 0 && button <= 4) callback.setReturnValue(true);
			return;
		}
		// Moves the raw page by one and lets refresh wrap it through wrapPage, so stepping back
		// from page 0 may briefly store -1. When knowledge mode is inactive, the click falls
		// through to vanilla.
		if (button == 3 || button == 4) {
			if (!braritecRpg$knowledgeActive()) return;
			braritecRpg$knowledgeMeta[1] += button == 3 ? -1 : 1;
			access.execute((level, tablePos) -> braritecRpg$refresh(level, tablePos, enchantSlots.getItem(0)));
			callback.setReturnValue(true);
			return;
		}
		// Outside knowledge mode, or for any other button number, the vanilla enchanting logic
		// runs unchanged.
		if (!braritecRpg$knowledgeActive() || button < 0 || button >= 3) return;

		// A single-element array lets the lambda report success back to the enclosing method.
		boolean[] result = {false};
		access.execute((level, tablePos) -> {
			// Offers are recomputed here rather than cached, so the list reflects the current
			// item, table and player.
			List<EnchantingKnowledgeService.Offer> offers = EnchantingKnowledgeService.offers(
				level, tablePos, enchantSlots.getItem(0), (ServerPlayer) player);
			// The page and button combine into one index: page 1 with button 2 picks offer 5. A
			// row past the end of the list does nothing, and the click returns false.
			int page = EnchantingKnowledgeRules.wrapPage(braritecRpg$knowledgeMeta[1], offers.size());
			int selected = page * 3 + button;
			if (selected >= offers.size()) return;
			EnchantingKnowledgeService.Offer offer = offers.get(selected);
			// If the cost, clue or level shown in that row no longer matches the recomputed offer,
			// the menu is rebuilt and nothing is applied. A stale click therefore never buys a
			// different enchantment.
			if (enchantClue[button] != EnchantingKnowledgeService.registryId(level, offer.enchantment())
				|| levelClue[button] != offer.level() || costs[button] != offer.requiredLevel()) {
				slotsChanged(enchantSlots);
				return;
			}
			ProgressiveHelpService.onMilestone(
				(ServerPlayer) player, HelpMilestone.ENCHANTING_KNOWLEDGE_SEEN);

			// The lapis cost depends only on the row clicked, not on the offer.
			int lapisCost = EnchantingKnowledgeRules.lapisCost(button);
			ItemStack lapis = enchantSlots.getItem(1);
			ItemStack target = enchantSlots.getItem(0);
			if (target.isEmpty()) {
				if (player instanceof ServerPlayer serverPlayer) {
					ContextualFeedbackService.denied(
						serverPlayer, "enchanting.item", "feedback.braritec_rpg.enchanting.item");
				}
				return;
			}
			// Players with infinite materials skip both the level check and the lapis check. Other
			// players are refused, and the feedback includes the required level and the lapis
			// cost.
			if (!player.hasInfiniteMaterials() && (player.experienceLevel < offer.requiredLevel() || lapis.getCount() < lapisCost)) {
				if (player instanceof ServerPlayer serverPlayer) {
					ContextualFeedbackService.denied(serverPlayer, "enchanting.cost",
						"feedback.braritec_rpg.enchanting.cost", offer.requiredLevel(), lapisCost);
				}
				return;
			}
			// Treasure and silver-reference offers need authorization and use up a reference
			// through EnchantingKnowledgeService; if either fails, the enchant stops.
			if (offer.treasure() || offer.silverReference()) {
				if (!EnchantingKnowledgeService.authorized((ServerPlayer) player, offer)
					|| !EnchantingKnowledgeService.consumeTreasureReference(level, offer)) {
					if (player instanceof ServerPlayer serverPlayer) {
						ContextualFeedbackService.denied(serverPlayer, "enchanting.reference",
							"feedback.braritec_rpg.enchanting.reference");
					}
					return;
				}
				((ServerPlayer) player).sendSystemMessage(
					Component.translatable("enchanting.braritec_rpg.treasure_reference_consumed"), true);
			}
			// Researched offers must also spend focus through StudyService at this table, and a
			// refusal ends the click with no result.
			if (offer.researched()
				&& !StudyService.spendFocus(
					(ServerPlayer) player, tablePos, target, offer.enchantment(), offer.level()))
				return;

			// From here the enchant is committed: levels are charged through
			// onEnchantmentPerformed, the slot 0 stack is enchanted in place, and lapis is
			// consumed only for players without infinite materials.
			player.onEnchantmentPerformed(target, lapisCost);
			ItemStack enchanted = target;
			enchanted.enchant(offer.enchantment(), offer.level());
			StudyService.observe((ServerPlayer) player, enchanted, true);
			if (!player.hasInfiniteMaterials()) lapis.consume(lapisCost, player);
			// An emptied lapis stack is replaced explicitly by EMPTY, so the slot does not keep a
			// zero-count stack.
			if (lapis.isEmpty()) enchantSlots.setItem(1, ItemStack.EMPTY);
			player.awardStat(Stats.ENCHANT_ITEM);
			if (player instanceof ServerPlayer serverPlayer) CriteriaTriggers.ENCHANTED_ITEM.trigger(serverPlayer, enchanted, lapisCost);
			enchantSlots.setChanged();
			// Calling slotsChanged reruns the TAIL hook, which rebuilds the offers for the newly
			// enchanted item.
			slotsChanged(enchantSlots);
			level.playSound(null, tablePos, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1.0F, level.getRandom().nextFloat() * 0.1F + 0.9F);
			ProgressiveHelpService.onMilestone(
				(ServerPlayer) player, HelpMilestone.ENCHANTMENT_SELECTED);
			result[0] = true;
		});
		// The result stays false when the lambda did not run or returned early.
		callback.setReturnValue(result[0]);
	}

	@Inject(method = "clickMenuButton", at = @At("RETURN"))
	private void braritecRpg$learnApplied(Player p, int button, CallbackInfoReturnable<Boolean> ci) {
		// Runs after every return of clickMenuButton, including values set by the HEAD hook. It
		// records the slot 0 item as observed after any successful click on buttons 0 to 2 by a
		// server player.
		if (button >= 0 && button < 3 && Boolean.TRUE.equals(ci.getReturnValue()) && p instanceof ServerPlayer sp)
			StudyService.observe(sp, enchantSlots.getItem(0), true);
	}

	/**
	 * Rebuilds the three visible rows from the current page and broadcasts them. With no offers,
	 * knowledge mode is switched off and the page is reset. Otherwise the page is wrapped into
	 * range, and rows past the end get cost 0 and clue -1. Example: with 7 offers and a wrapped
	 * page of 2, row 0 shows offer 6 and rows 1 and 2 are blanked.
	 */
	@Unique private void braritecRpg$refresh(Level level, BlockPos tablePos, ItemStack target) {
		List<EnchantingKnowledgeService.Offer> offers = EnchantingKnowledgeService.offers(
			level, tablePos, target, braritecRpg$researcher);
		if (offers.isEmpty()) {
			braritecRpg$knowledgeMeta[0] = 0;
			braritecRpg$knowledgeMeta[1] = 0;
			braritecRpg$knowledgeMeta[2] = 1;
			this.broadcastChanges();
			return;
		}
		int pages = EnchantingKnowledgeRules.pageCount(offers.size());
		int page = EnchantingKnowledgeRules.wrapPage(braritecRpg$knowledgeMeta[1], offers.size());
		braritecRpg$knowledgeMeta[0] = 1;
		braritecRpg$knowledgeMeta[1] = page;
		braritecRpg$knowledgeMeta[2] = pages;
		for (int slot = 0; slot < 3; slot++) {
			int index = page * 3 + slot;
			if (index >= offers.size()) {
				costs[slot] = 0;
				enchantClue[slot] = -1;
				levelClue[slot] = -1;
			} else {
				EnchantingKnowledgeService.Offer offer = offers.get(index);
				costs[slot] = offer.requiredLevel();
				enchantClue[slot] = EnchantingKnowledgeService.registryId(level, offer.enchantment());
				levelClue[slot] = offer.level();
			}
		}
		this.broadcastChanges();
	}

	@Override public boolean braritecRpg$knowledgeActive() { return braritecRpg$knowledgeMeta[0] != 0; }
	@Override public int braritecRpg$knowledgePage() { return braritecRpg$knowledgeMeta[1]; }
	/**
	 * Reports at least 1 even if the slot still holds 0, so the page count is never zero.
	 */
	@Override public int braritecRpg$knowledgePages() { return Math.max(1, braritecRpg$knowledgeMeta[2]); }
}
