/*
 * Holds one auction listing as an immutable record that is saved and loaded through a Mojang
 * codec, whose field ranges match the checks in the compact constructor. Every change, whether a
 * new bid or closing, builds a fresh record, so each state passes the same validation. The item
 * stack is copied both on entry and on every read, so no caller can alter a stored listing's
 * stack.
 */
package dev.braritec.rpg.settlement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;

public record CivicAuction(
        String id,
        String town,
        String seller,
        ItemStack item,
        int reserve,
        long end,
        String bidder,
        int bid,
        boolean closed) {
    public static final Codec<CivicAuction> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(CivicAuction::id),
            Codec.STRING.fieldOf("town").forGetter(CivicAuction::town),
            Codec.STRING.fieldOf("seller").forGetter(CivicAuction::seller),
            ItemStack.CODEC.fieldOf("item").forGetter(CivicAuction::item),
            Codec.intRange(2, 1000000).fieldOf("reserve").forGetter(CivicAuction::reserve),
            Codec.LONG.fieldOf("end").forGetter(CivicAuction::end),
            Codec.STRING.optionalFieldOf("bidder", "").forGetter(CivicAuction::bidder),
            Codec.intRange(0, 1000000).optionalFieldOf("bid", 0).forGetter(CivicAuction::bid),
            Codec.BOOL.optionalFieldOf("closed", false).forGetter(CivicAuction::closed)).apply(i,
                    CivicAuction::new));

    /**
     * Rejects any state where a non-empty bidder and a positive bid do not appear together. It
     * also rejects a bid below the reserve or a bid by the seller, so a decoded record or one
     * built by bid that breaks these rules throws.
     */
    public CivicAuction {
        item = item.copy();
        if (item.isEmpty()
                || item.getCount() > item.getMaxStackSize()
                || reserve < 2
                || reserve > 1000000
                || end < 0
                || bid < 0
                || bid > 1000000
                || bid > 0 && (bid < reserve || bidder.equals(seller))
                || bidder.isEmpty() != (bid == 0)) {
            throw new IllegalArgumentException("Invalid auction");
        }
    }

    @Override
    public ItemStack item() {
        return item.copy();
    }

    public int nextBid() {
        // After the first bid, the minimum raise is one twentieth of the bid, rounded up and at
        // least 1. For a bid of 100, (100+19)/20 = 5, so the next bid is 105; for a bid of 10 it
        // is 11.
        return bidder.isEmpty() ? reserve : bid + Math.max(1, (bid + 19) / 20);
    }

    public String recipient() {
        // Whoever gets the item once the auction closes: the top bidder, or the seller when nobody
        // bid.
        return bidder.isEmpty() ? seller : bidder;
    }

    public CivicAuction bid(String player, int amount) {
        // Goes through the constructor, so an amount below the reserve or a bid by the seller
        // throws IllegalArgumentException. Whether the amount reaches nextBid is not checked here.
        return new CivicAuction(id, town, seller, item, reserve, end, player, amount, false);
    }

    public CivicAuction close() {
        return new CivicAuction(id, town, seller, item, reserve, end, bidder, bid, true);
    }
}
