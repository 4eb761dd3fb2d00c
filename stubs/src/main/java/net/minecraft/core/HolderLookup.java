// Stand-in for Minecraft's net.minecraft.core.HolderLookup: lookups of registered objects by key.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface HolderLookup<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }

    Stream<Holder.Reference<T>> listElements();

    /**
     * Never throws in this stub: a tag with no members gives an empty set, unlike Minecraft, which
     * throws when the tag is missing.
     */
    default HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
        List<Holder<T>> members = new ArrayList<>();
        listElements().filter(holder -> holder.is(tag)).forEach(members::add);
        return new HolderSet.Named<>(tag, members);
    }

    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    interface Provider {
        <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

        default <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry " + key));
        }

        default <T> HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
            return this.<T>lookupOrThrow(tag.registry()).getOrThrow(tag);
        }

        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
