/*
 * Turns a connected structure of hull blocks around a cartography-table helm into a moving vessel,
 * then puts it back as blocks when it docks. inspect flood-fills and validates the hull, launch
 * writes it to the ShipLedger before removing it from the world, and spawn builds an invisible
 * armor-stand root that carries one display entity per cell. tick moves each root from its pilot's
 * input once passage checks pass, and hit, hurt and blast wear down integrity until the ship
 * becomes a wreck. Phases are plain strings saved in the ledger, and poll picks up interrupted
 * assembly, docking and wreck recovery. The weak maps keyed by server or root entity hold all
 * shared runtime state.
 */
package dev.braritec.rpg.industry.naval;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.math.Transformation;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.fortification.FortificationStructure;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.mixin.FossilBlockDisplayAccess;
import dev.braritec.rpg.industry.mixin.FossilDisplayAccess;
import dev.braritec.rpg.industry.mixin.ShipDisplayAccess;
import dev.braritec.rpg.industry.mixin.ShipItemDisplayAccess;
import dev.braritec.rpg.industry.morph.MorphRuntime;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.industry.wounded.WoundedState;
import dev.braritec.rpg.profession.ProfessionWorldLedger;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.stream.StreamSupport;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.LoggerFactory;

/**
 * Only static members, so every piece of state lives in the maps declared below.
 */
public final class ShipService {
  private ShipService() {
  }

  /**
   * Runtime state of one spawned ship. It pairs the persisted ledger record with its root entity
   * and holds piloting values that are never written to the ledger.
   */
  public static final class Live {
    public final ShipLedger.Ship ship;
    public final ArmorStand root;
    public final ShipSails.Rig rig;
    public UUID pilot;
    /**
     * Movement per game tick along the hull heading. tick advances it every second tick and moves
     * twice this distance each time; negative values mean reversing.
     */
    public double speed;
    /**
     * Game time of the last periodic ledger save made by tick. Those saves happen at least 100
     * ticks apart.
     */
    public long checkpoint;
    /**
     * Starts 100 ticks in the past so the first hit is not stopped by the 10-tick cooldown in hit.
     */
    public long hitAt = -100L;
    /**
     * Deck revision that the current display entities were built from. tick rebuilds the visuals
     * when the ship's revision moves past it.
     */
    public long publishedDeckRevision;
    /**
     * Translation key suffix for the pilot's status line: "anchored", "sailing", "wreck", "io",
     * "denied" or a passage problem key.
     */
    public String stopped = "anchored";
    /**
     * Bounds cache used by bounds. It is valid only while the ship's position object, yaw and deck
     * revision are unchanged.
     */
    private Vec3 cachedAt;
    private float cachedYaw;
    private AABB cachedBounds;
    private long cachedDeckRevision = -1L;

    /**
     * The rig is derived once at construction, and the published revision starts at the ship's
     * current revision so the first tick does not rebuild the visuals.
     */
    Live(ShipLedger.Ship ship, ArmorStand root) {
      this.ship = ship;
      this.root = root;
      this.rig = ShipSails.rig(ship);
      this.publishedDeckRevision = ship.deckRevision();
    }
  }

  /**
   * Result of inspect. problem is an empty string when the hull can launch, otherwise a message
   * key suffix such as "size" or "water". Cells and seats are relative to the helm.
   */
  public record Inspection(List<ShipLedger.Cell> cells, List<Vec3> seats, int tier, String problem) {
    public boolean ready() {
      return this.problem.isEmpty();
    }
  }

  /**
   * Every ship message key is prefixed with "ship.braritec_rpg.", so "docked" resolves to
   * "ship.braritec_rpg.docked".
   */
  public static MutableComponent text(String key, Object... args) {
    return Component.translatable("ship.braritec_rpg." + key, args);
  }

  public static final String ROOT = "forest_player_ship";
  public static final String VISUAL = "forest_ship_visual";
  /**
   * Crew role bit flags stored as masks in the ship's crew map. For example, PASSAGE | CARGO is 5.
   */
  public static final int PASSAGE = 1;
  public static final int PILOT = 2;
  public static final int CARGO = 4;
  /**
   * Prefix of the root's custom name. The rest of the name encodes seats and footprint (see
   * seatName), which lets seats and updateBox rebuild them from the entity alone.
   */
  public static final String NAME = "forest.ship:";
  /**
   * Last status key sent to each player, so the action-bar status is resent only when the key
   * changes.
   */
  private static final Map<ServerPlayer, String> STATUS_NOTICES = new WeakHashMap<>();
  private static final Map<MinecraftServer, ShipLedger> LEDGERS = new WeakHashMap<>();
  /**
   * Root entity to live state. Entries are removed explicitly whenever a root is discarded, and
   * poll also purges removed roots.
   */
  private static final Map<ArmorStand, Live> LIVE = new WeakHashMap<>();
  /**
   * Game time of the last poll per server, so the per-player poll call does its work at most once
   * per game tick.
   */
  private static final Map<MinecraftServer, Long> POLLED = new WeakHashMap<>();
  /**
   * Parsed seat lists keyed by the full root name. The whole cache is cleared once it reaches 64
   * entries instead of evicting single entries.
   */
  private static final Map<String, List<Vec3>> SEAT_CACHE = new LinkedHashMap<>();

  /**
   * Creates the ledger lazily in the world's "forest-ships" directory. An IOException from the
   * constructor reaches the caller and nothing is cached.
   */
  public static ShipLedger ledger(MinecraftServer s) throws IOException {
    ShipLedger l = LEDGERS.get(s);
    if (l == null) {
      l = new ShipLedger(s.getWorldPath(LevelResource.ROOT).resolve("forest-ships"));
      LEDGERS.put(s, l);
    }
    return l;
  }

  /**
   * On the client only the name prefix is checked. On the server the entity must also carry the
   * ROOT tag, so a stand that was merely named the same way is not treated as a ship.
   */
  public static boolean root(Entity e) {
    return e instanceof ArmorStand && e.getCustomName() != null
        && e.getCustomName().getString().startsWith("forest.ship:")
        && (e.level().isClientSide() || e.entityTags().contains("forest_player_ship"));
  }

  /**
   * Returns null for anything that is not a registered root, including a null entity or a player
   * with no vehicle.
   */
  public static Live live(Entity e) {
    return e instanceof ArmorStand a ? LIVE.get(a) : null;
  }

  /**
   * Returns the root only when the player is riding it and is also its recorded pilot. Plain
   * passengers get null.
   */
  public static Entity vessel(ServerPlayer p) {
    Live l = live(p.getVehicle());
    return l != null && p.getUUID().equals(l.pilot) ? l.root : null;
  }

  /**
   * A player counts as in range when on the same level and riding the root, within 8 blocks of it
   * (64 is 8 squared), or standing on its deck according to ShipDeck.
   */
  public static boolean inRange(ServerPlayer p, Live l) {
    return l != null && !l.root.isRemoved() && p.level() == l.root.level()
        && (p.getVehicle() == l.root || p.distanceToSqr(l.root) <= 64
            || ShipDeck.supported(l.root, p));
  }

  /**
   * Sorted nearest first, so callers that take the first element get the closest ship.
   */
  public static List<Live> nearby(ServerPlayer p) {
    return LIVE.values().stream().filter(l -> inRange(p, l)).sorted(Comparator.comparingDouble(l -> p.distanceToSqr(l.root))).toList();
  }

  /**
   * Common gate for every player action: the economy journal is ready, the player is not locked,
   * pet access allows the player's position, and the player is not downed.
   */
  private static boolean available(ServerPlayer p) {
    return EconomyJournal.ready() && !EconomyJournal.locked(p)
        && dev.braritec.rpg.industry.pets.PetService.access(p, p.blockPosition())
        && (WoundedState.get(p.level().getServer()).injury(p.getUUID()) == null
            || !WoundedState.get(p.level().getServer()).injury(p.getUUID()).down());
  }

  /**
   * Layered permission check at one position. build picks the build hook and the BUILD territory
   * action, otherwise use and CONTROL. cargo adds the ACCESS action. Within a base, a player whose
   * mask is nonzero but lacks role bit 2 is denied cargo before any other check runs.
   */
  private static boolean permission(ServerPlayer p, BlockPos q, boolean build, boolean cargo) {
    dev.braritec.rpg.permissions.BasePlatform.View base = dev.braritec.rpg.permissions.BasePlatform.at(p.level(), q, false);
    if (cargo && base != null && base.mask(p.getUUID()) != 0
        && !dev.braritec.rpg.permissions.BaseRoles.has(base.mask(p.getUUID()), 2))
      return false;
    return available(p) && p.level().hasChunkAt(q) && p.level().getWorldBorder().isWithinBounds(q)
        && p.level().mayInteract(p, q) && FortificationHooks.ready()
        && (build ? FortificationHooks.get().build(p, q) : FortificationHooks.get().use(p, q))
        && TerritoryCompatibility.allows(p.level(), q, p.getUUID(), build
            ? TerritoryCompatibility.Action.BUILD : TerritoryCompatibility.Action.CONTROL)
        && (!cargo || TerritoryCompatibility.allows(
            p.level(), q, p.getUUID(), TerritoryCompatibility.Action.ACCESS));
  }

