/*
 * Upgrades serialized entries whose id is the legacy bedroll into straw bed entries before a
 * wrapped map codec reads them. wrap returns a MapCodec that runs migrate on every decode input
 * but passes encode and keys straight to the original, so data is upgraded on read and always
 * written in the current form. Entries with any other id, or with no string id, are handed on
 * untouched.
 */
package dev.braritec.rpg.rest;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.stream.Stream;

public final class LegacyBedrollMigration {
    private LegacyBedrollMigration() {
    }

    // Rewrites legacy bedroll entries as straw beds, dropping durability and stack-size component overrides.
    public static <T> MapLike<T> migrate(DynamicOps<T> ops, MapLike<T> input) {
        T id = input.get("id");
        // A missing id, or one that is not a string, counts as not legacy, so the same input
        // object is returned with no copy made.
        if (id == null
                || ops.getStringValue(id).result()
                        .filter("braritec_rpg:bedroll"::equals).isEmpty()) {
            return input;
        }
        // The entries are copied into a fresh map wrapped in a Dynamic, so set and update build
        // new values instead of touching input.
        Dynamic<T> changed = new Dynamic<>(ops, ops.createMap(input.entries()));
        changed = changed.set("id", changed.createString("minecraft:straw_bed"));
        // Only edits components when the key exists; update on an absent key would have nothing to
        // strip.
        if (input.get("components") != null) {
            changed = changed.update("components", components -> {
                for (String key : new String[] {"minecraft:damage", "minecraft:max_damage", "minecraft:max_stack_size"}) {
                    // Both the plain key and its "!"-prefixed removal form are dropped, so neither
                    // a value override nor a removal marker for damage, max damage or stack size
                    // survives.
                    components = components.remove(key).remove("!" + key);
                }
                return components;
            });
        }
        // changed was built with createMap, so getMap should succeed; getOrThrow throws if it does
        // not.
        return ops.getMap(changed.getValue()).getOrThrow();
    }

    public static <S> MapCodec<S> wrap(MapCodec<S> original) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) {
                // Migration happens only on decode; a legacy entry fed in here reaches the
                // original codec already carrying the straw bed id.
                return original.decode(ops, migrate(ops, input));
            }

            @Override
            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return original.encode(input, ops, prefix);
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return original.keys(ops);
            }
        };
    }
}
