// Stand-in for Minecraft's net.minecraft.resources.RegistryFileCodec: a holder written as the id of a registry entry (looked up through RegistryOps) or as the entry itself.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

public final class RegistryFileCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;
    private final Codec<E> elementCodec;

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        this.registryKey = registryKey;
        this.elementCodec = elementCodec;
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        return new RegistryFileCodec<>(registryKey, elementCodec);
    }

    @Override
    public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
        return input.unwrapKey().<DataResult<T>>map(key -> DataResult.success(ops.createString(key.identifier().toString())))
                .orElseGet(() -> elementCodec.encode(input.value(), ops, prefix));
    }

    @Override
    public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        DataResult<String> id = ops.getStringValue(input);
        if (id.isError()) return elementCodec.decode(ops, input).map(p -> Pair.of(Holder.direct(p.getFirst()), p.getSecond()));
        Identifier location = Identifier.tryParse(id.getOrThrow());
        // The game decodes an input that isn't a valid id inline with the element codec; here a
        // string that doesn't parse is an error.
        if (location == null) return DataResult.error(() -> "Invalid id " + id.getOrThrow());
        // Without RegistryOps the game also decodes inline; this stub fails instead.
        if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "Can't look up " + location + " without registries");
        HolderLookup.RegistryLookup<E> lookup = registryOps.lookupProvider().<E>lookup(registryKey).orElse(null);
        if (lookup == null) return DataResult.error(() -> "Unknown registry " + registryKey);
        return lookup.get(ResourceKey.create(registryKey, location))
                .<DataResult<Pair<Holder<E>, T>>>map(holder -> DataResult.success(Pair.of(holder, ops.empty())))
                .orElseGet(() -> DataResult.error(() -> "Missing " + registryKey.identifier() + " entry " + location));
    }

    @Override
    public String toString() {
        return "RegistryFileCodec[" + registryKey + " " + elementCodec + "]";
    }
}
