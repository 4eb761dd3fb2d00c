// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionContents: the potion, colour, custom effects and name of a stack.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.Level;

public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects, Optional<String> customName) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of(), Optional.empty());

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), Optional.empty(), List.of(), Optional.empty());
    }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    public boolean is(Holder<Potion> other) {
        return potion.isPresent() && (potion.get().equals(other) || potion.get().value() == other.value());
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        potion.ifPresent(p -> all.addAll(p.value().getEffects()));
        all.addAll(customEffects);
        return all;
    }

    public boolean hasEffects() {
        return getAllEffects().iterator().hasNext();
    }

    public int getColor() {
        if (customColor.isPresent()) return customColor.get();
        int r = 0, g = 0, b = 0, n = 0;
        for (MobEffectInstance e : getAllEffects()) {
            int c = e.getEffect().value().getColor();
            r += c >> 16 & 255;
            g += c >> 8 & 255;
            b += c & 255;
            n++;
        }
        // Unlike Minecraft, each effect counts once, whatever its amplifier or visibility, and no
        // effects gives -1 rather than the base potion colour; for example, 0xFF0000 and 0x0000FF
        // average to 0xFF7F007F.
        return n == 0 ? -1 : 0xFF000000 | (r / n) << 16 | (g / n) << 8 | b / n;
    }

    public void onConsume(Level level, LivingEntity entity, ItemStack stack, Consumable consumable) {
        // An instant effect (healing, harming) takes effect at once; the others are added.
        if (!(level instanceof net.minecraft.server.level.ServerLevel server)) return;
        for (MobEffectInstance effect : getAllEffects()) {
            if (effect.getEffect().value().isInstantaneous())
                effect.getEffect().value().applyInstantaneousEffect(server, entity, entity, entity, effect.getAmplifier(), 1.0);
            else entity.addEffect(new MobEffectInstance(effect));
        }
    }

    public PotionContents withPotion(Holder<Potion> newPotion) {
        return new PotionContents(Optional.of(newPotion), customColor, customEffects, customName);
    }

    public PotionContents withEffectAdded(MobEffectInstance effect) {
        List<MobEffectInstance> list = new ArrayList<>(customEffects);
        list.add(effect);
        return new PotionContents(potion, customColor, List.copyOf(list), customName);
    }

    public Component getName(String prefix) {
        String name = customName.orElseGet(() -> potion.map(p -> p.value().name()).orElse("empty"));
        return Component.translatable(prefix + name);
    }

    public static void addPotionTooltip(Iterable<MobEffectInstance> effects, Consumer<Component> out, float durationScale, float tickRate) {
        // Unlike Minecraft, durationScale and tickRate are ignored: no duration, attribute or
        // no-effects line is written, only each effect's name, with its potency when amplified.
        for (MobEffectInstance e : effects) {
            Component line = Component.translatable(e.getDescriptionId());
            out.accept(e.getAmplifier() > 0 ? Component.translatable("potion.withAmplifier", line, Component.translatable("potion.potency." + e.getAmplifier())) : line);
        }
    }
}
