// Stand-in for Minecraft's net.minecraft.core.UUIDUtil: UUID codecs (four ints, or the dashed string).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class UUIDUtil {
    /**
     * Encodes as a list of four ints, unlike Minecraft, which uses an int stream (an int array in
     * NBT).
     */
    public static final Codec<UUID> CODEC = Codec.INT.listOf().comapFlatMap(ints -> ints.size() == 4
            ? DataResult.success(uuidFromIntArray(new int[] {ints.get(0), ints.get(1), ints.get(2), ints.get(3)}))
            : DataResult.error(() -> "Input is not a list of 4 elements"), id -> {
                int[] a = uuidToIntArray(id);
                return List.of(a[0], a[1], a[2], a[3]);
            });
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.comapFlatMap(text -> {
        try {
            return DataResult.success(UUID.fromString(text));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Invalid UUID " + text + ": " + e.getMessage());
        }
    }, UUID::toString);
    public static final Codec<Set<UUID>> CODEC_SET = CODEC.listOf().xmap(LinkedHashSet::new, ArrayList::new);

    public static UUID uuidFromIntArray(int[] a) {
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public static int[] uuidToIntArray(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }
}
