/*
 * Builds a three-tier harbor of spruce and stone as a colony town, and gives players a status page
 * and an action menu for it. blueprint computes the block map from an origin. install checks the
 * area, writes a PREPARED receipt file, places the blocks, registers the colony town, civic site
 * and depot, spawns a worker villager, then flags the town with MARK and rewrites the receipt as
 * ACTIVE. The receipt lets a repeated install resume. town finds the flagged town, which document
 * and open read to build what the player sees, and commands exposes both entry points.
 */
package dev.braritec.rpg.official.aurora;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.living.ContextActionMenu;
import dev.braritec.rpg.official.LobbyGuides;
import dev.braritec.rpg.settlement.CivicIdentity;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.CivicSite;
import dev.braritec.rpg.settlement.CivicState;
import dev.braritec.rpg.settlement.colony.ColonyBlocks;
import dev.braritec.rpg.settlement.colony.ColonyCharter;
import dev.braritec.rpg.settlement.colony.ColonyDepotEntity;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.ColonyState;
import dev.braritec.rpg.settlement.colony.ColonyStatus;
import dev.braritec.rpg.settlement.colony.ColonyTown;
import dev.braritec.rpg.settlement.colony.ColonyWork;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;

import org.slf4j.LoggerFactory;

public final class AuroraHarbor {
    /**
     * Every harbor message is a translatable component under one key prefix, with args passed
     * through as format arguments.
     */
    public static Component text(String key, Object... args) { return Component.translatable("rhythm.braritec_rpg.harbor."+key, args); }

    /**
     * MARK is a town number that install sets to 1 only as its last town change, so town ignores
     * half-built harbors. RECEIPT resolves against the world root folder.
     */
    private static final String MARK = "rhythm_harbor", RECEIPT = "forest-aurora/harbor-install-v1.json";
    /**
     * Upper bound on planned cells; blueprint throws rather than return a larger plan.
     */
    private static final int MAX_CELLS = 1_400;

    /**
     * Returns the first colony town with MARK equal to 1 whose charter dimension matches the
     * level, or null when none does.
     */
    public static ColonyTown town(ServerLevel level) {
        return ColonyState.get(level.getServer()).towns.values().stream().filter(t -> t.number(MARK) == 1L && t.charter.dimension().equals(level.dimension().identifier().toString())).findFirst().orElse(null);
    }
    /**
     * Decodes the packed long that install stores under "harbor_origin".
     */
    private static BlockPos origin(ColonyTown t) { return BlockPos.of(t.number("harbor_origin")); }
    /**
     * Six spots the plan leaves open: four at height 6 and z+27, in the top tier's back wall, and
     * two at (±4,6,25). install records each as owned spruce planks, and document counts them as
     * the delivery target of 6.
     */
    private static List<BlockPos> needs(BlockPos at) {
        ArrayList<BlockPos> out = new ArrayList<>();
        for (int x : new int[]{-2,-1,1,2}) out.add(at.offset(x,6,27));
        out.add(at.offset(-4,6,25)); out.add(at.offset(4,6,25));
        return List.copyOf(out);
    }
    /**
     * Base gate for every menu action: a living, non-spectator player not blocked by the account
     * or Aurora checks and not isolated in the class arena.
     */
    private static boolean valid(ServerPlayer p) { return p.isAlive() && !p.isSpectator() && !AccountRuntime.blocked(p) && !AuroraService.blocked(p) && !ClassArena.isolated(p); }
    /**
     * distSqr of 4,096 means within 64 blocks of the charter centre. A null town always yields
     * false, so callers may pass town's result directly.
     */
    private static boolean nearby(ServerPlayer p, ColonyTown t) { return t != null && valid(p) && p.blockPosition().distSqr(t.charter.center()) <= 4_096d && p.level().hasChunkAt(t.charter.center()) && CivicRuntime.allowed(p, t.charter.center(), false); }

