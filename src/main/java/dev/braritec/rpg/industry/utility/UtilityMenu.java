/*
 * Builds a six-row chest screen whose 54 slots are read-only buttons, tied to one player, one
 * block position and optionally one villager. The bottom-row tabs switch among three pages
 * (orders, expedition families and restoration options). The second row picks an entry on the
 * current page, and the compass raises a choice counter. Each redraw through refresh stores a
 * 30-second deadline and a hash of the shown state, the player's inventory and related profession
 * data. A confirm click checks both again before passing the request to UtilityOrders,
 * UtilityExpedition or UtilityRestoration, and every click first requires stillValid.
 */
package dev.braritec.rpg.industry.utility;

import dev.braritec.rpg.endgame.ecos.EcosCatalog;
import dev.braritec.rpg.endgame.ecos.EcosRuntime;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.profession.ProfessionConfig;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Block;

public final class UtilityMenu extends ChestMenu {
    /**
     * The only player this menu answers to; stillValid rejects any other player.
     */
    private final ServerPlayer owner;
    private final BlockPos anchor;
    /**
     * Null when opened from a block rather than a villager; validity then follows the anchor
     * block, and order confirmation is refused.
     */
    private final UUID villager;
    /**
     * Dimension and block are captured at opening so stillValid can notice a dimension change or a
     * replaced anchor block.
     */
    private final String dimension;
    private final Block block;
    /**
     * 0 is orders and 1 is expedition; any other value takes the restoration branches of refresh
     * and clicked.
     */
    private int page;
    /**
     * Index into the current page's list; refresh clamps it to that page's range.
     */
    private int selection;
    /**
     * The compass raises this with no upper bound here; it is passed to UtilityOrders, which
     * interprets it.
     */
    private int choice;
    /**
     * Wall-clock deadline in milliseconds for the quote drawn by the last refresh.
     */
    private long expires;
    /**
     * Hash taken by refresh; a confirm click recomputes it and rejects the quote on any
     * difference.
     */
    private String fingerprint;

    private UtilityMenu(int id, Inventory inv, ServerPlayer player, BlockPos anchor, UUID villager, int page) {
        super(FunctionMenus.forPlayer("utility", inv.player), id, inv, new SimpleContainer(54), 6);
        this.owner = player;
        this.anchor = anchor.immutable();
        this.villager = villager;
        this.dimension = player.level().dimension().identifier().toString();
        this.block = player.level().getBlockState(anchor).getBlock();
        this.page = page;
        // Every slot is a read-only button.
        for (int i = 0; i < 54; i++) {
            // Positions follow the 9-wide chest grid: slot 10 lands at x 8+1*18=26 and y
            // 18+1*18=36.
            slots.set(i, new Slot(getContainer(), i, 8 + i % 9 * 18, 18 + i / 9 * 18) {
                @Override
                public boolean mayPlace(ItemStack s) {
                    return false;
                }

                @Override
                public boolean mayPickup(Player p) {
                    return false;
                }
            });
            // Sets each replacement slot's menu index so it equals the button number that clicked
            // receives.
            slots.get(i).index = i;
        }
        // Fills the buttons and takes the first fingerprint before the menu reaches the client.
        refresh();
    }

