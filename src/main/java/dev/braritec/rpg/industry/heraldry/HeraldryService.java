/*
 * Runs a heraldry workshop at a loom, with per-player progress kept in the server-wide
 * HeraldryState. Designs are discovered by registering items that HeraldryCatalog maps to a design
 * index, at a loom or a cartography table. A registration is marked as an expedition when the
 * table stands inside one of the design's listed structures. A player then selects a design,
 * material and variant. apply, clear and folio all follow the same order: check the loom, read the
 * record, build the new stack, have paidInventory take the cost from a staged inventory list, then
 * commit that list. use is the block-interaction entry point, and journal renders the whole record
 * as text.
 */
package dev.braritec.rpg.industry.heraldry;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.archaeology.FossilService;
import dev.braritec.rpg.industry.archaeology.PotteryService;
import dev.braritec.rpg.industry.archaeology.PotteryState;
import dev.braritec.rpg.industry.draconic.DraconicStudy;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionConfig;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionMasteryData;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.phys.BlockHitResult;

public final class HeraldryService
{
    /**
     * Key of the compound inside the item's custom data that holds design, material, variant and
     * old_base; apply writes it, stamp reads it and clear removes it.
     */
    private static final String STAMP = "forest_heraldry";

    /**
     * One HeraldryState serves the whole server, and records inside it are keyed by player UUID.
     */
    public static HeraldryState state(ServerPlayer player)
    {
        return HeraldryState.get(player.level().getServer());
    }

    public static HeraldryState.Record record(ServerPlayer player)
    {
        return state(player).record(player.getUUID());
    }

    /**
     * Permission to use a table is delegated to the pottery rules, with the added condition that
     * the player is alive.
     */
    public static boolean allowed(ServerPlayer player, BlockPos table)
    {
        return player.isAlive() && PotteryService.allowed(player, table);
    }

    /**
     * Every workshop action except cartography registration goes through this check, so a table
     * that is no longer a loom rejects them all.
     */
    public static boolean loom(ServerPlayer player, BlockPos table)
    {
        return allowed(player, table) && player.level().getBlockState(table).is(Blocks.LOOM);
    }

    private static void say(ServerPlayer player, String key, Object... values)
    {
        player.sendSystemMessage(HeraldryCatalog.text(key, values));
    }

