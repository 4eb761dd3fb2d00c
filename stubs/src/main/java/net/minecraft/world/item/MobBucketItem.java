// Stand-in for Minecraft's net.minecraft.world.item.MobBucketItem: a bucket holding a fluid and a mob of a type, which it lets out where it pours.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Bucketable;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;

public class MobBucketItem extends BucketItem {
    private final EntityType<? extends Mob> type;
    private final SoundEvent emptySound;

    public MobBucketItem(EntityType<? extends Mob> type, Fluid content, SoundEvent emptySound, Item.Properties properties) {
        super(content, properties);
        this.type = type;
        this.emptySound = emptySound;
    }

    public EntityType<? extends Mob> getMobType() {
        return type;
    }

    /** On the server, the bucket's mob comes out where the fluid was poured, with what the bucket kept of it, and knows it came from a bucket. */
    @Override
    public void checkExtraContent(Player player, Level level, ItemStack stack, BlockPos pos) {
        if (level instanceof ServerLevel server) spawn(server, stack, pos);
    }

    private void spawn(ServerLevel level, ItemStack stack, BlockPos pos) {
        Mob mob = type.spawn(level, pos, EntitySpawnReason.BUCKET);
        if (mob instanceof Bucketable bucketable) {
            bucketable.loadFromBucketTag(stack.getOrDefault(DataComponents.BUCKET_ENTITY_DATA, CustomData.EMPTY).copyTag());
            bucketable.setFromBucket(true);
        }
    }
}