    /**
     * Builds the harbor page in layers, leaving early with less detail when the world is not the
     * Aurora one, no harbor exists, or the player is not nearby.
     */
    public static Component document(ServerPlayer p) {
        MutableComponent out = Component.empty().append(text("edition"));
        if(!AuroraService.world(p.level().getServer())) return out.append("\n\n").append(text("hub_access")).append("\n\n").append(text("inspiration")).append("\n").append(text("scope"));
        ColonyTown t = town(p.level());
        if(t == null) return out.append("\n\n").append(text("not_ready"));
        // The route lists three waypoints: the origin, the depot at (0,2,15) and the top tier at
        // (0,4,24).
        BlockPos at = origin(t); Component route = text("route", at.toShortString(), at.offset(0,2,15).toShortString(), at.offset(0,4,24).toShortString());
        if(!nearby(p,t)) return out.append("\n\n").append(route).append("\n").append(text("approach")).append("\n\n").append(text("inspiration")).append("\n").append(text("scope"));
        // Each need spot lands in one of four buckets: complete (planks present), unobserved
        // (chunk unloaded or no civic permission), changed (something else is there), or still
        // awaited (air that the town owns as planks and that the player may build).
        int complete = 0, changed = 0, unobserved = 0;
        for(BlockPos pos : needs(at)) {
            if(!p.level().hasChunkAt(pos) || !CivicRuntime.allowed(p, pos, false)) { unobserved++; continue; }
            BlockState s = p.level().getBlockState(pos);
            if(s.is(Blocks.SPRUCE_PLANKS)) complete++;
            else if(s.isAir() && t.string("owned/"+pos.asLong()).equals(ColonyBlocks.encode(Blocks.SPRUCE_PLANKS.defaultBlockState())) && ColonyRuntime.permitted(p.level(), t, pos, true)) ;
            else changed++;
        }
        // The third argument is the awaited count. For example, 2 complete, 1 changed and 1
        // unobserved give 6-2-1-1 = 2, clamped at 0. The last argument is the town's spruce plank
        // stock.
        out.append("\n").append(text("need", complete, 6, Math.max(0,6-complete-changed-unobserved), t.count(Items.SPRUCE_PLANKS))).append("\n").append(text("delivery_action"));
        if(changed>0) out.append("\n").append(text("changed", changed));
        if(unobserved>0) out.append("\n").append(text("unobserved", unobserved));
        // Lists at most three live repair jobs, each with its id, phase and task text.
        for(ColonyWork w : t.live().stream().filter(x -> x.type().equals("repair")).limit(3).toList())
            out.append("\n").append(ColonyRuntime.text("job.repair")).append(" #"+w.id()+" · ").append(ColonyRuntime.text("phase."+w.phase())).append("\n").append(ColonyStatus.task(p.level(), w).document());
        return out.append("\n\n").append(route).append("\n\n").append(text("delivery")).append("\n").append(text("production")).append("\n").append(text("return")).append("\n\n").append(text("inspiration")).append("\n").append(text("scope"));
    }

    /**
     * Invalid players get no menu at all. The map and guide entries are always offered, and hub
     * entry only when AuroraService.hub holds.
     */
    public static void open(ServerPlayer p) {
        if(!valid(p)) return;
        ArrayList<ContextActionMenu.Action> actions = new ArrayList<>();
        actions.add(ContextActionMenu.Action.inspection(Items.MAP, text("title"), document(p)));
        actions.add(new ContextActionMenu.Action(Items.WRITABLE_BOOK, text("title"), text("approach"), () -> LobbyGuides.open(p,"aurora_harbor")));
        if(AuroraService.hub()) actions.add(new ContextActionMenu.Action(Items.COMPASS, text("enter"), text("hub_access"), () -> AuroraService.enter(p)));
        ColonyTown t = town(p.level());
        // Depot and council entries appear only in the Aurora world, near an existing harbor.
        if(AuroraService.world(p.level().getServer()) && nearby(p,t)) {
            // install creates the charter with a single store, the depot at (0,3,15).
            BlockPos depot = t.charter.stores().getFirst();
            // The depot entry is offered only within interaction range. Its callback repeats the
            // range and validity checks because it runs later, when the player may have moved.
            if(p.isWithinBlockInteractionRange(depot,0.0d) && p.level().getBlockEntity(depot) instanceof ColonyDepotEntity be && be.stillValid(p))
                actions.add(new ContextActionMenu.Action(Items.CHEST, text("depot"), text("delivery"), () -> { if(valid(p) && be.stillValid(p) && p.isWithinBlockInteractionRange(be.getBlockPos(),0.0d)) p.openMenu(be); }));
            // Council access is checked when the menu is built and again when clicked.
            if(ColonyRuntime.mayManage(p, t.charter.town()))
                actions.add(new ContextActionMenu.Action(Items.BELL, ColonyRuntime.text("title"), text("council"), () -> { if(ColonyRuntime.mayManage(p,t.charter.town())) ColonyRuntime.open(p,t.charter.town()); }));
        }
        // The menu stays usable only while valid still holds for the player.
        ContextActionMenu.open(p, text("title"), text("edition"), actions, () -> valid(p));
    }

