// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerProfession: a villager profession: its name, job sites, items, sound and trade sets; the vanilla ones are registered, each with the job site of its name.
package net.minecraft.world.entity.npc.villager;

import com.google.common.collect.ImmutableSet;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.level.block.Block;

public record VillagerProfession(Component name, Predicate<Holder<PoiType>> heldJobSite, Predicate<Holder<PoiType>> acquirableJobSite, ImmutableSet<Item> requestedItems,
                                 ImmutableSet<Block> secondaryPoi, SoundEvent workSound, Int2ObjectMap<ResourceKey<TradeSet>> tradeSetsByLevel) {
    public static final ResourceKey<VillagerProfession> NONE = register("none", PoiType.NONE, holder -> holder.is(net.minecraft.tags.PoiTypeTags.ACQUIRABLE_JOB_SITE));
    public static final ResourceKey<VillagerProfession> ARMORER = register("armorer");
    public static final ResourceKey<VillagerProfession> BUTCHER = register("butcher");
    public static final ResourceKey<VillagerProfession> CARTOGRAPHER = register("cartographer");
    public static final ResourceKey<VillagerProfession> CLERIC = register("cleric");
    public static final ResourceKey<VillagerProfession> FARMER = register("farmer");
    public static final ResourceKey<VillagerProfession> FISHERMAN = register("fisherman");
    public static final ResourceKey<VillagerProfession> FLETCHER = register("fletcher");
    public static final ResourceKey<VillagerProfession> LEATHERWORKER = register("leatherworker");
    public static final ResourceKey<VillagerProfession> LIBRARIAN = register("librarian");
    public static final ResourceKey<VillagerProfession> MASON = register("mason");
    public static final ResourceKey<VillagerProfession> NITWIT = register("nitwit", PoiType.NONE, PoiType.NONE);
    public static final ResourceKey<VillagerProfession> SHEPHERD = register("shepherd");
    public static final ResourceKey<VillagerProfession> TOOLSMITH = register("toolsmith");
    public static final ResourceKey<VillagerProfession> WEAPONSMITH = register("weaponsmith");

    /** A profession whose job site is the point of interest of the same name (the armorer's blast furnace). */
    private static ResourceKey<VillagerProfession> register(String id) {
        ResourceKey<PoiType> site = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace(id));
        return register(id, holder -> holder.is(site), holder -> holder.is(site));
    }

    private static ResourceKey<VillagerProfession> register(String id, Predicate<Holder<PoiType>> held, Predicate<Holder<PoiType>> acquirable) {
        ResourceKey<VillagerProfession> key = key(id);
        // Every profession here gets no requested items, no secondary point of interest, no work
        // sound and no trade sets, unlike Minecraft's (a farmer there asks for wheat and works
        // farmland); with no trade set at any level, Villager.updateTrades adds no offers.
        Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, key, new VillagerProfession(Component.translatable("entity.minecraft.villager." + id), held, acquirable,
                ImmutableSet.of(), ImmutableSet.of(), null, new Int2ObjectOpenHashMap<>()));
        return key;
    }

    private static ResourceKey<VillagerProfession> key(String id) {
        return ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(id));
    }
}
