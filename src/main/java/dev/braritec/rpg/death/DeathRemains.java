/*
 * Holds one remains record and its codec for saving and loading. The compact constructor
 * normalizes every input and rejects invalid ones, so decoding stored data with no usable items or
 * bad times throws. withItems builds an updated copy that passes through the same checks.
 */
package dev.braritec.rpg.death;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.item.ItemStack;

/**
 * Location-bound record for one death remains block.
 *
 * <p>Items are kept as copies, with empty stacks dropped. A record must expire after it was created
 * and hold at least one item.</p>
 */
public record DeathRemains(UUID id, UUID ownerId, String ownerName, String dimensionId, BlockPos position,
        long createdAtMillis, long expiresAtMillis, Optional<UUID> pvpKillerId, boolean noviceProtected,
        List<ItemStack> items) {
    /**
     * The strings are the stored keys. pvp_killer_id may be absent and novice_protected defaults
     * to false, so data without them still decodes.
     */
    public static final Codec<DeathRemains> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(DeathRemains::id),
            UUIDUtil.CODEC.fieldOf("owner_id").forGetter(DeathRemains::ownerId),
            Codec.STRING.fieldOf("owner_name").forGetter(DeathRemains::ownerName),
            Codec.STRING.fieldOf("dimension").forGetter(DeathRemains::dimensionId),
            BlockPos.CODEC.fieldOf("position").forGetter(DeathRemains::position),
            Codec.LONG.fieldOf("created_at_millis").forGetter(DeathRemains::createdAtMillis),
            Codec.LONG.fieldOf("expires_at_millis").forGetter(DeathRemains::expiresAtMillis),
            UUIDUtil.CODEC.optionalFieldOf("pvp_killer_id").forGetter(DeathRemains::pvpKillerId),
            Codec.BOOL.optionalFieldOf("novice_protected", false).forGetter(DeathRemains::noviceProtected),
            ItemStack.CODEC.listOf().fieldOf("items").forGetter(DeathRemains::items))
            .apply(instance, DeathRemains::new));

    public DeathRemains {
        // An immutable copy means a mutable BlockPos passed in cannot change the record later.
        position = position.immutable();
        // A null killer becomes empty, so the accessor never returns a null Optional.
        pvpKillerId = pvpKillerId == null ? Optional.empty() : pvpKillerId;
        // Filtering comes before the emptiness check, so a list holding only empty stacks is
        // rejected. Copies keep later changes to the caller's stacks out of the record, and toList
        // makes the list unmodifiable.
        items = items.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList();
        // Equal times also fail, for example created 1000 and expires 1000.
        if (expiresAtMillis <= createdAtMillis || items.isEmpty()) {
            throw new IllegalArgumentException("Invalid death remains");
        }
    }

    public boolean expired(long nowMillis) {
        // The comparison is inclusive: at exactly expiresAtMillis the record already counts as
        // expired.
        return nowMillis >= expiresAtMillis;
    }

    /**
     * This throws when remaining has no non-empty stack, so a fully emptied remains cannot be kept
     * through this method.
     */
    public DeathRemains withItems(List<ItemStack> remaining) {
        return new DeathRemains(id, ownerId, ownerName, dimensionId, position, createdAtMillis,
                expiresAtMillis, pvpKillerId, noviceProtected, remaining);
    }
}
