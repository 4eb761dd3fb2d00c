// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block with its property values.
package net.minecraft.world.level.block.state;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    /** The game's form, {Name, Properties}, written as "id[key=value,...]" inside; a plain string of that form reads too (the hosts' verbs). */
    private static final Codec<String> NAMED = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("Name").forGetter(text -> text.indexOf('[') < 0 ? text : text.substring(0, text.indexOf('['))),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(BlockState::properties)
    ).apply(i, (name, properties) -> properties.isEmpty() ? name : name + properties.entrySet().stream()
            .map(e -> e.getKey() + "=" + e.getValue()).collect(java.util.stream.Collectors.joining(",", "[", "]"))));
    /**
     * Decoding also accepts a bare "id[key=value,...]" string, which the game's block state codec
     * refuses, since it reads only a Name and Properties object; encoding always writes that
     * object form.
     */
    public static final Codec<BlockState> CODEC = Codec.either(NAMED, Codec.STRING).xmap(e -> e.map(t -> t, t -> t), Either::<String, String>left)
            .comapFlatMap(BlockState::parse, BlockState::write);
    public static final Codec<BlockState> FULL_CODEC = CODEC;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @Override
    protected BlockState asState() {
        return this;
    }

    private static String write(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        StringBuilder text = new StringBuilder(String.valueOf(id));
        if (!state.getProperties().isEmpty()) {
            text.append('[');
            boolean first = true;
            for (Property<?> property : state.getProperties()) {
                if (!first) text.append(',');
                first = false;
                text.append(property.getName()).append('=').append(valueName(state, property));
            }
            text.append(']');
        }
        return text.toString();
    }

    private static Map<String, String> properties(String text) {
        Map<String, String> out = new java.util.LinkedHashMap<>();
        int open = text.indexOf('[');
        if (open >= 0 && text.endsWith("]") && text.length() > open + 2)
            for (String pair : text.substring(open + 1, text.length() - 1).split(",")) out.put(pair.split("=", 2)[0], pair.split("=", 2)[1]);
        return out;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static DataResult<BlockState> parse(String text) {
        int open = text.indexOf('[');
        Identifier id = Identifier.tryParse(open < 0 ? text : text.substring(0, open));
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return DataResult.error(() -> "Unknown block " + text);
        BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        if (open >= 0 && text.endsWith("]") && text.length() > open + 2) {
            for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
                String[] parts = pair.split("=", 2);
                Property<?> property = state.getBlock().getStateDefinition().getProperty(parts[0]);
                if (property == null || parts.length != 2) return DataResult.error(() -> "Bad property " + pair + " in " + text);
                BlockState next = with(state, property, parts[1]);
                if (next == null) return DataResult.error(() -> "Bad value " + pair + " in " + text);
                state = next;
            }
        }
        return DataResult.success(state);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(null);
    }
}
