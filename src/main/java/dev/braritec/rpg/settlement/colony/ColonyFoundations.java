/*
 * Creates and maintains colony towns. legacy wraps an existing civic town in a colony charter, and
 * generated turns queued bell-centred generation events into natural colonies with a depot and
 * starter goods. enroll copies a colony's residents, homes, sheep and free beds into colony and
 * civic state. receipts rebuilds a natural town's generation record and picks a quarry spot, and
 * mayBreed reads the resident count and the free_beds value that enroll last stored.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.husbandry.HusbandryData;
import dev.braritec.rpg.settlement.CivicBuildings;
import dev.braritec.rpg.settlement.CivicIdentity;
import dev.braritec.rpg.settlement.CivicResident;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.CivicSite;
import dev.braritec.rpg.settlement.CivicState;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class ColonyFoundations {
    /**
     * Owner recorded on the charter and civic site of every naturally generated colony.
     */
    public static final String COMMUNITY = "00000000-0000-0000-0000-000000000000";

    private ColonyFoundations() {
    }

    /**
     * Registers one legacy charter in the first level whose town key at the site position matches
     * the site's town; if no level matches, nothing is added.
     */
    public static void legacy(MinecraftServer server, CivicSite site, ColonyConfig cfg) {
        for (ServerLevel l : server.getAllLevels()) if (CivicRuntime.townKey(l, site.pos()).equals(site.town())) {
            ColonyCharter charter = new ColonyCharter(site.town(), l.dimension().identifier().toString(), site.pos(),
                    site.owner(), "legacy", false, cfg.radius(), "supply", List.of(), List.of(), BlockPos.ZERO,
                    List.of(), Map.of(), ColonyRuntime.now(l));
            ColonyState.get(server).add(new ColonyTown(charter));
            return;
        }
    }

    public static void generated(MinecraftServer server, ColonyConfig cfg) {
        // Handles at most four polled events per call, and requeued or discarded events count
        // toward that limit.
        for (int n = 0; n < 4; n++) {
            ColonyRuntime.Generated event = ColonyRuntime.pollGenerated();
            if (event == null) return;
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    Identifier.parse(event.dimension())));
            // Events naming an unknown dimension are dropped, not requeued.
            if (level == null) continue;
            // Requeue events whose center chunk is not loaded yet.
            if (!level.hasChunkAt(event.center())) {
                ColonyRuntime.generated(event.dimension(), event.center(), event.min(), event.max());
                continue;
            }
            // Only a bell at the recorded center founds a town; keys that already have a colony or
            // civic town, and spots that are not allowed, are discarded.
            if (!level.getBlockState(event.center()).is(Blocks.BELL)) continue;
            String key = CivicRuntime.townKey(level, event.center());
            if (ColonyState.get(server).town(key) != null || CivicState.get(server).town(key) != null
                    || !CreatureAccess.allows(level, event.center(), null)) continue;
            BlockPos depot = null;
            // The depot takes the first horizontal spot three blocks from the bell that is loaded,
            // air, allowed and standing on a sturdy top face; if there is none, the event is
            // discarded.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos candidate = event.center().relative(d, 3);
                if (level.hasChunkAt(candidate) && level.getBlockState(candidate).isAir()
                        && level.getBlockState(candidate.below()).isFaceSturdy(level, candidate.below(), Direction.UP)
                        && CreatureAccess.allows(level, candidate, null)) {
                    depot = candidate;
                    break;
                }
            }
            if (depot == null) continue;
            var block = BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("community_depot"));
            // Air here means no community_depot block is registered.
            if (block == Blocks.AIR) continue;
            level.setBlock(depot, block.defaultBlockState(), Block.UPDATE_ALL);
            if (level.getBlockEntity(depot) instanceof ColonyDepotEntity be) {
                ColonyCharter charter = new ColonyCharter(key, level.dimension().identifier().toString(), event.center(),
                        COMMUNITY, "natural", true, cfg.radius(), "supply", ColonyCharter.ACTIVITIES, List.of(depot),
                        BlockPos.ZERO, List.of(), Map.of(), ColonyRuntime.now(level));
                ColonyTown town = new ColonyTown(charter);
                town.numbers.put("faction/enrolled_new", 1L);
                if (!ColonyState.get(server).add(town)) continue;
                CivicState.get(server).addSite(new CivicSite(key, CivicSite.Kind.TOWN, event.center(), COMMUNITY));
                be.adopt(town);
                town.putAll(List.of(new ItemStack(Items.WOODEN_AXE), new ItemStack(Items.WOODEN_HOE),
                        new ItemStack(Items.WOODEN_PICKAXE), new ItemStack(Items.SHEARS),
                        new ItemStack(Items.FISHING_ROD), new ItemStack(Items.WHEAT_SEEDS, 8),
                        new ItemStack(Items.BREAD, 8), new ItemStack(Items.OAK_SAPLING, 4),
                        new ItemStack(Items.OAK_PLANKS, 4), new ItemStack(Items.CRAFTING_TABLE)));
                town.numbers.put("natural_structure_receipt", ColonyRuntime.now(level));
                // The bounds are stored as packed BlockPos longs; receipts unpacks natural_min to
                // rebuild the generation key.
                town.strings.put("natural_min", Long.toString(event.min().asLong()));
                town.strings.put("natural_max", Long.toString(event.max().asLong()));
                receipts(level, town);
                ColonyState.get(server).setDirty();
            }
        }
    }

    public static void enroll(ServerLevel l, ColonyTown town, ColonyConfig cfg) {
        receipts(l, town);
        // For up to 200 units of ColonyRuntime.now after founding, a natural town claims every
        // adult, unnamed, unleashed, keeperless sheep in range; putIfAbsent keeps claims made
        // earlier.
        if (town.charter.origin().equals("natural")
                && ColonyRuntime.now(l) - town.charter.created() <= 200L) {
            for (Sheep animal : l.getEntitiesOfClass(Sheep.class, new AABB(town.charter.center())
                    .inflate(town.charter.radius()), s -> s.isAlive() && !s.isBaby()
                    && !s.hasCustomName() && !s.isLeashed()
                    && HusbandryData.of(s).keeper == null
                    && ColonyRuntime.permitted(l, town, s.blockPosition(), false)))
                town.strings.putIfAbsent("animal/" + animal.getUUID(), "sheep");
        }
        List<Villager> people = ColonyRuntime.residents(l, town);
        CivicState state = CivicState.get(l.getServer());
        HashSet<BlockPos> used = new HashSet<>();
        for (Villager v : people) {
            ColonyCommerce.resident(v, town);
            ColonyKinship.record(v);
            CivicIdentity id = CivicRuntime.identity(v);
            // A villager from another town is moved and settled here, then its identity is read
            // again so the records below use the new origin.
            if (!id.origin().equals(town.charter.town())) {
                MasterVocations.moving(v, id.origin(), town);
                ((CivicIdentity.Holder) v).forest$civic(id.settled(town.charter.town()));
                id = CivicRuntime.identity(v);
            }
            // A home counts only if it is in this dimension and its bed head is loaded, inside the
            // charter and part of a room; it gets a HOUSE site if it lacks one and is marked as
            // used.
            BlockPos home = v.getBrain().getMemory(MemoryModuleType.HOME)
                    .filter(p -> p.dimension().equals(l.dimension())).map(GlobalPos::pos).orElse(null);
            if (home != null) {
                home = CivicBuildings.bedHead(l, home);
                if (l.hasChunkAt(home) && town.charter.contains(home)
                        && CivicBuildings.room(l, home) != null) {
                    if (state.site(town.charter.town(), home) == null)
                        state.addSite(new CivicSite(town.charter.town(), CivicSite.Kind.HOUSE, home, town.charter.owner()));
                    used.add(home);
                    state.resident(new CivicResident(v.getUUID().toString(), town.charter.town(),
                            id.fullName(), id.talent(), home, !v.isBaby(), id.role().name(), ColonyRuntime.now(l)));
                }
            }
            town.strings.put("resident/" + v.getUUID(), id.fullName());
        }
        // Free houses are HOUSE sites no resident claimed above that are loaded and still form a
        // room.
        List<BlockPos> free = state.sites(town.charter.town()).stream()
                .filter(s -> s.kind() == CivicSite.Kind.HOUSE).map(CivicSite::pos)
                .filter(p -> !used.contains(p) && l.hasChunkAt(p) && CivicBuildings.room(l, p) != null).toList();
        int index = 0;
        // Homeless adults take free houses in list order until they run out; with three free
        // houses and two homeless adults, index ends at 2 and free_beds is 1.
        for (Villager v : people) if (!v.isBaby() && v.getBrain().getMemory(MemoryModuleType.HOME).isEmpty()
                && index < free.size())
            v.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(l.dimension(), free.get(index++)));
        town.numbers.put("people", (long) people.size());
        town.numbers.put("free_beds", (long) Math.max(0, free.size() - index));
    }

    /**
     * Breeding is unrestricted when the first villager has no colony or its colony is disabled;
     * otherwise both must belong to that colony, the colony must be under the resident cap, and
     * free_beds must be above zero.
     */
    public static boolean mayBreed(Villager a, Villager b) {
        ColonyTown t = ColonyRuntime.town(a);
        return t == null || !t.charter.enabled()
                || ColonyRuntime.town(b) == t
                && ColonyRuntime.residents((ServerLevel) a.level(), t).size()
                < ColonyConfig.get(a.level().getServer()).residentsPerColony()
                && t.number("free_beds") > 0L;
    }

    /**
     * Applies only to natural towns that stored natural_min, which rebuilds the key for their
     * recorded chunks and beds.
     */
    private static void receipts(ServerLevel l, ColonyTown town) {
        if (!town.charter.origin().equals("natural") || town.string("natural_min").isEmpty()) return;
        BlockPos min = BlockPos.of(Long.parseLong(town.string("natural_min")));
        String key = ColonyRuntime.generationKey(town.charter.dimension(), min);
        for (long chunk : ColonyRuntime.generatedChunks(key)) town.numbers.put("generation_chunk/" + chunk, 1L);
        // Every recorded bed inside the charter is noted as a private room, but it gets a HOUSE
        // site only if it is loaded, still a bed and has no site yet.
        for (BlockPos bed : ColonyRuntime.generatedBeds(key)) if (town.charter.contains(bed)) {
            town.strings.put("private_room/" + bed.asLong(), Long.toString(bed.asLong()));
            if (l.hasChunkAt(bed) && l.getBlockState(bed).getBlock() instanceof BedBlock
                    && CivicState.get(l.getServer()).site(town.charter.town(), bed) == null)
                CivicState.get(l.getServer()).addSite(new CivicSite(town.charter.town(),
                        CivicSite.Kind.HOUSE, bed, town.charter.owner()));
        }
        // The quarry is chosen only once; a non-zero position stops the search.
        if (!town.charter.quarry().equals(BlockPos.ZERO)) return;
        // Works outward ring by ring from distance 20 to radius minus one in four directions, so
        // radius 48 tries up to 112 spots and a radius of 20 or less tries none.
        for (int r = 20; r < town.charter.radius(); r++) for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos q = town.charter.center().relative(d, r);
            if (!l.hasChunkAt(q)) continue;
            // One below the heightmap value, which is the topmost blocking block when leaves are
            // ignored.
            q = new BlockPos(q.getX(), l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, q.getX(), q.getZ()) - 1,
                    q.getZ());
            if (ColonyRuntime.permitted(l, town, q, true) && !ColonyRuntime.structural(town, q)) {
                town.charter = town.charter.quarry(q);
                return;
            }
        }
    }
}