    /**
     * Pure function of the origin. Later puts overwrite earlier cells, so steps further down, such
     * as stairs, replace floor blocks. The map keeps insertion order, which makes record's cell
     * array repeat exactly.
     */
    public static Map<BlockPos,BlockState> blueprint(BlockPos at) {
        LinkedHashMap<BlockPos,BlockState> cells = new LinkedHashMap<>();
        for(int tier = 0; tier < 3; tier++) {
            // Tier 0 is a 9x11 plank floor at y 0, z 0..10. Tier 1 is a 7x7 plank floor at y 2, z
            // 12..18. Tier 2 is a 9x7 stone-brick floor at y 4, z 21..27.
            int y = tier * 2, z = tier == 0 ? 0 : tier == 1 ? 12 : 21, depth = tier == 0 ? 10 : 6, half = tier == 1 ? 3 : 4;
            for(int x=-half; x<=half; x++) for(int n=0; n<=depth; n++) cells.put(at.offset(x,y,z+n), (tier == 2 ? Blocks.STONE_BRICKS : Blocks.SPRUCE_PLANKS).defaultBlockState());
            // A 4-high stripped log post stands at each of the four floor corners.
            for(int side : new int[]{-half,half}) for(int end : new int[]{z,z+depth}) for(int h=1; h<=4; h++) cells.put(at.offset(side,y+h,end), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
            if(tier > 0) {
                // Upper tiers get a slab roof at floor+4, a back wall three high between the
                // posts, and a one-high side rail.
                for(int x=-half; x<=half; x++) for(int n=0; n<=depth; n++) cells.put(at.offset(x,y+4,z+n), Blocks.SPRUCE_SLAB.defaultBlockState());
                for(int x=-half+1; x<half; x++) for(int h=1; h<=3; h++) cells.put(at.offset(x,y+h,z+depth), Blocks.SPRUCE_PLANKS.defaultBlockState());
                for(int side : new int[]{-half,half}) for(int n=z+1; n<z+depth; n++) cells.put(at.offset(side,y+1,n), Blocks.SPRUCE_PLANKS.defaultBlockState());
            } else for(int side : new int[]{-4,4}) for(int n=1; n<10; n++) if(n != 4 && n != 5) cells.put(at.offset(side,1,n), Blocks.SPRUCE_FENCE.defaultBlockState());
        }
        // Five rows of south-facing stairs, five wide, given as {z,y}: two climb from tier 0 to
        // tier 1 and three from tier 1 to tier 2.
        for(int[] step : new int[][]{{10,0},{11,1},{18,2},{19,3},{20,4}}) for(int x=-2; x<=2; x++) cells.put(at.offset(x,step[1],step[0]), Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH));
        // Clears a 3x3 opening in tier 1's back wall at z 18, above the stair placed there, so the
        // stairs to tier 2 pass through.
        for(int x=-1; x<=1; x++) for(int y=3; y<=5; y++) cells.remove(at.offset(x,y,18));
        // Two rows of stairs going down and north from the origin form the approach.
        for(int x=-1; x<=1; x++) for(int n=1; n<=2; n++) cells.put(at.offset(x,-n,-n), Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH));
        // Six lanterns, two per tier, on alternating sides.
        for(int[] lamp : new int[][]{{-3,1,2},{3,1,8},{-2,3,13},{2,3,17},{-3,5,22},{3,5,26}}) cells.put(at.offset(lamp[0],lamp[1],lamp[2]), Blocks.LANTERN.defaultBlockState());
        // The depot block is looked up by its catalog id. install later expects a
        // ColonyDepotEntity at this spot.
        cells.put(at.offset(0,3,15), BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("community_depot")).defaultBlockState());
        cells.put(at.offset(-2,5,24), Blocks.CRAFTING_TABLE.defaultBlockState()); cells.put(at.offset(2,5,24), Blocks.FURNACE.defaultBlockState());
        cells.put(at.offset(0,3,17), Blocks.BARREL.defaultBlockState());
        // Need spots are dropped here, after all placements, so nothing re-adds them.
        for(BlockPos pos : needs(at)) cells.remove(pos);
        // Connect each fence to neighbouring fences and stripped log posts.
        for(BlockPos pos : List.copyOf(cells.keySet())) if(cells.get(pos).getBlock() instanceof FenceBlock) {
            BlockState s = cells.get(pos);
            for(Direction d : Direction.Plane.HORIZONTAL) {
                BlockState n = cells.get(pos.relative(d));
                BooleanProperty prop = switch(d){case NORTH -> FenceBlock.NORTH; case SOUTH -> FenceBlock.SOUTH; case WEST -> FenceBlock.WEST; default -> FenceBlock.EAST;};
                s = s.setValue(prop, n != null && (n.getBlock() instanceof FenceBlock || n.is(Blocks.STRIPPED_SPRUCE_LOG)));
            }
            cells.put(pos,s);
        }
        if(cells.size() > MAX_CELLS) throw new IllegalStateException("Harbor cell budget");
        // Read-only view, so callers cannot change the plan they compare against.
        return Collections.unmodifiableMap(cells);
    }

    /**
     * Receipt location inside the world folder. Both install and resumeActive read and write it.
     */
    private static Path receipt(ServerLevel level) { return level.getServer().getWorldPath(LevelResource.ROOT).resolve(RECEIPT); }

    /**
     * Deterministic JSON for a given origin, owner, worker and phase. Every "before" is air
     * because install refuses a non-empty site. Receipts are matched by whole-object equality
     * against this output, so any difference in inputs or blueprint fails the match.
     */
    private static JsonObject record(ServerLevel level, BlockPos at, UUID owner, UUID worker, String phase) {
        JsonObject root = new JsonObject(); root.addProperty("schema",1); root.addProperty("phase",phase); root.addProperty("dimension",level.dimension().identifier().toString()); root.addProperty("origin",at.asLong()); root.addProperty("owner",owner.toString()); root.addProperty("worker",worker.toString());
        JsonArray cells = new JsonArray();
        for(var e : blueprint(at).entrySet()) { JsonObject o = new JsonObject(); o.addProperty("pos",e.getKey().asLong()); o.addProperty("before","minecraft:air[]"); o.addProperty("after", ColonyBlocks.encode(e.getValue())); cells.add(o); }
        root.add("cells", cells); root.add("existingEntities", new JsonArray()); root.add("existingBlockEntities", new JsonArray()); return root;
    }

    /**
     * Returns true only when the harbor is fully active, and false on any refusal or failure. Must
     * run on the server thread in the overworld, with a non-nil owner.
     */
    public static boolean install(ServerLevel level, BlockPos at, UUID owner) {
        if(!level.getServer().isSameThread() || !AuroraService.world(level.getServer()) || !level.dimension().equals(Level.OVERWORLD) || owner.equals(new UUID(0L,0L))) return false;
        Map<BlockPos,BlockState> plan = blueprint(at);
        // A plan containing air would make the placement and equality checks below meaningless, so
        // it is refused.
        if(plan.isEmpty() || plan.values().stream().anyMatch(BlockBehaviour.BlockStateBase::isAir)) return false;
        // The town key comes from the centre at (0,2,15), the same point the charter uses.
        String key = CivicRuntime.townKey(level, at.offset(0,2,15)); ColonyTown existing = town(level);
        // With a harbor already flagged, only the same origin and owner may continue, and then
        // only to promote its receipt.
        if(existing != null) return origin(existing).equals(at) && existing.charter.owner().equals(owner.toString()) && resumeActive(level,at,owner,key);
        // A colony town under this key that was not created by a harbor install blocks the site,
        // and so does a civic town with no colony record.
        ColonyTown pending = ColonyState.get(level.getServer()).town(key); if(pending != null && !pending.charter.origin().equals("harbor")) return false;
        if(pending == null && CivicState.get(level.getServer()).town(key) != null) return false;
        // The plan may not touch any other colony town's charter area in this dimension.
        for(ColonyTown other : ColonyState.get(level.getServer()).towns.values()) if(other != pending && other.charter.dimension().equals(level.dimension().identifier().toString()) && plan.keySet().stream().anyMatch(other.charter::contains)) return false;
        // The worker UUID is derived from the key, so a retried install finds the villager spawned
        // by an earlier attempt.
        UUID worker = UUID.nameUUIDFromBytes((key+"/harbor-worker").getBytes(StandardCharsets.UTF_8));
        boolean resume = false;
        try {
            Path file = receipt(level);
            if(Files.exists(file)) {
                // Symlinks and files over 1 MiB are refused before parsing.
                if(Files.isSymbolicLink(file) || Files.size(file) > 1_048_576L) return false;
                JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                // Only a receipt equal to this exact PREPARED record permits a resume. Any other
                // content, including an ACTIVE one, refuses.
                if(!saved.equals(record(level,at,owner,worker,"PREPARED"))) return false;
                resume = true;
            }
            // Scans x -5..5, y -2..9, z -2..28 around the origin, the plan plus a margin. Every
            // cell needs valid height, a loaded chunk, a spot inside the border and build
            // permission for the owner.
            for(BlockPos pos : BlockPos.betweenClosed(at.offset(-5,-2,-2), at.offset(5,9,28))) {
                if(pos.getY() < level.getMinY() || pos.getY() > level.getMaxY() || !level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos) || !ColonyRuntime.actorPermission(level,pos,owner,true)) return false;
                BlockState old = level.getBlockState(pos), desired = plan.get(pos);
                // Outside a resume every cell must be air. On resume a non-air cell must already
                // hold exactly its planned state.
                if(!old.isAir() && (!resume || desired == null || !old.equals(desired))) return false;
                // Block entities are tolerated only on resume, at a planned cell whose state
                // matches and whose container is empty.
                if(level.getBlockEntity(pos) != null && (!resume || desired == null || !old.equals(desired) || !(level.getBlockEntity(pos) instanceof Container c && c.isEmpty()))) return false;
            }
            // The box matches the scanned block range, with maxima one block further to cover
            // whole blocks. Only the harbor's own tagged worker is excluded, so any other live
            // entity aborts.
            if(!level.getEntitiesOfClass(Entity.class,new AABB(at.getX()-5,at.getY()-2,at.getZ()-2,at.getX()+6,at.getY()+10,at.getZ()+29), e -> e.isAlive() && !resumeWorker(e,worker)).isEmpty()) return false;
            // Record the prepared state before placing blocks so an interrupted install can be resumed.
            if(!resume) ArenaFiles.atomic(file, record(level,at,owner,worker,"PREPARED").toString().getBytes(StandardCharsets.UTF_8));
            // Only air cells are placed, so blocks kept from a resume are left alone. UPDATE_ALL
            // notifies neighbours and clients. A throw here keeps the PREPARED receipt for the
            // next attempt.
            for(var e : plan.entrySet()) if(level.getBlockState(e.getKey()).isAir() && !level.setBlock(e.getKey(),e.getValue(),Block.UPDATE_ALL)) throw new IllegalStateException("Harbor placement rejected; prepared receipt retained");
            // Re-reads every cell, so a block altered during placement aborts before any town
            // state is written.
            for(var e : plan.entrySet()) if(!level.getBlockState(e.getKey()).equals(e.getValue())) throw new IllegalStateException("Harbor native state differs; prepared receipt retained");
            BlockPos depotPos = at.offset(0,3,15);
            if(!(level.getBlockEntity(depotPos) instanceof ColonyDepotEntity depot)) return false;
            // New charter: harbor origin, disabled, size 16, the depot as its only store.
            ColonyCharter charter = new ColonyCharter(key, level.dimension().identifier().toString(), at.offset(0,2,15), owner.toString(), "harbor", false, 16, "conserve", List.of("building"), List.of(depotPos), BlockPos.ZERO, List.of(), Map.of(), ColonyRuntime.now(level));
            // A colony town already under the key is reused only on resume, and only if it is a
            // disabled harbor town with the same origin and owner.
            ColonyTown t = ColonyState.get(level.getServer()).town(key); if(t == null) { t = new ColonyTown(charter); t.numbers.put("harbor_origin", at.asLong()); if(!ColonyState.get(level.getServer()).add(t)) return false; } else if(!resume || !t.charter.origin().equals("harbor") || !origin(t).equals(at) || !t.charter.owner().equals(owner.toString()) || t.charter.enabled()) return false;
            // Seeds built counters and marks each need spot as owned planks, which document relies
            // on to tell awaited gaps from changed ones.
            t.numbers.put("built/workshop",1L); t.numbers.put("built/home",64L); for(BlockPos pos : needs(at)) t.strings.put("owned/"+pos.asLong(), ColonyBlocks.encode(Blocks.SPRUCE_PLANKS.defaultBlockState()));
            CivicState civic = CivicState.get(level.getServer()); if(civic.town(key) == null && !civic.addSite(new CivicSite(key, CivicSite.Kind.TOWN, charter.center(), owner.toString()))) return false;
            // The depot is bound to the town, and its own owner string is cleared.
            if(!depot.adopt(t)) return false; depot.owner=""; depot.setChanged();
            // Spawns the worker only if no entity with its UUID is loaded. It stands on the top
            // tier, is persistent, settled in the town and tagged so resumeWorker can recognise
            // it.
            if(level.getEntity(worker) == null) {
                Villager v = EntityTypes.VILLAGER.create(level, EntitySpawnReason.STRUCTURE); if(v == null) return false;
                v.setUUID(worker); v.snapTo(at.getX()+0.5d,at.getY()+5.0d,at.getZ()+23.5d,0.0f,0.0f); v.setPersistenceRequired();
                ((CivicIdentity.Holder)v).forest$civic(CivicRuntime.identity(v).settled(key)); v.entityTags().add("forest_aurora_harbor_worker"); if(!level.addFreshEntity(v)) return false;
            }
            // Enables the charter and sets MARK, then forces a full save before the receipt
            // changes.
            t.charter = t.charter.enabled(true); t.numbers.put(MARK,1L); ColonyState.get(level.getServer()).setDirty(); level.getServer().saveEverything(false,true,true);
            // ACTIVE is written only after the save, so the receipt never claims more than what
            // was saved.
            ArenaFiles.atomic(file, record(level,at,owner,worker,"ACTIVE").toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch(Exception failed) { LoggerFactory.getLogger("ForestHarbor").error("Harbor activation retained for bounded recovery; no terrain cleared", failed); return false; }
    }
    /**
     * A worker must be a villager with the derived UUID and the harbor tag.
     */
    private static boolean resumeWorker(Entity e, UUID id) { return e instanceof Villager && e.getUUID().equals(id) && e.entityTags().contains("forest_aurora_harbor_worker"); }
    // An active harbor whose receipt is still PREPARED is promoted once its blocks and worker are confirmed.
    private static boolean resumeActive(ServerLevel level, BlockPos at, UUID owner, String key) {
        // A missing or unreadable receipt throws and yields false.
        try {
            UUID worker = UUID.nameUUIDFromBytes((key+"/harbor-worker").getBytes(StandardCharsets.UTF_8));
            JsonElement saved = JsonParser.parseString(Files.readString(receipt(level)));
            // Already ACTIVE: nothing to do.
            if(saved.equals(record(level,at,owner,worker,"ACTIVE"))) return true;
            // Promotion needs a PREPARED receipt for these inputs, every planned cell loaded and
            // matching, and the worker villager present.
            if(!saved.equals(record(level,at,owner,worker,"PREPARED")) || !blueprint(at).entrySet().stream().allMatch(e -> level.hasChunkAt(e.getKey()) && level.getBlockState(e.getKey()).equals(e.getValue())) || !(level.getEntity(worker) instanceof Villager v) || !resumeWorker(v,worker)) return false;
            // Saves before rewriting the receipt, in the same order install uses.
            level.getServer().saveEverything(false,true,true);
            ArenaFiles.atomic(receipt(level), record(level,at,owner,worker,"ACTIVE").toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch(Exception invalid) { return false; }
    }

    /**
     * "puertoaurora" opens the menu for the calling player. "puertoaurora preparar <origen>
     * <responsable>" needs admin permission and runs install.
     */
    public static void commands(CommandDispatcher<CommandSourceStack> d) {
        var cmd = Commands.literal("puertoaurora").executes(c -> { open(c.getSource().getPlayerOrException()); return 1; });
        cmd.then(Commands.literal("preparar").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_ADMIN)).then(Commands.argument("origen", BlockPosArgument.blockPos()).then(Commands.argument("responsable", UuidArgument.uuid()).executes(c -> {
            // getLoadedBlockPos rejects an origin in an unloaded chunk before install is reached.
            boolean done = install(c.getSource().getLevel(), BlockPosArgument.getLoadedBlockPos(c,"origen"), UuidArgument.getUuid(c,"responsable"));
            // Reports "installed" or "preserved" and returns 1 or 0 as the command result.
            c.getSource().sendSuccess(() -> text(done ? "installed" : "preserved"), false); return done ? 1 : 0;
        }))));
        d.register(cmd);
    }
    /**
     * Static members only, so no instances are made.
     */
    private AuroraHarbor() {}
}
