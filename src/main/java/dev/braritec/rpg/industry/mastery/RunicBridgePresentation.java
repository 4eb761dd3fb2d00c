/*
 * Rewrites outgoing client packets for one connection so item stacks and recipe displays carry
 * lore and names resolved for that connection's locale, and so mob effects in the braritec_rpg
 * namespace never reach the client. project dispatches on packet type and recurses into bundles.
 * It hands every ItemStack to stack, which copies a stack only when something must change and
 * otherwise returns the very same instance. Callers detect changes by reference identity, so an
 * untouched packet is passed through as the original object. Nested containers, bundles and
 * charged projectiles are mapped recursively down to a depth limit, and recipe book entries are
 * rebuilt through display and slot.
 */
package dev.braritec.rpg.industry.mastery;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.ui.ForestText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundRecipeBookAddPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SmithingRecipeDisplay;
import net.minecraft.world.item.crafting.display.StonecutterRecipeDisplay;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Projeções por conexão dos itens e efeitos do Industry.
 * A camada não altera os objetos originais: cada alteração
 * afeta somente a cópia enviada naquela conexão.
 */
public final class RunicBridgePresentation {
    /**
     * An effect counts as owned only when its registry key's namespace is braritec_rpg; a holder
     * without a key yields false.
     */
    public static boolean owned(Holder<MobEffect> effect) {
        return effect.unwrapKey().map(k -> k.identifier().getNamespace().equals("braritec_rpg")).orElse(false);
    }

    /**
     * Every line added by this class goes through ForestText.resolve with the connection's locale,
     * so the client receives already localized components.
     */
    private static Component text(String locale, Component value) {
        return ForestText.resolve(locale, value);
    }

    /**
     * Starts at nesting depth 0; the result is the same instance when nothing applies, otherwise a
     * modified copy.
     */
    public static ItemStack stack(String locale, ItemStack actual) {
        return stack(locale, actual, 0);
    }

