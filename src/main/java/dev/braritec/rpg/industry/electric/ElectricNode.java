/*
 * Holds one electrical node: its identity, owner, dimension, position, kind, nine item slots,
 * bounded maps of named numbers and strings, and a retired flag. All construction goes through one
 * private constructor, which checks every bound. That includes decoding through `CODEC` and
 * `retyped`. The number and string setters keep the same limits on keys, values and map sizes. Bad
 * input throws instead of producing a node.
 */
package dev.braritec.rpg.industry.electric;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public final class ElectricNode {
    /**
     * Writes UUIDs as strings and requires exactly nine item entries; missing maps default to
     * empty and a missing `retired` defaults to false, and decoding passes through the validating
     * constructor.
     */
    public static final Codec<ElectricNode> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                    Codec.STRING.fieldOf("id").forGetter(n -> n.id.toString()),
                    Codec.STRING.fieldOf("owner").forGetter(n -> n.owner.toString()),
                    Codec.STRING.fieldOf("dimension").forGetter(n -> n.dimension),
                    BlockPos.CODEC.fieldOf("pos").forGetter(n -> n.pos),
                    Codec.STRING.fieldOf("kind").forGetter(n -> n.kind),
                    ItemStack.OPTIONAL_CODEC.listOf(9, 9)
                            .fieldOf("items").forGetter(n -> n.snapshot()),
                    Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("numbers", Map.of())
                            .forGetter(n -> Map.copyOf(n.numbers)),
                    Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("strings", Map.of())
                            .forGetter(n -> Map.copyOf(n.strings)),
                    Codec.BOOL.optionalFieldOf("retired", false).forGetter(n -> n.retired))
            .apply(i, (id, owner, dimension, pos, kind, items, numbers, strings, retired) ->
                    new ElectricNode(id, owner, dimension, pos, kind, items, numbers, strings, retired)));

    public final UUID id;
    public final UUID owner;
    public final String dimension;
    public final String kind;
    public final BlockPos pos;
    /**
     * Always exactly nine slots; the constructor stores the given stacks as they are, while
     * `snapshot` hands out copies.
     */
    public final NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
    final Map<String, Long> numbers = new HashMap<>();
    final Map<String, String> strings = new HashMap<>();
    public boolean retired;

    public ElectricNode(UUID id, UUID owner, String dimension, BlockPos pos, String kind) {
        this(id.toString(), owner.toString(), dimension, pos, kind, Collections.nCopies(9, ItemStack.EMPTY), Map.of(), Map.of(), false);
    }

    private ElectricNode(String id, String owner, String dimension, BlockPos pos,
                         String kind, List<ItemStack> stacks, Map<String, Long> numbers,
                         Map<String, String> strings, boolean retired) {
        this.id = UUID.fromString(id);
        this.owner = UUID.fromString(owner);
        this.dimension = dimension;
        this.pos = pos.immutable();
        this.kind = kind;
        this.retired = retired;
        // Dimension and kind must be lowercase namespace:path identifiers such as
        // "minecraft:overworld", and the maps may hold at most 48 numbers and 16 strings.
        if (!dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || !kind.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || numbers.size() > 48 || strings.size() > 16) {
            throw new IllegalArgumentException("Electrical node bounds");
        }
        for (var entry : strings.entrySet()) validateText(entry.getKey(), entry.getValue());
        for (var entry : numbers.entrySet()) validateNumber(entry.getKey(), entry.getValue());
        this.numbers.putAll(numbers);
        this.strings.putAll(strings);
        for (int slot = 0; slot < 9; slot++) items.set(slot, stacks.get(slot));
        // Missing keys read as 0, so a node without charge entries passes this check.
        if (number("stored") < 0 || number("reserve") < 0
                || number("charge_remainder") < 0 || number("charge_remainder") > 99) {
            throw new IllegalArgumentException("Invalid electrical charge");
        }
    }

    /**
     * Returns 0 for any key that has not been set.
     */
    public long number(String key) { return numbers.getOrDefault(key, 0L); }
    private static void validateKey(String key) {
        if (key == null || key.isBlank() || key.length() > 40) {
            throw new IllegalArgumentException("Electrical key bounds");
        }
    }
    private static void validateNumber(String key, long value) {
        validateKey(key);
        // Every value must lie within ±10^12, and the three charge keys must not be negative;
        // `charge_remainder` must also be at most 99. For example, −5 is rejected for "reserve"
        // but accepted for "priority".
        if (value < -1_000_000_000_000L || value > 1_000_000_000_000L
                || Set.of("stored", "reserve", "charge_remainder").contains(key) && value < 0
                || key.equals("charge_remainder") && value > 99) {
            throw new IllegalArgumentException("Electrical node number bounds");
        }
    }
    private static void validateText(String key, String value) {
        validateKey(key);
        if (value == null || value.length() > 160) {
            throw new IllegalArgumentException("Electrical node text bounds");
        }
    }
    public void number(String key, long value) {
        validateNumber(key, value);
        // Overwriting an existing key is allowed even with 48 entries; only a new key past the
        // budget throws.
        if (!numbers.containsKey(key) && numbers.size() >= 48) {
            throw new IllegalStateException("Electrical number budget");
        }
        numbers.put(key, value);
    }
    public String string(String key) { return strings.getOrDefault(key, ""); }
    public void string(String key, String value) {
        validateText(key, value);
        // Same budget rule as numbers, with a limit of 16 entries and a different exception type.
        if (!strings.containsKey(key) && strings.size() >= 16) {
            throw new IllegalArgumentException("Electrical string budget");
        }
        strings.put(key, value);
    }
    /**
     * Each stack is copied, so changing the returned list leaves the node's slots untouched.
     */
    public List<ItemStack> snapshot() { return items.stream().map(ItemStack::copy).toList(); }
    /**
     * Builds a separate node with the same id, owner, position, items and data under a new kind,
     * which is validated again. The maps are copied into the new node.
     */
    ElectricNode retyped(String kind) {
        return new ElectricNode(id.toString(), owner.toString(), dimension, pos, kind, snapshot(), numbers, strings, retired);
    }

    /**
     * Missing flags count as enabled; any nonzero `disabled` or `signal_blocked` value disables
     * the node.
     */
    public boolean enabled() { return number("disabled") == 0 && number("signal_blocked") == 0; }
    /**
     * Stored values outside 0–3 are clamped, so 7 reads as 3 and −2 as 0.
     */
    public int priority() { return Math.clamp(number("priority"), 0, 3); }
    /**
     * Joins the dimension and the packed long form of the position into one string.
     */
    public String location() { return dimension + "/" + pos.asLong(); }
}