  /**
   * Counts toward the rule that at least half of a hull must be wood.
   */
  public static boolean wood(BlockState s) {
    return s.is(BlockTags.PLANKS) || s.is(BlockTags.LOGS) || s.is(BlockTags.WOODEN_STAIRS)
        || s.is(BlockTags.WOODEN_SLABS) || s.is(BlockTags.WOODEN_FENCES)
        || s.is(BlockTags.WOODEN_TRAPDOORS) || s.getBlock() instanceof FenceGateBlock;
  }

  private static boolean copper(BlockState s) {
    return Blocks.COPPER_BLOCK.asList().contains(s.getBlock());
  }

  /**
   * Whitelist of hull blocks. Anything else stops the flood fill in inspect. Steel is matched by
   * registry id.
   */
  private static boolean allowed(BlockState s) {
    String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString();
    return wood(s) || s.is(BlockTags.WOOL) || s.is(BlockTags.WOOL_CARPETS)
        || s.is(Blocks.GLASS) || s.is(Blocks.LANTERN) || s.is(Blocks.SOUL_LANTERN)
        || s.is(Blocks.BARREL) || s.is(Blocks.CHEST) || copper(s)
        || s.is(Blocks.IRON_BLOCK) || id.equals("braritec_rpg:steel_block");
  }

  /**
   * Serialises the full state, properties included, to NBT. getOrThrow throws if the codec fails.
   */
  static CompoundTag encode(BlockState s) {
    return (CompoundTag) BlockState.FULL_CODEC.encodeStart(NbtOps.INSTANCE, s).getOrThrow();
  }

  public static BlockState decode(CompoundTag t) {
    return BlockState.FULL_CODEC.parse(NbtOps.INSTANCE, t).getOrThrow();
  }

  /**
   * A target is free when it is air or a water source. Flowing water and every other block count
   * as occupied.
   */
  private static boolean replaceable(ServerLevel l, BlockPos q) {
    BlockState s = l.getBlockState(q);
    return s.isAir() || s.is(Blocks.WATER) && l.getFluidState(q).isSource();
  }

  /**
   * Index into Rotation's declaration order: 0 NONE, 1 CLOCKWISE_90, 2 CLOCKWISE_180, 3
   * COUNTERCLOCKWISE_90. Values outside 0 to 3 throw.
   */
  private static Rotation rotation(int q) {
    return Rotation.values()[q];
  }

  /**
   * Validates a hull without changing the world. It flood-fills from the helm, checks size,
   * material, permissions, cargo and water, then records cells and seats relative to the helm.
   * Each failure returns the first problem it finds.
   */
  public static Inspection inspect(ServerPlayer p, BlockPos helm) {
    Inspection empty = new Inspection(List.of(), List.of(), 0, "hull");
    ServerLevel level = p.level();
    // The helm must be within 8 blocks of the player and must be a cartography table; otherwise
    // the result is the generic "hull" problem.
    if (helm == null || helm.distToCenterSqr(p.position()) > 64
        || !level.getBlockState(helm).is(Blocks.CARTOGRAPHY_TABLE))
      return empty;
    // Insertion order follows the breadth-first discovery order, which fixes the order of cells,
    // seats and cargo indexes.
    LinkedHashSet<BlockPos> found = new LinkedHashSet<>();
    ArrayDeque<BlockPos> todo = new ArrayDeque<>();
    todo.add(helm);
    int wood = 0;
    int containers = 0;
    int helms = 0;
    boolean copper = false;
    boolean iron = false;
    boolean steel = false;
    while (!todo.isEmpty()) {
      BlockPos q = todo.removeFirst();
      if (found.contains(q))
        continue;
      // Any queued position in an unloaded chunk aborts the scan, even one that would turn out to
      // be air.
      if (!level.hasChunkAt(q))
        return new Inspection(List.of(), List.of(), 0, "loaded");
      BlockState s = level.getBlockState(q);
      // Rejected blocks are not marked as found, so they end the fill at that point and may be
      // read again from another neighbour.
      if (!allowed(s) && !s.is(Blocks.CARTOGRAPHY_TABLE))
        continue;
      found.add(q.immutable());
      // Limits are checked after adding the block: at most 256 blocks, and at most 20 blocks
      // horizontally or 12 vertically from the helm.
      if (found.size() > 256 || Math.abs(q.getX() - helm.getX()) > 20
          || Math.abs(q.getY() - helm.getY()) > 12 || Math.abs(q.getZ() - helm.getZ()) > 20)
        return new Inspection(List.of(), List.of(), 0, "size");
      // Each block needs build permission at its own position; containers also need cargo access.
      if (!permission(p, q, true, level.getBlockEntity(q) instanceof Container))
        return new Inspection(List.of(), List.of(), 0, "denied");
      wood += wood(s) ? 1 : 0;
      helms += s.is(Blocks.CARTOGRAPHY_TABLE) ? 1 : 0;
      copper |= copper(s);
      iron |= s.is(Blocks.IRON_BLOCK);
      steel |= net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString().equals("braritec_rpg:steel_block");
      BlockEntity be = level.getBlockEntity(q);
      if (be != null) {
        // The only block entities allowed are single barrels or chests with no pending loot table.
        // Any other block entity, or a double chest, rejects the hull with "cargo".
        if (!(be instanceof BarrelBlockEntity || be instanceof ChestBlockEntity)
            || be instanceof RandomizableContainerBlockEntity c && c.getLootTable() != null
            || s.hasProperty(BlockStateProperties.CHEST_TYPE)
                && s.getValue(BlockStateProperties.CHEST_TYPE) != ChestType.SINGLE)
          return new Inspection(List.of(), List.of(), 0, "cargo");
        containers++;
        // A container someone has open would be removed from under that player's menu, so the hull
        // is refused while anyone views it.
        for (ServerPlayer viewer : level.getServer().getPlayerList().getPlayers())
          if (viewer.containerMenu instanceof ChestMenu chest && chest.getContainer() == be)
            return new Inspection(List.of(), List.of(), 0, "viewers");
      }
      // All six neighbours are queued without checks; duplicates are skipped at the top of the
      // loop.
      for (Direction d : Direction.values())
        todo.add(q.relative(d));
    }
    // Tiers are nested: copper gives 1, copper plus iron gives 2, and all three give 3. Iron or
    // steel without copper stays at 0, and copper with steel but no iron is 1.
    int tier = copper ? iron ? steel ? 3 : 2 : 1 : 0;
    List<BlockPos> locals = found.stream().map(pos -> pos.subtract(helm)).toList();
    // Needs exactly one helm, tier-specific size and container limits, and at least half wood. For
    // example, a 40-block hull needs 20 wood blocks.
    if (!ShipRules.size(locals, tier) || helms != 1 || wood * 2 < found.size()
        || containers > ShipRules.containers(tier))
      return new Inspection(List.of(), List.of(), tier, "size");
    // The lowest layer must lie below the helm, hold at least 6 blocks, and rest directly on water
    // source blocks.
    int minY = found.stream().mapToInt(Vec3i::getY).min().orElse(helm.getY());
    List<BlockPos> bottom = found.stream().filter(pos -> pos.getY() == minY).toList();
    if (minY >= helm.getY() || bottom.size() < 6 || bottom.stream().anyMatch(pos -> !level.hasChunkAt(pos.below())
        || !level.getFluidState(pos.below()).is(FluidTags.WATER)
        || !level.getFluidState(pos.below()).isSource()))
      return new Inspection(List.of(), List.of(), tier, "water");
    // Every position inside the hull's bounding box that is not part of the hull must be air or a
    // water source, so a ship never encloses other blocks.
    BlockPos min = new BlockPos(found.stream().mapToInt(Vec3i::getX).min().orElse(0), minY,
        found.stream().mapToInt(Vec3i::getZ).min().orElse(0));
    BlockPos max = new BlockPos(found.stream().mapToInt(Vec3i::getX).max().orElse(0),
        found.stream().mapToInt(Vec3i::getY).max().orElse(0), found.stream().mapToInt(Vec3i::getZ).max().orElse(0));
    for (BlockPos q : BlockPos.betweenClosed(min, max))
      if (!found.contains(q) && !replaceable(level, q))
        return new Inspection(List.of(), List.of(), tier, "unsupported");
    // The two blocks above the helm must be air so the pilot, seated there, has headroom.
    if (!level.getBlockState(helm.above()).isAir() || !level.getBlockState(helm.above(2)).isAir())
      return new Inspection(List.of(), List.of(), tier, "headroom");
    ArrayList<Vec3> seats = new ArrayList<>();
    // Seat 0 is always the helm, which is where board places the pilot as the first rider.
    seats.add(new Vec3(0.0, 0.5, 0.0));
    for (BlockPos q : found) {
      // Extra seats are white carpets on a sturdy floor with two air blocks above, up to the
      // tier's passenger limit.
      if (!level.getBlockState(q).is(Blocks.CARPET.pick(DyeColor.WHITE))
          || seats.size() >= ShipRules.passengers(tier)
          || !level.getBlockState(q.below()).isFaceSturdy(level, q.below(), Direction.UP)
          || !level.getBlockState(q.above()).isAir() || !level.getBlockState(q.above(2)).isAir())
        continue;
      BlockPos v = q.subtract(helm);
      // Seat height is the carpet top. A carpet at local y 1 gives 1 - 0.5 + 0.0625 = 0.5625.
      Vec3 seat = new Vec3(v.getX(), v.getY() - 0.5 + 1.0 / 16.0, v.getZ());
      // A seat closer than one block to an existing seat is dropped, so crowded carpets do not
      // create overlapping seats.
      if (seats.stream().noneMatch(other -> other.distanceToSqr(seat) < 1.0))
        seats.add(seat);
    }
    ArrayList<ShipLedger.Cell> cells = new ArrayList<>();
    for (BlockPos q : found) {
      BlockState state = level.getBlockState(q);
      // Open doors, trapdoors and gates are stored closed.
      if (state.hasProperty(BlockStateProperties.OPEN))
        state = state.setValue(BlockStateProperties.OPEN, false);
      BlockEntity be = level.getBlockEntity(q);
      CompoundTag data = be == null ? new CompoundTag() : be.saveWithFullMetadata(level.registryAccess());
      FluidState fluid = level.getFluidState(q);
      // The replacement left behind is the cell's own fluid when it holds water, so waterlogged
      // hull blocks leave water instead of air.
      BlockState replacement = fluid.is(FluidTags.WATER)
          ? fluid.createLegacyBlock() : Blocks.AIR.defaultBlockState();
      cells.add(new ShipLedger.Cell(q.subtract(helm), encode(state), data, encode(replacement)));
    }
    return new Inspection(List.copyOf(cells), List.copyOf(seats), tier, "");
  }