    /**
     * Each step below copies only while view is still actual, so at most one copy is made per
     * stack and the original is never mutated; callers rely on the returned identity to know
     * whether anything changed.
     */
    private static ItemStack stack(String locale, ItemStack actual, int depth) {
        // Empty stacks are returned as-is and never trigger a copy.
        if (actual.isEmpty()) return actual;
        ItemStack view = actual;
        PotionContents contents = actual.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        // Only potions holding at least one owned custom effect are rewritten: owned effects are
        // stripped from the contents and described as lore instead.
        if (contents.customEffects().stream().anyMatch(e -> owned(e.getEffect()))) {
            view = actual.copy();
            var retained = contents.customEffects().stream().filter(e -> !owned(e.getEffect())).toList();
            // The color is taken from the unfiltered contents and pinned with Optional.of, so
            // removing owned effects does not change the color the client shows.
            view.set(DataComponents.POTION_CONTENTS, new PotionContents(contents.potion(), java.util.Optional.of(contents.getColor()), retained, contents.customName()));
            // The hover name computed from the unfiltered contents is pinned as a custom name
            // before the contents lose their owned effects.
            view.set(DataComponents.CUSTOM_NAME, text(locale, actual.getHoverName()));
            var lore = new ArrayList<Component>(view.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines());
            for (MobEffectInstance effect : contents.customEffects()) {
                if (!owned(effect.getEffect())) continue;
                // The amplifier is zero-based, so +1 shows level 1 for amplifier 0; the duration
                // goes from ticks to whole seconds, e.g. 610 ticks gives 30, and negative
                // durations show 0.
                lore.add(text(locale, Component.translatable("mastery.braritec_rpg.bridge_effect", effect.getEffect().value().getDisplayName(), effect.getAmplifier() + 1, Math.max(0, effect.getDuration() / 20))));
                // The first MasterPreparations.Kind whose IndustryCatalog id matches the effect
                // adds a brew line; with no match, only the effect line is added.
                MasterPreparations.Kind kind = java.util.Arrays.stream(MasterPreparations.Kind.values())
                    .filter(k -> effect.getEffect().is(IndustryCatalog.id(k.id))).findFirst().orElse(null);
                if (kind != null) lore.add(text(locale, Component.translatable("mastery.braritec_rpg.brew." + kind.id)));
            }
            view.set(DataComponents.LORE, new ItemLore(List.copyOf(lore)));
        }
        // Stacks flagged by contextualDose get the dose hint appended unconditionally, after any
        // potion lore.
        if (dev.braritec.rpg.industry.mastery.MasterHelp.contextualDose(actual)) {
            if (view == actual) view = actual.copy();
            var lore = new ArrayList<Component>(view.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines());
            lore.add(text(locale, dev.braritec.rpg.industry.mastery.MasterHelp.doseHint()));
            view.set(DataComponents.LORE, new ItemLore(lore));
        }
        // Movement and weapon hints are appended only when non-null and not already present as an
        // equal line, so lore that already holds the translated hint is left as it is.
        for (Component hint : new Component[]{
            dev.braritec.rpg.industry.mastery.MasterHelp.movementHint(actual),
            dev.braritec.rpg.industry.mastery.MasterHelp.weaponHint(actual)
        }) {
            if (hint == null) continue;
            Component translated = text(locale, hint);
            if (!view.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines().contains(translated)) {
                if (view == actual) view = actual.copy();
                var lore = new ArrayList<Component>(view.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines());
                lore.add(translated);
                view.set(DataComponents.LORE, new ItemLore(lore));
            }
        }
        // Enchanted books keep their enchantments in STORED_ENCHANTMENTS, so the component read
        // depends on the item.
        var enchantments = actual.getOrDefault(actual.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        for (var enchantment : enchantments.keySet()) {
            // An enchantment without a registry key becomes an empty id, which matches neither the
            // binding curse nor the rune prefixes.
            String id = enchantment.unwrapKey().map(k -> k.identifier().toString()).orElse("");
            // A binding curse adds a warning line, then falls through to the prefix check below,
            // which it does not pass.
            if (id.equals("minecraft:binding_curse")) {
                if (view == actual) view = actual.copy();
                var lore = new ArrayList<Component>(view.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines());
                lore.add(text(locale, Component.translatable("mastery.braritec_rpg.grade_binding_warning")));
                view.set(DataComponents.LORE, new ItemLore(lore));
            }
            // Only ids starting with braritec_rpg:work_ or braritec_rpg:runic_ are described,
            // each adding its description line and a per-rune line.
            if (!id.startsWith("braritec_rpg:work_") && !id.startsWith("braritec_rpg:runic_")) continue;
            if (view == actual) view = actual.copy();
            var lore = new ArrayList<Component>(view.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines());
            // The check reads actual, not view, so a book with several rune enchantments gets the
            // name set once per rune and the last one stays.
            if (actual.is(Items.ENCHANTED_BOOK) && !actual.has(DataComponents.CUSTOM_NAME)) {
                view.set(DataComponents.CUSTOM_NAME, text(locale, Component.translatable("mastery.braritec_rpg.rune_book_name", enchantment.value().description())));
            }
            lore.add(text(locale, enchantment.value().description()));
            // The rune key is the path after the colon: braritec_rpg:runic_example becomes
            // runic_example, giving mastery.braritec_rpg.rune.runic_example.
            String rune = id.substring(id.indexOf(':') + 1);
            lore.add(text(locale, Component.translatable("mastery.braritec_rpg.rune." + rune)));
            view.set(DataComponents.LORE, new ItemLore(lore));
        }
        // Conteúdos aninhados além do limite são removidos e substituídos por um aviso.
        if (depth >= 8 && (actual.has(DataComponents.CONTAINER) || actual.has(DataComponents.BUNDLE_CONTENTS) || actual.has(DataComponents.CHARGED_PROJECTILES))) {
            if (view == actual) view = actual.copy();
            view.remove(DataComponents.CONTAINER);
            view.remove(DataComponents.BUNDLE_CONTENTS);
            view.remove(DataComponents.CHARGED_PROJECTILES);
            var lore = new ArrayList<Component>(view.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines());
            lore.add(text(locale, Component.translatable("mastery.braritec_rpg.bridge_nested_preview")));
            view.set(DataComponents.LORE, new ItemLore(lore));
            return view;
        }
        if (actual.has(DataComponents.CONTAINER)) {
            var container = actual.get(DataComponents.CONTAINER);
            // Each content is mapped one level deeper, and the component is rebuilt only when at
            // least one element came back as a new instance.
            List<ItemStack> originals = container.itemCopies().toList();
            List<ItemStack> mapped = originals.stream().map(s -> stack(locale, s, depth + 1)).toList();
            if (changed(originals, mapped)) {
                if (view == actual) view = actual.copy();
                view.set(DataComponents.CONTAINER, container.copyWithContents(mapped.stream()));
            }
        }
        if (actual.has(DataComponents.BUNDLE_CONTENTS)) {
            var container = actual.get(DataComponents.BUNDLE_CONTENTS);
            List<ItemStack> originals = container.itemCopies().toList();
            List<ItemStack> mapped = originals.stream().map(s -> stack(locale, s, depth + 1)).toList();
            if (changed(originals, mapped)) {
                if (view == actual) view = actual.copy();
                view.set(DataComponents.BUNDLE_CONTENTS, container.copyWithContents(mapped.stream()));
            }
        }
        // Charged projectiles follow the same pattern, so crossbow ammunition is localized like
        // container and bundle contents.
        if (actual.has(DataComponents.CHARGED_PROJECTILES)) {
            var container = actual.get(DataComponents.CHARGED_PROJECTILES);
            List<ItemStack> originals = container.itemCopies().toList();
            List<ItemStack> mapped = originals.stream().map(s -> stack(locale, s, depth + 1)).toList();
            if (changed(originals, mapped)) {
                if (view == actual) view = actual.copy();
                view.set(DataComponents.CHARGED_PROJECTILES, container.copyWithContents(mapped.stream()));
            }
        }
        return view;
    }

    /**
     * Compares by index and by reference, not equals; both lists always come from a one-to-one map
     * of the same source, so they have equal sizes.
     */
    private static boolean changed(List<ItemStack> before, List<ItemStack> after) {
        for (int i = 0; i < before.size(); i++) if (before.get(i) != after.get(i)) return true;
        return false;
    }

    /**
     * Recursively rebuilds slot displays so every concrete stack inside a recipe display passes
     * through stack; other display kinds are returned unchanged.
     */
    private static SlotDisplay slot(String locale, SlotDisplay display) {
        if (display instanceof SlotDisplay.ItemStackSlotDisplay s) {
            return new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(stack(locale, s.stack().create())));
        }
        if (display instanceof SlotDisplay.Composite c) {
            return new SlotDisplay.Composite(c.contents().stream().map(s -> slot(locale, s)).toList());
        }
        if (display instanceof SlotDisplay.WithRemainder r) {
            return new SlotDisplay.WithRemainder(slot(locale, r.input()), slot(locale, r.remainder()));
        }
        if (display instanceof SlotDisplay.OnlyWithComponent c) {
            return new SlotDisplay.OnlyWithComponent(slot(locale, c.source()), c.component());
        }
        if (display instanceof SlotDisplay.WithAnyPotion p) {
            return new SlotDisplay.WithAnyPotion(slot(locale, p.display()));
        }
        if (display instanceof SlotDisplay.DyedSlotDemo d) {
            return new SlotDisplay.DyedSlotDemo(slot(locale, d.dye()), slot(locale, d.target()));
        }
        if (display instanceof SlotDisplay.SmithingTrimDemoSlotDisplay t) {
            return new SlotDisplay.SmithingTrimDemoSlotDisplay(slot(locale, t.base()), slot(locale, t.material()), t.pattern());
        }
        return display;
    }

