// Stand-in for Minecraft's net.minecraft.world.item.equipment.EquipmentAssets: the vanilla equipment asset keys.
package net.minecraft.world.item.equipment;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only six vanilla keys exist in this stub; Minecraft's EquipmentAssets also defines leather,
 * turtle scute, elytra and others.
 */
public interface EquipmentAssets {
    ResourceKey<? extends Registry<EquipmentAsset>> ROOT_ID = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("equipment_asset"));
    ResourceKey<EquipmentAsset> COPPER = key("copper");
    ResourceKey<EquipmentAsset> CHAINMAIL = key("chainmail");
    ResourceKey<EquipmentAsset> IRON = key("iron");
    ResourceKey<EquipmentAsset> GOLD = key("gold");
    ResourceKey<EquipmentAsset> DIAMOND = key("diamond");
    ResourceKey<EquipmentAsset> NETHERITE = key("netherite");

    static ResourceKey<EquipmentAsset> key(String id) {
        return ResourceKey.create(ROOT_ID, Identifier.withDefaultNamespace(id));
    }
}
