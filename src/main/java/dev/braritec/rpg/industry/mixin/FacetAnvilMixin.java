/*
 * Layers facet cutting onto the vanilla anvil. After vanilla computes its result, createResult is
 * revisited, and if the player may use the anvil's position, a FacetService quote overwrites the
 * result, the level cost and the material count. On pickup the same quote is recomputed and
 * compared against what the menu shows, so a change in inputs, name or access between display and
 * pickup refuses the take.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.lapidary.FacetBinding;
import dev.braritec.rpg.industry.lapidary.FacetItem;
import dev.braritec.rpg.industry.lapidary.FacetService;
import dev.braritec.rpg.industry.living.LivingTools;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.ItemCombinerMenuSlotDefinition;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lapidagem de face na bigorna vanilla: quando o acesso à bigorna é permitido,
 * o resultado e o custo vêm de FacetService. Com uma face (ou sílex sobre item
 * já lapidado) no segundo slot, a retirada só é liberada se o orçamento
 * revalidado ainda bater com o custo e o resultado exibidos.
 */
@Mixin(AnvilMenu.class)
abstract class FacetAnvilMixin extends ItemCombinerMenu {

	/**
	 * Shadowed anvil state: the level cost synced to the client, the number of second-slot items
	 * consumed on pickup, and the rename text passed into quotes.
	 */
	@Shadow
	@Final
	private DataSlot cost;

	@Shadow
	private int repairItemCountCost;

	@Shadow
	private String itemName;

	/**
	 * Exists only so the class compiles against the ItemCombinerMenu superclass; the mixin applies
	 * onto AnvilMenu and this constructor is not used to build menus.
	 */
	protected FacetAnvilMixin(MenuType<?> type, int id, Inventory inv, ContainerLevelAccess access, ItemCombinerMenuSlotDefinition slots) {
		super((MenuType) type, id, inv, access, slots);
	}

	@Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
	private void forest$facetPickup(Player actor, boolean result, CallbackInfoReturnable<Boolean> cir) {
		ItemStack material = this.inputSlots.getItem(1);
		ItemStack source = this.inputSlots.getItem(0);
		// Flint counts only when the left item already carries a facet binding, and any other
		// second item leaves the vanilla pickup rules alone.
		boolean facet = material.getItem() instanceof FacetItem || material.is(Items.FLINT) && FacetBinding.read(source) != null;
		if (!facet) return;
		if (!(actor instanceof ServerPlayer p)) return;
		FacetService.Quote quote = FacetService.quote(p, source, material, this.itemName);
		// Pickup also requires being within interaction range of the anvil, a check createResult
		// omits; evaluate yields false when the menu has no level position.
		boolean allowed = this.access.evaluate((level, pos) -> p.isWithinBlockInteractionRange(pos, 0.0D) && LivingTools.access(p, pos, false) && FortificationHooks.get().use(p, pos), false);
		// Any mismatch refuses the take: a false vanilla verdict, denied access, no quote, a
		// quoted cost that differs from the displayed cost, or a quoted stack that doesn't match
		// the result slot. Otherwise vanilla's verdict stands.
		if (!result || !allowed || quote == null || quote.levels() != this.cost.get() || !ItemStack.matches(quote.result(), this.resultSlots.getItem(0))) cir.setReturnValue(false);
	}

	@Inject(method = "createResult", at = @At("RETURN"))
	private void forest$facet(CallbackInfo ci) {
		// Client-side menus keep the vanilla result.
		if (!(this.player instanceof ServerPlayer p)) return;
		if (!this.access.evaluate((level, pos) -> LivingTools.access(p, pos, false) && FortificationHooks.get().use(p, pos), false)) return;
		FacetService.Quote quote = FacetService.quote(p, this.inputSlots.getItem(0), this.inputSlots.getItem(1), this.itemName);
		// With no quote, vanilla's result is left untouched, so ordinary anvil use carries on.
		if (quote == null) return;
		this.resultSlots.setItem(0, quote.result());
		// Pickup consumes exactly one item from the second slot.
		this.repairItemCountCost = 1;
		this.cost.set(quote.levels());
		// The result and cost changed after vanilla's own update, so they are pushed again for the
		// client to see the quoted values.
		this.broadcastChanges();
	}
}
