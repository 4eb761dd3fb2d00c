/*
 * Server-side handling for the Legends tools, a family of held items that each run one world
 * action when used from the main hand. `use` is the single entry point. It checks the player's
 * state, the tool's ledger cooldown, free ledger room and amethyst fuel, resolves a target block,
 * then dispatches to one per-kind action. Shards, ledger time, item cooldowns and durability are
 * charged only when that action reports success. The lens and the banner's formation cycle return
 * early and skip payment. The small helpers count and take inventory items, check reach, and cast
 * a look ray.
 */
package dev.braritec.rpg.industry.legends;

import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.WaveWorld;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.creature.bestiary.BestiaryConstruct;
import dev.braritec.rpg.creature.bestiary.BestiaryKind;
import dev.braritec.rpg.creature.bestiary.BestiaryTypes;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.fortification.FortificationRules;
import dev.braritec.rpg.fortification.FortificationStructure;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.TroopBudget;
import dev.braritec.rpg.industry.TroopCommand;
import dev.braritec.rpg.industry.TroopControls;
import dev.braritec.rpg.industry.TroopOrders;
import dev.braritec.rpg.industry.TroopPlatform;
import dev.braritec.rpg.industry.allay.AllayService;
import dev.braritec.rpg.industry.allay.AllayTask;
import dev.braritec.rpg.industry.artifact.ArtifactKind;
import dev.braritec.rpg.industry.artifact.ArtifactLedger;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactToolReceipt;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class LegendsRuntime {
    /**
     * Maps each player to the earliest game tick at which the lens may inspect again. Weak keys
     * let entries disappear once a player object is no longer referenced.
     */
    private static final Map<ServerPlayer, Long> INSPECTIONS = new WeakHashMap<>();

    private LegendsRuntime() {}

    /**
     * Returns true only when every gate passes: alive, not spectating, not downed, not
     * activity-locked in the arena, not borrowed by adventure games, not in a wave-managed level,
     * and not a lobby player.
     */
    public static boolean context(ServerPlayer p) { return p.isAlive() && !p.isSpectator() && !WoundedService.down(p) && !ClassArena.activityLocked(p) && !AdventureGames.borrowed(p) && !WaveWorld.managed(p.level()) && !OfficialLobbyService.isLobbyPlayer(p); }
    /**
     * Always returns false, so callers can write `return denied(...)` to show the refusal and fail
     * in one step.
     */
    private static boolean denied(ServerPlayer p, String key) { p.sendOverlayMessage(Component.translatable("legends.braritec_rpg." + key)); return false; }
    /**
     * Sums stacks of the item over inventory slots 0 to 35, skipping slots that LivingTools does
     * not grant, so locked slots can never count as payment.
     */
    private static int count(ServerPlayer p, Item item) { int n = 0; for (int i = 0; i < 36; i++) if (LivingTools.inventoryAccess(p, i) && p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount(); return n; }
    /**
     * Walks the same slots as `count` in order and shrinks matching stacks until n is used up. If
     * the accessible slots hold fewer than n, it throws IllegalStateException, so callers must
     * check `count` first.
     */
    private static void take(ServerPlayer p, Item item, int n) { for (int i = 0; i < 36 && n > 0; i++) if (LivingTools.inventoryAccess(p, i)) { ItemStack s = p.getInventory().getItem(i); if (s.is(item)) { int q = Math.min(n, s.getCount()); s.shrink(q); n -= q; } } if (n != 0) throw new IllegalStateException("Validated Legends payment changed on server thread"); }
    /**
     * Reach is the block interaction range plus one, measured from the eye to the block centre.
     * LivingTools.access with `true` must also allow the position.
     */
    private static boolean build(ServerPlayer p, BlockPos q) { return q.closerToCenterThan(p.getEyePosition(), p.blockInteractionRange() + 1) && LivingTools.access(p, q, true); }
    /**
     * A looser check than `build`, used for reading or unloading. The chunk must be loaded, the
     * block in reach and inside the world border, the level must allow interaction, and the
     * territory must grant ACCESS.
     */
    private static boolean read(ServerPlayer p, BlockPos q) { return p.level().hasChunkAt(q) && q.closerToCenterThan(p.getEyePosition(), p.blockInteractionRange() + 1) && p.level().getWorldBorder().isWithinBounds(q) && p.level().mayInteract(p, q) && TerritoryCompatibility.allows(p.level(), q, p.getUUID(), TerritoryCompatibility.Action.ACCESS); }
    /**
     * Casts from the eye along the look vector for the interaction range, stopping on collision
     * shapes and passing through fluids. Returns null when nothing solid is hit.
     */
    private static BlockHitResult aim(ServerPlayer p) { Vec3 a = p.getEyePosition(); BlockHitResult hit = p.level().clip(new ClipContext(a, a.add(p.getLookAngle().scale(p.blockInteractionRange())), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)); return hit.getType() == HitResult.Type.BLOCK ? hit : null; }
    /**
     * Puts a 120-tick cooldown on every Legends item except the lens and on every artifact item.
     * One successful use therefore locks the whole family for a while.
     */
    public static void sharedCooldown(ServerPlayer p) { for (LegendsKind k : LegendsKind.values()) if (k != LegendsKind.LENS) p.getCooldowns().addCooldown(new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(k.id))), 120); for (ArtifactKind k : ArtifactKind.values()) p.getCooldowns().addCooldown(new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(k.id))), 120); }

    public static boolean use(ServerPlayer p, LegendsKind k, ItemStack tool, InteractionHand hand, BlockHitResult hit) {
        // The item must be the exact main-hand stack, a LegendsItem of the requested kind, and
        // held in an accessible selected slot. Otherwise the use is refused before any cost is
        // looked at.
        if (hand != InteractionHand.MAIN_HAND || tool != p.getMainHandItem() || !(tool.getItem() instanceof LegendsItem item) || item.kind != k || !context(p) || !LivingTools.inventoryAccess(p, p.getInventory().getSelectedSlot())) return denied(p, "context");
        // Using the banner without a block target only cycles the stored formation 0→1→2→0 and
        // reports the new mode. It costs nothing.
        if (k == LegendsKind.BANNER && hit == null) { CustomData.update(DataComponents.CUSTOM_DATA, tool, t -> t.putInt("legends_formation", (t.getIntOr("legends_formation", 0) + 1) % 3)); p.sendOverlayMessage(Component.translatable("legends.braritec_rpg.formation." + mode(tool))); return true; }
        // The lens throttles itself to one inspection per 10 game ticks. A missing entry defaults
        // to Long.MIN_VALUE, so the first use always passes. It bypasses receipts, the ledger,
        // fuel and cooldowns.
        if (k == LegendsKind.LENS) { long tick = p.level().getGameTime(); if (tick < INSPECTIONS.getOrDefault(p, Long.MIN_VALUE)) return false; INSPECTIONS.put(p, tick + 10L); return inspect(p, hit == null ? aim(p) : hit); }
        if (!ArtifactToolReceipt.reconcile(p)) return denied(p, "unavailable");
        // The ledger works on wall-clock milliseconds, unlike the tick-based item cooldowns.
        long now = System.currentTimeMillis(); ArtifactLedger ledger = ArtifactLedger.get(p.level().getServer()); long remaining = ledger.remainingTool(p.getUUID(), k.id, now);
        // Converts the remaining milliseconds to whole seconds, rounding up. For example, 1500 ms
        // shows 2 and 1000 ms shows 1.
        if (remaining > 0L) { p.sendOverlayMessage(Component.translatable("artifact.braritec_rpg.wait", (remaining + 999L) / 1000L)); return false; }
        if (!ledger.room(p.getUUID(), now)) return denied(p, "capacity"); if (count(p, Items.AMETHYST_SHARD) < k.cost) return denied(p, "fuel");
        // Night vision needs no target. Every other kind falls back to the look ray and needs a
        // block within reach whose hit point is visible.
        if (k != LegendsKind.NIGHT && hit == null) hit = aim(p); if (k != LegendsKind.NIGHT && (hit == null || !hit.getBlockPos().closerToCenterThan(p.getEyePosition(), p.blockInteractionRange() + 1) || !LivingTools.visible(p, hit.getLocation()))) return denied(p, "target");
        boolean done = switch (k) { case BANNER -> banner(p, tool, hit); case LUTE -> lute(p, hit); case CREATION -> creation(p, hit); case CARPENTER -> repair(p, hit); case MASON -> mason(p, hit); case RAMP -> ramp(p, hit); case CURE -> cure(p, hit); case SATCHEL -> unload(p, hit); case NIGHT -> night(p); case LENS -> false; };
        // Nothing is charged before this point. A failed action leaves shards, ledger time and
        // durability untouched. The shared cooldown is applied first, then the tool's own
        // cooldown.
        if (!done) return denied(p, "unavailable"); take(p, Items.AMETHYST_SHARD, k.cost); ledger.spendTool(p.getUUID(), k.id, k.cooldown, now); sharedCooldown(p); p.getCooldowns().addCooldown(tool, k.cooldown); tool.hurtAndBreak(1, p, EquipmentSlot.MAINHAND); p.getInventory().setChanged(); p.containerMenu.broadcastChanges(); p.sendOverlayMessage(Component.translatable("artifact.braritec_rpg.used", Component.translatable("item.braritec_rpg." + k.id))); return true;
    }

    /**
     * floorMod keeps the mode in 0..2 even if the stored value is negative or out of range. A
     * missing tag gives 0.
     */
    private static int mode(ItemStack tool) { return Math.floorMod(tool.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getIntOr("legends_formation", 0), 3); }
    // Mode 0: line across, 1: column ahead, 2: blocks three wide.
    public static BlockPos formation(BlockPos start, int mode, int index, Direction forward) { int side = mode == 0 ? index * 2 - 7 : mode == 1 ? 0 : (index % 3 - 1) * 3; int depth = mode == 0 ? 0 : mode == 1 ? index * 2 : (index / 3) * 3; return start.relative(forward, depth).relative(forward.getClockWise(), side); }
    /**
     * Orders at most 8 budget-active troops that are unowned or already owned by this player to
     * DEFEND formation slots. The formation starts at the block in front of the clicked face and
     * is aligned to the player's facing. A slot must lie inside the troop's home area, allow
     * creatures, have a sturdy floor, and fit the mob's moved bounding box. Because `n` advances
     * only after an order is stored, rejected mobs do not leave gaps in the formation. An existing
     * cease flag is carried over.
     */
    private static boolean banner(ServerPlayer p, ItemStack tool, BlockHitResult hit) { if (!ArtifactRuntime.context(p) || TroopPlatform.get() == null) return false; ServerLevel l = p.level(); TroopPlatform adapter = TroopPlatform.get(); TroopOrders orders = TroopOrders.get(l); int n = 0; for (PathfinderMob mob : TroopControls.roster(p)) { if (n >= 8) break; TroopOrders.Order old = orders.order(mob.getUUID()); if (!TroopBudget.active(mob) || old != null && !old.owner().equals(p.getUUID())) continue; BlockPos home = adapter.home(p, mob), q = formation(hit.getBlockPos().relative(hit.getDirection()), mode(tool), n, p.getDirection()); if (home != null && l.hasChunkAt(q) && adapter.inside(l, p.getUUID(), home, q) && CreatureAccess.allows(l, q, p.getUUID()) && l.getBlockState(q.below()).isFaceSturdy(l, q.below(), Direction.UP) && l.noCollision(mob, mob.getBoundingBox().move(Vec3.atBottomCenterOf(q).subtract(mob.position())))) { var placed = new TroopOrders.Order(mob.getUUID(), p.getUUID(), l.dimension().identifier().toString(), home, q, TroopCommand.DEFEND.ordinal(), old != null && old.cease(), Optional.empty(), n); if (orders.set(placed)) { mob.setTarget(null); mob.getNavigation().stop(); adapter.synchronize(p, mob, TroopCommand.DEFEND); n++; } } } return n > 0; }
    /**
     * Points up to 3 nearby allays that carry an item and are within 12 blocks (144 squared) at a
     * note block with air above it. Couriers are skipped. An allay already running unpaused at
     * this same station is toggled to paused; others become enabled and "silent". Clearing the
     * brain, walk target and navigation makes them drop their current trip.
     */
    private static boolean lute(ServerPlayer p, BlockHitResult hit) { BlockPos q = hit.getBlockPos(); if (!build(p, q) || !p.level().getBlockState(q).is(Blocks.NOTE_BLOCK) || !p.level().getBlockState(q.above()).isAir()) return false; int n = 0; for (Allay a : AllayService.nearby(p)) { if (n >= 3) break; if (a.getMainHandItem().isEmpty() || a.blockPosition().distSqr(q) > 144 || !AllayService.permitsFor(p, a, q)) continue; AllayTask d = AllayTask.of(a); if (d.courier) continue; boolean stop = d.enabled && !d.paused && d.station != null && d.station.pos().equals(q); d.keeper = p.getUUID(); d.station = GlobalPos.of(p.level().dimension(), q.immutable()); d.enabled = true; d.paused = stop; d.heard = Long.MIN_VALUE; d.nextThink = 0; d.state = stop ? "paused" : "silent"; a.getBrain().stopAll(p.level(), a); a.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET); a.getNavigation().stop(); n++; } if (n == 0) return false; p.level().playSound(null, q, SoundEvents.NOTE_BLOCK_HARP.value(), SoundSource.BLOCKS, 2, 1); p.level().gameEvent(p, GameEvent.NOTE_BLOCK_PLAY, q); return true; }
    /**
     * Summons a plank golem on a sturdy floor beside the clicked face. This costs 8 oak planks and
     * a carved pumpkin on top of the shards. It fails if this player already has a live leased
     * construct or if the level already holds 64. The new golem joins either its defence pool or
     * the player's roster, which may not exceed 8 and must keep it selected. Materials are taken
     * only after the spawn succeeds.
     */
    private static boolean creation(ServerPlayer p, BlockHitResult hit) { if (!ArtifactRuntime.context(p) || count(p, Items.OAK_PLANKS) < 8 || count(p, Items.CARVED_PUMPKIN) < 1) return false; ServerLevel l = p.level(); BlockPos q = hit.getBlockPos().relative(hit.getDirection()); if (!build(p, q) || !l.getBlockState(q.below()).isFaceSturdy(l, q.below(), Direction.UP)) return false; int leases = 0; for (var e : l.getAllEntities()) if (e instanceof BestiaryConstruct b && b.leased() && !e.isRemoved()) { if (p.getUUID().equals(b.creator())) return false; leases++; } if (leases >= 64) return false; BestiaryConstruct mob = (BestiaryConstruct) BestiaryTypes.type(BestiaryKind.PLANK_GOLEM).create(l, EntitySpawnReason.MOB_SUMMONED); if (mob == null) return false; mob.owner(p.getUUID()); mob.lease(400); mob.setPos(q.getX() + .5, q.getY(), q.getZ() + .5); var pool = TroopBudget.defensePool(mob); var group = new ArrayList<>(pool == null ? TroopControls.roster(p) : pool); group.add(mob); if (group.size() > 8 || !TroopBudget.select(group).contains(mob) || !l.noCollision(mob) || !p.hasLineOfSight(mob) || !l.addFreshEntity(mob)) return false; take(p, Items.OAK_PLANKS, 8); take(p, Items.CARVED_PUMPKIN, 1); return true; }
    /**
     * Repairs a whole, damaged, non-geology fortification whose every member is buildable, outside
     * survival combat. The impact age must be at least 60,000. One item of the tier's material
     * buys max(2, halfUnits/4) units; for example, 20 half-units repair 5 and 6 repair 2.
     */
    private static boolean repair(ServerPlayer p, BlockHitResult hit) { if (SurvivalCombat.active(p)) return false; ServerLevel l = p.level(); BlockState state = l.getBlockState(hit.getBlockPos()); if (!FortificationRules.applies(state) || FortificationRules.category(state) == FortificationRules.Category.GEOLOGY) return false; FortificationStructure s = FortificationStructure.of(hit.getBlockPos(), state); if (!s.complete(l) || s.members().stream().anyMatch(q -> !build(p, q))) return false; state = l.getBlockState(s.root()); var hooks = FortificationHooks.get(); Item material = BuiltInRegistries.ITEM.getValue(Identifier.parse(FortificationRules.tier(state).material)); if (hooks.damage(l, s.root(), state) <= 0 || hooks.impactAge(l, s.root(), state) < 60_000L || count(p, material) < 1) return false; if (hooks.repair(l, s.root(), state, Math.max(2, FortificationRules.halfUnits(state) / 4)) <= 0) return false; take(p, material, 1); return true; }
    /**
     * Accepts only full-cube masonry blocks with no block entity, no fluid, no slab, stair, door
     * or bed shape, and an item form, so the swap in `mason` can hand the old block back as an
     * item.
     */
    private static boolean plain(BlockState s, ServerLevel l, BlockPos q) { return !s.hasBlockEntity() && FortificationRules.applies(s) && FortificationRules.category(s) == FortificationRules.Category.MASONRY && Block.isShapeFullBlock(s.getCollisionShape(l, q)) && s.getFluidState().isEmpty() && !(s.getBlock() instanceof SlabBlock) && !(s.getBlock() instanceof StairBlock) && !(s.getBlock() instanceof DoorBlock) && !(s.getBlock() instanceof BedBlock) && s.getBlock().asItem() != Items.AIR; }
    /**
     * Swaps an undamaged plain block for the off-hand block only if the new one is plain and of a
     * strictly higher tier. One off-hand item is used, and the old block goes to the inventory or
     * is dropped at the player.
     */
    private static boolean mason(ServerPlayer p, BlockHitResult hit) { if (SurvivalCombat.active(p)) return false; ServerLevel l = p.level(); BlockPos q = hit.getBlockPos(); ItemStack off = p.getOffhandItem(); if (!(off.getItem() instanceof BlockItem item) || !build(p, q)) return false; BlockState old = l.getBlockState(q), next = item.getBlock().defaultBlockState(); if (!plain(old, l, q) || !plain(next, l, q) || FortificationRules.tier(next).ordinal() <= FortificationRules.tier(old).ordinal() || FortificationHooks.get().damage(l, q, old) > 0 || !l.isUnobstructed(next, q, CollisionContext.empty()) || !l.setBlock(q, next, Block.UPDATE_ALL)) return false; off.shrink(1); ItemStack returned = new ItemStack(old.getBlock()); if (!p.getInventory().add(returned)) p.drop(returned, false, Prediction.SERVER_ONLY); return true; }
    /**
     * Builds a three-step bottom-half stair climbing one block per step in the facing direction,
     * using three stairs from the off hand.
     */
    private static boolean ramp(ServerPlayer p, BlockHitResult hit) { ServerLevel l = p.level(); ItemStack off = p.getOffhandItem(); if (!(off.getItem() instanceof BlockItem item) || !(item.getBlock() instanceof StairBlock) || off.getCount() < 3)
            return false; BlockPos start = hit.getBlockPos().relative(hit.getDirection()); BlockState next = item.getBlock().defaultBlockState().setValue(StairBlock.FACING, p.getDirection()).setValue(StairBlock.HALF, Half.BOTTOM); ArrayList<BlockPos> positions = new ArrayList<>(); for (int i = 0; i < 3; i++) { BlockPos q = start.relative(p.getDirection(), i).above(i); if (!build(p, q) || !l.getBlockState(q).isAir() || !l.getFluidState(q).isEmpty() || !next.canSurvive(l, q) || !l.isUnobstructed(next, q, CollisionContext.empty()))
            return false; positions.add(q); } int placed = 0; for (BlockPos q : positions) { if (!l.setBlock(q, next, Block.UPDATE_ALL)) { for (int j = 0; j < placed; j++) l.setBlock(positions.get(j), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); return false; } placed++; } off.shrink(3); return true; }
    /**
     * Turns an undamaged netherrack block into moss. This costs one moss block and one bone meal
     * besides the shards.
     */
    private static boolean cure(ServerPlayer p, BlockHitResult hit) { ServerLevel l = p.level(); BlockPos q = hit.getBlockPos(); BlockState old = l.getBlockState(q); if (!build(p, q) || !old.is(Blocks.NETHERRACK) || FortificationHooks.get().damage(l, q, old) > 0 || count(p, Items.MOSS_BLOCK) < 1 || count(p, Items.BONE_MEAL) < 1 || !l.setBlock(q, Blocks.MOSS_BLOCK.defaultBlockState(), Block.UPDATE_ALL)) return false; take(p, Items.MOSS_BLOCK, 1); take(p, Items.BONE_MEAL, 1); return true; }
    /**
     * Reads the whole structure through its root and reports remaining/maximum half-units. The
     * remaining value is clamped at zero, so max 12 with damage 15 shows 0 of 12. It needs only
     * the `read` permission on every member.
     */
    private static boolean inspect(ServerPlayer p, BlockHitResult hit) { if (hit == null || !LivingTools.visible(p, hit.getLocation()) || !read(p, hit.getBlockPos())) return denied(p, "target"); ServerLevel l = p.level(); BlockState state = l.getBlockState(hit.getBlockPos()); if (!FortificationRules.applies(state)) return false; FortificationStructure s = FortificationStructure.of(hit.getBlockPos(), state); if (!s.complete(l) || s.members().stream().anyMatch(q -> !read(p, q))) return false; state = l.getBlockState(s.root()); int max = FortificationRules.halfUnits(state), damage = FortificationHooks.get().damage(l, s.root(), state); p.sendOverlayMessage(Component.translatable("legends.braritec_rpg.inspection", Math.max(0, max - damage), max, Component.translatable("legends.braritec_rpg.category." + FortificationRules.category(state).name().toLowerCase(java.util.Locale.ROOT)))); return true; }
    /**
     * Unloads slot 0 of up to 3 allays within 6 blocks that have a clear ray to the container.
     * `plan` overlays pending slot contents so later allays see earlier deposits; for example, 40
     * cargo into a slot holding 50 of 64 places 14 and carries 26 on. Partial moves are allowed.
     * The container is written only after planning ends, and emptied allays stop couriering and
     * pause.
     */
    private static boolean unload(ServerPlayer p, BlockHitResult hit) { BlockPos q = hit.getBlockPos(); if (!read(p, q) || !(p.level().getBlockEntity(q) instanceof Container dest) || dest.getContainerSize() < 1 || dest.getContainerSize() > 4096) return false; Map<Integer, ItemStack> plan = new HashMap<>(); Map<Allay, Integer> moved = new LinkedHashMap<>(); for (Allay a : AllayService.nearby(p)) { if (moved.size() >= 3) break; if (a.distanceToSqr(Vec3.atCenterOf(q)) > 36 || !AllayService.permitsFor(p, a, q)) continue; var ray = p.level().clip(new ClipContext(a.getEyePosition(), hit.getLocation(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, a)); if (ray.getType() != HitResult.Type.MISS && !ray.getBlockPos().equals(q)) continue; ItemStack cargo = a.getInventory().getItem(0); if (cargo.isEmpty()) continue; int left = cargo.getCount(); for (int i = 0; i < dest.getContainerSize() && left > 0; i++) { ItemStack current = plan.getOrDefault(i, dest.getItem(i)); if (!dest.canPlaceItem(i, cargo) || !current.isEmpty() && !ItemStack.isSameItemSameComponents(current, cargo)) continue; int n = Math.min(left, Math.max(0, Math.min(dest.getMaxStackSize(), cargo.getMaxStackSize()) - current.getCount())); if (n == 0) continue; plan.put(i, current.isEmpty() ? cargo.copyWithCount(n) : current.copyWithCount(current.getCount() + n)); left -= n; } if (left < cargo.getCount()) moved.put(a, cargo.getCount() - left); } if (moved.isEmpty()) return false; plan.forEach(dest::setItem); dest.setChanged(); moved.forEach((a, n) -> { a.getInventory().removeItem(0, n); if (a.getInventory().isEmpty()) { AllayTask d = AllayTask.of(a); d.courier = false; d.paused = true; d.state = "paused"; a.getNavigation().stop(); } }); return true; }
    /**
     * Grants 240 ticks of level-one night vision. It fails, costing nothing, while the effect is
     * already active.
     */
    private static boolean night(ServerPlayer p)  { return !p.hasEffect(MobEffects.NIGHT_VISION) && p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0), p); }
}
