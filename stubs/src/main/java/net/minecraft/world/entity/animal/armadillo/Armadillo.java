// Stand-in for Minecraft's net.minecraft.world.entity.animal.armadillo.Armadillo: an armadillo that hides when scared.
package net.minecraft.world.entity.animal.armadillo;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Armadillo extends Animal {
    /**
     * Nothing here sets it: this stub's armadillo never hides.
     */
    private boolean scared;

    public Armadillo(EntityType<? extends Armadillo> type, Level level) {
        super(type, level);
    }

    public boolean isScared() {
        return scared;
    }

    public boolean shouldHideInShell() {
        return scared;
    }
}
