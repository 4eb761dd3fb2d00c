/*
 * A nine-slot server chest menu presenting up to eight actions and a Done slot, and also serving
 * as the state holder behind ContextActionForms. The constructor turns each action into a named
 * item whose lore is its detail, word-wrapped. A click on an operation slot closes the menu,
 * re-checks the caller's predicate and then runs the action. In form-only mode clicks are ignored
 * unless they come from formAction. stillValid also enforces a game-time deadline, and a revision
 * counter lets stale form answers be detected.
 */
package dev.braritec.rpg.industry.living;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/** Server-only generic action menu. */
public final class ContextActionMenu extends ChestMenu {
    /** {@code operation=false} is a pure read-only pane that does not claim to mutate anything. */
    public record Action(Item icon, Component title, Component detail, Runnable perform, boolean operation) {
        /**
         * Actions built without a flag count as operations, so they are clickable and need
         * confirmation in forms.
         */
        public Action(Item icon, Component title, Component detail, Runnable perform) {
            this(icon, title, detail, perform, true);
        }

        public static Action inspection(Item icon, Component title, Component detail) {
            // The no-op perform is never run, because clicks on read-only slots are ignored.
            return new Action(icon, title, detail, () -> { }, false);
        }
    }

    private final ServerPlayer owner;
    private final List<Action> actions;
    private final BooleanSupplier valid;
    private final Component title;
    private final Component summary;
    /**
     * The level at construction time; moving to another level makes the menu invalid.
     */
    private final ServerLevel origin;
    /**
     * Set only by formTransport and never cleared.
     */
    private boolean formOnly;
    /**
     * True only during formAction, which lets clicked accept a click in form-only mode.
     */
    private boolean formDispatch;
    /**
     * Absolute game time after which a form-only menu stops being valid.
     */
    private long formUntil;
    /**
     * Raised by each sent form; only the latest value is accepted by formCurrent.
     */
    private long formRevision;

    ContextActionMenu(int id, Inventory inv, ServerPlayer owner, Component title,
                      List<Action> actions, BooleanSupplier valid) {
        this(id, inv, owner, title, Component.empty(), actions, valid);
    }

