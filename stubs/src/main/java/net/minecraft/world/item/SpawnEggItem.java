// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem: a spawn egg.
package net.minecraft.world.item;

import java.util.Optional;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Item.Properties properties) {
        super(properties);
    }

    public static Optional<Mob> spawnOffspringFromSpawnEgg(Player player, Mob parent, EntityType<? extends Mob> type, ServerLevel level, Vec3 pos, ItemStack stack) {
        // Unlike Minecraft, which makes the offspring a baby, this stub ignores the parent and
        // leaves the child as created.
        Mob child = type.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (child == null) return Optional.empty();
        child.snapTo(pos.x(), pos.y(), pos.z(), 0.0F, 0.0F);
        level.addFreshEntity(child);
        stack.consume(1, player);
        return Optional.of(child);
    }
}
