/*
 * Takes over the anvil whenever its two inputs form a runic grade or preparation operation. After
 * vanilla's createResult, the server computes a quote and writes its result, level cost and
 * material count into the menu, or clears them and shows a diagnostic if there is no quote.
 * mayPickup computes the quote again and refuses the take if it no longer matches what is
 * displayed or the player lacks the levels. Both hooks rely on forest$quote reading the same input
 * slots and rename text, so nothing is cached between them.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.enchanting.PreparationGrades;
import dev.braritec.rpg.enchanting.RunicGrades;

import java.util.Optional;

import net.minecraft.network.chat.Component;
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

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the anvil's result, level cost and material count with the runic
 * grade quote, and refuses pickups that no longer match that quote.
 */
@Mixin(value = AnvilMenu.class, priority = 900)
abstract class RunicGradeAnvilMixin extends ItemCombinerMenu {
    @Shadow @Final private DataSlot cost;
    @Shadow private int repairItemCountCost;
    @Shadow private String itemName;
    /**
     * Holds the last diagnostic text sent, so that repeated createResult calls do not flood the
     * overlay with the same message. It is reset to empty on success, so the same failure is
     * announced again later.
     */
    @Unique private String forest$lastNotice = "";

    protected RunicGradeAnvilMixin(MenuType<?> type, int id, Inventory inventory,
            ContainerLevelAccess access, ItemCombinerMenuSlotDefinition slots) {
        super(type, id, inventory, access, slots);
    }

    private boolean forest$operation() {
        return RunicGrades.operation(inputSlots.getItem(0), inputSlots.getItem(1))
                || PreparationGrades.operation(inputSlots.getItem(0), inputSlots.getItem(1));
    }

    private RunicGrades.Quote forest$quote(ServerPlayer p) {
        // The preparation check runs first, so inputs that qualify for both operations get a
        // preparation quote. Only the runic quote sees the rename text. When the access has no
        // level and position, evaluate yields the empty default, and a null quote becomes empty
        // through ofNullable; both end as null.
        return access.evaluate((level, at) -> Optional.ofNullable(PreparationGrades.operation(inputSlots.getItem(0), inputSlots.getItem(1))
                ? PreparationGrades.quote(p, at, inputSlots.getItem(0), inputSlots.getItem(1))
                : RunicGrades.quote(p, at, inputSlots.getItem(0), inputSlots.getItem(1), itemName)),
                Optional.<RunicGrades.Quote>empty())
                .orElse(null);
    }

    @Inject(method = "createResult", at = @At("RETURN"))
    private void forest$gradeQuote(CallbackInfo ci) {
        // Client menus and ordinary anvil inputs keep vanilla's result untouched.
        if (!(player instanceof ServerPlayer p) || !forest$operation()) return;
        RunicGrades.Quote q = forest$quote(p);
        // A null quote empties the result slot and zeroes both the cost and the material count, so
        // nothing can be taken for free.
        resultSlots.setItem(0, q == null ? ItemStack.EMPTY : q.result());
        cost.set(q == null ? 0 : q.levels());
        repairItemCountCost = q == null ? 0 : q.materialCount();
        // Pushes the replaced slot and cost to the client at once, because the values set above
        // differ from what vanilla just computed.
        broadcastChanges();
        if (q == null) {
            // The diagnostic is only sent when it is non-null and its text differs from the
            // previous one.
            Component reason = access.evaluate((level, at) -> RunicGrades.diagnostic(p, at, inputSlots.getItem(0), inputSlots.getItem(1)), null);
            if (reason != null && !reason.getString().equals(forest$lastNotice)) {
                forest$lastNotice = reason.getString();
                p.sendOverlayMessage(reason);
            }
        } else {
            forest$lastNotice = "";
        }
    }

    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void forest$gradePickup(Player who, boolean result, CallbackInfoReturnable<Boolean> cir) {
        if (!(who instanceof ServerPlayer p) || !forest$operation()) return;
        RunicGrades.Quote q = forest$quote(p);
        // Every condition must hold or the take is refused, and a false verdict from vanilla is
        // never overturned. For example, a quote of 30 levels with a minimum level of 35 needs
        // experience level 35 unless the player has infinite materials. Cost, material count and
        // result must also equal the displayed values, which catches inputs or rename text that
        // changed after the quote was shown.
        if (!result || q == null
                || (!p.hasInfiniteMaterials() && p.experienceLevel < Math.max(q.levels(), q.minimumLevel()))
                || q.levels() != cost.get()
                || q.materialCount() != repairItemCountCost
                || !ItemStack.matches(q.result(), resultSlots.getItem(0)))
            cir.setReturnValue(false);
    }
}
