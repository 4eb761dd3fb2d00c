/*
 * Lets a player turn an allay that likes them into an item collector or courier tied to a note
 * block station. A brush interaction or the /allay command opens AllayMenu, command applies named
 * actions to one allay, and a sneaking brush click on a block finishes a station assignment
 * started by "assign" and held in SELECTIONS. Every method reads or writes the allay's AllayTask
 * state. tick runs the configured allay once every 20 ticks: it checks ownership, danger, keeper
 * presence, protection, station, area and whether the station was heard recently. It then either
 * throws a held item onto the station or paths to the nearest matching item, staying inside a
 * cylinder around the station.
 */
package dev.braritec.rpg.industry.allay;

import com.mojang.brigadier.CommandDispatcher;

import dev.braritec.rpg.companion.bond.BondService;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.TroopOrders;
import dev.braritec.rpg.industry.botany.AncientPlantBlock;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.mobai.life.LoadedMobNavigation;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class AllayService {
    /**
     * Holds at most one pending station assignment per player, written by the "assign" action and
     * removed by block. Weak keys let entries go once a player object is no longer referenced, and
     * expiry is only checked when block reads an entry.
     */
    private static final Map<ServerPlayer, Selection> SELECTIONS = new WeakHashMap<>();

    private AllayService() {
    }

    /**
     * Every key gets the "allay.braritec_rpg." prefix, so text("denied") resolves
     * "allay.braritec_rpg.denied" and values fill that translation's placeholders.
     */
    public static MutableComponent text(String path, Object... values) {
        return Component.translatable("allay.braritec_rpg." + path, values);
    }

    /**
     * Stays true while the task is paused; only the "vanilla" action, a keeper change or lost
     * ownership clears it here.
     */
    public static boolean configured(Allay allay) {
        return AllayTask.of(allay).enabled;
    }

    /**
     * Ownership is the vanilla LIKED_PLAYER brain memory matching this player's UUID; an absent
     * memory means not owned.
     */
    public static boolean owned(ServerPlayer player, Allay allay) {
        return allay.getBrain()
                .getMemory(MemoryModuleType.LIKED_PLAYER)
                .filter(player.getUUID()::equals)
                .isPresent();
    }

    /**
     * 256 is 16 blocks squared. Control also needs access at both the player's and the allay's
     * position, and is refused while BondService selects the allay or a troop order exists for it.
     */
    public static boolean controls(ServerPlayer player, Allay allay) {
        return owned(player, allay)
                && allay.isAlive()
                && allay.level() == player.level()
                && player.distanceToSqr(allay) <= 256
                && player.hasLineOfSight(allay)
                && PetService.access(player, player.blockPosition())
                && PetService.access(player, allay.blockPosition())
                && !BondService.selected(allay)
                && TroopOrders.get(player.level()).order(allay.getUUID()) == null;
    }

    /**
     * The box grows by 16 to match the 16-block limit in controls; results are sorted nearest
     * first and capped at 18.
     */
    public static List<Allay> nearby(ServerPlayer player) {
        return player.level()
                .getEntitiesOfClass(Allay.class,
                        player.getBoundingBox().inflate(16),
                        allay -> controls(player, allay))
                .stream()
                .sorted(Comparator.comparingDouble(player::distanceToSqr))
                .limit(18)
                .toList();
    }

    /**
     * The requires filter hides the command from non-player sources, so getPlayerOrException does
     * not fail for those; it opens the menu with no allay.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("allay")
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .executes(context -> {
                    open(context.getSource().getPlayerOrException(), null);
                    return 1;
                }));
    }

    /**
     * With a null allay only the player's own position is checked, giving a menu without a target.
     */
    public static void open(ServerPlayer player, Allay allay) {
        if (!PetService.access(player, player.blockPosition())
                || allay != null && !controls(player, allay)) {
            player.sendSystemMessage(text("denied"));
            return;
        }
        player.openMenu(new SimpleMenuProvider((containerId, inventory, owner) ->
                new AllayMenu(containerId, inventory, player, allay), text("menu")));
    }

    /**
     * Returns true when the interaction is consumed. A configured allay owned by someone else is
     * refused for any hand and item, before the brush check; the message goes to the action bar.
     */
    public static boolean interact(ServerPlayer player, Entity entity, InteractionHand hand) {
        if (!(entity instanceof Allay allay)) {
            return false;
        }
        if (configured(allay) && !owned(player, allay)) {
            player.sendSystemMessage(text("denied"), true);
            return true;
        }
        if (hand != InteractionHand.MAIN_HAND) {
            return false;
        }
        boolean brush = player.getMainHandItem().is(Items.BRUSH);
        if (!brush) {
            return false;
        }
        // Sneaking with a brush at an unconfigured allay returns false and is left to other
        // handlers.
        if (player.isShiftKeyDown() && !configured(allay)) {
            return false;
        }
        open(player, allay);
        return true;
    }

    /**
     * Returns whether the action was accepted; every action first needs controls to pass.
     */
    public static boolean command(ServerPlayer player, Allay allay, String action) {
        if (!controls(player, allay)) {
            return false;
        }
        AllayTask task = AllayTask.of(allay);
        // If a different player set the allay up, the task is wiped before acting, so the new
        // controller starts without a station and actions such as "area" then report
        // station_missing.
        if (task.keeper != null && !task.keeper.equals(player.getUUID())) {
            task.enabled = false;
            task.station = null;
            task.courier = false;
            task.keeper = null;
        }
        if (action.equals("assign")) {
            // The selection expires 1200 ticks after this call; the container is closed so the
            // player can click the station block.
            SELECTIONS.put(player, new Selection(allay.getUUID(),
                    GlobalPos.of(player.level().dimension(), allay.blockPosition()),
                    player.level().getGameTime() + 1200));
            player.closeContainer();
            player.sendSystemMessage(text("assign_hint"));
            return true;
        }
        if (action.equals("recover")) {
            // 16 is 4 blocks squared. Slot 0 is removed, handed to the player, and the task is
            // paused.
            if (player.distanceToSqr(allay) > 16) {
                return false;
            }
            ItemStack parcel = allay.getInventory().removeItemNoUpdate(0);
            BotanyInteractions.give(player, parcel);
            task.courier = false;
            task.paused = true;
            stop(allay, "paused");
            return true;
        }
        // Clearing enabled makes configured false, so tick returns false at once and pickupAllowed
        // no longer restricts this allay.
        if (action.equals("vanilla")) {
            task.enabled = false;
            task.courier = false;
            task.paused = true;
            allay.getNavigation().stop();
            task.state = "vanilla";
            return true;
        }
        // Every action below this point needs a valid assigned station.
        if (task.station == null || !stationValid(allay)) {
            player.sendSystemMessage(text("station_missing"));
            return false;
        }
        if (action.equals("area")) {
            task.previewUntil = player.level().getGameTime() + 200;
            preview(player, allay);
            return true;
        }
        if (action.equals("radius")) {
            // Cycles 4 to 8 to 12 and back to 4; any other stored value resets to 4. nextThink is
            // zeroed so the next tick plans again with the new area.
            task.radius = task.radius == 4 ? 8 : task.radius == 8 ? 12 : 4;
            allay.getNavigation().stop();
            task.nextThink = 0;
            task.previewUntil = player.level().getGameTime() + 200;
            preview(player, allay);
            return true;
        }
        if (action.equals("pause")) {
            task.paused = true;
            stop(allay, "paused");
            return true;
        }
        // Only "start" and "courier" remain; any other action string is rejected.
        if (!action.equals("start") && !action.equals("courier")) {
            return false;
        }
        if (action.equals("courier")) {
            // The parcel comes from the offhand, and split(1) moves exactly one item from the
            // player's stack into the allay's slot 0.
            ItemStack parcel = player.getOffhandItem();
            if (player.distanceToSqr(allay) > 16 || !allay.getInventory().isEmpty()
                    || !parcelValid(player.level(), player.getUUID(), parcel)) {
                player.sendSystemMessage(text("parcel_hint"));
                return false;
            }
            allay.getInventory().setItem(0, parcel.split(1));
            task.courier = true;
        } else if (allay.getMainHandItem().isEmpty() && !task.courier) {
            player.sendSystemMessage(text("sample_missing"));
            return false;
        }
        task.keeper = player.getUUID();
        task.enabled = true;
        task.paused = false;
        task.nextThink = 0;
        // Clearing brain activities and the walk target keeps vanilla behaviour from steering the
        // allay away from the new task.
        allay.getBrain().stopAll(player.level(), allay);
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        allay.getNavigation().stop();
        player.sendSystemMessage(text("started"));
        return true;
    }

    /**
     * Returns null when the click is not a sneaking main-hand brush click with a pending
     * selection, leaving it to other handlers; otherwise FAIL or SUCCESS.
     */
    public static InteractionResult block(ServerPlayer player, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || !stack.is(Items.BRUSH) || !player.isShiftKeyDown()) {
            return null;
        }
        Selection selection = SELECTIONS.get(player);
        if (selection == null) {
            return null;
        }
        // An expired selection, or one made in another dimension, is dropped and the player must
        // assign again.
        if (selection.expires() < player.level().getGameTime()
                || !selection.origin().dimension().equals(player.level().dimension())) {
            SELECTIONS.remove(player);
            player.sendSystemMessage(text("expired"));
            return InteractionResult.FAIL;
        }
        Entity entity = player.level().getEntity(selection.allay());
        BlockPos station = hit.getBlockPos();
        // 36 keeps the block within 6 blocks of the player and 144 within 12 blocks of the allay;
        // the block must be a note block with air above it.
        if (!(entity instanceof Allay allay)
                || !controls(player, allay)
                || station.distToCenterSqr(player.position()) > 36
                || allay.blockPosition().distSqr(station) > 144
                || !PetService.access(player, station)
                || !player.level().getBlockState(station).is(Blocks.NOTE_BLOCK)
                || !player.level().getBlockState(station.above()).isAir()) {
            player.sendSystemMessage(text("assign_invalid"));
            return InteractionResult.FAIL;
        }
        AllayTask task = AllayTask.of(allay);
        task.keeper = player.getUUID();
        task.station = GlobalPos.of(player.level().dimension(), station.immutable());
        task.enabled = true;
        // The task is enabled but paused, so the allay waits for "start". heard is reset so it
        // stays silent until this station is heard, and the vanilla note block memories are
        // erased.
        task.paused = true;
        task.heard = Long.MIN_VALUE;
        allay.getBrain().stopAll(player.level(), allay);
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        allay.getBrain().eraseMemory(MemoryModuleType.LIKED_NOTEBLOCK_POSITION);
        allay.getBrain().eraseMemory(MemoryModuleType.LIKED_NOTEBLOCK_COOLDOWN_TICKS);
        stop(allay, "paused");
        task.previewUntil = player.level().getGameTime() + 200;
        preview(player, allay);
        SELECTIONS.remove(player);
        player.sendSystemMessage(text("assigned", station.getX(), station.getY(), station.getZ()));
        return InteractionResult.SUCCESS;
    }

    /**
     * Uses the stored keeper's UUID, not a live player, so it works while the keeper is offline;
     * both the allay's position and the target are checked.
     */
    public static boolean permits(Allay allay, BlockPos pos) {
        AllayTask task = AllayTask.of(allay);
        return allay.level() instanceof ServerLevel level
                && task.keeper != null
                && level.hasChunkAt(pos)
                && level.getWorldBorder().isWithinBounds(pos)
                && FortificationHooks.ready()
                && FortificationHooks.get().automation(level, allay.blockPosition(), pos)
                && TerritoryCompatibility.allows(level, allay.blockPosition(), task.keeper, TerritoryCompatibility.Action.AUTOMATION)
                && TerritoryCompatibility.allows(level, pos, task.keeper, TerritoryCompatibility.Action.AUTOMATION);
    }

    /**
     * Same checks as permits, but for the given player's UUID and with controls required first.
     */
    public static boolean permitsFor(ServerPlayer player, Allay allay, BlockPos pos) {
        return controls(player, allay)
                && player.level().hasChunkAt(pos)
                && player.level().getWorldBorder().isWithinBounds(pos)
                && FortificationHooks.ready()
                && FortificationHooks.get().automation(player.level(), allay.blockPosition(), pos)
                && TerritoryCompatibility.allows(player.level(), allay.blockPosition(), player.getUUID(), TerritoryCompatibility.Action.AUTOMATION)
                && TerritoryCompatibility.allows(player.level(), pos, player.getUUID(), TerritoryCompatibility.Action.AUTOMATION);
    }

    /**
     * The chunk above the station must also be loaded, since the block above is read and must stay
     * air.
     */
    public static boolean stationValid(Allay allay) {
        AllayTask task = AllayTask.of(allay);
        return task.station != null
                && task.station.dimension().equals(allay.level().dimension())
                && permits(allay, task.station.pos())
                && allay.level().hasChunkAt(task.station.pos().above())
                && allay.level().getBlockState(task.station.pos()).is(Blocks.NOTE_BLOCK)
                && allay.level().getBlockState(task.station.pos().above()).isAir();
    }

    /**
     * Extends radius blocks each way horizontally, plus one to include the far block, and from 3
     * below to 6 above the station. A station at (10,64,10) with radius 4 gives x and z 6 to 15
     * and y 61 to 70.
     */
    public static AABB area(Allay allay) {
        AllayTask task = AllayTask.of(allay);
        BlockPos pos = task.station.pos();
        return new AABB(
                pos.getX() - task.radius,
                pos.getY() - 3,
                pos.getZ() - task.radius,
                pos.getX() + task.radius + 1,
                pos.getY() + 6,
                pos.getZ() + task.radius + 1);
    }

    /**
     * Cuts the box down to a cylinder. With radius 8, a point 6 east and 6 north of the station
     * centre is 72 away squared, above 64, so it is outside even though the box contains it.
     */
    public static boolean inside(Allay allay, Vec3 point) {
        AllayTask task = AllayTask.of(allay);
        return task.station != null
                && area(allay).contains(point)
                && point.subtract(Vec3.atCenterOf(task.station.pos())).horizontalDistanceSqr() <= task.radius * task.radius;
    }

    /**
     * heard must lie in the last 600 ticks and not after now; heard at 1000 stays audible until
     * 1599. Long.MIN_VALUE means never heard.
     */
    public static boolean audible(Allay allay) {
        AllayTask task = AllayTask.of(allay);
        long now = allay.level().getGameTime();
        return task.heard != Long.MIN_VALUE && now >= task.heard && now - task.heard < 600;
    }

    /**
     * Only a sound at the assigned station counts, and only while the task is configured and the
     * station is valid.
     */
    public static void heard(Allay allay, BlockPos pos) {
        AllayTask task = AllayTask.of(allay);
        if (configured(allay) && task.station != null
                && task.station.dimension().equals(allay.level().dimension())
                && task.station.pos().equals(pos) && stationValid(allay)) {
            task.heard = allay.level().getGameTime();
        }
    }

    /**
     * Any pot sherd is accepted. A brush needs a ForestAncientPollen tag with this owner and
     * dimension and an expiry not yet passed; a missing expiry defaults to -1, which is below any
     * game time.
     */
    public static boolean parcelValid(ServerLevel level, UUID owner, ItemStack stack) {
        if (stack.is(ItemTags.DECORATED_POT_SHERDS)) {
            return true;
        }
        if (!stack.is(Items.BRUSH)) {
            return false;
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound("ForestAncientPollen").orElse(null);
        if (tag == null
                || !tag.getStringOr("owner", "").equals(owner.toString())
                || !tag.getStringOr("dimension", "").equals(level.dimension().identifier().toString())
                || tag.getLongOr("expires", -1) < level.getGameTime()) {
            return false;
        }
        // The source position is stored as a packed long; its chunk must be loaded and it must
        // hold a fully grown AncientPlantBlock of the recorded species.
        BlockPos source = BlockPos.of(tag.getLongOr("source", 0));
        if (!level.hasChunkAt(source)) {
            return false;
        }
        BlockState state = level.getBlockState(source);
        return state.getBlock() instanceof AncientPlantBlock plant
                && plant.isMaxAge(state)
                && plant.species.index() == tag.getIntOr("species", -1);
    }

    /**
     * Unconfigured allays keep their default pickup. A configured one only picks up while
     * collecting, under the same checks tick uses to choose a target.
     */
    public static boolean pickupAllowed(Allay allay, ItemEntity item) {
        if (!configured(allay)) {
            return true;
        }
        AllayTask task = AllayTask.of(allay);
        return !task.paused
                && !task.courier
                && task.state.equals("collecting")
                && stationValid(allay)
                && audible(allay)
                && inside(allay, item.position())
                && permits(allay, item.blockPosition())
                && item.position().distanceToSqr(Vec3.atCenterOf(task.station.pos())) > 9
                && !item.hasPickUpDelay()
                && allay.hasLineOfSight(item)
                && ItemStack.isSameItemSameComponents(allay.getMainHandItem(), item.getItem());
    }

    /**
     * Throttled by nextPreview to once per 20 ticks; particles go only to this player.
     */
    public static void preview(ServerPlayer player, Allay allay) {
        AllayTask task = AllayTask.of(allay);
        if (task.station == null || !controls(player, allay) || player.level().getGameTime() < task.nextPreview) {
            return;
        }
        task.nextPreview = player.level().getGameTime() + 20;
        AABB box = area(allay);
        Vec3 center = Vec3.atCenterOf(task.station.pos());
        // Ring outline at floor and ceiling, with vertical posts every quarter turn
        for (int i = 0; i < 48; i++) {
            // 48 steps of pi/24 draw the ring at 7.5 degree intervals; i % 12 == 0 picks 0, 90,
            // 180 and 270 degrees for posts.
            double angle = i * Math.PI / 24;
            double x = center.x + Math.cos(angle) * task.radius;
            double z = center.z + Math.sin(angle) * task.radius;
            dot(player, x, box.minY, z);
            dot(player, x, box.maxY, z);
            if (i % 12 == 0) {
                // The box is 9 blocks tall, so y from 1 to 8 fills the post between the floor and
                // ceiling rings.
                for (int y = 1; y < 9; y++) {
                    dot(player, x, box.minY + y, z);
                }
            }
        }
    }

    private static void dot(ServerPlayer player, double x, double y, double z) {
        // Sends one particle with no spread or speed, to this player only.
        player.level().sendParticles(player, ParticleTypes.END_ROD, true, false, x, y, z, 1, 0, 0, 0, 0);
    }

    /**
     * The state string also becomes the suffix of the "state." key shown in the keeper's status
     * message.
     */
    private static void stop(Allay allay, String state) {
        allay.getNavigation().stop();
        AllayTask.of(allay).state = state;
    }

    /**
     * A block ray from the allay's eyes that ignores fluids; MISS means nothing blocks the line.
     */
    private static boolean sight(Allay allay, Vec3 point) {
        return allay.level().clip(new ClipContext(allay.getEyePosition(), point,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, allay)).getType() == HitResult.Type.MISS;
    }

    /**
     * Before moving, the target and every path node must be inside the area and permitted, so the
     * allay never leaves its cylinder; any failure stops it as "blocked".
     */
    private static void move(Allay allay, Vec3 point, String state) {
        BlockPos target = BlockPos.containing(point);
        if (!inside(allay, point) || !permits(allay, target) || !LoadedMobNavigation.loaded(allay, target)) {
            stop(allay, "blocked");
            return;
        }
        Path path = allay.getNavigation().createPath(target, 0);
        if (path == null || !path.canReach()) {
            stop(allay, "blocked");
            return;
        }
        for (int i = 0; i < path.getNodeCount(); i++) {
            BlockPos node = path.getNodePos(i);
            if (!inside(allay, Vec3.atCenterOf(node)) || !permits(allay, node)) {
                stop(allay, "blocked");
                return;
            }
        }
        if (allay.getNavigation().moveTo(path, 1.1)) {
            AllayTask.of(allay).state = state;
        } else {
            stop(allay, "blocked");
        }
    }

    /**
     * Returns false when the allay is not configured, ownership is lost or a danger interrupts it;
     * otherwise true, including ticks skipped by the 20-tick throttle.
     */
    public static boolean tick(Allay allay, ServerLevel level) {
        AllayTask task = AllayTask.of(allay);
        if (!configured(allay)) {
            return false;
        }
        // If the liked player no longer matches the keeper, the task is reset and the allay falls
        // back to vanilla.
        if (allay.getBrain().getMemory(MemoryModuleType.LIKED_PLAYER)
                .filter(id -> id.equals(task.keeper)).isEmpty()) {
            task.enabled = false;
            task.courier = false;
            task.station = null;
            task.keeper = null;
            task.state = "vanilla";
            return false;
        }
        // Danger zeroes nextThink so the allay plans again on the first tick after it clears.
        if (allay.hurtTime > 0
                || allay.isOnFire()
                || allay.isInWater()
                || allay.isLeashed()
                || allay.isPassenger()
                || allay.isDancing()) {
            stop(allay, allay.isDancing() ? "dancing" : "danger");
            task.nextThink = 0;
            return false;
        }
        // The pickup cooldown is counted down here every tick, before the throttle, and erased
        // once it reaches 1.
        var cooldown = allay.getBrain().getMemory(MemoryModuleType.ITEM_PICKUP_COOLDOWN_TICKS);
        if (cooldown.isPresent()) {
            if (cooldown.get() <= 1) {
                allay.getBrain().eraseMemory(MemoryModuleType.ITEM_PICKUP_COOLDOWN_TICKS);
            } else {
                allay.getBrain().setMemory(MemoryModuleType.ITEM_PICKUP_COOLDOWN_TICKS, cooldown.get() - 1);
            }
        }
        long now = level.getGameTime();
        if (now < task.nextThink) {
            return true;
        }
        // Planning runs once every 20 ticks; the brain is cleared each time so only this code
        // steers the allay.
        task.nextThink = now + 20;
        allay.getBrain().stopAll(level, allay);
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ServerPlayer keeper = level.getServer().getPlayerList().getPlayer(task.keeper);
        // A keeper within 12 blocks with line of sight gets the area preview while previewUntil
        // lasts.
        if (keeper != null && keeper.level() == level
                && keeper.distanceToSqr(allay) <= 144
                && keeper.hasLineOfSight(allay)) {
            if (now < task.previewUntil) {
                preview(keeper, allay);
            }
            // A dot product above 0.985 means the keeper looks within about 10 degrees of the
            // allay, which then shows its status on the action bar.
            if (keeper.getLookAngle().dot(allay.getEyePosition().subtract(keeper.getEyePosition()).normalize()) > 0.985) {
                keeper.sendSystemMessage(text("status", allay.getDisplayName(), text("state." + task.state)), true);
            }
        }
        // Keeper offline, in another dimension, dead, spectating or beyond 64 blocks stops the
        // allay.
        if (keeper == null || keeper.level() != level
                || !keeper.isAlive()
                || keeper.isSpectator()
                || keeper.distanceToSqr(allay) > 4096) {
            stop(allay, "owner_away");
            return true;
        }
        if (!permits(allay, allay.blockPosition())
                || BondService.selected(allay)
                || TroopOrders.get(level).order(allay.getUUID()) != null) {
            stop(allay, "protected");
            return true;
        }
        if (task.paused) {
            stop(allay, "paused");
            return true;
        }
        if (!stationValid(allay)) {
            stop(allay, "station_missing");
            return true;
        }
        if (!inside(allay, allay.position())) {
            stop(allay, "outside");
            return true;
        }
        if (!audible(allay)) {
            stop(allay, "silent");
            return true;
        }
        // Any held item means delivery comes before collecting; an expired courier parcel halts
        // it.
        if (!allay.getInventory().isEmpty()) {
            if (task.courier && !parcelValid(level, task.keeper, allay.getInventory().getItem(0))) {
                stop(allay, "parcel_expired");
                return true;
            }
            // The drop point is half a block above the bottom centre of the block above the
            // station; within 1.5 blocks (2.25 squared) and with clear sight, the allay throws one
            // item.
            Vec3 point = Vec3.atBottomCenterOf(task.station.pos().above()).add(0, 0.5, 0);
            if (allay.distanceToSqr(point) < 2.25 && sight(allay, point)) {
                ItemStack parcel = allay.getInventory().getItem(0);
                // Throws a copy of one item at 15% of the offset towards the point; the held stack
                // shrinks only if the entity spawned.
                ItemEntity item = new ItemEntity(level, allay.getX(), allay.getY() + 0.2, allay.getZ(), parcel.copyWithCount(1));
                item.setDeltaMovement(point.subtract(item.position()).scale(0.15));
                item.setDefaultPickUpDelay();
                if (level.addFreshEntity(item)) {
                    CriteriaTriggers.ALLAY_DROP_ITEM_ON_BLOCK.trigger(keeper, task.station.pos(), parcel);
                    parcel.shrink(1);
                    allay.getInventory().setChanged();
                    allay.playSound(SoundEvents.ALLAY_THROW, 0.5F, 1);
                    level.sendParticles(ParticleTypes.NOTE, allay.getX(), allay.getEyeY(), allay.getZ(),
                            1, 0, 0, 0, 0);
                    task.state = "delivered";
                }
                // A courier run ends paused once its parcel is gone, so it must be started again.
                if (allay.getInventory().isEmpty() && task.courier) {
                    task.courier = false;
                    task.paused = true;
                }
            } else {
                move(allay, point, "delivering");
            }
            return true;
        }
        if (allay.getMainHandItem().isEmpty()) {
            stop(allay, "sample_missing");
            return true;
        }
        // With mob griefing off the allay collects nothing, though delivery above still runs.
        if (!level.getGameRules().get(GameRules.MOB_GRIEFING)) {
            stop(allay, "rule");
            return true;
        }
        // Candidates are filtered first; then the nearest 64 are checked for permission and line
        // of sight, and "blocked" means items exist but none passed.
        List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class, area(allay), item ->
                item.isAlive()
                        && inside(allay, item.position())
                        && !item.hasPickUpDelay()
                        && ItemStack.isSameItemSameComponents(allay.getMainHandItem(), item.getItem())
                        && item.position().distanceToSqr(Vec3.atCenterOf(task.station.pos())) > 9);
        ItemEntity target = items.stream()
                .sorted(Comparator.comparingDouble(allay::distanceToSqr))
                .limit(64)
                .filter(item -> permits(allay, item.blockPosition()) && allay.hasLineOfSight(item))
                .findFirst()
                .orElse(null);
        if (target == null) {
            stop(allay, items.isEmpty() ? "no_items" : "blocked");
            return true;
        }
        move(allay, target.position(), "collecting");
        return true;
    }

    /**
     * allay is the selected allay's UUID, origin its dimension and position when chosen, and
     * expires the game time after which block rejects it.
     */
    private record Selection(UUID allay, GlobalPos origin, long expires) {
    }
}