    public static boolean expedition(ServerPlayer player, BlockPos position, int index)
    {
        // The index bounds are checked first so DESIGNS.get cannot go out of range, and the
        // structure lookup runs only when the chunk is loaded. Site ids are bare names resolved in
        // the default namespace, and the result is true only if the position lies in a piece of
        // one of those structures.
        return index >= 0 && index < 18 && player.level().hasChunkAt(position)
            && player.level().structureManager().getStructureWithPieceAt(position, start -> HeraldryCatalog.DESIGNS.get(index).sites().stream()
                .anyMatch(id -> start.is(ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace(id))))
            ).isValid();
    }

    public static boolean register(ServerPlayer player, BlockPos table, ItemStack stack)
    {
        if(!allowed(player, table)) return false;

        // Items with no design give -1 and are ignored, which is why scan can pass every slot in
        // unchecked.
        int design = HeraldryCatalog.design(stack);
        if(design < 0) return false;

        // The site stores the dimension id and the position packed into a long; location later
        // turns these back into readable text.
        HeraldryState.Site registered = new HeraldryState.Site(player.level().dimension().identifier().toString(), table.asLong());
        boolean field = expedition(player, table, design);
        boolean changed = state(player).discover(player.getUUID(), design, registered, field);
        // The message is sent only when discover reports a change, so registering an already known
        // item again stays silent.
        if(changed) say(player, field ? "field_registered" : "registered", HeraldryCatalog.pattern(design));
        return changed;
    }

    public static void scan(ServerPlayer player, BlockPos table)
    {
        if(!loom(player, table)) return;
        // Walks the whole container and then the four worn armor slots; register filters out
        // anything without a design.
        for(int i = 0; i < player.getInventory().getContainerSize(); i++)
            register(player, table, player.getInventory().getItem(i));

        for(EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET))
            register(player, table, player.getItemBySlot(slot));
    }

    public static boolean heritage(ServerPlayer player, int index)
    {
        // Culture numbers below 5 defer to pottery completion for the same number. Culture 8 also
        // passes once the draconic study has exactly 7 observations. Any other culture needs every
        // design sharing that culture to be discovered, so if three designs carry culture 6, all
        // three must have a discovery.
        int culture = HeraldryCatalog.DESIGNS.get(index).culture();
        if(culture < 5) return PotteryState.get(player.level().getServer()).complete(player.getUUID(), culture);
        if(culture == 8 && DraconicStudy.state(player).entry(player.getUUID()).observations() == 7)
            return true;
        return HeraldryCatalog.DESIGNS.stream().filter(d -> d.culture() == culture)
            .allMatch(d -> record(player).discovery(HeraldryCatalog.DESIGNS.indexOf(d)).isPresent());
    }

    public static boolean unlocked(ServerPlayer player, int index, int variant)
    {
        if(index < 0 || index >= 18 || variant < 0 || variant > 2) return false;
        Optional<HeraldryState.Discovery> discovery = record(player).discovery(index);
        // Variant 0 needs only a discovery, variant 1 also needs an expedition site, and variant 2
        // needs the expedition and heritage. For example, a discovery with an expedition asking
        // for variant 2 fails while heritage is false.
        return discovery.isPresent() && (variant == 0 || discovery.get().expedition().isPresent() && (variant == 1 || heritage(player, index)));
    }

    public static boolean choose(ServerPlayer player, int index, int material, int variant)
    {
        // Only ranges and discovery are checked, not unlocked, so a locked variant can be
        // selected; apply then refuses it with the locked message.
        if(index < 0 || index >= 18 || material < 0 || material >= HeraldryCatalog.MATERIALS.size() || variant < 0 || variant > 2
            || record(player).discovery(index).isEmpty()) return false;
        // Record.choose produces the record to store, and update writes it back under the player's
        // UUID.
        state(player).update(player.getUUID(), record(player).choose(index, material, variant));
        return true;
    }

    public static boolean followArmor(ServerPlayer player, BlockPos table)
    {
        if(!loom(player, table)) return false;
        ItemStack item = HeraldryCatalog.reference(player);
        if(item.isEmpty())
        {
            say(player, "wear_armor");
            return false;
        }

        // Design and material both come from the reference item's trim; either one being unknown
        // to the catalog gives -1 and ends the call.
        ArmorTrim trim = item.get(DataComponents.TRIM);
        int design = HeraldryCatalog.design(trim);
        int material = HeraldryCatalog.material(trim);
        if(design < 0 || material < 0)
        {
            say(player, "unsupported");
            return false;
        }

        register(player, table, item);
        // The current variant is kept, and only the design and material follow the armor.
        choose(player, design, material, record(player).variant());
        say(player, "followed", HeraldryCatalog.pattern(design), HeraldryCatalog.material(material));
        return true;
    }

    public static ItemStack preview(ServerPlayer player, int index, int material, int variant)
    {
        // Always builds a fresh white banner, so the preview shows the catalog layers without the
        // colours of any held item.
        ItemStack item = new ItemStack(HeraldryCatalog.item("white_banner"));
        item.set(DataComponents.BANNER_PATTERNS, HeraldryCatalog.layers(player, index, material, variant));
        return item;
    }

    public static ItemStack armorPreview(ServerPlayer player, int index, int material)
    {
        // Uses a copy of the reference armor so the worn item is never changed, or an iron
        // chestplate when nothing is worn. index and material must be in range, and getOrThrow
        // throws if either id is missing from the registry.
        ItemStack result = HeraldryCatalog.reference(player).isEmpty() ? new ItemStack(Items.IRON_CHESTPLATE)
            : HeraldryCatalog.reference(player).copy();
        result.set(DataComponents.TRIM, new ArmorTrim(
            player.registryAccess().lookupOrThrow(Registries.TRIM_MATERIAL).getOrThrow(ResourceKey.create(Registries.TRIM_MATERIAL, Identifier.withDefaultNamespace(HeraldryCatalog.MATERIALS.get(material)))),
            player.registryAccess().lookupOrThrow(Registries.TRIM_PATTERN).getOrThrow(ResourceKey.create(Registries.TRIM_PATTERN, Identifier.withDefaultNamespace(HeraldryCatalog.DESIGNS.get(index).id())))
        ));
        return result;
    }

    private static CompoundTag stamp(ItemStack stack)
    {
        // Returns null when the stack has no stamp. copyTag means changes to the returned tag do
        // not reach the stack.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(STAMP).orElse(null);
    }

    public static boolean ownDesign(ServerPlayer player, ItemStack stack)
    {
        CompoundTag tag = stamp(stack);
        if(tag == null) return false;

        int design = tag.getIntOr("design", -1);
        int material = tag.getIntOr("material", -1);
        int variant = tag.getIntOr("variant", -1);
        // The bounds 18, 11 and 3 match the design, material and variant ranges used elsewhere.
        // The stamp counts as this player's own only if its layers still equal what the catalog
        // builds for this player now. Non-banner targets must also carry the design's field colour
        // as their base, while banners keep their own base.
        return design >= 0 && design < 18 && material >= 0 && material < 11 && variant >= 0 && variant < 3
            && HeraldryCatalog.layers(player, design, material, variant).equals(stack.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY))
            && (stack.getItem() instanceof BannerItem || stack.get(DataComponents.BASE_COLOR) == HeraldryCatalog.field(design, material));
    }

    public static Map<Item, Integer> cost(int index, int material)
    {
        // LinkedHashMap keeps the order paper, field dye, accent dye for the journal's cost lines
        // and for the order in which items are taken.
        LinkedHashMap<Item, Integer> result = new LinkedHashMap<>();
        result.put(Items.PAPER, 1);
        // merge sums duplicates, so when the field and accent map to the same dye the cost is one
        // paper and two of that dye.
        result.merge(HeraldryCatalog.dye(HeraldryCatalog.field(index, material)), 1, Integer::sum);
        result.merge(HeraldryCatalog.dye(HeraldryCatalog.accent(material)), 1, Integer::sum);
        return result;
    }

    private static List<ItemStack> paidInventory(ServerPlayer player, Map<Item, Integer> paid)
    {
        // Returns null without taking anything if work is not ready, a non-creative player is
        // invalid, the player is on a tutorial loan, dead, spectating, account-blocked or
        // journal-locked, or is holding an item on the cursor in either menu.
        if(!ProfessionWork.ready() || !player.isCreative() && ProfessionWork.invalid(player) || TutorialService.borrowed(player) || !player.isAlive()
            || player.isSpectator() || AccountRuntime.blocked(player) || EconomyJournal.locked(player) || !player.containerMenu.getCarried().isEmpty()
            || !player.inventoryMenu.getCarried().isEmpty()) return null;

        // Costs are taken from this list rather than from the live inventory; callers write the
        // list back through a commit.
        List<ItemStack> next = ProfessionTransaction.inventory(player);
        for(Map.Entry<Item, Integer> cost : paid.entrySet())
            if(!ProfessionTransaction.take(player, next, cost.getKey(), cost.getValue()))
            {
                // Stops at the first item that cannot be paid and names it with its full required
                // amount.
                say(player, "need", cost.getValue(), cost.getKey().getDefaultInstance().getHoverName());
                return null;
            }
        return next;
    }

    private static void commit(ServerPlayer player, List<ItemStack> next)
    {
        // Commits the inventory with unchanged mastery data and a copy of the activity tag, so no
        // profession progress is granted; clear and folio use this.
        ProfessionTransaction.commit(player, next, ProfessionWork.data(player), ProfessionWork.activity(player).copy());
    }

    private static void commitWork(ServerPlayer player, List<ItemStack> next, String seed)
    {
        ProfessionMasteryData data = ProfessionWork.data(player);
        ProfessionMasteryData updated = data;
        CompoundTag activity = ProfessionWork.activity(player).copy();
        Profession profession = Profession.TAILORING;
        // Evidence counts only the first time a given seed appears in the activity tag, so
        // repeating the same design, material and variant combination gives no further tailoring
        // progress.
        if(!ProfessionWork.invalid(player) && ProfessionEvidence.first(activity, profession, "heraldic_work:" + seed))
        {
            updated = ProfessionEvidence.stage(player, profession, "heraldic_work", 12, 1, activity);
            if(!ProfessionWork.safe(player))
                updated = updated.deferSelection(data, ProfessionConfig.get(player.level().getServer()).slots());
        }

        ProfessionTransaction.commit(player, next, updated, activity);
        // Reports the old and new data together with the profession after the inventory is
        // committed.
        ProfessionWork.committed(player, data, updated, profession);
    }

    public static boolean apply(ServerPlayer player, BlockPos table)
    {
        if(!loom(player, table)) return false;
        // Slot 40 is the offhand in the player inventory; both the lock check and the final write
        // use that index.
        if(!LivingTools.inventoryAccess(player, 40))
        {
            say(player, "form_target_locked");
            return false;
        }

        HeraldryState.Record record = record(player);
        int design = record.selected();
        int material = record.material();
        int variant = record.variant();
        if(!unlocked(player, design, variant))
        {
            say(player, "locked");
            return false;
        }

        ItemStack old = player.getOffhandItem();
        // The count must be exactly one, so a stack of banners is never stamped or split.
        if(!HeraldryCatalog.target(old) || old.getCount() != 1)
        {
            say(player, "target");
            return false;
        }

        boolean ourOld = ownDesign(player, old);
        BannerPatternLayers oldPatterns = old.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);
        // Refuses to overwrite patterns or a stamp that did not come from this player's current
        // design, so other artwork is never replaced.
        if(!oldPatterns.layers().isEmpty() && !ourOld || stamp(old) != null && !ourOld)
        {
            say(player, "preserve_art");
            return false;
        }

        BannerPatternLayers layers = HeraldryCatalog.layers(player, design, material, variant);
        // A reapply that would give the same layers, material and design is rejected before any
        // payment is taken.
        if(ourOld && layers.equals(old.get(DataComponents.BANNER_PATTERNS))
            && stamp(old).getIntOr("material", -1) == material
            && stamp(old).getIntOr("design", -1) == design)
        {
            say(player, "same");
            return false;
        }

        ItemStack result = old.copy();
        CompoundTag tag = new CompoundTag();
        tag.putInt("design", design);
        tag.putInt("material", material);
        tag.putInt("variant", variant);
        // On a reapply over the player's own design, the base recorded the first time is carried
        // forward. Otherwise the item's current base colour id is stored, or -1 if it has none.
        // This lets clear restore the original base after any number of reapplies.
        tag.putInt("old_base", ourOld ? stamp(old).getIntOr("old_base", -1)
            : Optional.ofNullable(old.get(DataComponents.BASE_COLOR)).map(DyeColor::getId).orElse(-1));
        CustomData.update(DataComponents.CUSTOM_DATA, result, data -> data.put(STAMP, tag));
        result.set(DataComponents.BANNER_PATTERNS, layers);
        // Banners keep their own base colour; any other target gets the field colour, which is the
        // condition ownDesign checks.
        if(!(old.getItem() instanceof BannerItem)) result.set(DataComponents.BASE_COLOR, HeraldryCatalog.field(design, material));

        // Payment is attempted only after the result is built, so a failure leaves the inventory
        // and the offhand untouched.
        List<ItemStack> next = paidInventory(player, cost(design, material));
        if(next == null) return false;
        next.set(40, result);
        // The seed joins the three choices, for example design 3, material 2, variant 1 gives
        // "3:2:1".
        commitWork(player, next, design + ":" + material + ":" + variant);
        say(player, "applied", HeraldryCatalog.pattern(design), HeraldryCatalog.culture(HeraldryCatalog.DESIGNS.get(design).culture()));
        return true;
    }

    public static boolean clear(ServerPlayer player, BlockPos table)
    {
        if(!loom(player, table)) return false;
        if(!LivingTools.inventoryAccess(player, 40))
        {
            say(player, "form_target_locked");
            return false;
        }

        ItemStack old = player.getOffhandItem();
        // Only stacks that ownDesign accepts can be cleared, so foreign patterns are never
        // stripped.
        if(!HeraldryCatalog.target(old) || old.getCount() != 1 || !ownDesign(player, old))
        {
            say(player, "preserve_art");
            return false;
        }

        List<ItemStack> next = paidInventory(player, Map.of(Items.PAPER, 1));
        if(next == null) return false;
        ItemStack result = old.copy();
        int base = stamp(result).getIntOr("old_base", -1);
        result.set(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);
        // A stored base of -1 means the item had no base colour before, so the component is
        // removed instead of set.
        if(base < 0) result.remove(DataComponents.BASE_COLOR);
        else result.set(DataComponents.BASE_COLOR, DyeColor.byId(base));
        CustomData.update(DataComponents.CUSTOM_DATA, result, data -> data.remove(STAMP));
        // When the stamp was the only custom data, the component is dropped entirely, so the item
        // ends up without a leftover empty custom-data component.
        if(result.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).isEmpty())
            result.remove(DataComponents.CUSTOM_DATA);
        next.set(40, result);
        commit(player, next);
        say(player, "cleared");
        return true;
    }

    public static Component location(HeraldryState.Site site)
    {
        return HeraldryCatalog.text("location", FossilService.dimension(site.dimension()), FossilService.coordinates(site.position()));
    }

    public static Component traditionGoal(int index)
    {
        // Picks the same three branches as heritage: pottery below 5, the end goal for culture 8,
        // and the family goal for the rest.
        int culture = HeraldryCatalog.DESIGNS.get(index).culture();
        if(culture < 5)
            return HeraldryCatalog.text("pottery_goal", HeraldryCatalog.culture(culture));
        return HeraldryCatalog.text(culture == 8 ? "end_goal" : "family_goal", HeraldryCatalog.culture(culture));
    }

    public static boolean folio(ServerPlayer player, BlockPos table)
    {
        if(!loom(player, table)) return false;

        HeraldryState.Record record = record(player);
        Optional<HeraldryState.Discovery> active = record.discovery(record.selected());
        // No book is charged unless the selected design has been discovered; a selection of -1
        // gives no discovery here.
        if(active.isEmpty()) return false;

        List<ItemStack> next = paidInventory(player, Map.of(Items.BOOK, 1));
        if(next == null) return false;
        HeraldryState.Discovery discovery = active.get();
        // Builds six pages in a fixed order: intro, design, palette, registration site, expedition
        // site or its absence, then the armor note.
        List<Component> pages = List.of(
            HeraldryCatalog.text("folio_intro"),
            HeraldryCatalog.text("folio_design", HeraldryCatalog.pattern(record.selected()), HeraldryCatalog.culture(HeraldryCatalog.DESIGNS.get(record.selected()).culture())),
            HeraldryCatalog.text("folio_palette", HeraldryCatalog.material(record.material()), HeraldryCatalog.text("variant." + record.variant())),
            HeraldryCatalog.text("folio_registration", location(discovery.registered())),
            discovery.expedition().map(site -> (Component)HeraldryCatalog.text("folio_expedition", location(site))).orElseGet(() -> HeraldryCatalog.text("no_expedition")),
            HeraldryCatalog.text("folio_armor")
        );

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        // The title and pages are flattened to plain text for this player, and the player's name
        // is written in as the author.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough(LibraryDocuments.plain(player, HeraldryCatalog.text("folio_title"))),
            player.getName().getString(), 0, pages.stream().map(page -> Filterable.passThrough(Component.literal(LibraryDocuments.plain(player, page)))).toList(), true));
        // If the book cannot be placed, the call returns before commit, so the staged book payment
        // is never applied.
        if(!ProfessionTransaction.give(player, next, book))
        {
            say(player, "inventory_full");
            return false;
        }
        commit(player, next);
        return true;
    }

    public static InteractionResult use(ServerPlayer player, ItemStack stack, InteractionHand hand, BlockHitResult hit)
    {
        // Returns null, not an InteractionResult, for offhand use and for any block or item this
        // method does not handle.
        if(hand != InteractionHand.MAIN_HAND) return null;
        BlockPos position = hit.getBlockPos();
        // A loom used with an item that ExcavationService.book accepts scans the player's items
        // first and then opens either the bridged forms or the container menu.
        if(player.level().getBlockState(position).is(Blocks.LOOM) && ExcavationService.book(stack))
        {
            if(!loom(player, position)) return InteractionResult.FAIL;
            scan(player, position);
            if(FunctionMenus.bridged(player)) HeraldryForms.open(player, position);
            else player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new HeraldryMenu(id, inventory, player, position), HeraldryCatalog.text("workshop")));
            return InteractionResult.SUCCESS;
        }

        // A cartography table with a design item registers it and then reports whether the spot
        // counts as an expedition site for that design.
        if(player.level().getBlockState(position).is(Blocks.CARTOGRAPHY_TABLE) && HeraldryCatalog.design(stack) >= 0)
        {
            if(!allowed(player, position)) return InteractionResult.FAIL;
            register(player, position, stack);
            say(player, expedition(player, position, HeraldryCatalog.design(stack)) ? "study_complete" : "study_need",
                HeraldryCatalog.text("source." + HeraldryCatalog.DESIGNS.get(HeraldryCatalog.design(stack)).id()));
            return InteractionResult.SUCCESS;
        }
        return null;
    }

    public static Component journal(ServerPlayer player)
    {
        HeraldryState.Record record = record(player);
        // Fixed help sections come first, then progress as the number of found designs out of 18.
        MutableComponent value = HeraldryCatalog.text("intro").append("\n\n").append(HeraldryCatalog.text("controls"))
            .append("\n\n").append(HeraldryCatalog.text("armor_help")).append("\n\n")
            .append(HeraldryCatalog.text("progress", record.found().size(), 18));
        if(record.selected() >= 0)
        {
            int design = record.selected();
            value.append("\n\n").append(HeraldryCatalog.text("selection", HeraldryCatalog.pattern(design),
                HeraldryCatalog.culture(HeraldryCatalog.DESIGNS.get(design).culture()), HeraldryCatalog.material(record.material()), HeraldryCatalog.text("variant." + record.variant())));
            value.append("\n").append(HeraldryCatalog.text(unlocked(player, design, record.variant()) ? "ready" : "locked"));
            int matching = 0;
            // Counts the worn armor pieces whose trim matches both the selected design and the
            // selected material, shown out of 4.
            for(EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET))
            {
                ArmorTrim trim = player.getItemBySlot(slot).get(DataComponents.TRIM);
                if(trim != null && HeraldryCatalog.design(trim) == design && HeraldryCatalog.material(trim) == record.material()) matching++;
            }
            value.append("\n").append(HeraldryCatalog.text("matching", matching, 4)).append("\n").append(traditionGoal(design));
            for(Map.Entry<Item, Integer> paid : cost(design, record.material()).entrySet())
                value.append("\n").append(HeraldryCatalog.text("cost", paid.getValue(), paid.getKey().getDefaultInstance().getHoverName()));
        }

        // Lists all 18 designs, each with its registration and expedition sites when discovered,
        // or the missing text otherwise, followed by its source hint.
        for(int index = 0; index < 18; index++)
        {
            value.append("\n\n").append(HeraldryCatalog.pattern(index)).append(" · ").append(HeraldryCatalog.culture(HeraldryCatalog.DESIGNS.get(index).culture())).append("\n");
            Optional<HeraldryState.Discovery> discovery = record.discovery(index);
            if(discovery.isEmpty())
                value.append(HeraldryCatalog.text("missing"));
            else
            {
                value.append(HeraldryCatalog.text("registered_at", location(discovery.get().registered()))).append("\n");
                value.append(discovery.get().expedition().map(site -> (Component)HeraldryCatalog.text("studied_at", location(site)))
                    .orElseGet(() -> HeraldryCatalog.text("no_expedition")));
            }
            value.append("\n").append(HeraldryCatalog.text("source." + HeraldryCatalog.DESIGNS.get(index).id()));
        }
        return value;
    }

    private HeraldryService()
    {
    }
}