    /**
     * Rebuilds the known recipe display kinds with every slot mapped, copying width, height,
     * duration and experience as they are; other kinds pass through.
     */
    private static RecipeDisplay display(String locale, RecipeDisplay recipe) {
        if (recipe instanceof ShapelessCraftingRecipeDisplay r) return new ShapelessCraftingRecipeDisplay(r.ingredients().stream().map(s -> slot(locale, s)).toList(), slot(locale, r.result()), slot(locale, r.craftingStation()));
        if (recipe instanceof ShapedCraftingRecipeDisplay r) return new ShapedCraftingRecipeDisplay(r.width(), r.height(), r.ingredients().stream().map(s -> slot(locale, s)).toList(), slot(locale, r.result()), slot(locale, r.craftingStation()));
        if (recipe instanceof FurnaceRecipeDisplay r) return new FurnaceRecipeDisplay(slot(locale, r.ingredient()), slot(locale, r.fuel()), slot(locale, r.result()), slot(locale, r.craftingStation()), r.duration(), r.experience());
        if (recipe instanceof SmithingRecipeDisplay r) return new SmithingRecipeDisplay(slot(locale, r.template()), slot(locale, r.base()), slot(locale, r.addition()), slot(locale, r.result()), slot(locale, r.craftingStation()));
        if (recipe instanceof StonecutterRecipeDisplay r) return new StonecutterRecipeDisplay(slot(locale, r.input()), slot(locale, r.result()), slot(locale, r.craftingStation()));
        return recipe;
    }

