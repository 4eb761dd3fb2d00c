/*
 * Player-side store of dungeon reward receipts, which the journal reaches by casting a
 * ServerPlayer to this interface. Each receipt maps a 64-character lowercase hex key to the
 * highest non-negative ordinal delivered. Book wraps the receipts with a validity flag and copies
 * of the original tags. Every path into a receipt map, whether decoding, encoding or building a
 * Book, goes through checked.
 */
package dev.braritec.rpg.industry.dungeon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.Tag;

public interface DungeonRewardAccount {
    int MAXIMUM = 8192;
    /**
     * When decoding, an invalid map becomes a DataResult error, so reads return empty. When
     * encoding, checked runs directly, so an invalid map throws instead.
     */
    Codec<Map<String, Long>> CODEC = Codec.unboundedMap(Codec.STRING, Codec.LONG)
            .<Map<String, Long>>comapFlatMap(values -> {
                try {
                    return DataResult.success(checked(values));
                } catch (IllegalArgumentException invalid) {
                    return DataResult.error(() -> "Invalid retained dungeon reward receipts");
                }
            }, DungeonRewardAccount::checked);
    record Book(
            boolean valid, Map<String, Long> receipts, Optional<Tag> original,
            Optional<Tag> originalSchema
    ) {
        public Book {
            // An invalid book always holds an empty receipt map. A valid book holds a checked,
            // immutable copy.
            receipts = valid ? checked(receipts) : Map.of();
            original = original.map(Tag::copy);
            originalSchema = originalSchema.map(Tag::copy);
        }
        public static Book empty() { return new Book(true, Map.of(), Optional.empty(), Optional.empty()); }
        /**
         * Copying runs the compact constructor again, so the receipts are re-checked and both tags
         * are copied afresh.
         */
        public Book copy() { return new Book(valid, receipts, original, originalSchema); }
    }
    Book forest$dungeonRewardBook();
    void forest$dungeonRewardBook(Book book);
    Map<String, Long> forest$dungeonRewards();
    void forest$dungeonRewards(Map<String, Long> rewards);
    /**
     * Rejects more than 8192 entries, keys that are not exactly 64 lowercase hex characters, and
     * null or negative values. For example, a value of -1 or an uppercase key throws. Map.copyOf
     * then returns an immutable copy.
     */
    static Map<String, Long> checked(Map<String, Long> values) {
        if (values.size() > MAXIMUM || values.entrySet().stream().anyMatch(e -> e.getKey() == null
                || !e.getKey().matches("[0-9a-f]{64}") || e.getValue() == null || e.getValue() < 0))
            throw new IllegalArgumentException("Dungeon reward receipt bounds");
        return Map.copyOf(values);
    }
}
