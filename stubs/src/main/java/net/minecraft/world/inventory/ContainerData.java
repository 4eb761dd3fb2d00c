// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerData: a list of ints kept in step with a menu.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
