// Stand-in for Minecraft's net.minecraft.world.inventory.LecternMenu: the lectern menu showing a book and its page.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class LecternMenu extends AbstractContainerMenu {
    private final Container lectern;
    private final ContainerData lecternData;

    public LecternMenu(int containerId) {
        this(containerId, new SimpleContainer(1), new SimpleContainerData(1));
    }

    public LecternMenu(int containerId, Container lectern, ContainerData data) {
        super(MenuType.LECTERN, containerId);
        this.lectern = lectern;
        this.lecternData = data;
        addSlot(new Slot(lectern, 0, 0, 0));
        addDataSlots(data);
    }

    public ItemStack getBook() {
        return lectern.getItem(0);
    }

    public int getPage() {
        return lecternData.get(0);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only page jumps from id 100 up are handled; Minecraft also turns pages and takes the
        // book for ids 1 to 3.
        if (id >= 100) {
            setData(0, id - 100);
            return true;
        }
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        return lectern.stillValid(player);
    }
}
