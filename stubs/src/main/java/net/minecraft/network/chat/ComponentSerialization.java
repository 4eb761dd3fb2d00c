// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization: component codecs (text, translate, keybind, style, extra).
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(write(input, ops));
        }

        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(Pair.of(read(ops, input), ops.empty()));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Invalid text component: " + e.getMessage());
            }
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC).cast();

    private static <T> T write(Component component, DynamicOps<T> ops) {
        List<Pair<T, T>> entries = new ArrayList<>();
        ComponentContents contents = component.getContents();
        if (contents instanceof TranslatableContents t) {
            entries.add(Pair.of(ops.createString("translate"), ops.createString(t.getKey())));
            if (t.getFallback() != null) entries.add(Pair.of(ops.createString("fallback"), ops.createString(t.getFallback())));
            if (t.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : t.getArgs()) args.add(write(arg instanceof Component c ? c : Component.literal(String.valueOf(arg)), ops));
                entries.add(Pair.of(ops.createString("with"), ops.createList(args.stream())));
            }
        } else if (contents instanceof KeybindContents k) {
            entries.add(Pair.of(ops.createString("keybind"), ops.createString(k.name())));
        } else {
            entries.add(Pair.of(ops.createString("text"), ops.createString(component.getContents() instanceof PlainTextContents p ? p.text() : "")));
        }
        Style style = component.getStyle();
        // Colour goes out and comes back as a number here, whereas Minecraft writes it as a name
        // or a #RRGGBB string.
        if (style.getColor() != null) entries.add(Pair.of(ops.createString("color"), ops.createInt(style.getColor().getValue())));
        if (style.isBold()) entries.add(Pair.of(ops.createString("bold"), ops.createBoolean(true)));
        if (style.isItalic()) entries.add(Pair.of(ops.createString("italic"), ops.createBoolean(true)));
        if (style.isUnderlined()) entries.add(Pair.of(ops.createString("underlined"), ops.createBoolean(true)));
        if (!component.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sibling : component.getSiblings()) extra.add(write(sibling, ops));
            entries.add(Pair.of(ops.createString("extra"), ops.createList(extra.stream())));
        }
        return ops.createMap(entries.stream());
    }

    private static <T> Component read(DynamicOps<T> ops, T input) {
        DataResult<String> plain = ops.getStringValue(input);
        if (plain.isSuccess()) return Component.literal(plain.getOrThrow());
        // Only a string or a map is read, so a list, which Minecraft accepts, ends as a decode
        // error.
        MapLike<T> map = ops.getMap(input).getOrThrow();
        MutableComponent component;
        T translate = map.get("translate");
        T keybind = map.get("keybind");
        if (translate != null) {
            List<Object> args = new ArrayList<>();
            T with = map.get("with");
            if (with != null) ops.getStream(with).getOrThrow().forEach(arg -> args.add(read(ops, arg)));
            T fallback = map.get("fallback");
            component = MutableComponent.create(new TranslatableContents(ops.getStringValue(translate).getOrThrow(),
                    fallback == null ? null : ops.getStringValue(fallback).getOrThrow(), args.toArray()));
        } else if (keybind != null) {
            component = Component.keybind(ops.getStringValue(keybind).getOrThrow());
        } else {
            T text = map.get("text");
            component = Component.literal(text == null ? "" : ops.getStringValue(text).getOrThrow());
        }
        Style style = Style.EMPTY;
        T color = map.get("color");
        if (color != null) style = style.withColor(ops.getNumberValue(color).getOrThrow().intValue());
        if (flag(ops, map.get("bold"))) style = style.withBold(true);
        if (flag(ops, map.get("italic"))) style = style.withItalic(true);
        if (flag(ops, map.get("underlined"))) style = style.withUnderlined(true);
        component.setStyle(style);
        T extra = map.get("extra");
        if (extra != null) {
            Stream<T> siblings = ops.getStream(extra).getOrThrow();
            siblings.forEach(s -> component.append(read(ops, s)));
        }
        return component;
    }

    private static <T> boolean flag(DynamicOps<T> ops, T value) {
        return value != null && ops.getBooleanValue(value).result().orElse(false);
    }
}