  /**
   * Launch order matters. The ship record is saved before any block is removed, the source is
   * cleared and chunks flushed, and only then is the ship saved as AFLOAT and spawned. An
   * interruption partway leaves a persisted record that poll can resume from.
   */
  public static boolean launch(ServerPlayer p, BlockPos helm) {
    try {
      ShipLedger l = ledger(p.level().getServer());
      Inspection i = inspect(p, helm);
      if (!i.ready())
        return fail(p, i.problem());
      if (!l.healthy())
        return fail(p, "io");
      List<ShipLedger.Ship> active = l.ships.values().stream().filter(s -> !s.phase.equals("DOCKED")).toList();
      // Quotas over every non-docked ship: at most 16 ships, 3 per owner and 2048 cells in total,
      // counting the new hull.
      if (active.size() >= 16 || active.stream().filter(s -> s.owner.equals(p.getUUID())).count() >= 3L
          || active.stream().mapToInt(s -> s.allCells().size()).sum() + i.cells().size() > 2048)
        return fail(p, "quota");
      ShipLedger.Ship ship = new ShipLedger.Ship(UUID.randomUUID(), p.getUUID(),
          p.level().dimension().identifier().toString(), helm, i.cells(), i.seats(), i.tier());
      // A docked ship by the same owner at the same helm and dimension is the same vessel being
      // relaunched, so its crew carries over and the old record is removed.
      for (ShipLedger.Ship old : List.copyOf(l.ships.values()))
        if (old.phase.equals("DOCKED") && old.owner.equals(p.getUUID())
            && old.dimension.equals(ship.dimension) && old.origin.equals(helm)) {
          ship.crew.putAll(old.crew);
          l.remove(old);
        }
      l.save(ship, true);
      clearSource(p.level(), ship);
      p.level().getChunkSource().save(true);
      ship.phase = "AFLOAT";
      l.save(ship, true);
      Live live = spawn(p.level(), ship);
      p.closeContainer();
      if (live != null)
        board(p, live, true);
      p.sendSystemMessage(text("launched", ship.allCells().size(), ship.seats.size()));
      return true;
    } catch (Exception e) {
      report(e);
      return fail(p, "io");
    }
  }

  /**
   * Every block is replaced before any neighbour is notified, so no neighbour update runs against
   * a half-removed hull.
   */
  private static void clearSource(ServerLevel level, ShipLedger.Ship ship) {
    for (ShipLedger.Cell c : ship.allCells()) {
      BlockPos q = ship.origin.offset(c.local());
      level.removeBlockEntity(q);
      level.setBlock(q, decode(c.replacement()), 818);
    }
    for (ShipLedger.Cell c : ship.allCells()) {
      BlockPos q = ship.origin.offset(c.local());
      level.updateNeighborsAt(q, level.getBlockState(q).getBlock());
    }
  }

  /**
   * A cell matches when the rotated state is in place and the block entity data is equal. Saved
   * data holds world coordinates, so the stored tag gets the target's x, y and z before comparing.
   * A cell without data matches only where there is no block entity.
   */
  private static boolean matches(ServerLevel level, BlockPos q, ShipLedger.Cell c, int turns) {
    BlockState state = decode(c.state()).rotate(rotation(turns));
    if (!level.getBlockState(q).equals(state))
      return false;
    BlockEntity be = level.getBlockEntity(q);
    CompoundTag data = c.data().copy();
    if (data.isEmpty())
      return be == null;
    data.putInt("x", q.getX());
    data.putInt("y", q.getY());
    data.putInt("z", q.getZ());
    return be != null && be.saveWithFullMetadata(level.registryAccess()).equals(data);
  }

  /**
   * Resumes ship transitions. Runs on every twentieth tick of a player, and POLLED returns the
   * previous time, so a second player in the same game tick finds it equal and returns.
   */
  public static void poll(ServerPlayer p) {
    if (!EconomyJournal.ready() || p.tickCount % 20 != 0)
      return;
    MinecraftServer server = p.level().getServer();
    long now = server.overworld().getGameTime();
    if (Objects.equals(POLLED.put(server, now), now))
      return;
    LIVE.keySet().removeIf(Entity::isRemoved);
    try {
      ShipLedger ledger = ledger(server);
      for (ShipLedger.Ship ship : List.copyOf(ledger.ships.values())) {
        // Docked ships need nothing more, and quarantined ships wait for outside action.
        if (ship.phase.equals("DOCKED") || ship.phase.equals("QUARANTINED"))
          continue;
        ServerLevel level = StreamSupport.stream(server.getAllLevels().spliterator(), false)
            .filter(l -> l.dimension().identifier().toString().equals(ship.dimension)).findFirst().orElse(null);
        // A ship is handled only when its dimension exists, its position is loaded and some player
        // is within 96 blocks.
        if (level == null || !level.hasChunkAt(BlockPos.containing(ship.position))
            || server.getPlayerList().getPlayers().stream()
                .noneMatch(x -> x.level() == level && x.position().distanceToSqr(ship.position) < 96 * 96))
          continue;
        // A wreck docks where it drifted. The origin snaps to its block and the yaw to a quarter
        // turn, and the footprint must be permitted, loaded and free with any occupants cleared
        // before it switches to DOCKING. The DOCKING branch below then runs in the same pass.
        if (ship.phase.equals("WRECK")) {
          ship.origin = BlockPos.containing(ship.position);
          int turn = ShipRules.quarter(ship.yaw);
          if (!recoveryPermission(level, ship, turn)
              || ship.allCells().stream().anyMatch(c -> !level.hasChunkAt(ShipRules.dock(c.local(), ship.origin, turn))
                  || !replaceable(level, ShipRules.dock(c.local(), ship.origin, turn)))
              || !evacuate(level, ship, turn))
            continue;
          ship.yaw = turn * 90;
          ship.phase = "DOCKING";
          ledger.save(ship, true);
          // The wreck's live entity is torn down here; riders are placed on the seats in the order
          // they rode.
          for (Live live : List.copyOf(LIVE.values()))
            if (live.ship.id.equals(ship.id)) {
              live.root.getPassengers().stream().filter(Display.class::isInstance).forEach(Entity::discard);
              List<Player> riders = rootPlayers(live.root);
              live.root.ejectPassengers();
              for (int i = 0; i < riders.size(); i++) {
                Vec3 seat = ShipRules.rotate(ship.seats.get(i), ship.yaw);
                riders.get(i).teleportTo(ship.origin.getX() + .5 + seat.x, ship.origin.getY() + .5 + seat.y,
                    ship.origin.getZ() + .5 + seat.z);
              }
              live.root.discard();
              LIVE.remove(live.root);
            }
        }
        if (ship.phase.equals("ASSEMBLING") || ship.phase.equals("DOCKING")) {
          boolean assembling = ship.phase.equals("ASSEMBLING");
          // Assembling blocks are still at their original orientation, so no rotation applies.
          // Docking uses the yaw's quarter turn.
          int turns = assembling ? 0 : ShipRules.quarter(ship.yaw);
          boolean loaded = ship.allCells().stream().allMatch(c -> level.hasChunkAt(ShipRules.dock(c.local(),
              ship.origin, turns)));
          if (!loaded)
            continue;
          // Lost permission quarantines the ship instead of retrying, unlike unloaded chunks,
          // which simply wait.
          if (!recoveryPermission(level, ship, turns)) {
            ship.phase = "QUARANTINED";
            ledger.save(ship, true);
            continue;
          }
          // A target conflicts only if it neither already holds the cell nor is free. This makes
          // restore and clearSource safe to rerun after a partial pass.
          boolean conflict = ship.allCells().stream().anyMatch(c -> {
            BlockPos q = ShipRules.dock(c.local(), ship.origin, turns);
            return !matches(level, q, c, turns) && !replaceable(level, q);
          });
          if (conflict) {
            ship.phase = "QUARANTINED";
            ledger.save(ship, true);
            continue;
          }
          if (assembling) {
            clearSource(level, ship);
            level.getChunkSource().save(true);
            ship.phase = "AFLOAT";
          } else {
            if (!evacuate(level, ship, turns))
              continue;
            restore(level, ship, turns);
            level.getChunkSource().save(true);
            ship.phase = "DOCKED";
          }
          ledger.save(ship, true);
        }
        // Covers an AFLOAT ship with no live entity, such as after the server starts again or a
        // spawn failure.
        if (ship.phase.equals("AFLOAT")
            && LIVE.values().stream().noneMatch(x -> x.ship.id.equals(ship.id)))
          spawn(level, ship);
      }
    } catch (Exception e) {
      report(e);
    }
  }

