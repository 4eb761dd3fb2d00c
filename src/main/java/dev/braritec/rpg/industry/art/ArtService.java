/*
 * Runs the art workshop at a cartography table, with per-player progress kept in the server-wide
 * ArtState. A painting used on the table opens ArtMenu. Themes are learned by registering a table
 * that stands inside one of the theme's listed structures; the player then chooses theme, frame,
 * composition and layout. create makes one of three works for a learned theme: it restores a hung
 * painting near the table to the chosen composition and tags it with the design, weaves a banner,
 * or writes a scene book that an artisan lectern can project. Every cost is paid with blank items
 * only, through payBlank, which the study services of other features share.
 */
package dev.braritec.rpg.industry.art;

import dev.braritec.rpg.industry.archaeology.PotteryService;
import dev.braritec.rpg.industry.heraldry.HeraldryCatalog;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.decoration.painting.PaintingVariant;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class ArtService {
    /**
     * Key of the compound inside item custom data that holds theme, frame, composition and layout
     * of a scene book or woven banner; scene reads it back.
     */
    private static final String DATA = "forest_art";
    /**
     * Entity tag prefix of a restored painting, followed by theme, frame and composition, for
     * example "forest_art:2:1:0".
     */
    private static final String PAINTING_TAG = "forest_art:";
    /**
     * Paintings farther than this from the table are not offered for restoration.
     */
    private static final double RADIUS = 8.0;

    private static ArtState state(ServerPlayer player) {
        return ArtState.get(player.level().getServer());
    }

    public static ArtState.Record record(ServerPlayer player) {
        return state(player).record(player.getUUID());
    }

    private static void say(ServerPlayer player, String key, Object... args) {
        player.sendSystemMessage(ArtCatalog.text(key, args));
    }

    /**
     * Every workshop action goes through this check, so a table that was broken or moved out of
     * reach closes the menu and refuses the action.
     */
    public static boolean workshop(ServerPlayer player, BlockPos table) {
        return player.isAlive() && PotteryService.allowed(player, table)
                && player.level().getBlockState(table).is(Blocks.CARTOGRAPHY_TABLE);
    }

    /**
     * Only ranges are checked, so a theme not yet learned can be selected; create then refuses it.
     */
    public static boolean choose(ServerPlayer player, int theme, int frame, int composition, int layout) {
        if (theme < 0 || theme >= ArtCatalog.THEMES.size() || frame < 0 || frame >= ArtCatalog.FRAMES.size()
                || composition < 0 || composition > 2 || layout < 0 || layout > 2) return false;
        state(player).update(player.getUUID(), record(player).choose(theme, frame, composition, layout));
        return true;
    }

    /**
     * True when the table lies in a piece of one of the theme's structures. Site ids are bare
     * names resolved in the default namespace, and the lookup runs only in a loaded chunk.
     */
    private static boolean site(ServerPlayer player, BlockPos table, int theme) {
        return player.level().hasChunkAt(table) && player.level().structureManager().getStructureWithPieceAt(table, start ->
                ArtCatalog.THEMES.get(theme).sites().stream()
                        .anyMatch(id -> start.is(ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace(id))))
        ).isValid();
    }

    /**
     * Learns the first theme whose site holds the table. A theme already known only reports it, and
     * a table outside every site reports where themes are found.
     */
    public static boolean register(ServerPlayer player, BlockPos table) {
        if (!workshop(player, table)) return false;
        for (int theme = 0; theme < ArtCatalog.THEMES.size(); theme++) {
            if (!site(player, table, theme)) continue;
            boolean learned = state(player).learn(player.getUUID(), theme);
            say(player, learned ? "learned" : "already_known", ArtCatalog.theme(theme));
            // Evidence counts once per theme, because learn only succeeds the first time.
            if (learned) ProfessionEvidence.event(player, Profession.ARTISTRY, "art_site:" + ArtCatalog.THEMES.get(theme).id(), 4, 1);
            return learned;
        }
        say(player, "no_site");
        return false;
    }

    /**
     * Kind 0 restores a painting: four frame items for the bars plus one dye of each theme colour.
     * Kind 1 weaves a banner: a white banner and the two dyes. Kind 2 writes a scene: one book and
     * one frame item. LinkedHashMap keeps the order shown in the menu and used for payment, and
     * merge sums an item that appears twice.
     */
    public static Map<Item, Integer> cost(ArtState.Record record, int kind) {
        ArtCatalog.Theme theme = ArtCatalog.THEMES.get(record.theme());
        LinkedHashMap<Item, Integer> result = new LinkedHashMap<>();
        if (kind == 0) {
            result.put(ArtCatalog.FRAME_COST.get(record.frame()), 4);
        } else if (kind == 1) {
            result.put(HeraldryCatalog.item("white_banner"), 1);
        } else {
            result.put(Items.BOOK, 1);
            result.merge(ArtCatalog.FRAME_COST.get(record.frame()), 1, Integer::sum);
        }
        if (kind != 2) {
            result.merge(HeraldryCatalog.dye(theme.field()), 1, Integer::sum);
            result.merge(HeraldryCatalog.dye(theme.ink()), 1, Integer::sum);
        }
        return result;
    }

    private static Optional<Holder.Reference<PaintingVariant>> variant(ServerPlayer player, int theme, int composition) {
        return player.registryAccess().lookupOrThrow(Registries.PAINTING_VARIANT)
                .get(ResourceKey.create(Registries.PAINTING_VARIANT, Identifier.withDefaultNamespace(ArtCatalog.painting(theme, composition))));
    }

    /**
     * A painting item showing the composition; a variant missing from the registry leaves a plain
     * painting. The frame is shown by the menu lore, not on the item.
     */
    public static ItemStack painting(ServerPlayer player, int theme, int frame, int composition) {
        ItemStack result = new ItemStack(Items.PAINTING);
        variant(player, theme, composition).ifPresent(holder -> result.set(DataComponents.PAINTING_VARIANT, holder));
        return result;
    }

    /**
     * The theme's field dye stands for its sketch.
     */
    public static ItemStack sketch(int theme) {
        return new ItemStack(HeraldryCatalog.dye(ArtCatalog.THEMES.get(theme).field()));
    }

    /**
     * A banner in the theme's field colour with its motif in the ink colour. Layout 1 adds a
     * border and layout 2 a gradient; layout 0 adds nothing. Each pattern lookup throws if the
     * registry lacks that pattern.
     */
    public static ItemStack textile(ServerPlayer player) {
        ArtState.Record record = record(player);
        ArtCatalog.Theme theme = ArtCatalog.THEMES.get(record.theme());
        Registry<BannerPattern> registry = player.registryAccess().lookupOrThrow(Registries.BANNER_PATTERN);
        BannerPatternLayers.Builder layers = new BannerPatternLayers.Builder();
        layers.add(registry.getOrThrow(ResourceKey.create(Registries.BANNER_PATTERN, Identifier.withDefaultNamespace(theme.motif()))), theme.ink());
        if (record.layout() > 0) {
            layers.add(registry.getOrThrow(ResourceKey.create(Registries.BANNER_PATTERN,
                    Identifier.withDefaultNamespace(record.layout() == 1 ? "border" : "gradient"))), theme.ink());
        }
        ItemStack result = new ItemStack(HeraldryCatalog.item(theme.field().getName() + "_banner"));
        result.set(DataComponents.BANNER_PATTERNS, layers.build());
        return result;
    }

    private static CompoundTag data(ArtState.Record record) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("theme", record.theme());
        tag.putInt("frame", record.frame());
        tag.putInt("composition", record.composition());
        tag.putInt("layout", record.layout());
        return tag;
    }

    private static ItemStack sceneBook(ServerPlayer player, ArtState.Record record) {
        ItemStack book = LibraryDocuments.book(LibraryDocuments.plain(player, ArtCatalog.text("scene_title", ArtCatalog.theme(record.theme()))),
                player.getName().getString(), LibraryDocuments.pages(LibraryDocuments.plain(player, ArtCatalog.text("scene_page",
                        ArtCatalog.theme(record.theme()), ArtCatalog.frame(record.frame()),
                        ArtCatalog.text("composition." + record.composition()), ArtCatalog.text("layout." + record.layout())))), 0);
        CustomData.update(DataComponents.CUSTOM_DATA, book, tag -> tag.put(DATA, data(record)));
        return book;
    }

    /**
     * Returns the item to hand over: empty for a restoration, which changes a painting in the
     * world, and for every refusal. Payment comes after the checks, so a refusal costs nothing.
     */
    public static ItemStack create(ServerPlayer player, BlockPos table, int kind) {
        if (!workshop(player, table) || kind < 0 || kind > 2) return ItemStack.EMPTY;
        ArtState.Record record = record(player);
        if (!record.knows(record.theme())) {
            say(player, "locked_theme", ArtCatalog.theme(record.theme()), ArtCatalog.text("source." + ArtCatalog.THEMES.get(record.theme()).id()));
            return ItemStack.EMPTY;
        }
        if (kind == 0) {
            if (restore(player, table, record)) work(player, kind, record);
            return ItemStack.EMPTY;
        }
        ItemStack result = kind == 1 ? textile(player) : sceneBook(player, record);
        if (kind == 1) CustomData.update(DataComponents.CUSTOM_DATA, result, tag -> tag.put(DATA, data(record)));
        if (!payBlank(player, cost(record, kind))) return ItemStack.EMPTY;
        work(player, kind, record);
        say(player, kind == 1 ? "woven" : "written", ArtCatalog.theme(record.theme()));
        return result;
    }

    /**
     * Evidence counts once per kind, theme and composition; repeating a work gives no further
     * artistry progress.
     */
    private static void work(ServerPlayer player, int kind, ArtState.Record record) {
        ProfessionEvidence.event(player, Profession.ARTISTRY, "art_work:" + kind + ":" + record.theme() + ":" + record.composition(), 6, 1);
    }

    /**
     * Restores the nearest visible, permitted painting within RADIUS of the table. The canvas keeps
     * its size, so only a painting as wide and tall as the chosen composition qualifies; the
     * replacement then fits where the old one hung. The old painting is removed only after payment.
     */
    private static boolean restore(ServerPlayer player, BlockPos table, ArtState.Record record) {
        ServerLevel level = player.level();
        Holder.Reference<PaintingVariant> variant = variant(player, record.theme(), record.composition()).orElse(null);
        if (variant == null) {
            say(player, "no_painting");
            return false;
        }
        Vec3 centre = Vec3.atCenterOf(table);
        Painting old = level.getEntitiesOfClass(Painting.class, new AABB(table).inflate(RADIUS),
                        e -> e.isAlive() && PotteryService.allowed(player, e.getPos()) && player.hasLineOfSight(e))
                .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(centre))).orElse(null);
        if (old == null) {
            say(player, "no_painting");
            return false;
        }
        if (old.getVariant().value().width() != variant.value().width() || old.getVariant().value().height() != variant.value().height()) {
            say(player, "size", variant.value().width(), variant.value().height());
            return false;
        }
        String tag = PAINTING_TAG + record.theme() + ":" + record.frame() + ":" + record.composition();
        if (old.entityTags().contains(tag) && old.getVariant().is(variant.key())) {
            say(player, "same");
            return false;
        }
        if (!payBlank(player, cost(record, 0))) return false;
        Painting restored = new Painting(level, old.getPos(), old.getDirection(), variant);
        // Older design tags go with the old painting; the other tags are carried over.
        for (String kept : old.entityTags()) if (!kept.startsWith(PAINTING_TAG)) restored.addTag(kept);
        restored.addTag(tag);
        old.discard();
        if (!level.addFreshEntity(restored)) {
            // The same canvas size fitted a moment ago, so this only happens when the level refuses
            // entities; the old painting is rebuilt so nothing is lost.
            Painting back = new Painting(level, old.getPos(), old.getDirection(), old.getVariant());
            old.entityTags().forEach(back::addTag);
            level.addFreshEntity(back);
            return false;
        }
        say(player, "restored", ArtCatalog.theme(record.theme()), ArtCatalog.frame(record.frame()));
        return true;
    }

    /**
     * Theme, frame and composition of a restored painting, or null when it carries no valid design
     * tag or its variant no longer matches the tagged composition.
     */
    public static int[] design(Painting painting) {
        for (String tag : painting.entityTags()) {
            if (!tag.startsWith(PAINTING_TAG)) continue;
            String[] parts = tag.substring(PAINTING_TAG.length()).split(":");
            if (parts.length != 3) return null;
            int theme, frame, composition;
            try {
                theme = Integer.parseInt(parts[0]);
                frame = Integer.parseInt(parts[1]);
                composition = Integer.parseInt(parts[2]);
            } catch (NumberFormatException e) {
                return null;
            }
            if (theme < 0 || theme >= ArtCatalog.THEMES.size() || frame < 0 || frame >= ArtCatalog.FRAMES.size()
                    || composition < 0 || composition > 2) return null;
            String path = painting.getVariant().unwrapKey().map(k -> k.identifier().getPath()).orElse("");
            return path.equals(ArtCatalog.painting(theme, composition)) ? new int[] {theme, frame, composition} : null;
        }
        return null;
    }

    /**
     * Theme, frame, composition and layout of a scene book, or null for any other item, including a
     * written book without art data or with values out of range.
     */
    public static int[] scene(ItemStack book) {
        if (book.isEmpty() || !book.is(Items.WRITTEN_BOOK)) return null;
        CompoundTag tag = book.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(DATA).orElse(null);
        if (tag == null) return null;
        int theme = tag.getIntOr("theme", -1), frame = tag.getIntOr("frame", -1);
        int composition = tag.getIntOr("composition", -1), layout = tag.getIntOr("layout", -1);
        if (theme < 0 || theme >= ArtCatalog.THEMES.size() || frame < 0 || frame >= ArtCatalog.FRAMES.size()
                || composition < 0 || composition > 2 || layout < 0 || layout > 2) return null;
        return new int[] {theme, frame, composition, layout};
    }

    /**
     * A blank item carries no component changes at all: no name, lore, custom data, enchantment
     * or written content. Empty stacks are never blank.
     */
    public static boolean blank(ItemStack stack) {
        return !stack.isEmpty() && stack.getComponentsPatch().isEmpty();
    }

    /**
     * Takes every cost from blank stacks only, so named, written or otherwise marked items are
     * never used up. All costs are checked before anything is removed, and the first shortfall is
     * named with its full required amount.
     */
    public static boolean payBlank(ServerPlayer player, Map<Item, Integer> cost) {
        if (!player.isAlive() || player.isSpectator()) return false;
        Inventory inventory = player.getInventory();
        for (Map.Entry<Item, Integer> entry : cost.entrySet()) {
            int found = 0;
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (stack.is(entry.getKey()) && blank(stack)) found += stack.getCount();
            }
            if (found < entry.getValue()) {
                say(player, "need_blank", entry.getValue(), entry.getKey().getDefaultInstance().getHoverName());
                return false;
            }
        }
        for (Map.Entry<Item, Integer> entry : cost.entrySet()) {
            int remaining = entry.getValue();
            for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (stack.is(entry.getKey()) && blank(stack)) {
                    int taken = Math.min(remaining, stack.getCount());
                    stack.shrink(taken);
                    remaining -= taken;
                }
            }
        }
        inventory.setChanged();
        return true;
    }

    /**
     * Returns null for offhand use and for anything other than a painting used on a cartography
     * table.
     */
    public static InteractionResult use(ServerPlayer player, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || !stack.is(Items.PAINTING)) return null;
        BlockPos table = hit.getBlockPos();
        if (!player.level().getBlockState(table).is(Blocks.CARTOGRAPHY_TABLE)) return null;
        if (!workshop(player, table)) return InteractionResult.FAIL;
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new ArtMenu(id, inventory, player, table), ArtCatalog.text("workshop")));
        return InteractionResult.SUCCESS;
    }

    private ArtService() {}
}
