/*
 * Shows a fermentation jar as a three-row chest menu. Slots 0–2 and 4–8 map to the jar's own
 * slots, and every other top slot is a locked slot of a private 27-slot container used for UI.
 * Slot 9 holds a paper descriptor whose custom data reports the previewed recipe, active recipe,
 * progress, state and enabled flag. It is rebuilt on every fifth broadcast and after each button
 * click. Clicks on slots 18, 19, 20 and 26 step the preview, toggle the jar or close the menu, and
 * player-inventory clicks are gated by LivingTools.inventoryAccess.
 */
package dev.braritec.rpg.industry.ferment;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.tanning.TanningRuntime;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class FermentMenu extends ChestMenu {
    private final FermentEntity jar;
    /**
     * Index into FermentRecipes.all(jar), starting from FermentRecipes.preview.
     */
    private int preview;
    private int ticks;

    public FermentMenu(int id, Inventory inventory, FermentEntity jar) {
        super(FunctionMenus.forPlayer(TanningRuntime.rack(jar) ? "tanning" : "maturation", inventory.player), id, inventory, new SimpleContainer(27), 3);
        this.jar = jar;
        preview = FermentRecipes.preview(jar);
        for (int i = 0; i < 27; i++) {
            int index = i;
            // Jar slot 3 is not exposed; menu position 3 and positions 9–26 become locked dummies.
            boolean real = i < 3 || i >= 4 && i < 9;
            Slot slot = real ? new Slot(jar, i, 0, 0) {
                @Override public boolean mayPlace(ItemStack s) {
                    // Only input slots 0–2 accept placement, and only what jar.canPlaceItem
                    // allows; output slots 4–8 are take-only.
                    return index < 3 && jar.canPlaceItem(index, s);
                }
            } : new Slot(getContainer(), i, 0, 0) {
                @Override public boolean mayPlace(ItemStack s) { return false; }
                @Override public boolean mayPickup(Player p) { return false; }
            };
            // The replacement slot needs its menu position set because it goes into the list by
            // slots.set instead of addSlot.
            slot.index = i;
            slots.set(i, slot);
        }
        refresh();
    }

    public static boolean inUse(FermentEntity jar) {
        // The jar counts as busy while a form view exists or any online player has a FermentMenu
        // for this same jar.
        return FermentForms.inUse(jar) || jar.getLevel() != null && jar.getLevel().getServer().getPlayerList().getPlayers().stream().anyMatch(p -> {
            AbstractContainerMenu menu = p.containerMenu;
            return menu instanceof FermentMenu m && m.jar == jar;
        });
    }

    private void refresh() {
        CompoundTag tag = new CompoundTag();
        // preview must stay within the current recipe list for this get to succeed.
        FermentRecipes.Recipe r = FermentRecipes.all(jar).get(preview);
        tag.putString("help_topic", TanningRuntime.rack(jar) ? "tanning" : "maturation");
        tag.putString("recipe", r.id());
        tag.putString("active_recipe", jar.recipe);
        tag.putInt("preview_ticks", FermentRuntime.duration(jar, r));
        tag.putInt("progress", jar.progress);
        tag.putInt("duration", jar.duration);
        tag.putString("state", FermentRuntime.state(jar));
        tag.putBoolean("enabled", jar.enabled);
        ItemStack descriptor = new ItemStack(Items.PAPER);
        descriptor.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        getContainer().setItem(9, descriptor);
    }

    @Override public boolean stillValid(Player p) { return jar.stillValid(p); }

    @Override public void broadcastChanges() {
        // Refreshes on calls 5, 10, 15 and so on, keeping progress roughly current without
        // rebuilding each tick.
        if (++ticks % 5 == 0) refresh();
        super.broadcastChanges();
    }

    @Override public void clicked(int index, int button, ContainerInput input, Player p) {
        if (!stillValid(p)) return;
        if (index >= 9 && index < 27) {
            if (input == ContainerInput.PICKUP && button == 0) {
                // Wraps backward: with 4 recipes, preview 0 becomes (0 + 4 - 1) % 4 = 3.
                if (index == 18) preview = (preview + FermentRecipes.all(jar).size() - 1) % FermentRecipes.all(jar).size();
                else if (index == 19) preview = (preview + 1) % FermentRecipes.all(jar).size();
                else if (index == 20) { jar.enabled = !jar.enabled; jar.setChanged(); }
                else if (index == 26) { if (p instanceof ServerPlayer player) player.closeContainer(); return; }
                refresh();
                // A full state resend makes the client show the new descriptor at once.
                broadcastFullState();
            }
            // Other click types or buttons on UI slots do nothing.
            return;
        }
        // Positions 27 and up are player inventory slots, checked by their container slot index.
        if (index >= 27 && index < slots.size() && p instanceof ServerPlayer player
                && !LivingTools.inventoryAccess(player, slots.get(index).getContainerSlot())) return;
        super.clicked(index, button, input, p);
    }

    @Override public ItemStack quickMoveStack(Player p, int index) {
        // Slot 3, the UI rows and out-of-range positions never shift-click.
        if (!stillValid(p) || index < 0 || index >= slots.size() || index == 3 || index >= 9 && index < 27) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        if (index >= 27 && p instanceof ServerPlayer player
                && !LivingTools.inventoryAccess(player, slot.getContainerSlot())) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index < 9) {
            // Jar slots go to player positions 27–62, filling from the end first.
            if (!moveItemStackTo(stack, 27, 63, true)) return ItemStack.EMPTY;
        } else if (!FermentRecipes.input(jar, stack) || !moveItemStackTo(stack, 0, 3, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        // onTake receives only the amount moved; 16 with 4 left over reports 12.
        slot.onTake(p, original.copyWithCount(original.getCount() - stack.getCount()));
        return original;
    }
}
