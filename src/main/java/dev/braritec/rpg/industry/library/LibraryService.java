/*
 * Runs a library built on chiseled bookshelves: a compass picks a root shelf, a sneaking book use
 * opens it directly, and a marked terminal book links a lectern up to 32 blocks away. Each action
 * rebuilds or rechecks a Context through valid, so position, distance, permission and block type
 * are confirmed on every call. scan gathers snapshots of readable books into a sorted Catalogue
 * used by matches, index and the menus, and current compares a snapshot with the live slot before
 * reading. index, archive and bind check every limit before calling pay, so a refused request
 * costs nothing.
 */
package dev.braritec.rpg.industry.library;

import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.phys.BlockHitResult;

public final class LibraryService {
    /**
     * The root is the shelf the catalogue is centred on; access is the block the player is using,
     * which is either that same shelf or a linked lectern.
     */
    public record Context(ServerLevel level, BlockPos root, BlockPos access) {
        /**
         * Stored immutable because callers may pass a mutable position that changes after
         * construction.
         */
        public Context { root = root.immutable(); access = access.immutable(); }
    }

    /**
     * One readable book at a shelf slot (0 to 5), with a copy of its stack taken at scan time.
     */
    public record Entry(BlockPos shelf, int slot, ItemStack snapshot) {
        /**
         * The shelf position must be frozen because scan iterates BlockPos.betweenClosed, which
         * reuses one mutable position; copying the stack keeps the snapshot fixed so current can
         * detect later changes.
         */
        public Entry { shelf = shelf.immutable(); snapshot = snapshot.copy(); }
    }

    /**
     * shelves counts the shelves actually inspected; capped is true only when a further qualifying
     * shelf was found after the SHELVES limit was reached.
     */
    public record Catalogue(List<Entry> entries, int shelves, boolean capped) {}

    /**
     * Maximum number of shelves scan will read; RADIUS is the horizontal half-width of the scan
     * box, whose vertical half-height is a fixed 4.
     */
    public static final int SHELVES = 48;
    public static final int RADIUS = 8;
    /**
     * Squared to 1024 wherever it is compared with distSqr.
     */
    public static final int LINK_RADIUS = 32;
    /**
     * Custom-data keys: LINK holds a dimension and root position, BOUND holds the titles and
     * authors of a bound volume, and ARCHIVE holds the topic key of an archive book.
     */
    private static final String LINK = "forest_library_link";
    private static final String BOUND = "forest_library_bound";
    private static final String ARCHIVE = "forest_library_archive";

