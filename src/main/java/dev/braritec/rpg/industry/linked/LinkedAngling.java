/*
 * Picks a linked catch for a fishing hook that is reeled in inside a linked biome with water. Only
 * a vanilla fish is replaced, and only by a server player's hook; cave pools count too. Deep root
 * gardens give the root loach, firmament lagoons the firmament minnow and geode cathedrals the
 * geode tetra, each for about one catch in three. Any other case returns null, so
 * AnglingHookMixin falls back to the regional catch.
 */
package dev.braritec.rpg.industry.linked;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;

public final class LinkedAngling {
    /**
     * The replacement keeps the caught count. Returns null when nothing changes.
     */
    public static ItemStack prepare(FishingHook hook, ItemStack caught) {
        if (hook.level().isClientSide() || !(hook.getPlayerOwner() instanceof ServerPlayer)
                || caught.isEmpty() || !caught.is(ItemTags.FISHES)) {
            return null;
        }
        String biome = hook.level().getBiome(hook.blockPosition()).unwrapKey()
                .map(k -> k.identifier().getPath()).orElse("");
        String fish = switch (biome) {
            case "linked_deep_root_gardens" -> "root_loach";
            case "linked_firmament_lagoons" -> "firmament_minnow";
            case "linked_geode_cathedrals" -> "geode_tetra";
            default -> null;
        };
        if (fish == null || hook.getRandom().nextInt(3) != 0) return null;
        return new ItemStack(LinkedCatalog.item(fish), caught.getCount());
    }

    private LinkedAngling() {}
}