    /**
     * The provider lambda builds the menu, binding it to the given player, anchor, villager and
     * starting page.
     */
    public static void open(ServerPlayer player, BlockPos anchor, UUID villager, int page) {
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new UtilityMenu(id, inventory, player, anchor, villager, page), UtilityService.text("title")));
    }

    /**
     * True only for the owner, on the orders page, in a villager-backed menu that still passes
     * stillValid.
     */
    public boolean orderContext(ServerPlayer player) {
        return player == owner && villager != null && stillValid(player) && page == 0;
    }

    @Override
    public boolean stillValid(Player player) {
        // Common checks: the owner is alive, in the same dimension, the anchor chunk is loaded,
        // the anchor is within 8 blocks (squared distance 64), and civic permission holds at the
        // anchor.
        if (player != owner || !owner.isAlive()
                || !dimension.equals(owner.level().dimension().identifier().toString())
                || !owner.level().hasChunkAt(anchor)
                || anchor.distToCenterSqr(owner.position()) > 64.0
                || !CivicRuntime.allowed(owner, anchor, false)) {
            return false;
        }
        // Block menus need the anchor block unchanged; villager menus need that villager to exist,
        // be alive and stay within 8 blocks of the owner.
        return villager == null
                ? owner.level().getBlockState(anchor).getBlock() == block
                : owner.level().getEntity(villager) instanceof Villager v && v.isAlive()
                && v.distanceToSqr(owner) <= 64.0;
    }

    /**
     * Puts a named, non-italic button in a slot, turning each help component into plain text,
     * splitting it on newlines and wrapping it into lore lines.
     */
    private void icon(int slot, Item item, Component title, Component... help) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, title.copy().withStyle((UnaryOperator<Style>) style -> style.withItalic(false)));
        ArrayList<Component> lines = new ArrayList<>();
        // Wrap help text into lore lines of at most 42 characters.
        for (Component component : help) {
            for (String sentence : LibraryDocuments.plain(owner, component).split("\n")) {
                String value = sentence;
                // Wraps at the last space at or before index 42, but cuts hard at 42 when that
                // space is before index 8 or missing; a 50-character line whose last early space
                // is at 38 becomes 38 characters plus the rest with leading spaces removed.
                while (value.length() > 42) {
                    int cut = value.lastIndexOf(' ', 42);
                    if (cut < 8) {
                        cut = 42;
                    }
                    lines.add(Component.literal(value.substring(0, cut)));
                    value = value.substring(cut).stripLeading();
                }
                lines.add(Component.literal(value));
            }
        }
        stack.set(DataComponents.LORE, new ItemLore(lines));
        // Every button stack carries this custom-data flag.
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                tag -> tag.putBoolean("forest_profession_control", true));
        getContainer().setItem(slot, stack);
    }

    /**
     * Joins page, selection and choice with every inventory stack encoded through the item codec
     * and the resource_utilities activity data. On the orders page it also adds the order proof
     * and the configured emerald and job XP caps, then hashes the whole string.
     */
    private String fingerprint() {
        StringBuilder value = new StringBuilder(page + ":" + selection + ":" + choice);
        RegistryOps<Tag> codec = owner.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        for (int i = 0; i < owner.getInventory().getContainerSize(); i++) {
            // An encoding failure throws here rather than being skipped.
            value.append(ItemStack.OPTIONAL_CODEC
                    .encodeStart(codec, owner.getInventory().getItem(i))
                    .getOrThrow());
        }
        value.append(ProfessionWork.activity(owner).getCompoundOrEmpty("resource_utilities"));
        if (page == 0) {
            UtilityOrders.Offer offer = UtilityOrders.ALL.get(selection);
            value.append(UtilityOrders.proof(owner, offer, choice));
            value.append(ProfessionConfig.get(owner.level().getServer()).emeralds())
                    .append(ProfessionConfig.get(owner.level().getServer()).jobXp());
        }
        return UtilityCulture.hash(value.toString());
    }

    private void refresh() {
        // Clearing first keeps buttons from an earlier page from remaining.
        getContainer().clearContent();
        icon(5, Items.BOOK, UtilityService.text("title"), UtilityService.text("access"));
        icon(45, Items.EMERALD, UtilityService.text("orders"));
        icon(46, Items.AMETHYST_SHARD, UtilityService.text("expedition"));
        icon(47, Items.BRICKS, UtilityService.text("restoration"));
        icon(49, Items.BARRIER, UtilityService.text("cancel"));
        icon(42, Items.COMPASS, UtilityService.text("alternative"));
        if (page == 0) {
            // Each page clamps selection to its own range, because a value carried over can exceed
            // the new list.
            selection = Math.clamp(selection, 0, UtilityOrders.ALL.size() - 1);
            List<Item> icons = List.of(Items.COBBLESTONE, Items.BRICK, Items.BRICK_STAIRS, Items.GLASS,
                    Items.POPPY, Items.DECORATED_POT, Items.PAINTING, Items.NOTE_BLOCK,
                    BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("white_banner")));
            for (int i = 0; i < UtilityOrders.ALL.size(); i++) {
                UtilityOrders.Offer offer = UtilityOrders.ALL.get(i);
                icon(9 + i, icons.get(i), UtilityService.text("order." + offer.id()),
                        UtilityService.text("order.help." + offer.id()));
            }
            UtilityOrders.Offer offer = UtilityOrders.ALL.get(selection);
            Component access = UtilityOrders.requirements(owner, offer, choice);
            icon(31, Items.WRITABLE_BOOK, UtilityService.text("order." + offer.id()),
                    UtilityService.text("quote_order", offer.count(), access,
                            Math.min(offer.emeralds(), ProfessionConfig.get(owner.level().getServer()).emeralds()),
                            Math.min(offer.xp(), ProfessionConfig.get(owner.level().getServer()).jobXp()),
                            32 - UtilityLedger.get(owner.level().getServer()).demand(offer.id())),
                    UtilityService.text("shared_limit", ProfessionConfig.get(owner.level().getServer()).dailyJobs()),
                    UtilityService.text(villager == null ? "requires_npc" : "confirm_help"));
        } else if (page == 1) {
            selection = Math.clamp(selection, 0, 3);
            for (int i = 0; i < 4; i++) {
                icon(9 + i, Items.AMETHYST_SHARD,
                        UtilityService.text("family." + UtilityExpedition.FAMILIES.get(i)),
                        UtilityService.text("profile_help"));
            }
            icon(31, Items.AMETHYST_SHARD,
                    UtilityService.text("family." + UtilityExpedition.FAMILIES.get(selection)),
                    UtilityService.text(selection == 0 ? "profile_default" : "profile_cost"));
        } else {
            selection = Math.clamp(selection, 0, 2);
            for (int i = 0; i < 3; i++) {
                icon(9 + i, Items.BRICKS, UtilityService.text("restore." + i));
            }
            icon(31, Items.BRICKS, UtilityService.text("restore." + selection),
                    UtilityService.text("restore_cost"),
                    UtilityService.text("restore.help." + selection));
        }
        icon(53, Items.DYE.pick(DyeColor.LIME), UtilityService.text("confirm"),
                UtilityService.text("confirm_help"));
        // Each redraw opens a fresh 30-second window and fingerprints exactly what is now shown.
        expires = System.currentTimeMillis() + 30_000L;
        fingerprint = fingerprint();
        // Pushes the rebuilt contents to the client.
        broadcastFullState();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void clicked(int slot, int button, ContainerInput type, Player player) {
        // Only plain left clicks on the 54 menu slots count; player inventory slots and other
        // click types are ignored.
        if (!stillValid(player) || type != ContainerInput.PICKUP || button != 0 || slot < 0 || slot >= 54) {
            return;
        }
        if (slot == 49) {
            owner.closeContainer();
            return;
        }
        // Tabs reset selection and choice so the new page starts at its first entry.
        if (slot >= 45 && slot <= 47) {
            page = slot - 45;
            choice = 0;
            selection = 0;
        } else if (slot == 42) {
            choice++;
        } else if (slot >= 9 && slot < 18) {
            // Second-row buttons select by column; refresh clamps picks beyond the page's range.
            selection = slot - 9;
        } else if (slot == 53) {
            // Reject confirmation if the quote expired or the player's state changed since it was shown.
            if (System.currentTimeMillis() > expires || !fingerprint.equals(fingerprint())) {
                // After a rejection, the refresh draws a new quote and fingerprint, so the next
                // confirm can pass.
                owner.sendOverlayMessage(UtilityService.text("stale"));
                refresh();
                return;
            }
            if (page == 0) {
                if (villager != null) {
                    UtilityOrders.claim(owner, UtilityOrders.ALL.get(selection), choice);
                } else {
                    owner.sendOverlayMessage(UtilityService.text("requires_npc"));
                }
            } else if (page == 1) {
                // Expeditions need the anchor block to be one of these two catalog blocks, with
                // EcosRuntime reporting a site at the anchor.
                boolean altar = block == EcosCatalog.block("garden_altar")
                        || block == EcosCatalog.block("loom_router");
                if (altar && EcosRuntime.site(owner.level(), anchor) != null) {
                    UtilityExpedition.prepare(owner, selection);
                } else {
                    owner.sendOverlayMessage(UtilityService.text("requires_altar"));
                }
            } else {
                // Restoration targets the position two blocks above the anchor.
                UtilityRestoration.restore(owner, anchor.above(2), selection);
            }
        }
        // Every handled click redraws, which also renews the deadline and fingerprint.
        refresh();
    }
}
