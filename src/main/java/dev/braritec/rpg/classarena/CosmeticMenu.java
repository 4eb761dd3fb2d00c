/*
 * Builds and drives a six-row chest screen for one player's cosmetics: a tab row with one tab per
 * catalog kind, up to five item cards for the current kind and page, and a bottom row of controls.
 * refresh rebuilds every slot from the catalog and CosmeticService state and records which
 * cosmetic sits in which card slot. clicked reads that record, plus the tab and control slots, to
 * switch tab or page, select or preview, or hand off to the purchase, wardrobe and gesture flows.
 * Category and page are the only state kept between clicks. Every handled click ends in refresh
 * and a full resync, except actions that close the screen first.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/** Personalization hub: titles, emblems, gestures, effects, wardrobe, the support tab and
 *  membership. It never affects power or priority. */
public final class CosmeticMenu extends ChestMenu {
    public static final String SCREEN_KEY = "screen.braritec_rpg.cosmetics";

    /**
     * The only player allowed to interact; clicks from anyone else are ignored, and stillValid
     * fails for them.
     */
    private final ServerPlayer owner;
    private CosmeticCatalog.Kind category = CosmeticCatalog.Kind.TITLE;
    /**
     * Zero-based page within the current category; the next button can push it past the last page,
     * and refresh pulls it back into range.
     */
    private int page;
    /**
     * Maps each card slot to the cosmetic shown there and is rebuilt on each refresh; slots
     * without an entry are how clicked tells cards from controls.
     */
    private final Map<Integer, CosmeticCatalog.Cosmetic> cards = new HashMap<>();
    /**
     * Card slots in fill order, so a page holds five cosmetics.
     */
    private static final int[] POSITIONS = {19, 21, 23, 25, 31};

    public CosmeticMenu(int id, Inventory inv, ServerPlayer owner) {
        // The 54-slot container matches the six rows, and refresh runs before the screen is shown
        // so it opens already populated.
        super(FunctionMenus.forPlayer("cosmetic", inv.player), id, inv, new SimpleContainer(54), 6);
        this.owner = owner;
        refresh();
    }

    private static int tab(CosmeticCatalog.Kind kind) {
        // Non-wardrobe kinds take odd top-row slots by enum position, e.g. ordinal 0 goes to slot
        // 1 and ordinal 2 to slot 5; the wardrobe is pinned to slot 8.
        return kind == CosmeticCatalog.Kind.WARDROBE ? 8 : 1 + kind.ordinal() * 2;
    }

    private static Item item(CosmeticCatalog.Kind kind) {
        return switch (kind) {
            case TITLE -> Items.NAME_TAG;
            case EMBLEM -> Items.AMETHYST_SHARD;
            case GESTURE -> Items.FEATHER;
            case EFFECT -> Items.FIREWORK_STAR;
            case WARDROBE -> Items.LEATHER_CHESTPLATE;
        };
    }

    /**
     * Community items use a heart icon, and items outside any collection use their category icon;
     * otherwise the collection number picks one of three icons, so it must be 0 to 2 or List.get
     * throws.
     */
    private static Item cardIcon(CosmeticCatalog.Cosmetic c) {
        if (c.community()) return Items.HEART_OF_THE_SEA;
        if (c.collection() < 0) return item(c.kind());
        return switch (c.kind()) {
            case TITLE -> List.of(Items.WRITABLE_BOOK, Items.ENCHANTED_BOOK, Items.NETHER_STAR).get(c.collection());
            case EMBLEM -> List.of(Items.FLOWERING_AZALEA, Items.ENDER_PEARL, Items.AMETHYST_SHARD).get(c.collection());
            case GESTURE -> List.of(Items.PINK_PETALS, Items.ENDER_EYE, Items.FIREWORK_ROCKET).get(c.collection());
            case EFFECT -> List.of(Items.SPORE_BLOSSOM, Items.ECHO_SHARD, Items.END_ROD).get(c.collection());
            case WARDROBE -> Items.LEATHER_CHESTPLATE;
        };
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("cosmetic_ui.braritec_rpg." + key, args);
    }