    ContextActionMenu(int id, Inventory inv, ServerPlayer owner, Component title, Component summary,
                      List<Action> actions, BooleanSupplier valid) {
        super(FunctionMenus.forPlayer("context_action", inv.player), id, inv, new SimpleContainer(9), 1);
        this.owner = owner;
        this.title = title.copy();
        this.summary = summary.copy();
        this.origin = owner.level();
        this.actions = List.copyOf(actions);
        this.valid = valid;
        // Actions beyond the eighth get no item, because slot 8 is reserved for Done.
        for (int n = 0; n < Math.min(8, actions.size()); n++) {
            Action action = actions.get(n);
            ItemStack stack = new ItemStack(action.icon());
            stack.set(DataComponents.CUSTOM_NAME, action.title().copy().withStyle(s -> s.withItalic(false)));
            ArrayList<Component> lines = new ArrayList<>();
            for (String paragraph : LibraryDocuments.plain(owner, action.detail()).split("\n")) {
                // Breaks at the last space at or before index 42. If that space is before index
                // 12, or there is none, it cuts hard at 42. A 50-character line with its last
                // space at 40 becomes 40 characters plus the remaining text with leading spaces
                // removed.
                while (paragraph.length() > 42) {
                    int cut = paragraph.lastIndexOf(' ', 42);
                    if (cut < 12) cut = 42;
                    lines.add(Component.literal(paragraph.substring(0, cut)));
                    paragraph = paragraph.substring(cut).stripLeading();
                }
                lines.add(Component.literal(paragraph));
            }
            stack.set(DataComponents.LORE, new ItemLore(lines));
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                // These custom-data flags mark the item as a menu control and say whether it is
                // read-only.
                tag.putBoolean("forest_context_control", true);
                tag.putBoolean("forest_context_read_only", !action.operation());
            });
            getContainer().setItem(n, stack);
        }
        // Slots 0-7 hold the actions; slot 8 closes the menu.
        ItemStack close = new ItemStack(Items.BARRIER);
        close.set(DataComponents.CUSTOM_NAME, Component.translatable("gui.done"));
        getContainer().setItem(8, close);
    }

    public static void open(ServerPlayer p, Component title, List<Action> actions, BooleanSupplier valid) {
        open(p, title, Component.empty(), actions, valid);
    }

    public static void open(ServerPlayer p, Component title, Component summary, List<Action> actions,
                            BooleanSupplier valid) {
        // The predicate is checked before either path, so a stale context opens nothing.
        if (!valid.getAsBoolean()) return;
        if (FunctionMenus.bridged(p)) {
            ContextActionForms.open(p, title, summary, actions, valid); // First-class Form, not a chest proxy.
            return;
        }
        p.openMenu(new SimpleMenuProvider((i, inv, who) ->
                new ContextActionMenu(i, inv, p, title, summary, actions, valid), title));
    }

    public static Component text(String key, Object... args) {
        return Component.translatable("living.braritec_rpg." + key, args);
    }

    @Override public void clicked(int slot, int button, ContainerInput type, Player p) {
        // In form-only mode only formAction's own dispatch passes; an invalid menu ignores every
        // click.
        if (formOnly && !formDispatch || !stillValid(p)) return;
        // Only a plain left-click pick-up counts; shift, drag and other clicks do nothing.
        if (type != ContainerInput.PICKUP || button != 0) return;
        if (slot == 8) { owner.closeContainer(); return; }
        // Out-of-range, empty and read-only slots do nothing.
        if (slot < 0 || slot >= actions.size() || slot >= 8 || !actions.get(slot).operation()) return;
        // The menu closes before the action runs, and the predicate is checked again after
        // closing.
        owner.closeContainer();
        if (valid.getAsBoolean()) actions.get(slot).perform().run();
    }

    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; } // Contains no grantable inventory.

    @Override public boolean stillValid(Player p) {
        // In form-only mode the menu also expires at formUntil; outside it the deadline is
        // ignored.
        return p == owner && owner.isAlive() && !owner.isSpectator()
                && owner.level() == origin && (!formOnly || owner.level().getGameTime() <= formUntil) && valid.getAsBoolean();
    }

    public boolean formOnly() {
        return formOnly;
    }

    ServerPlayer formOwner() {
        return owner;
    }

    Component formTitle() {
        return title.copy();
    }

    Component formSummary() {
        return summary.copy();
    }

    List<Action> formActions() {
        // Matches the eight item slots, so form indices and slot numbers agree.
        return actions.stream().limit(8).toList();
    }

    void formTransport() {
        formOnly = true;
        // This is about 90 seconds at the normal 20 ticks per second.
        formUntil = owner.level().getGameTime() + 1_800; // The form expires after 1800 ticks.
    }

    long nextForm() {
        return ++formRevision;
    }

    boolean formCurrent(long revision) {
        // Besides validity and the revision, the cursor must be empty in both the open menu and
        // the inventory menu.
        return formOnly && formRevision == revision && owner.containerMenu == this && stillValid(owner)
                && owner.containerMenu.getCarried().isEmpty()
                && owner.inventoryMenu.getCarried().isEmpty();
    }

    /** Dispatches a form selection through the regular click path and its checks. */
    void formAction(int slot) {
        if (slot < 0 || slot >= formActions().size() || owner.containerMenu != this || !stillValid(owner)) return;
        formDispatch = true;
        try {
            clicked(slot, 0, ContainerInput.PICKUP, owner);
        } finally {
            // Reset in finally, so an action that throws cannot leave later chest clicks enabled.
            formDispatch = false;
        }
    }

}
