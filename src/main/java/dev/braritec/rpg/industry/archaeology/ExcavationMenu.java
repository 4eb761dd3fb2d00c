/*
 * A server-side three-row chest menu used as a button panel for one excavation site at a
 * cartography table. Its container holds only display icons, rebuilt by refresh from
 * ExcavationState. clicked never moves items; it maps slots to actions: closing, cycling through
 * the sites the player has documented, or choosing one of four hypotheses through
 * ExcavationService.interpret. After each click the icons are rebuilt and the full state is
 * resent, so the client always shows the current view.
 */
package dev.braritec.rpg.industry.archaeology;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.level.block.Blocks;

public final class ExcavationMenu extends ChestMenu {
        private final ServerPlayer owner;
        private final BlockPos table;
        /**
         * Not final because the arrow buttons switch the menu to another site id.
         */
        private String site;

        public ExcavationMenu(int id, Inventory inv, ServerPlayer owner, BlockPos table, String site) {
                super(FunctionMenus.forPlayer("excavation", inv.player), id, inv, new SimpleContainer(27), 3);
                this.owner = owner;
                // Keeps an immutable copy so a mutable position passed in cannot change the
                // checked table later.
                this.table = table.immutable();
                this.site = site;
                refresh();
        }

        private void icon(int slot, Item item, Component name, Component... lore) {
                ItemStack stack = new ItemStack(item);
                stack.set(DataComponents.CUSTOM_NAME, name);
                stack.set(DataComponents.LORE, new ItemLore(List.of(lore)));
                getContainer().setItem(slot, stack);
        }

        private void refresh() {
                ExcavationState.Site s = ExcavationState.get(owner.level().getServer()).sites.get(site);
                getContainer().clearContent();
                // An unknown site id leaves the grid empty.
                if (s == null) {
                        return;
                }
                icon(0, Items.BOOK, ExcavationService.text("site", ExcavationService.location(s)),
                        ExcavationService.text("progress", s.recovered(), s.nodes.size(), Long.bitCount(s.lost)));
                icon(2, Items.SPYGLASS, ExcavationService.text("context_title"),
                        ExcavationService.text("context." + s.culture));
                // Evidence fills slots 4 to 6, so at most the first three dug nodes in node order
                // appear and later ones are left out.
                int slot = 4;
                for (int i = 0; i < s.nodes.size() && slot <= 6; i++) {
                        if ((s.dug & (1L << i)) != 0) {
                                icon(slot++, Items.PAPER, ExcavationService.text("evidence", s.nodes.get(i).layer() + 1),
                                        ExcavationService.clue(s, i));
                        }
                }
                // Hypothesis i goes to slot 10 + 2i, giving slots 10, 12, 14 and 16.
                Item[] icons = {Items.CHISELED_SANDSTONE,Items.WATER_BUCKET,Items.OAK_BOAT,Items.EMERALD};
                for (int i = 0; i < 4; i++) {
                        icon(10 + i * 2, icons[i], ExcavationService.text("hypothesis." + i),
                                ExcavationService.text(s.interpreted.contains(owner.getStringUUID()) ? "already" : s.ready() ? "choose" : "unfinished"));
                }
                icon(20, Items.ARROW, ExcavationService.text("previous_site"));
                icon(24, Items.ARROW, ExcavationService.text("next_site"));
                icon(22, Items.WRITTEN_BOOK, ExcavationService.text("read_j"),
                        ExcavationService.text("one_interpretation"));
                icon(26, Items.BARRIER, Component.translatable("gui.done"));
                broadcastChanges();
        }

        @Override public boolean stillValid(Player p) {
                // Valid only for the owning player within distance squared 64 (8 blocks) of the
                // table centre, while access is allowed and the block is still a cartography
                // table.
                return p == owner && table.distToCenterSqr(p.position()) <= 64 && ExcavationService.allowed(owner, table) && owner.level().getBlockState(table).is(Blocks.CARTOGRAPHY_TABLE);
        }
        /**
         * Shift-clicking never transfers anything.
         */
        @Override public ItemStack quickMoveStack(Player p, int index) { return ItemStack.EMPTY; }

        /**
         * super is never called, so no stack is ever picked up or placed through this menu.
         */
        @Override public void clicked(int index, int button, ContainerInput input, Player p) {
                if (!stillValid(p)) {
                        return;
                }
                // Only plain left clicks trigger actions; any other input just refreshes the view.
                if (input == ContainerInput.PICKUP && button == 0) {
                        if (index == 26) {
                                owner.closeContainer();
                                return;
                        }
                        if (index == 20 || index == 24) {
                                ExcavationState data = ExcavationState.get(owner.level().getServer());
                                // Lists the sites this player has documented, in the map's
                                // iteration order.
                                List<ExcavationState.Site> sites = data.sites.values().stream()
                                        .filter(s -> s.documented.contains(owner.getStringUUID()))
                                        .toList();
                                // If the current site is not in that list, cycling starts from
                                // index 0.
                                int current = IntStream.range(0, sites.size())
                                        .filter(i -> sites.get(i).id.equals(site)).findFirst().orElse(0);
                                if (!sites.isEmpty()) {
                                        ExcavationState.Site selected =
                                                sites.get(Math.floorMod(current + (index == 20 ? -1 : 1), sites.size()));
                                        site = selected.id;
                                        // Also records the choice as the player's selected site,
                                        // which the journal reads.
                                        data.select(owner.getUUID(), selected);
                                }
                        } else if (index >= 10 && index <= 16 && (index - 10) % 2 == 0) {
                                ExcavationService.interpret(owner, site, (index - 10) / 2, table);
                        }
                }
                // Rebuilding and resending the full state after each handled click, including
                // ignored ones, overwrites whatever the client changed locally.
                refresh();
                broadcastFullState();
        }
}