    /**
     * Copies the name and lore lines before styling so shared components are not altered; the name
     * takes the given color and the lore is light grey, both non-italic.
     */
    private static ItemStack icon(Item item, Component name, int color, Component... lines) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME,
                name.copy().withStyle((UnaryOperator<Style>) s -> s.withColor(color).withItalic(false)));
        stack.set(DataComponents.LORE, new ItemLore(Arrays.stream(lines)
                .map(line -> line.copy().withStyle((UnaryOperator<Style>) s -> s.withColor(0xCCCCCC).withItalic(false)))
                .toList()));
        return stack;
    }

    private void put(int slot, Item item, Component name, Component... lines) {
        getContainer().setItem(slot, icon(item, name, 0xD8C39A, lines));
    }

    private void refresh() {
        // Clearing first drops stale cards and arrows, because the later steps only set the slots
        // that apply now.
        getContainer().clearContent();
        cards.clear();
        for (var kind : CosmeticCatalog.Kind.values()) {
            // The active tab is drawn green with an enchantment glint; the other tabs use the
            // default tan color.
            ItemStack stack = icon(item(kind), text("category." + kind.name().toLowerCase(Locale.ROOT)),
                    kind == category ? 0x8DD6A5 : 0xD8C39A, text("show_category"));
            if (kind == category) stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            getContainer().setItem(tab(kind), stack);
        }
        List<CosmeticCatalog.Cosmetic> entries =
                CosmeticCatalog.ALL.stream().filter(c -> c.kind() == category).toList();
        // The last page is (size - 1) / 5, e.g. 11 entries give pages 0 to 2 and zero entries give
        // page 0; this clamp also absorbs the unchecked page++ from the next button.
        page = Math.clamp(page, 0, Math.max(0, (entries.size() - 1) / POSITIONS.length));
        int index = 0;
        for (var c : entries.stream().skip((long) page * POSITIONS.length).limit(POSITIONS.length).toList()) {
            int slot = POSITIONS[index++];
            cards.put(slot, c);
            boolean owned = CosmeticService.owns(owner.getUUID(), c.id());
            boolean selected = c.id().equals(CosmeticService.selected(owner.getUUID(), category));
            // The source label is chosen in priority order: earned, then community, then free when
            // not in a collection, then owned, else the configured price.
            Component source = c.earned() ? text("earned") : c.community() ? text("community")
                    : c.collection() < 0 ? text("free")
                    : owned ? text("owned") : text("permanent", CosmeticService.settings().price(c.id()));
            MutableComponent name = Component.literal(selected ? "\u2713 " : "").append(c.displayName());
            // Lore always has five lines, and the last one is empty unless the card is selected;
            // the hint reads select when the cosmetic is owned and details otherwise.
            ItemStack stack = icon(cardIcon(c), name, c.color(),
                    c.help(), source,
                    text(owned ? "select" : "details"), text("preview"),
                    selected ? text("selected") : Component.empty());
            if (selected) stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            getContainer().setItem(slot, stack);
        }

        put(45, Items.BOOK, text("collection"), text("collection_help"), text("no_power"));
        put(46, Items.BARRIER,
                text(category == CosmeticCatalog.Kind.WARDROBE ? "edit_category" : "disable_category",
                        text("category." + category.name().toLowerCase(Locale.ROOT))),
                text(category == CosmeticCatalog.Kind.WARDROBE ? "edit_help" : "disable_help"));
        put(47, Items.SPYGLASS, text("effects", text(CosmeticService.visible(owner.getUUID()) ? "yes" : "no")),
                text("effects_help"));
        put(48, Items.FEATHER, text("gesture"), text("gesture_help"));
        put(50, Items.WRITABLE_BOOK, text("membership"),
                Component.literal("Brote \u00b7 Floresta \u00b7 Aurora"),
                text("monthly_collection", CosmeticCatalog.collection(CosmeticCatalog.season(CosmeticService.now()))),
                text("no_power"), text("no_priority"));
        if (page > 0) put(49, Items.ARROW, text("previous"));
        // Next appears only if cosmetics remain past this page, e.g. on page 1 with 11 entries, 10
        // < 11, so it is shown.
        if ((page + 1) * POSITIONS.length < entries.size()) put(51, Items.ARROW, text("next"));
        put(52, Items.SUNFLOWER, text("support"), text("support_help"));
        put(53, Items.OAK_DOOR, text("close"));
        broadcastChanges();
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        // Clicks from other players are dropped; the owner is closed out once stillValid fails,
        // such as when cosmetics stop being allowed.
        if (player != owner || !stillValid(player)) {
            if (player == owner) owner.closeContainer();
            return;
        }
        // Only plain left or right pickups act. Everything else, including shift-clicks and drags,
        // is rejected, and the full state is resent so the client's predicted change is undone.
        if (input != ContainerInput.PICKUP || (button != 0 && button != 1)) {
            broadcastFullState();
            return;
        }

        // A tab click switches category and restarts at the first page.
        for (var kind : CosmeticCatalog.Kind.values()) {
            if (slot == tab(kind)) {
                category = kind;
                page = 0;
                refresh();
                broadcastFullState();
                return;
            }
        }

        var c = cards.get(slot);
        if (c != null) {
            // Right-click previews the card and left-click acts on it; the screen is closed before
            // handing off to another flow.
            if (button == 1) {
                owner.closeContainer();
                CosmeticService.preview(owner, c.id());
                return;
            }
            if (c.kind() == CosmeticCatalog.Kind.WARDROBE) {
                owner.closeContainer();
                AccountRuntime.wardrobe(owner, c.id());
                return;
            }
            // Unowned cards lead to support for community items and to the product offer
            // otherwise; only owned cards get selected here.
            if (!CosmeticService.owns(owner.getUUID(), c.id())) {
                owner.closeContainer();
                if (c.community()) CosmeticService.support(owner); else CosmeticService.product(owner, c.id());
                return;
            }
            CosmeticService.select(owner, c.kind(), c.id());
        } else if (button == 0) {
            switch (slot) {
                // Outside the wardrobe this clears the category's selection by selecting null; in
                // the wardrobe it opens the editor with no item.
                case 46 -> { if (category == CosmeticCatalog.Kind.WARDROBE) { owner.closeContainer(); AccountRuntime.wardrobe(owner, null); return; } CosmeticService.select(owner, category, null); }
                case 47 -> CosmeticService.visibility(owner);
                case 48 -> {
                    owner.closeContainer();
                    String id = CosmeticService.selected(owner.getUUID(), CosmeticCatalog.Kind.GESTURE);
                    // Plays the selected gesture, falling back to gesture_saludo when none is
                    // selected.
                    CosmeticService.gesture(owner, id == null ? "gesture_saludo" : id, false);
                    return;
                }
                // Page 0 stays at 0; moving up is bounded later by refresh.
                case 49 -> page = Math.max(0, page - 1);
                case 50 -> {
                    owner.closeContainer();
                    CosmeticService.membership(owner);
                    return;
                }
                case 51 -> page++;
                case 52 -> {
                    owner.closeContainer();
                    CosmeticService.support(owner);
                    return;
                }
                case 53 -> {
                    owner.closeContainer();
                    return;
                }
                default -> {
                }
            }
        }
        refresh();
        broadcastFullState();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // Returns no stack, so a shift-click moves nothing between this screen and the player's
        // inventory.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // clicked also runs this check, so losing cosmetic permission closes the screen on the
        // owner's next click.
        return player == owner && ClassArena.cosmeticsAllowed(owner);
    }
}