    /**
     * Retorna {@code null} quando a conexão não deve receber o conteúdo.
     */
    @SuppressWarnings("unchecked")
    public static Packet<?> project(String locale, Packet<?> packet) {
        // Each sub-packet is projected; a null result is dropped, and since null differs from the
        // child this also counts as a change, so a new bundle is built without it.
        if (packet instanceof ClientboundBundlePacket bundle) {
            var children = new ArrayList<Packet<? super ClientGamePacketListener>>();
            boolean changed = false;
            for (Packet<? super ClientGamePacketListener> child : bundle.subPackets()) {
                Packet<?> mapped = project(locale, child);
                changed |= mapped != child;
                if (mapped != null) children.add((Packet<? super ClientGamePacketListener>) mapped);
            }
            return changed ? new ClientboundBundlePacket(children) : packet;
        }
        // Updates and removals of owned effects are suppressed entirely, matching how stack hides
        // owned effects inside potions.
        if ((packet instanceof ClientboundUpdateMobEffectPacket update && owned(update.getEffect()))
            || (packet instanceof ClientboundRemoveMobEffectPacket remove && owned(remove.effect()))) return null;
        // The cursor-held item is projected too; the packet is rebuilt when any slot or the
        // carried item changed.
        if (packet instanceof ClientboundContainerSetContentPacket p) {
            List<ItemStack> items = p.items().stream().map(s -> stack(locale, s)).toList();
            ItemStack carried = stack(locale, p.carriedItem());
            return changed(p.items(), items) || carried != p.carriedItem() ? new ClientboundContainerSetContentPacket(p.containerId(), p.stateId(), items, carried) : packet;
        }
        if (packet instanceof ClientboundContainerSetSlotPacket p) {
            ItemStack item = stack(locale, p.getItem());
            return item == p.getItem() ? packet : new ClientboundContainerSetSlotPacket(p.getContainerId(), p.getStateId(), p.getSlot(), item);
        }
        if (packet instanceof ClientboundSetCursorItemPacket p) {
            ItemStack item = stack(locale, p.contents());
            return item == p.contents() ? packet : new ClientboundSetCursorItemPacket(item);
        }
        if (packet instanceof ClientboundSetPlayerInventoryPacket p) {
            ItemStack item = stack(locale, p.contents());
            return item == p.contents() ? packet : new ClientboundSetPlayerInventoryPacket(p.slot(), item);
        }
        // Slot order is preserved; the packet is rebuilt only when at least one equipped stack
        // changed.
        if (packet instanceof ClientboundSetEquipmentPacket p) {
            var equipment = new ArrayList<com.mojang.datafixers.util.Pair<EquipmentSlot, ItemStack>>();
            boolean changed = false;
            for (var entry : p.getSlots()) {
                ItemStack item = stack(locale, entry.getSecond());
                changed |= item != entry.getSecond();
                equipment.add(com.mojang.datafixers.util.Pair.of(entry.getFirst(), item));
            }
            return changed ? new ClientboundSetEquipmentPacket(p.getEntity(), equipment) : packet;
        }
        // Only ItemStack-valued metadata entries are mapped, by metadata; the rest are kept as the
        // same objects.
        if (packet instanceof ClientboundSetEntityDataPacket p) {
            boolean changed = false;
            var values = new ArrayList<SynchedEntityData.DataValue<?>>();
            for (var entry : p.packedItems()) {
                SynchedEntityData.DataValue<?> result = metadata(locale, entry);
                changed |= result != entry;
                values.add(result);
            }
            return changed ? new ClientboundSetEntityDataPacket(p.id(), values) : packet;
        }
        // Known display kinds always come back as new objects, so this branch always builds a new
        // packet.
        if (packet instanceof ClientboundRecipeBookAddPacket p) {
            List<ClientboundRecipeBookAddPacket.Entry> entries = p.entries().stream().map(e -> {
                var r = e.contents();
                return new ClientboundRecipeBookAddPacket.Entry(new RecipeDisplayEntry(r.id(), display(locale, r.display()), r.group(), r.category(), r.craftingRequirements()), e.flags());
            }).toList();
            return new ClientboundRecipeBookAddPacket(entries, p.replace());
        }
        return packet;
    }

    /**
     * Keeps the entry's id and serializer and swaps only the value; the unchecked cast holds
     * because the new value is an ItemStack exactly where the old one was.
     */
    @SuppressWarnings("unchecked")
    private static <T> SynchedEntityData.DataValue<T> metadata(String locale, SynchedEntityData.DataValue<T> entry) {
        if (entry.value() instanceof ItemStack stack) {
            ItemStack view = stack(locale, stack);
            return view == stack ? entry : new SynchedEntityData.DataValue<>(entry.id(), entry.serializer(), (T) view);
        }
        return entry;
    }

    private RunicBridgePresentation() {}
}