    private LibraryService() {}

    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("library.braritec_rpg." + key, args);
    }

    public static void say(ServerPlayer player, String key, Object... args) {
        player.sendSystemMessage(text(key, args));
    }

    /**
     * Also requires the chunk at pos to be loaded, so block entities at unloaded positions are
     * never read.
     */
    public static boolean permission(ServerPlayer player, BlockPos pos) {
        return player.isAlive() && player.level().hasChunkAt(pos) && ExcavationService.allowed(player, pos);
    }

    public static boolean nearby(ServerPlayer player, BlockPos pos) {
        // 64.0 is 8 squared, so the player must be within 8 blocks of the block's centre.
        return pos.distToCenterSqr(player.position()) <= 64.0D && permission(player, pos);
    }

    /**
     * Requires the same level, the player near the access block, and permission at the root. A
     * direct shelf context passes once the root is still a chiseled bookshelf. A lectern context
     * also needs the lectern within LINK_RADIUS of the root and holding a book whose link resolves
     * to exactly this root.
     */
    public static boolean valid(ServerPlayer player, Context context) {
        if (player.level() != context.level) return false;
        if (!nearby(player, context.access) || !permission(player, context.root)) return false;
        if (!(context.level.getBlockEntity(context.root) instanceof ChiseledBookShelfBlockEntity)) return false;
        if (context.root.equals(context.access)) return true;
        if (context.access.distSqr(context.root) > LINK_RADIUS * LINK_RADIUS) return false;
        if (!(context.level.getBlockEntity(context.access) instanceof LecternBlockEntity lectern)) return false;
        return context.root.equals(linked(player, lectern.getBook()));
    }

    /**
     * Returns null when the stack has no link, when the link was made in another dimension than
     * the player's current one, or when it lacks a root. For example, a compass marked in the
     * overworld gives null while its holder is in the Nether.
     */
    public static BlockPos linked(ServerPlayer player, ItemStack item) {
        CompoundTag tag = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(LINK).orElse(null);
        if (tag == null || !tag.getStringOr("dimension", "").equals(player.level().dimension().identifier().toString()) || !tag.contains("root")) {
            return null;
        }
        return BlockPos.of(tag.getLongOr("root", 0L));
    }

    /**
     * Replaces any earlier link, so re-marking a compass moves it to the new shelf.
     */
    private static void mark(ServerPlayer player, ItemStack item, BlockPos root) {
        CompoundTag tag = new CompoundTag();
        tag.putString("dimension", player.level().dimension().identifier().toString());
        tag.putLong("root", root.asLong());
        CustomData.update(DataComponents.CUSTOM_DATA, item, data -> data.put(LINK, tag));
    }

    public static boolean signed(ItemStack item) {
        return item.is(Items.WRITTEN_BOOK) && item.has(DataComponents.WRITTEN_BOOK_CONTENT);
    }

    public static boolean readable(ItemStack item) {
        return signed(item) || (item.is(Items.WRITABLE_BOOK) && item.has(DataComponents.WRITABLE_BOOK_CONTENT));
    }

    public static String title(ServerPlayer player, ItemStack item) {
        // A custom name takes priority over the written title; the written title follows the
        // player's text-filtering setting, and a book without written content is shown as a draft.
        WrittenBookContent content = item.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (item.has(DataComponents.CUSTOM_NAME)) return LibraryDocuments.plain(player, item.getHoverName());
        return content != null ? content.title().get(player.isTextFilteringEnabled()) : LibraryDocuments.plain(player, text("draft"));
    }

    public static String author(ServerPlayer player, ItemStack item) {
        WrittenBookContent content = item.get(DataComponents.WRITTEN_BOOK_CONTENT);
        return content == null ? LibraryDocuments.plain(player, text("unsigned")) : content.author();
    }

    // Titles or authors recorded on a bound volume, or the fallback when the book was never bound.
    private static List<String> parts(ItemStack item, String key, String fallback) {
        CompoundTag tag = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(BOUND).orElse(null);
        return tag == null ? List.of(fallback) : tag.getList(key).map(values -> values.stream()
            .map(value -> value.asString().orElse("")).filter(value -> !value.isBlank()).limit(16).toList())
            .orElse(List.of(fallback));
    }

    /**
     * scope 1 searches titles only, 2 authors only, and any other value both. With archivesOnly
     * set, a book passes if it carries the ARCHIVE tag, or has the author "Forest", or has a title
     * starting with "Forest ·".
     */
    public static boolean matches(ServerPlayer player, ItemStack item, String query, int scope, boolean archivesOnly) {
        if (archivesOnly && !item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().contains(ARCHIVE)
            && !author(player, item).equals("Forest") && !title(player, item).startsWith("Forest ·")) return false;
        String needle = LibraryDocuments.fold(query);
        // A query that folds to nothing matches every book that passed the archive filter.
        if (needle.isEmpty()) return true;
        // The heading combines the shown title (possibly a custom name), every title recorded on a
        // bound volume and the written title, so a renamed volume is still found under its
        // original titles.
        String heading = title(player, item) + " " + String.join(" ", parts(item, "titles", title(player, item)));
        WrittenBookContent content = item.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (content != null) heading += " " + content.title().get(player.isTextFilteringEnabled());
        String signatures = author(player, item) + " " + String.join(" ", parts(item, "authors", author(player, item)));
        String fields = switch (scope) {
            case 1 -> heading;
            case 2 -> signatures;
            default -> heading + " " + signatures;
        };
        return LibraryDocuments.fold(fields).contains(needle);
    }

    public static Catalogue scan(ServerPlayer player, Context context) {
        if (!valid(player, context)) return new Catalogue(List.of(), 0, false);
        List<Entry> entries = new ArrayList<>();
        int inspected = 0;
        boolean capped = false;
        // The box spans 17 by 9 by 17 blocks around the root, so at most 2601 positions are
        // tested.
        for (BlockPos pos : BlockPos.betweenClosed(context.root.offset(-RADIUS, -4, -RADIUS), context.root.offset(RADIUS, 4, RADIUS))) {
            // Positions that are unloaded, are not shelves, or lack permission are skipped without
            // counting toward the cap.
            if (!context.level.hasChunkAt(pos) || !(context.level.getBlockEntity(pos) instanceof ChiseledBookShelfBlockEntity shelf) || !permission(player, pos)) continue;
            // The check runs before counting, so reaching a 49th qualifying shelf sets capped and
            // stops, while exactly 48 shelves leave capped false.
            if (inspected == SHELVES) {
                capped = true;
                break;
            }
            inspected++;
            for (int slot = 0; slot < 6; slot++) {
                if (readable(shelf.getItem(slot))) entries.add(new Entry(pos, slot, shelf.getItem(slot)));
            }
        }
        // Sorting by folded title and then folded author groups books the way a reader sees them;
        // position and slot make the order complete, so two identical books still sort the same
        // way every time.
        entries.sort(Comparator.comparing((Entry entry) -> LibraryDocuments.fold(title(player, entry.snapshot)))
            .thenComparing(entry -> LibraryDocuments.fold(author(player, entry.snapshot)))
            .thenComparingLong(entry -> entry.shelf.asLong()).thenComparingInt(Entry::slot));
        return new Catalogue(List.copyOf(entries), inspected, capped);
    }

    /**
     * Repeats the scan bounds and permission check for the entry's shelf, then requires the slot
     * to hold a stack equal to the snapshot, so a book moved or swapped since the scan is
     * rejected.
     */
    public static boolean current(ServerPlayer player, Context context, Entry entry) {
        return valid(player, context)
            && Math.abs(entry.shelf.getX() - context.root.getX()) <= RADIUS
            && Math.abs(entry.shelf.getZ() - context.root.getZ()) <= RADIUS
            && Math.abs(entry.shelf.getY() - context.root.getY()) <= 4
            && permission(player, entry.shelf)
            && context.level.getBlockEntity(entry.shelf) instanceof ChiseledBookShelfBlockEntity shelf
            && ItemStack.matches(shelf.getItem(entry.slot), entry.snapshot);
    }

    public static void open(ServerPlayer player, Context context, String query, int scope, boolean archivesOnly) {
        if (!valid(player, context)) return;
        // The context and search settings are captured by the provider and passed to the menu when
        // it is created.
        player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new LibraryMenu(id, inventory, player, context, query, scope, archivesOnly), text("catalogue")));
    }

    public static void read(ServerPlayer player, Context context, Entry entry) {
        if (!current(player, context, entry)) {
            say(player, "changed");
            return;
        }
        player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new LibraryReaderMenu(id, player, context, entry), text("reader")));
    }

    /**
     * All costs are checked before anything is removed, so a shortfall in any item leaves the
     * inventory untouched and names only the first missing item found.
     */
    public static boolean pay(ServerPlayer player, Map<Item, Integer> cost) {
        for (Map.Entry<Item, Integer> item : cost.entrySet()) {
            if (player.getInventory().countItem(item.getKey()) < item.getValue()) {
                say(player, "need", item.getValue(), item.getKey().getDefaultInstance().getHoverName());
                return false;
            }
        }
        for (Map.Entry<Item, Integer> item : cost.entrySet()) {
            int remaining = item.getValue();
            // Takes from slots in inventory order until the amount is met, emptying earlier stacks
            // first.
            for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (stack.is(item.getKey())) {
                    int amount = Math.min(remaining, stack.getCount());
                    stack.shrink(amount);
                    remaining -= amount;
                }
            }
        }
        player.getInventory().setChanged();
        return true;
    }

    public static ItemStack index(ServerPlayer player, Context context, String query, int scope, boolean archivesOnly) {
        if (!valid(player, context)) return ItemStack.EMPTY;
        Catalogue catalogue = scan(player, context);
        List<Entry> result = catalogue.entries.stream().filter(entry -> matches(player, entry.snapshot, query, scope, archivesOnly)).toList();
        // The intro pages count toward the 100-page limit together with one or more pages per
        // matching book.
        List<Filterable<Component>> pages = new ArrayList<>(LibraryDocuments.pages(LibraryDocuments.plain(player,
            text("index_intro", result.size(), catalogue.shelves, context.root.getX(), context.root.getY(), context.root.getZ()))));
        for (Entry entry : result) {
            pages.addAll(LibraryDocuments.pages(title(player, entry.snapshot) + "\n" + author(player, entry.snapshot) + "\n"
                + entry.shelf.getX() + ", " + entry.shelf.getY() + ", " + entry.shelf.getZ() + " · " + (entry.slot + 1)));
        }
        // The limit is checked before pay, so an oversized index does not consume the book.
        if (pages.size() > 100) {
            say(player, "index_limit");
            return ItemStack.EMPTY;
        }
        if (!pay(player, Map.of(Items.BOOK, 1))) return ItemStack.EMPTY;
        return LibraryDocuments.book(LibraryDocuments.plain(player, text("index_title")), player.getName().getString(), pages, 0);
    }

    public static ItemStack archive(ServerPlayer player, Context context, int topic) {
        if (!valid(player, context) || topic < 0 || topic >= LibraryDocuments.ARCHIVES.size()) return ItemStack.EMPTY;
        String subject = LibraryDocuments.plain(player, Component.translatable("help.braritec_rpg."
            + LibraryDocuments.ARCHIVES.get(topic) + ".title"));
        // The date is taken in UTC, so it does not depend on the server's time zone.
        String intro = LibraryDocuments.plain(player, text("archive_intro", player.getName(), LocalDate.now(ZoneOffset.UTC).toString()));
        List<Filterable<Component>> pages;
        try {
            pages = LibraryDocuments.pages(intro + "\n\n" + LibraryDocuments.plain(player, LibraryDocuments.archive(player, topic)));
        } catch (IllegalArgumentException rejected) {
            say(player, "too_long");
            return ItemStack.EMPTY;
        }
        if (!pay(player, Map.of(Items.BOOK, 1, Items.INK_SAC, 1))) return ItemStack.EMPTY;
        ItemStack result = LibraryDocuments.book("Forest · " + subject, player.getName().getString(), pages, 0);
        // The topic key is recorded so matches recognises the book as an archive even after it is
        // renamed.
        CustomData.update(DataComponents.CUSTOM_DATA, result, data -> data.putString(ARCHIVE, LibraryDocuments.ARCHIVES.get(topic)));
        return result;
    }

    public static ItemStack bind(ServerPlayer player, Context context, int firstSlot, int secondSlot, ItemStack first, ItemStack second) {
        // Only the first 36 inventory slots are accepted, the two slots must differ, and each slot
        // must still hold a stack equal to the one passed in. This ties the request to the live
        // inventory before anything is consumed.
        if (!valid(player, context) || firstSlot == secondSlot || firstSlot < 0 || secondSlot < 0
            || firstSlot >= 36 || secondSlot >= 36
            || !signed(first) || !signed(second)
            || !ItemStack.matches(player.getInventory().getItem(firstSlot), first)
            || !ItemStack.matches(player.getInventory().getItem(secondSlot), second)) return ItemStack.EMPTY;
        WrittenBookContent firstContent = first.get(DataComponents.WRITTEN_BOOK_CONTENT);
        WrittenBookContent secondContent = second.get(DataComponents.WRITTEN_BOOK_CONTENT);
        // Authors are deduplicated in first-seen order, but titles keep duplicates. For example,
        // two bound volumes with 10 titles each give 20 titles and are refused even though each
        // alone is within 16.
        LinkedHashSet<String> authors = new LinkedHashSet<>(parts(first, "authors", firstContent.author()));
        authors.addAll(parts(second, "authors", secondContent.author()));
        List<String> titles = new ArrayList<>(parts(first, "titles", firstContent.title().get(player.isTextFilteringEnabled())));
        titles.addAll(parts(second, "titles", secondContent.title().get(player.isTextFilteringEnabled())));
        if (titles.size() > 16 || authors.size() > 16) {
            say(player, "binding_limit");
            return ItemStack.EMPTY;
        }
        List<Filterable<Component>> pages = new ArrayList<>();
        for (ItemStack source : List.of(first, second)) {
            WrittenBookContent content = source.get(DataComponents.WRITTEN_BOOK_CONTENT);
            // Each source contributes a header page with its title and author, followed by its own
            // pages.
            pages.addAll(LibraryDocuments.pages(title(player, source) + "\n" + content.author()));
            pages.addAll(content.pages());
        }
        if (pages.size() > 100) {
            say(player, "too_long");
            return ItemStack.EMPTY;
        }
        // Payment comes after every limit check. The source books are shrunk only after pay
        // succeeds, so a failed payment keeps both.
        if (!pay(player, Map.of(Items.LEATHER, 1, Items.STRING, 2))) return ItemStack.EMPTY;
        player.getInventory().getItem(firstSlot).shrink(1);
        player.getInventory().getItem(secondSlot).shrink(1);
        player.getInventory().setChanged();
        ItemStack result = LibraryDocuments.book(LibraryDocuments.plain(player, text("volume_title", title(player, first))),
            String.join(" / ", authors), pages, Math.max(firstContent.generation(), secondContent.generation()));
        CompoundTag tag = new CompoundTag();
        ListTag titleTags = new ListTag();
        titles.forEach(value -> titleTags.add(StringTag.valueOf(value)));
        ListTag authorTags = new ListTag();
        authors.forEach(value -> authorTags.add(StringTag.valueOf(value)));
        tag.put("titles", titleTags);
        tag.put("authors", authorTags);
        // Recording titles and authors lets later binds and searches see every original book,
        // since the written title and author of the volume itself are new.
        CustomData.update(DataComponents.CUSTOM_DATA, result, data -> data.put(BOUND, tag));
        return result;
    }

    public static net.minecraft.world.InteractionResult use(ServerPlayer player, ItemStack stack, net.minecraft.world.InteractionHand hand, BlockHitResult hit) {
        // Returns null for any use this method does not handle, including off-hand uses, instead
        // of an InteractionResult.
        if (hand != net.minecraft.world.InteractionHand.MAIN_HAND) return null;
        BlockPos pos = hit.getBlockPos();
        BlockEntity blockEntity = player.level().getBlockEntity(pos);
        if (blockEntity instanceof ChiseledBookShelfBlockEntity) {
            if (stack.is(Items.COMPASS)) {
                if (!nearby(player, pos)) return net.minecraft.world.InteractionResult.FAIL;
                // Marks the compass the player is holding, so the same stack can then be used on a
                // lectern.
                mark(player, stack, pos);
                say(player, "selected", pos.getX(), pos.getY(), pos.getZ());
                return net.minecraft.world.InteractionResult.SUCCESS;
            }
            if (stack.is(Items.BOOK) && player.isShiftKeyDown()) {
                if (!nearby(player, pos)) return net.minecraft.world.InteractionResult.FAIL;
                // Using the shelf as both root and access selects the direct branch of valid, so
                // no lectern is involved.
                open(player, new Context(player.level(), pos, pos), "", 0, false);
                return net.minecraft.world.InteractionResult.SUCCESS;
            }
        }
        if (blockEntity instanceof LecternBlockEntity lectern) {
            if (stack.is(Items.COMPASS)) {
                BlockPos root = linked(player, stack);
                if (root != null) {
                    // The same conditions as valid's lectern branch are checked here before a book
                    // is charged, so a link that valid would later reject is not created.
                    if (!nearby(player, pos) || !permission(player, root) || pos.distSqr(root) > LINK_RADIUS * LINK_RADIUS
                        || !(player.level().getBlockEntity(root) instanceof ChiseledBookShelfBlockEntity)) {
                        say(player, "link_range");
                        return net.minecraft.world.InteractionResult.FAIL;
                    }
                    if (lectern.hasBook()) {
                        say(player, "lectern_full");
                        return net.minecraft.world.InteractionResult.FAIL;
                    }
                    if (!pay(player, Map.of(Items.BOOK, 1))) return net.minecraft.world.InteractionResult.FAIL;
                    // The terminal book carries the link itself, so later book uses on this
                    // lectern find the root through the lectern's book and not through any
                    // compass.
                    ItemStack terminal = LibraryDocuments.book(LibraryDocuments.plain(player, text("linked_title")), player.getName().getString(),
                        LibraryDocuments.pages(LibraryDocuments.plain(player, text("linked_help", root.getX(), root.getY(), root.getZ()))), 0);
                    mark(player, terminal, root);
                    lectern.setBook(terminal, player);
                    lectern.setChanged();
                    // The block state is updated separately so the lectern shows that it holds a
                    // book.
                    player.level().setBlockAndUpdate(pos, lectern.getBlockState().setValue(LecternBlock.HAS_BOOK, true));
                    say(player, "linked");
                    return net.minecraft.world.InteractionResult.SUCCESS;
                }
            } else if (stack.is(Items.BOOK) && !player.isShiftKeyDown()) {
                // Only a non-sneaking book use opens the catalogue here; a lectern whose book has
                // no link falls through to null.
                BlockPos root = linked(player, lectern.getBook());
                if (root != null) {
                    Context context = new Context(player.level(), root, pos);
                    if (!valid(player, context)) {
                        say(player, "unavailable");
                        return net.minecraft.world.InteractionResult.FAIL;
                    }
                    open(player, context, "", 0, false);
                    return net.minecraft.world.InteractionResult.SUCCESS;
                }
            }
        }
        return null;
    }

    public static void give(ServerPlayer player, ItemStack stack) {
        // Empty stacks, which the crafting methods return on any refusal, are never handed on.
        if (!stack.isEmpty()) BotanyInteractions.give(player, stack);
    }
}
