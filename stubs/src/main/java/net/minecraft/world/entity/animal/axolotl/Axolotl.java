// Stand-in for Minecraft's net.minecraft.world.entity.animal.axolotl.Axolotl: an axolotl.
package net.minecraft.world.entity.animal.axolotl;

import net.minecraft.world.entity.Bucketable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Axolotl extends Animal implements Bucketable {
    private boolean playingDead;
    private boolean fromBucket;

    public Axolotl(EntityType<? extends Axolotl> type, Level level) {
        super(type, level);
    }

    public boolean isPlayingDead() {
        return playingDead;
    }

    public boolean fromBucket() {
        return fromBucket;
    }

    public void setFromBucket(boolean value) {
        this.fromBucket = value;
    }

    public ItemStack getBucketItemStack() {
        // Empty in this stub; the game's axolotl gives an axolotl bucket.
        return ItemStack.EMPTY;
    }
}