  /**
   * Encodes seats and footprint into the root name. For seats (0,0.5,0) and (2,0.5625,-1), x
   * -3..3, lowest y -2 and z -1..1 it yields
   * "forest.ship:0.0,0.5,0.0;2.0,0.5625,-1.0;|-3,3,-2,-1,1". No top y is stored.
   */
  private static String seatName(ShipLedger.Ship s) {
    StringBuilder text = new StringBuilder(NAME);
    for (Vec3 v : s.seats)
      text.append(v.x).append(',').append(v.y).append(',').append(v.z).append(';');
    int x0 = s.allCells().stream().mapToInt(c -> c.local().getX()).min().orElse(0);
    int x1 = s.allCells().stream().mapToInt(c -> c.local().getX()).max().orElse(0);
    int y0 = s.allCells().stream().mapToInt(c -> c.local().getY()).min().orElse(0);
    int z0 = s.allCells().stream().mapToInt(c -> c.local().getZ()).min().orElse(0);
    int z1 = s.allCells().stream().mapToInt(c -> c.local().getZ()).max().orElse(0);
    return text.append("|").append(x0).append(",").append(x1).append(",").append(y0)
        .append(",").append(z0).append(",").append(z1).toString();
  }

  /**
   * Parses the seat part of a root name, before the "|". The trailing ";" adds no element because
   * split drops trailing empty strings. Empty lists, more than 8 seats or malformed numbers give
   * an empty list.
   */
  public static List<Vec3> seats(Entity root) {
    if (!root(root))
      return List.of();
    String name = root.getCustomName().getString();
    List<Vec3> cached = SEAT_CACHE.get(name);
    if (cached != null)
      return cached;
    try {
      ArrayList<Vec3> out = new ArrayList<>();
      for (String part : name.substring(NAME.length()).split("\\|")[0].split(";")) {
        String[] xyz = part.split(",");
        out.add(new Vec3(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2])));
      }
      if (out.isEmpty() || out.size() > 8)
        return List.of();
      if (SEAT_CACHE.size() >= 64)
        SEAT_CACHE.clear();
      List<Vec3> result = List.copyOf(out);
      SEAT_CACHE.put(name, result);
      return result;
    } catch (RuntimeException e) {
      return List.of();
    }
  }

  /**
   * Builds the root and its visuals. The root takes the ship's id as its UUID. If the root or any
   * visual cannot be added or mounted, every entity made so far is discarded and null is returned.
   */
  private static Live spawn(ServerLevel level, ShipLedger.Ship ship) {
    ArmorStand root = new ArmorStand(EntityTypes.ARMOR_STAND, level);
    root.setUUID(ship.id);
    root.addTag(ROOT);
    root.setCustomName(Component.literal(seatName(ship)));
    root.setCustomNameVisible(false);
    root.setInvisible(true);
    root.setNoGravity(true);
    root.setSilent(true);
    root.setPermanentlyInvulnerable(true);
    root.noPhysics = true;
    root.setPos(ship.position);
    root.setYRot(ship.yaw);
    Live live = new Live(ship, root);
    LIVE.put(root, live);
    if (!level.addFreshEntity(root)) {
      LIVE.remove(root);
      return null;
    }
    for (ShipLedger.Cell cell : ship.allCells()) {
      // Chests appear as a chest item display, and every other cell as a block display of its
      // stored state.
      Display visual = decode(cell.state()).is(Blocks.CHEST)
          ? new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, level)
          : new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, level);
      visual.addTag(VISUAL);
      visual.setNoGravity(true);
      visual.setSilent(true);
      visual.setPermanentlyInvulnerable(true);
      visual.setPos(ship.position);
      FossilDisplayAccess access = (FossilDisplayAccess) visual;
      access.forest$viewRange(1.25F);
      ((ShipDisplayAccess) visual).forest$shipWidth(50.0F);
      ((ShipDisplayAccess) visual).forest$shipHeight(24.0F);
      access.forest$duration(0);
      if (visual instanceof Display.BlockDisplay b) {
        ((FossilBlockDisplayAccess) b).forest$block(decode(cell.state()));
      } else {
        ((ShipItemDisplayAccess) visual).forest$shipItem(new ItemStack(Items.CHEST));
        ((ShipItemDisplayAccess) visual).forest$shipContext(ItemDisplayContext.NONE);
      }
      // Block displays draw from their corner, so they shift by half a block on each axis to
      // centre on the cell. Item displays are already centred and keep the raw offset.
      access.forest$transform(new Transformation(new org.joml.Vector3f(cell.local().getX()
          - (visual instanceof Display.BlockDisplay ? 0.5F : 0.0F),
          cell.local().getY() - (visual instanceof Display.BlockDisplay ? 0.5F : 0.0F),
          cell.local().getZ() - (visual instanceof Display.BlockDisplay ? 0.5F : 0.0F)),
          new org.joml.Quaternionf(), new org.joml.Vector3f(1.0F), new org.joml.Quaternionf()));
      ShipProjection.register(visual, live, cell);
      if (!level.addFreshEntity(visual) || !visual.startRiding(root, true, false)) {
        visual.discard();
        root.getPassengers().forEach(Entity::discard);
        root.discard();
        LIVE.remove(root);
        return null;
      }
    }
    return live;
  }

  /**
   * Rebuilds every visual after a deck change. The new set is complete before the old one is
   * discarded, so a failure leaves the previous visuals in place. The name, deck cache and
   * bounding box are then refreshed, since seats and footprint may have changed.
   */
  public static boolean refreshVisuals(Live live) {
    ArmorStand root = live.root;
    if (!(root.level() instanceof ServerLevel level))
      return false;
    List<Entity> prior = root.getPassengers().stream().filter(Display.class::isInstance).toList();
    ArrayList<Display> added = new ArrayList<>();
    for (ShipLedger.Cell cell : live.ship.allCells()) {
      Display visual = decode(cell.state()).is(Blocks.CHEST)
          ? new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, level)
          : new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, level);
      visual.addTag(VISUAL);
      visual.setNoGravity(true);
      visual.setSilent(true);
      visual.setPermanentlyInvulnerable(true);
      visual.setPos(live.ship.position);
      FossilDisplayAccess access = (FossilDisplayAccess) visual;
      access.forest$viewRange(1.25F);
      ((ShipDisplayAccess) visual).forest$shipWidth(50.0F);
      ((ShipDisplayAccess) visual).forest$shipHeight(24.0F);
      access.forest$duration(0);
      if (visual instanceof Display.BlockDisplay block)
        ((FossilBlockDisplayAccess) block).forest$block(decode(cell.state()));
      else {
        ((ShipItemDisplayAccess) visual).forest$shipItem(new ItemStack(Items.CHEST));
        ((ShipItemDisplayAccess) visual).forest$shipContext(ItemDisplayContext.NONE);
      }
      access.forest$transform(new Transformation(new org.joml.Vector3f(cell.local().getX()
          - (visual instanceof Display.BlockDisplay ? 0.5F : 0.0F),
          cell.local().getY() - (visual instanceof Display.BlockDisplay ? 0.5F : 0.0F),
          cell.local().getZ() - (visual instanceof Display.BlockDisplay ? 0.5F : 0.0F)),
          new org.joml.Quaternionf(), new org.joml.Vector3f(1.0F), new org.joml.Quaternionf()));
      ShipProjection.register(visual, live, cell);
      if (!level.addFreshEntity(visual) || !visual.startRiding(root, true, false)) {
        visual.discard();
        added.forEach(Entity::discard);
        return false;
      }
      added.add(visual);
    }
    prior.forEach(Entity::discard);
    root.setCustomName(Component.literal(seatName(live.ship)));
    ShipDeck.invalidate(root);
    updateBox(root);
    return true;
  }

  public static boolean board(ServerPlayer p, Live l, boolean pilot) {
    // Boarding needs an afloat ship, the right crew role, range, near-zero speed (at most 0.02)
    // and control permission at the root.
    if (l == null || !l.ship.phase.equals("AFLOAT") || !l.ship.permits(p.getUUID(), pilot ? PASSAGE | PILOT : PASSAGE)
        || !available(p) || !inRange(p, l) || Math.abs(l.speed) > .02
        || !permission(p, l.root.blockPosition(), false, false))
      return fail(p, "denied");
    if (pilot && !l.ship.gangplank().isEmpty())
      return fail(p, "gang_stow_first");
    // The pilot must be the first rider when anyone is riding, since seat 0 is the helm, and no
    // other player may already be pilot.
    if (pilot && ((!rootPlayers(l.root).isEmpty() && rootPlayers(l.root).getFirst() != p)
        || (l.pilot != null && !l.pilot.equals(p.getUUID()))))
      return fail(p, "occupied");
    // Capacity counts riders plus deck occupants, minus the player if already standing on the
    // deck. With 4 seats, 2 riders and 2 on deck including the player, that is 3, so boarding is
    // allowed. A player already riding skips this and can take the helm.
    if (p.getVehicle() != l.root && rootPlayers(l.root).size() + ShipDeck.occupants(l).size()
        - (ShipDeck.supported(l.root, p) ? 1 : 0) >= l.ship.seats.size())
      return fail(p, "full");
    if (p.getVehicle() != l.root && !p.startRiding(l.root, true, false))
      return fail(p, "full");
    if (pilot)
      l.pilot = p.getUUID();
    p.closeContainer();
    p.sendSystemMessage(text(pilot ? "controls" : "passenger"));
    return true;
  }

  /**
   * World position of a local cell after rotating by yaw around pos.
   */
  public static Vec3 point(Live l, BlockPos local, Vec3 pos, float yaw) {
    return pos.add(ShipRules.rotate(new Vec3(local.getX(), local.getY(), local.getZ()), yaw));
  }

  /**
   * Axis-aligned box of one rotated cell. The half-width 0.5(|sin| + |cos|) is 0.5 at 0 degrees
   * and about 0.707 at 45. The box shrinks by 0.015 on every side, so blocks that only touch do
   * not collide.
   */
  private static AABB box(Live l, ShipLedger.Cell c, Vec3 pos, float yaw) {
    Vec3 v = point(l, c.local(), pos, yaw);
    double spread = .5 * (Math.abs(Math.sin(Math.toRadians(yaw))) + Math.abs(Math.cos(Math.toRadians(yaw))));
    return new AABB(v.x - spread, v.y - .5, v.z - spread, v.x + spread, v.y + .5, v.z + spread).deflate(.015);
  }

  /**
   * The cache is used and stored only when pos is the ship's own position object and yaw its own
   * yaw. Any other pose, such as a planned move, is computed fresh. Returns null for a ship with
   * no cells.
   */
  public static AABB bounds(Live l, Vec3 pos, float yaw) {
    if (pos == l.ship.position && yaw == l.ship.yaw && l.cachedAt == pos && l.cachedYaw == yaw
        && l.cachedDeckRevision == l.ship.deckRevision() && l.cachedBounds != null)
      return l.cachedBounds;
    AABB result = null;
    for (ShipLedger.Cell c : l.ship.allCells()) {
      AABB b = box(l, c, pos, yaw);
      result = result == null ? b : result.minmax(b);
    }
    if (pos == l.ship.position && yaw == l.ship.yaw) {
      l.cachedAt = pos;
      l.cachedYaw = yaw;
      l.cachedDeckRevision = l.ship.deckRevision();
      l.cachedBounds = result;
    }
    return result;
  }

  /**
   * Returns an empty string when the ship may move from its current pose to pos and yaw, otherwise
   * the first problem key. Each cell's box is swept from old to new pose and every block covered
   * is checked once.
   */
  public static String passage(ServerPlayer p, Live l, Vec3 pos, float yaw) {
    ServerLevel level = p.level();
    int bottom = l.ship.allCells().stream().mapToInt(c -> c.local().getY()).min().orElse(0);
    AABB sweep = bounds(l, l.ship.position, l.ship.yaw).minmax(bounds(l, pos, yaw));
    HashSet<BlockPos> checked = new HashSet<>();
    HashSet<BlockPos> checkedCargo = new HashSet<>();
    for (ShipLedger.Cell c : l.ship.allCells()) {
      AABB b = box(l, c, pos, yaw).minmax(box(l, c, l.ship.position, l.ship.yaw));
      for (BlockPos q : BlockPos.betweenClosed(BlockPos.containing(b.minX, b.minY, b.minZ),
          BlockPos.containing(b.maxX, b.maxY, b.maxZ))) {
        // A position already checked for a non-cargo cell is still checked once for cargo access
        // when a cargo cell covers it.
        if (!checked.add(q.immutable())) {
          if (!c.data().isEmpty() && checkedCargo.add(q.immutable()) && !permission(p, q, true, true))
            return "denied";
          continue;
        }
        if (!level.hasChunkAt(q))
          return "loaded";
        if (!c.data().isEmpty())
          checkedCargo.add(q.immutable());
        if (!permission(p, q, true, !c.data().isEmpty()))
          return "denied";
        // Any block with a collision shape blocks the hull. A fluid other than water returns
        // "water".
        if (!level.getBlockState(q).getCollisionShape(level, q).isEmpty())
          return "obstacle";
        if (!level.getFluidState(q).isEmpty() && !level.getFluidState(q).is(FluidTags.WATER))
          return "water";
      }
      // Bottom cells must have water directly below their new position, so the ship cannot sail
      // onto land.
      if (c.local().getY() == bottom) {
        BlockPos q = BlockPos.containing(point(l, c.local(), pos, yaw)).below();
        if (!level.hasChunkAt(q) || !level.getFluidState(q).is(FluidTags.WATER))
          return "water";
      }
    }
    // Another live ship in the same level whose current bounds intersect the sweep blocks the
    // move.
    for (Live other : LIVE.values())
      if (other != l && !other.root.isRemoved() && other.root.level() == level
          && bounds(other, other.ship.position, other.ship.yaw).intersects(sweep))
        return "obstacle";
    // Living entities and boats in the sweep block movement unless they ride this ship or stand on
    // its deck.
    for (Entity e : level.getEntities(l.root, sweep, entity -> !(entity instanceof Display)
        && !entity.isPassengerOfSameVehicle(l.root) && !entity.entityTags().contains(ROOT)))
      if ((e instanceof LivingEntity || e instanceof AbstractBoat)
          && !ShipDeck.supported(l.root, e))
        return "obstacle";
    return "";
  }

  /**
   * Per-tick driver for a root, server side only. It syncs visuals with deck changes, removes
   * roots whose phase has left AFLOAT and WRECK, and on every second tick applies the pilot's
   * input to speed, heading and position.
   */
  public static void tick(ArmorStand root) {
    Live l = LIVE.get(root);
    if (l == null || root.level().isClientSide() || !EconomyJournal.ready())
      return;
    if (l.publishedDeckRevision != l.ship.deckRevision()) {
      // Rebuilding visuals before movement keeps displays consistent with the deck. If it fails
      // the ship halts with "io" and retries next tick.
      if (!refreshVisuals(l)) {
        l.speed = 0.0;
        l.stopped = "io";
        return;
      }
      l.publishedDeckRevision = l.ship.deckRevision();
    }
    root.setDeltaMovement(Vec3.ZERO);
    root.noPhysics = true;
    root.setNoGravity(true);
    // Any phase other than AFLOAT or WRECK means the ship was docked or handed over elsewhere, so
    // this entity removes itself and drops its riders.
    if (!l.ship.phase.equals("AFLOAT") && !l.ship.phase.equals("WRECK")) {
      root.getPassengers().stream().filter(Display.class::isInstance).forEach(Entity::discard);
      root.ejectPassengers();
      root.discard();
      LIVE.remove(root);
      return;
    }
    if (!l.ship.phase.equals("AFLOAT") || root.tickCount % 2 != 0)
      return;
    ServerLevel level = (ServerLevel) root.level();
    ServerPlayer p = l.pilot == null ? null : level.getServer().getPlayerList().getPlayer(l.pilot);
    // Without an online pilot riding the root, the ship anchors and speed resets.
    if (p == null || p.getVehicle() != root) {
      l.pilot = null;
      l.speed = 0.0;
      l.stopped = "anchored";
      return;
    }
    try {
      if (!ledger(level.getServer()).healthy() || !available(p) || !l.ship.permits(p.getUUID(), PASSAGE | PILOT)) {
        l.speed = 0.0;
        l.stopped = "denied";
        return;
      }
      // Input is read only while the pilot has no other menu open, so keys pressed in a menu do
      // not steer.
      net.minecraft.world.entity.player.Input input = p.containerMenu == p.inventoryMenu ? p.getLastClientInput()
          : net.minecraft.world.entity.player.Input.EMPTY;
      double thrust = input.forward() ? 1.0 : input.backward() ? -0.45 : 0.0;
      double base = ShipRules.speed(l.ship.tier, l.ship.allCells().size(), cargoCount(l.ship));
      double assist = thrust > 0.0 ? ShipSails.view(l).assist() : 0.0;
      double limit = base * (1.0 + assist);
      // Thrust adds 0.009 times (1 + assist) per step, clamped between -0.45 base and base(1 +
      // assist); coasting multiplies speed by 0.78. With base 0.1 and assist 0.5 the cap is 0.15,
      // reached after 12 steps of 0.0135. Below 0.002 speed snaps to zero.
      l.speed = thrust == 0.0 ? l.speed * .78
          : Math.clamp(l.speed + thrust * .009 * (1.0 + assist), -base * .45, limit);
      if (Math.abs(l.speed) < .002)
        l.speed = 0.0;
      float turn = (input.left() ? 1 : 0) - (input.right() ? 1 : 0);
      // Each step turns 1.5 degrees left minus right, and the heading is rotated by the new yaw.
      // Speed is scaled by 2 because a step covers two ticks.
      float yaw = l.ship.yaw + turn * 1.5F;
      Vec3 position = l.ship.position.add(ShipRules.rotate(ShipRules.heading(
          l.ship.allCells().stream().map(ShipLedger.Cell::local).toList()).scale(l.speed * 2.0), yaw));
      // An extended gangplank blocks any movement or turn before the deck plan is built.
      ShipDeck.Plan deck = !l.ship.gangplank().isEmpty()
          && (Math.abs(l.speed) > .001 || turn != 0.0F)
          ? new ShipDeck.Plan("gang_stow_first", List.of()) : ShipDeck.prepare(l, position, yaw);
      String problem = deck.problem().isEmpty() ? passage(p, l, position, yaw) : deck.problem();
      // The move is applied only when both the deck plan and passage pass. Otherwise speed is
      // zeroed and the problem becomes the status.
      if (problem.isEmpty()) {
        l.ship.position = position;
        l.ship.yaw = yaw;
        root.setPos(position);
        root.setYRot(yaw);
        ShipProjection.publish(l);
        ShipDeck.carry(root, deck);
        l.stopped = l.speed == 0.0 ? "anchored" : "sailing";
      } else {
        l.speed = 0.0;
        l.stopped = problem;
      }
      // Speed shows in blocks per second: speed × 20, rounded to one decimal, so 0.15 shows 3.0.
      // The second number is maximum integrity, 32 + 16 × tier, so tier 2 shows 64.
      if (root.tickCount % 20 == 0) {
        MutableComponent status = text("status", text(l.stopped), Math.round(Math.abs(l.speed) * 20.0 * 10.0) / 10.0,
            Math.round(l.ship.integrity), 32 + 16 * l.ship.tier);
        if (l.rig.present())
          status = text("sail_status", text(l.stopped),
              Math.round(Math.abs(l.speed) * 20.0 * 10.0) / 10.0,
              Math.round(l.ship.integrity), 32 + 16 * l.ship.tier,
              dev.braritec.rpg.industry.naval.ShipSails.indicator(ShipSails.view(l)));
        if (!l.stopped.equals(STATUS_NOTICES.put(p, l.stopped)))
          p.sendSystemMessage(status, true);
      }
      // Position is persisted at most every 100 ticks with a non-forced save, unlike the forced
      // saves at phase changes.
      if (level.getGameTime() - l.checkpoint >= 100) {
        l.checkpoint = level.getGameTime();
        ledger(level.getServer()).save(l.ship, false);
      }
    } catch (Exception e) {
      l.speed = 0.0;
      l.stopped = "io";
      report(e);
    }
  }

  /**
   * Cargo cells are exactly the cells with block entity data.
   */
  public static int cargoCount(ShipLedger.Ship s) {
    return (int) s.allCells().stream().filter(c -> !c.data().isEmpty()).count();
  }

  /**
   * Looks for a ready, permitted cartography table in a 25 by 9 by 25 box around the root.
   */
  private static boolean port(ServerPlayer p, Live l) {
    BlockPos origin = l.root.blockPosition();
    for (BlockPos q : BlockPos.betweenClosed(origin.offset(-12, -4, -12), origin.offset(12, 4, 12))) {
      if (p.level().hasChunkAt(q) && p.level().getBlockState(q).is(Blocks.CARTOGRAPHY_TABLE)
          && NavalPlaces.permitted(p, q) && NavalPlaces.missing(p.level(), q, 0).equals("ready"))
        return true;
    }
    return false;
  }

  /**
   * Docks at the ship's current spot, snapped to a block and a quarter turn. Every check runs
   * first. The record is then saved as DOCKING before the world changes, riders are moved to
   * seats, the blocks are restored and flushed, and DOCKED is saved last, so poll can finish an
   * interrupted dock.
   */
  public static boolean dock(ServerPlayer p, Live l) {
    try {
      if (l == null || l.root.isRemoved() || LIVE.get(l.root) != l || p.level() != l.root.level()
          || !Set.of("AFLOAT", "WRECK").contains(l.ship.phase)
          || !l.ship.owner.equals(p.getUUID()) || p.distanceToSqr(l.root) > 64
          || !available(p) || Math.abs(l.speed) > .02 || !port(p, l))
        return fail(p, "port");
      if (!l.ship.gangplank().isEmpty())
        return fail(p, "gang_stow_first");
      if (!ShipDeck.occupants(l).isEmpty())
        return fail(p, "deck_disembark");
      int turns = ShipRules.quarter(l.ship.yaw);
      BlockPos origin = BlockPos.containing(l.ship.position);
      for (ShipLedger.Cell c : l.ship.allCells()) {
        BlockPos q = ShipRules.dock(c.local(), origin, turns);
        if (!permission(p, q, true, !c.data().isEmpty()) || !replaceable(p.level(), q))
          return fail(p, "dock_space");
      }
      AABB b = bounds(l, Vec3.atCenterOf(origin), turns * 90);
      // Any living entity in the docked footprint, other than riders of this ship, blocks docking.
      if (!p.level().getEntities(l.root, b, entity -> entity instanceof LivingEntity
          && !entity.isPassengerOfSameVehicle(l.root)).isEmpty())
        return fail(p, "dock_space");
      ShipLedger.Ship ship = l.ship;
      ship.origin = origin;
      ship.position = Vec3.atCenterOf(origin);
      ship.yaw = turns * 90;
      ship.phase = "DOCKING";
      ledger(p.level().getServer()).save(ship, true);
      p.closeContainer();
      List<Player> riders = rootPlayers(l.root);
      List<Entity> visuals = l.root.getPassengers().stream().filter(Display.class::isInstance).toList();
      l.root.ejectPassengers();
      for (int i = 0; i < riders.size(); i++) {
        Vec3 v = ShipRules.rotate(ship.seats.get(i), ship.yaw);
        riders.get(i).teleportTo(ship.position.x + v.x, ship.position.y + v.y, ship.position.z + v.z);
      }
      visuals.forEach(Entity::discard);
      restore(p.level(), ship, turns);
      p.level().getChunkSource().save(true);
      ship.phase = "DOCKED";
      ledger(p.level().getServer()).save(ship, true);
      l.root.discard();
      LIVE.remove(l.root);
      p.sendSystemMessage(text("docked"));
      return true;
    } catch (Exception e) {
      report(e);
      return fail(p, "io");
    }
  }

  /**
   * Places each cell rotated at its docked position, skipping cells that already match so the
   * method can run again after a partial pass. Stored block entity data is loaded with the target
   * coordinates. A missing block entity throws, which stops the rest of the restore.
   */
  private static void restore(ServerLevel level, ShipLedger.Ship ship, int turns) {
    for (ShipLedger.Cell c : ship.allCells()) {
      BlockPos q = ShipRules.dock(c.local(), ship.origin, turns);
      if (matches(level, q, c, turns))
        continue;
      level.setBlock(q, decode(c.state()).rotate(rotation(turns)), 818);
      ProfessionWorldLedger.get(level.getServer()).manufactured(level, q);
      if (!c.data().isEmpty()) {
        CompoundTag t = c.data().copy();
        t.putInt("x", q.getX());
        t.putInt("y", q.getY());
        t.putInt("z", q.getZ());
        BlockEntity be = level.getBlockEntity(q);
        if (be == null)
          throw new IllegalStateException("Missing docked cargo");
        be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
            level.registryAccess(), t));
        be.setChanged();
      }
    }
    // Neighbour updates run only after every block is placed.
    for (ShipLedger.Cell c : ship.allCells()) {
      BlockPos q = ShipRules.dock(c.local(), ship.origin, turns);
      level.updateNeighborsAt(q, level.getBlockState(q).getBlock());
    }
  }

  /**
   * Moves a player between riding and walking the deck. A player standing on the deck only needs
   * the surface and platform channel ready, and fails without a message. A rider must wait for the
   * ship to stop, and the pilot cannot walk.
   */
  public static boolean walk(ServerPlayer p, Live ship) {
    if (!inRange(p, ship) || !available(p) || !ship.ship.permits(p.getUUID(), PASSAGE))
      return fail(p, "denied");
    if (p.getVehicle() != ship.root) {
      if (!ShipDeck.supported(ship.root, p) || !ShipSurface.prepare(p, ship)
          || !ShipDeck.platform(p.getUUID()))
        return false;
      return true;
    }
    if (Math.abs(ship.speed) > 0.02 || p.getUUID().equals(ship.pilot))
      return fail(p, "deck_anchor_first");
    // Surface preparation may not be ready yet. A request is queued and the player is told to
    // wait, and a later call can then complete the step.
    if (!ShipSurface.prepare(p, ship)) {
      if (!ShipSurface.requestWalk(p, ship))
        return fail(p, ShipSurface.problem(p));
      p.sendOverlayMessage(text("deck_surface_preparing"));
      return true;
    }
    if (!ShipDeck.platform(p.getUUID()))
      return fail(p, "deck_channel");
    // The player steps off at their current position, which must fit a standing player; the shrink
    // by 0.001 ignores faces that only touch.
    Vec3 destination = p.position();
    AABB box = p.getDimensions(Pose.STANDING).makeBoundingBox(destination).deflate(1.0E-3);
    if (!p.level().noCollision(p, box)) {
      return fail(p, "deck_standing_space");
    }
    p.stopRiding();
    p.connection.teleport(destination.x, destination.y, destination.z, p.getYRot(), p.getXRot());
    p.closeContainer();
    p.sendOverlayMessage(text("deck_walk_help"));
    return true;
  }

  /**
   * Passenger order is the seat order used wherever riders are moved onto seats.
   */
  public static List<Player> rootPlayers(Entity root) {
    return root.getPassengers().stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
  }

  /**
   * Anchoring needs the PILOT role, and it clears the pilot so tick stops reading input.
   */
  public static void anchor(ServerPlayer p, Live l) {
    if (l != null && l.ship.permits(p.getUUID(), PILOT)) {
      l.speed = 0.0;
      l.pilot = null;
      l.stopped = "anchored";
    }
  }

  /**
   * Edits the crew of the nearest ship the caller owns. A nonzero roles value is OR-ed into the
   * existing mask, so roles are only added: PASSAGE (1) followed by PASSAGE | CARGO gives 5. Zero
   * removes the guest.
   */
  public static boolean crew(ServerPlayer p, ServerPlayer guest, int roles) {
    Live l = nearby(p).stream().filter(x -> x.ship.owner.equals(p.getUUID())).findFirst().orElse(null);
    if (l == null || guest == null || guest == p || !available(p)
        || !permission(p, l.root.blockPosition(), false, false))
      return fail(p, "denied");
    // At most 32 crew entries, but an existing member can always be changed.
    if (l.ship.crew.size() >= 32 && !l.ship.crew.containsKey(guest.getUUID()))
      return fail(p, "full");
    int previous = l.ship.crew.getOrDefault(guest.getUUID(), 0);
    int next = roles == 0 ? 0 : previous | roles;
    if (next == 0)
      l.ship.crew.remove(guest.getUUID());
    else
      l.ship.crew.put(guest.getUUID(), next);
    try {
      ledger(p.level().getServer()).save(l.ship, true);
    } catch (IOException e) {
      // A failed save restores the previous mask in memory, so the ledger and memory keep the same
      // crew.
      if (previous == 0)
        l.ship.crew.remove(guest.getUUID());
      else
        l.ship.crew.put(guest.getUUID(), previous);
      report(e);
      return fail(p, "io");
    }
    // A removed guest is dismounted, and the ship is anchored if that guest was piloting.
    if (next == 0) {
      if (l.root.hasPassenger(guest))
        guest.stopRiding();
      if (guest.getUUID().equals(l.pilot))
        anchor(p, l);
    }
    MutableComponent label = text(next == 0 ? "role.none" : "role.passage");
    if ((next & PILOT) != 0)
      label.append(" · ").append(text("role.pilot"));
    if ((next & CARGO) != 0)
      label.append(" · ").append(text("role.cargo"));
    p.sendSystemMessage(text("crew", guest.getDisplayName(), label));
    return true;
  }

  /**
   * index counts only cargo cells, in cell order. A detached block entity is loaded from the
   * stored data and its items are copied into a separate container for the menu.
   */
  public static void cargo(ServerPlayer p, Live l, int index) {
    if (l == null || !l.ship.permits(p.getUUID(), CARGO)
        || !permission(p, l.root.blockPosition(), false, true) || !inRange(p, l))
      return;
    List<ShipLedger.Cell> cells = l.ship.allCells().stream().filter(cell -> !cell.data().isEmpty()).toList();
    if (index < 0 || index >= cells.size())
      return;
    ShipLedger.Cell c = cells.get(index);
    BlockEntity be = BlockEntity.loadStatic(c.local(), decode(c.state()), c.data().copy(), p.level().registryAccess());
    if (!(be instanceof Container cargo))
      return;
    SimpleContainer copy = new SimpleContainer(cargo.getContainerSize());
    for (int i = 0; i < copy.getContainerSize(); i++)
      copy.setItem(i, cargo.getItem(i).copy());
    p.openMenu(new SimpleMenuProvider((id, inv, who) -> new ShipCargoMenu(id, inv, p, l, copy),
        text("cargo_title", index + 1)));
  }

  public static void open(ServerPlayer p, BlockPos helm, Live live) {
    if (!available(p))
      return;
    // Players with bridged function menus get the form interface instead of the chest menu. helm
    // is null when opened from a ship.
    if (FunctionMenus.bridged(p)) {
      NavalForms.ship(p, helm, live);
      return;
    }
    p.openMenu(new SimpleMenuProvider((id, inv, who) -> new ShipMenu(id, inv, p, helm, live),
        text("title")));
  }

  /**
   * Shift-using a brush in the main hand while riding or standing on a deck opens the ship menu;
   * morphed players are excluded.
   */
  public static boolean openFromDeck(Player player, InteractionHand hand) {
    if (!(player instanceof ServerPlayer p)
        || hand != InteractionHand.MAIN_HAND || !p.getMainHandItem().is(Items.BRUSH)
        || !p.isShiftKeyDown() || !available(p) || MorphRuntime.active(p))
      return false;
    Live ship = nearby(p).stream().filter(l -> p.getVehicle() == l.root
        || dev.braritec.rpg.industry.naval.ShipDeck.supported(l.root, p)).findFirst().orElse(null);
    if (ship == null)
      return false;
    open(p, null, ship);
    return true;
  }

  /**
   * Returns null when this handler does not act, including a shift-click with a compass in the
   * offhand. A brush on a cartography table opens the launch menu for that helm.
   */
  public static InteractionResult block(ServerPlayer p, ItemStack held, InteractionHand hand, BlockHitResult hit) {
    if (hand != InteractionHand.MAIN_HAND || !held.is(Items.BRUSH) || !p.level().getBlockState(hit.getBlockPos()).is(Blocks.CARTOGRAPHY_TABLE)
        || p.isShiftKeyDown() && p.getOffhandItem().is(Items.COMPASS))
      return null;
    open(p, hit.getBlockPos().immutable(), null);
    return InteractionResult.SUCCESS;
  }

  /**
   * Returns true for any live root even when out of range, so the touch is consumed without
   * opening a menu.
   */
  public static boolean touch(ServerPlayer p, Entity root) {
    Live l = live(root);
    if (l == null)
      return false;
    if (inRange(p, l))
      open(p, null, l);
    return true;
  }

  /**
   * The base command opens the nearest ship, or, when none is near, the block the player looks at
   * within 6 blocks. Each subcommand maps to a role mask for crew; "expulsar" uses 0, which
   * removes.
   */
  public static void register(CommandDispatcher<CommandSourceStack> d) {
    LiteralArgumentBuilder<CommandSourceStack> cmd = Commands.literal("barco").requires(s -> s.getEntity() instanceof ServerPlayer)
        .executes(c -> {
          ServerPlayer p = c.getSource().getPlayerOrException();
          Live l = nearby(p).stream().findFirst().orElse(null);
          BlockHitResult hit = p.level().clip(new ClipContext(p.getEyePosition(),
              p.getEyePosition().add(p.getLookAngle().scale(6.0)), ClipContext.Block.OUTLINE,
              ClipContext.Fluid.NONE, p));
          open(p, l == null && hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos() : null, l);
          return 1;
        });
    for (Map.Entry<String, Integer> entry : Map.of("invitar", PASSAGE, "capitan", PASSAGE | PILOT,
        "bodega", PASSAGE | CARGO, "expulsar", 0).entrySet())
      cmd.then(Commands.literal(entry.getKey()).then(Commands.argument("jugador", EntityArgument.player())
          .executes(c -> crew(c.getSource().getPlayerOrException(), EntityArgument.getPlayer(c, "jugador"), entry.getValue()) ? 1 : 0)));
    d.register(cmd);
  }

  /**
   * Shutdown order: wait for the economy journal checkpoint, clear the other naval caches, save
   * moving and wrecked ships, close the ledger, then drop this server's runtime entries.
   */
  public static void stop(MinecraftServer server) {
    CompletableFuture<?> pending = EconomyJournal.checkpoint(server.getDataStorage());
    if (pending != null) {
      pending.join();
      EconomyJournal.tick();
    }
    NavalForms.clear();
    ShipSurface.clear();
    DeckSurfaceConfig.clear(server);
    ShipProjection.clear();
    ShipDeck.clear(server);
    SailingConfig.clear(server);
    // The ledger is removed from the map before saving, so a later ledger call would open a fresh
    // one.
    ShipLedger ledger = LEDGERS.remove(server);
    try {
      if (ledger != null) {
        for (Live l : List.copyOf(LIVE.values()))
          if (EconomyJournal.ready() && l.root.level().getServer() == server
              && (l.ship.phase.equals("AFLOAT") || l.ship.phase.equals("WRECK")))
            ledger.save(l.ship, false);
        ledger.close();
      }
    } catch (IOException e) {
      report(e);
    }
    LIVE.keySet().removeIf(entity -> entity.level().getServer() == server);
    POLLED.remove(server);
  }

  /**
   * Discards live entities and ledger records of ships in the listed dimension ids. No blocks are
   * restored.
   */
  public static void removeDimensions(MinecraftServer s, Set<String> dimensions) throws IOException {
    ShipLedger ledger = ledger(s);
    for (Live live : List.copyOf(LIVE.values()))
      if (live.root.level().getServer() == s && dimensions.contains(live.ship.dimension)) {
        live.root.getPassengers().stream().filter(Display.class::isInstance).forEach(Entity::discard);
        live.root.discard();
        LIVE.remove(live.root);
      }
    for (ShipLedger.Ship ship : List.copyOf(ledger.ships.values()))
      if (dimensions.contains(ship.dimension))
        ledger.remove(ship);
  }

  /**
   * Rebuilds the root's collision box from the footprint in its name. For x -3..3, z -1..1 and
   * lowest y -2, the corners before rotation are x ±3.5, z ±1.5 and bottom -2.5 relative to the
   * root, and the top is 0.45 above the root. Out-of-range or malformed values leave the box
   * unchanged.
   */
  public static void updateBox(Entity root) {
    if (!root(root))
      return;
    try {
      String[] parts = root.getCustomName().getString().split("\\|")[1].split(",");
      int x0 = Integer.parseInt(parts[0]);
      int x1 = Integer.parseInt(parts[1]);
      int y0 = Integer.parseInt(parts[2]);
      int z0 = Integer.parseInt(parts[3]);
      int z1 = Integer.parseInt(parts[4]);
      if (Math.abs(x0) > 24 || Math.abs(x1) > 24 || Math.abs(z0) > 24
          || Math.abs(z1) > 24 || y0 > 0 || y0 < -12)
        return;
      AABB b = null;
      for (double x : new double[] { x0 - .5, x1 + .5 })
        for (double z : new double[] { z0 - .5, z1 + .5 }) {
          Vec3 v = ShipRules.rotate(new Vec3(x, y0 - .5, z), root.getYRot()).add(root.position());
          AABB corner = new AABB(v.x, v.y, v.z, v.x, root.getY() + .45, v.z);
          b = b == null ? corner : b.minmax(corner);
        }
      root.setBoundingBox(b);
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * Owner-based permission for recovery, so no online player is needed. Every target must lie
   * inside the world border. Inside a base the owner needs a nonzero mask with role 1, plus role 2
   * for cargo cells. Territory must allow BUILD, plus ACCESS for cargo.
   */
  private static boolean recoveryPermission(ServerLevel level, ShipLedger.Ship ship, int turn) {
    for (ShipLedger.Cell c : ship.allCells()) {
      BlockPos q = ShipRules.dock(c.local(), ship.origin, turn);
      dev.braritec.rpg.permissions.BasePlatform.View base = dev.braritec.rpg.permissions.BasePlatform.at(level, q, false);
      if (!level.getWorldBorder().isWithinBounds(q) || base != null
          && (base.mask(ship.owner) == 0
              || !dev.braritec.rpg.permissions.BaseRoles.has(base.mask(ship.owner), 1)
              || !c.data().isEmpty()
              && !dev.braritec.rpg.permissions.BaseRoles.has(base.mask(ship.owner), 2))
          || !TerritoryCompatibility.allows(level, q, ship.owner, TerritoryCompatibility.Action.BUILD)
          || !c.data().isEmpty() && !TerritoryCompatibility.allows(
              level, q, ship.owner, TerritoryCompatibility.Action.ACCESS))
        return false;
    }
    return true;
  }

  /**
   * Collects living entities inside the collision shapes the docked blocks will have. Any
   * non-player, or player without PASSAGE, aborts so poll retries later. The others are moved onto
   * seats in order, and extra occupants share the last seat.
   */
  private static boolean evacuate(ServerLevel level, ShipLedger.Ship ship, int turn) {
    LinkedHashSet<LivingEntity> occupants = new LinkedHashSet<>();
    for (ShipLedger.Cell c : ship.allCells()) {
      BlockPos q = ShipRules.dock(c.local(), ship.origin, turn);
      BlockState state = decode(c.state()).rotate(rotation(turn));
      VoxelShape shape = state.getCollisionShape(level, q);
      if (shape.isEmpty())
        continue;
      occupants.addAll(level.getEntitiesOfClass(LivingEntity.class, shape.bounds().move(q),
          entity -> !entity.entityTags().contains(ROOT)));
    }
    if (occupants.stream().anyMatch(e -> !(e instanceof Player) || !ship.permits(e.getUUID(), PASSAGE)))
      return false;
    int index = 0;
    for (LivingEntity e : occupants) {
      Vec3 seat = ShipRules.rotate(ship.seats.get(Math.min(index++, ship.seats.size() - 1)), turn * 90);
      e.stopRiding();
      e.teleportTo(ship.origin.getX() + .5 + seat.x, ship.origin.getY() + .5 + seat.y,
          ship.origin.getZ() + .5 + seat.z);
    }
    return true;
  }

  /**
   * Direct damage to a root. Explosions are ignored here because blast handles them. Damage needs
   * a source entity, and projectiles marked as ship shots that have lost their owner are ignored.
   */
  public static boolean hit(ArmorStand root, DamageSource source, float amount) {
    if (source.is(DamageTypeTags.IS_EXPLOSION))
      return false;
    Live l = live(root);
    if (l == null)
      return false;
    UUID actor = dev.braritec.rpg.permissions.PermissionActors.owner(source);
    ServerLevel level = (ServerLevel) root.level();
    if (source.getEntity() == null && source.getDirectEntity() == null)
      return false;
    if (actor == null && source.getDirectEntity() instanceof Projectile projectile
        && ((dev.braritec.rpg.industry.mixin.ShipProjectileOwnerAccess) projectile).forest$shipShotOwner() != null
        && projectile.getOwner() == null)
      return false;
    // Attacks by anyone but the owner need both players online on this level, a turret backend,
    // neither player protected, and mutual hostility.
    if (actor != null && !actor.equals(l.ship.owner)) {
      ServerPlayer attacker = level.getServer().getPlayerList().getPlayer(actor);
      ServerPlayer owner = level.getServer().getPlayerList().getPlayer(l.ship.owner);
      dev.braritec.rpg.industry.turret.TurretPlatform.Backend protection =
          dev.braritec.rpg.industry.turret.TurretPlatform.get();
      if (attacker == null || owner == null || attacker.level() != level
          || owner.level() != level || protection == null
          || protection.protectedPlayer(attacker) || protection.protectedPlayer(owner)
          || !ArtifactRuntime.playerHostility(attacker, owner))
        return false;
    }
    // Every cell's position must allow explosions for the actor, and inside a base the actor must
    // have a nonzero mask there.
    for (ShipLedger.Cell c : l.ship.allCells()) {
      BlockPos q = BlockPos.containing(point(l, c.local(), l.ship.position, l.ship.yaw));
      if (!TerritoryCompatibility.allows(level, q, actor, TerritoryCompatibility.Action.EXPLOSION))
        return false;
      dev.braritec.rpg.permissions.BasePlatform.View base = dev.braritec.rpg.permissions.BasePlatform.at(level, q, false);
      if (base != null && (actor == null || base.mask(actor) == 0))
        return false;
    }
    // At most one hit is accepted per 10 ticks.
    if (level.getGameTime() - l.hitAt < 10)
      return false;
    return hurt(l, amount);
  }

  /**
   * Each hit takes at most 200 integrity and integrity never drops below 0. At 0 the ship becomes
   * a wreck, stops, loses its pilot and its riders are told. The change is force-saved; if saving
   * fails, the in-memory damage remains and the ship halts.
   */
  private static boolean hurt(Live l, float amount) {
    if (!l.ship.phase.equals("AFLOAT") || !Float.isFinite(amount) || amount <= 0)
      return false;
    try {
      l.ship.integrity = Math.max(0, l.ship.integrity - Math.min(200.0f, amount));
      l.hitAt = l.root.level().getGameTime();
      if (l.ship.integrity == 0) {
        l.ship.phase = "WRECK";
        l.speed = 0.0;
        l.pilot = null;
        l.stopped = "wreck";
        for (Player p : rootPlayers(l.root))
          p.sendSystemMessage(text("wreck"));
      }
      ledger(l.root.level().getServer()).save(l.ship, true);
      return true;
    } catch (IOException e) {
      l.speed = 0.0;
      l.stopped = "io";
      report(e);
      return false;
    }
  }

  /**
   * Damages afloat ships near an explosion. Distance is measured to the nearest point of the
   * nearest cell box, found by clamping the centre into each box. Range is twice the radius, and
   * damage is (1 - distance / range) × radius × 8: radius 4 at distance 2 gives 24.
   */
  public static void blast(ServerExplosion e) {
    for (Live l : List.copyOf(LIVE.values())) {
      if (l.root.level() != e.level() || !l.ship.phase.equals("AFLOAT"))
        continue;
      double distance = Double.POSITIVE_INFINITY;
      for (ShipLedger.Cell c : l.ship.allCells()) {
        AABB b = box(l, c, l.ship.position, l.ship.yaw);
        double x = Math.clamp(e.center().x, b.minX, b.maxX);
        double y = Math.clamp(e.center().y, b.minY, b.maxY);
        double z = Math.clamp(e.center().z, b.minZ, b.maxZ);
        distance = Math.min(distance, e.center().distanceTo(new Vec3(x, y, z)));
      }
      double range = e.radius() * 2.0f;
      if (range <= 0.0 || distance > range)
        continue;
      List<BlockPos> members = l.ship.allCells().stream()
          .map(cell -> BlockPos.containing(point(l, cell.local(), l.ship.position, l.ship.yaw)))
          .distinct().toList();
      FortificationStructure structure = new FortificationStructure(l.root.blockPosition(),
          members, Blocks.OAK_PLANKS.defaultBlockState());
      // The fortification hook decides whether the explosion affects this ship at all. Its impact
      // report receives damage before and after as maximum integrity minus integrity, plus the
      // maximum.
      if (!FortificationHooks.ready() || !FortificationHooks.get().explosion(e, structure))
        continue;
      int before = Math.round(32 + 16 * l.ship.tier - l.ship.integrity);
      if (hurt(l, (float) ((1.0 - distance / range) * e.radius() * 8.0)))
        FortificationHooks.get().impact(e, structure, before,
            Math.round(32 + 16 * l.ship.tier - l.ship.integrity), 32 + 16 * l.ship.tier);
    }
  }

  /**
   * Always returns false so callers can return the result directly.
   */
  private static boolean fail(ServerPlayer p, String key) {
    p.sendSystemMessage(text(key));
    return false;
  }

  private static void report(Exception e) {
    LoggerFactory.getLogger("ForestShips").error("Ship operation stopped; authoritative journal retained", e);
  }
}
