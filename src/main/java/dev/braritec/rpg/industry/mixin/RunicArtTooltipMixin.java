/*
 * Appends mastery hints to every item's hover text after vanilla has written its own lines. The
 * hints cover the stack's movement, weapon and dose notes, its brew kind, any runic enchantments,
 * a binding curse, grades over the cap, and possible upgrades. Each hint is added only when its
 * condition holds. The lines always appear in the order of the code.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.enchanting.RunicGrades;
import dev.braritec.rpg.industry.mastery.MasterHelp;
import dev.braritec.rpg.industry.mastery.MasterPreparations;
import dev.braritec.rpg.industry.mastery.RunicArtRules;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Appends the runic art, brewing and grade hints to every item tooltip.
 */
@Mixin(Item.class)
abstract class RunicArtTooltipMixin {
    /** Adds practical trade facts to the vanilla tooltips without replacing their authority. */
    @Inject(method = "appendHoverText", at = @At("TAIL"))
    private void forest$runicArt(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                  Consumer<Component> lines, TooltipFlag flag, CallbackInfo ci) {
        // The MasterHelp hint methods return null when a hint does not apply, so each one is
        // checked before it is added.
        Component movement = MasterHelp.movementHint(stack);
        if (movement != null) lines.accept(movement);
        Component weapon = MasterHelp.weaponHint(stack);
        if (weapon != null) lines.accept(weapon);
        if (MasterHelp.contextualDose(stack)) lines.accept(MasterHelp.doseHint());

        MasterPreparations.Kind kind = MasterPreparations.kind(stack);
        if (kind != null) {
            lines.accept(Component.translatable("mastery.braritec_rpg.brew." + kind.id));
            // The arrow cost is shown as a whole percent. For example, an arrowPhysicalFactor of
            // 0.75 displays as (1 - 0.75) * 100 = 25.
            if (stack.is(Items.TIPPED_ARROW))
                lines.accept(Component.translatable("mastery.braritec_rpg.arrow_cost",
                        Math.round((1.0 - RunicArtRules.get().arrowPhysicalFactor()) * 100.0)));
        }

        // Enchanted books keep their enchantments in STORED_ENCHANTMENTS rather than ENCHANTMENTS.
        // A stack with neither component gets EMPTY, so every check below finds nothing.
        ItemEnchantments funnel = stack.getOrDefault(
                stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS
                        : DataComponents.ENCHANTMENTS,
                ItemEnchantments.EMPTY);
        boolean hasRune = false;
        for (Holder<Enchantment> key : funnel.keySet()) {
            // A holder with no registry key yields an empty string, which matches neither prefix.
            String namespace = key.unwrapKey().map(value -> value.identifier().toString()).orElse("");
            if (namespace.startsWith("braritec_rpg:work_") || namespace.startsWith("braritec_rpg:runic_")) {
                hasRune = true;
                // The translation key is the part of the id after the colon. An id of
                // braritec_rpg:work_x becomes mastery.braritec_rpg.rune.work_x.
                lines.accept(Component.translatable("mastery.braritec_rpg.rune."
                        + namespace.substring(namespace.indexOf(':') + 1)));
            }
        }
        // The origin note is added once, after all the rune lines, however many runes match.
        if (hasRune) lines.accept(Component.translatable("mastery.braritec_rpg.rune_origin"));

        boolean hasBindingCurse = funnel.keySet().stream()
                .anyMatch(enchantment -> enchantment.is(Identifier.withDefaultNamespace("binding_curse")));
        if (hasBindingCurse) lines.accept(Component.translatable("mastery.braritec_rpg.grade_binding_warning"));

        // Flags vanilla enchantments whose stored level is above RunicGrades.MAX.
        boolean legacyCap = funnel.keySet().stream()
                .anyMatch(enchantment -> RunicGrades.vanilla(enchantment)
                        && funnel.getLevel(enchantment) > RunicGrades.MAX);
        if (legacyCap)
            lines.accept(Component.translatable("mastery.braritec_rpg.grade_legacy_cap", RunicGrades.MAX));

        // Enchanted books with vanilla enchantments get the upgrade hint.
        if (stack.is(Items.ENCHANTED_BOOK) && funnel.keySet().stream().anyMatch(RunicGrades::vanilla))
            lines.accept(Component.translatable("mastery.braritec_rpg.book_upgrade",
                    RunicGrades.MAX, RunicGrades.ADVANCED_SHELVES));

        // Potions and tipped arrows with contents get the dose upgrade hint.
        if ((stack.is(Items.POTION) || stack.is(Items.TIPPED_ARROW)) && stack.has(DataComponents.POTION_CONTENTS))
            lines.accept(Component.translatable("mastery.braritec_rpg.dose_upgrade", RunicGrades.MAX));
    }
}
