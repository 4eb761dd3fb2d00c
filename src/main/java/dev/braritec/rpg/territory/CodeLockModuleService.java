/*
 * Installs code-lock modules on claim beacons and doors, and makes unauthorized players enter a
 * code before a locked door opens. Right-clicking with a module item records a module in
 * CodeLockModuleState. Right-clicking a locked door sends a prompt payload to the client. The
 * client answers with an attempt payload, which the server checks against position, claim and
 * module before calling BeaconClaimState.useCode. Breaking a door or beacon deletes its record
 * and, outside creative, drops the module item. The per-server module state and a static rate
 * limiter are shared by all handlers, and initialize must run before any of them are active.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.fortification.ArcaneGateBlock;
import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.network.PlayerRequestRateLimiter;
import dev.braritec.rpg.official.OfficialSecurityService;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

public final class CodeLockModuleService {
    /**
     * Squared so it can be compared with distanceToSqr without a square root; 64 means the player
     * must be within 8 blocks of the door's center.
     */
    private static final double MAX_ATTEMPT_DISTANCE_SQUARED = 8.0D * 8.0D;
    /**
     * Shared by all players and keyed by UUID; entries are dropped on disconnect and the whole
     * limiter is cleared when the server stops.
     */
    private static final PlayerRequestRateLimiter RATE_LIMITER = new PlayerRequestRateLimiter(4L);
    private static boolean initialized;

    private CodeLockModuleService() {}

    /**
     * Idempotent: a second call returns early, because registering again would make every callback
     * fire twice per event.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Attempts travel server-bound and prompts client-bound; both types must be registered
        // before the receiver is added or any prompt is sent.
        PayloadTypeRegistry.serverboundPlay().register(DoorCodeLockAttemptPayload.TYPE, DoorCodeLockAttemptPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DoorCodeLockPromptPayload.TYPE, DoorCodeLockPromptPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(DoorCodeLockAttemptPayload.TYPE, (payload, context) -> attempt(context.player(), payload));
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Non-server players get PASS so the normal client-side handling is left alone.
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.PASS;
            }
            BlockPos clicked = hit.getBlockPos();
            BlockState state = level.getBlockState(clicked);
            ItemStack held = player.getItemInHand(hand);
            if (held.is(CodeLockItems.CODE_LOCK_MODULE)) {
                InteractionResult installed = install(serverPlayer, clicked, state, held);
                // install passes only for blocks that are neither beacon nor door, so a module
                // click on either of those always ends here.
                if (installed != InteractionResult.PASS) {
                    return installed;
                }
            }
            // Doors reach the lock check for any held item other than a module.
            if (state.getBlock() instanceof DoorBlock) {
                return interactLockedDoor(serverPlayer, clicked, state);
            }
            return InteractionResult.PASS;
        });
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            if (!(level instanceof ServerLevel serverLevel)) {
                return;
            }
            boolean door = state.getBlock() instanceof DoorBlock;
            boolean beacon = state.is(Blocks.BEACON);
            if (!door && !beacon) {
                return;
            }
            // Door modules are keyed by the lower half, so breaking either half finds the same
            // record.
            BlockPos target = door ? lowerDoorPos(pos, state) : pos;
            CodeLockModuleState.InstalledModule removed = CodeLockModuleState.get(serverLevel.getServer())
                    .remove(BeaconClaimService.dimension(serverLevel), target);
            // The item is refunded only when the stored kind matches the broken block; a record of
            // the other kind is still removed, but nothing drops.
            CodeLockModuleState.Kind expected = door ? CodeLockModuleState.Kind.DOOR : CodeLockModuleState.Kind.BEACON;
            // A claim beacon that already has a code counts as carrying a module even without a stored entry.
            boolean grandfatheredBeacon = false;
            if (beacon && removed == null) {
                BeaconClaim legacy = BeaconClaimState.get(serverLevel.getServer())
                        .claimAt(BeaconClaimService.dimension(serverLevel), target, System.currentTimeMillis());
                grandfatheredBeacon = legacy != null && legacy.beaconPos().equals(target) && legacy.hasCode();
            }
            // Creative players get no refund, mirroring install, which consumes no item in
            // creative.
            if ((removed != null && removed.kind() == expected || grandfatheredBeacon) && !player.isCreative()) {
                Block.popResource(serverLevel, target, new ItemStack(CodeLockItems.CODE_LOCK_MODULE));
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> RATE_LIMITER.forget(handler.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> RATE_LIMITER.clear());
        BraritecRpgMod.LOGGER.info("CODE LOCK fisico registrado: faro maestro y puertas enlazadas.");
    }

    /**
     * Returns true for a matching beacon record. A mismatched record at the beacon (another claim,
     * kind or dimension) is deleted. Claims that have a code report true after a record is written
     * for them, so this query can change saved state.
     */
    public static boolean hasBeaconModule(ServerLevel level, BeaconClaim claim) {
        CodeLockModuleState modules = CodeLockModuleState.get(level.getServer());
        CodeLockModuleState.InstalledModule module = modules.at(claim.dimensionId(), claim.beaconPos());
        if (validModule(module, claim, CodeLockModuleState.Kind.BEACON)) {
            return true;
        }
        if (module != null) {
            modules.remove(claim.dimensionId(), claim.beaconPos());
        }
        // Claims that already have a code get their beacon module recorded on demand.
        if (claim.hasCode()) {
            modules.install(claim.dimensionId(), claim.beaconPos(), claim.claimId(), CodeLockModuleState.Kind.BEACON);
            return true;
        }
        return false;
    }

    /**
     * Maps any door position to the block that module records are keyed by. ArcaneGateBlock is
     * checked first, so its root() rule wins over the HALF test. For a vanilla upper half at y=65
     * the result is y=64; a lower half or any other block is returned unchanged.
     */
    static BlockPos lowerDoorPos(BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof ArcaneGateBlock) {
            return ArcaneGateBlock.root(pos, state);
        }
        return state.getBlock() instanceof DoorBlock
                && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                        ? pos.below()
                        : pos;
    }

    /**
     * The checks run in this order: block type, ownership of the active claim, beacon must be the
     * claim's own beacon, no existing module, stale record cleanup, then doors need a beacon
     * module and a code. Only after the state accepts the entry is one item consumed.
     */
    private static InteractionResult install(
            ServerPlayer player,
            BlockPos clicked,
            BlockState clickedState,
            ItemStack moduleStack) {
        boolean beacon = clickedState.is(Blocks.BEACON);
        boolean door = clickedState.getBlock() instanceof DoorBlock;
        if (!beacon && !door) {
            return InteractionResult.PASS;
        }
        BlockPos target = door ? lowerDoorPos(clicked, clickedState) : clicked;
        // Doors are looked up by their lower half, so clicking either half resolves to the same
        // claim and record.
        BeaconClaim claim = BeaconClaimService.activeClaim(player.level(), target);
        if (claim == null || !claim.ownerId().equals(player.getUUID())) {
            message(player, "code_lock.braritec_rpg.install.owner_only");
            return InteractionResult.FAIL;
        }
        if (beacon && !claim.beaconPos().equals(target)) {
            message(player, "code_lock.braritec_rpg.install.claim_beacon_only");
            return InteractionResult.FAIL;
        }
        // hasBeaconModule records a module for coded claims, so a beacon whose claim already has a
        // code always reports already installed.
        if (beacon && claim.hasCode() && hasBeaconModule(player.level(), claim)) {
            message(player, "code_lock.braritec_rpg.install.already");
            return InteractionResult.FAIL;
        }
        CodeLockModuleState modules = CodeLockModuleState.get(player.level().getServer());
        CodeLockModuleState.Kind kind = beacon
                ? CodeLockModuleState.Kind.BEACON
                : CodeLockModuleState.Kind.DOOR;
        CodeLockModuleState.InstalledModule existing = modules.at(claim.dimensionId(), target);
        if (validModule(existing, claim, kind)) {
            message(player, "code_lock.braritec_rpg.install.already");
            return InteractionResult.FAIL;
        }
        // A record here that belongs to another claim, kind or dimension is stale; removing it
        // frees the key for the new install.
        if (existing != null) {
            modules.remove(claim.dimensionId(), target);
        }
        // Checked after the stale cleanup; a door lock is useless without a code, so the beacon
        // must be set up first.
        if (door && (!hasBeaconModule(player.level(), claim) || !claim.hasCode())) {
            message(player, "code_lock.braritec_rpg.install.beacon_first");
            return InteractionResult.FAIL;
        }
        // The state refuses when the key is taken, the claim already has a beacon module, or the
        // claim has 512 door modules. The message is chosen by kind, so doors report the limit.
        if (!modules.install(claim.dimensionId(), target, claim.claimId(), kind)) {
            message(player, kind == CodeLockModuleState.Kind.DOOR
                    ? "code_lock.braritec_rpg.install.limit"
                    : "code_lock.braritec_rpg.install.already");
            return InteractionResult.FAIL;
        }
        if (!player.isCreative()) {
            moduleStack.shrink(1);
        }
        message(player, beacon
                ? "code_lock.braritec_rpg.install.beacon_success"
                : "code_lock.braritec_rpg.install.door_success");
        ProgressiveHelpService.onMilestone(player, HelpMilestone.CODE_LOCK_CONFIGURED);
        return InteractionResult.SUCCESS;
    }

    /**
     * PASS lets the vanilla door toggle. That happens when there is no claim, no module, or the
     * player is authorized, and after a stale record is removed. For locked doors SUCCESS or FAIL
     * consumes the click so the door stays shut.
     */
    private static InteractionResult interactLockedDoor(
            ServerPlayer player,
            BlockPos clicked,
            BlockState state) {
        BlockPos lower = lowerDoorPos(clicked, state);
        BeaconClaim claim = BeaconClaimService.activeClaim(player.level(), lower);
        if (claim == null) {
            return InteractionResult.PASS;
        }
        CodeLockModuleState modules = CodeLockModuleState.get(player.level().getServer());
        CodeLockModuleState.InstalledModule module = modules.at(claim.dimensionId(), lower);
        if (module == null) {
            return InteractionResult.PASS;
        }
        if (!validModule(module, claim, CodeLockModuleState.Kind.DOOR)) {
            modules.remove(claim.dimensionId(), lower);
            return InteractionResult.PASS;
        }
        if (claim.isAuthorized(player.getUUID())) {
            return InteractionResult.PASS;
        }
        if (claim.hasCode() && hasBeaconModule(player.level(), claim)) {
            // An empty status marks the first prompt, before any attempt has been made.
            sendPrompt(player, lower, claim, "", false, System.currentTimeMillis());
            ProgressiveHelpService.onMilestone(player, HelpMilestone.CODE_LOCK_INTERACTION);
            return InteractionResult.SUCCESS;
        }
        message(player, "code_lock.braritec_rpg.code_unavailable");
        return InteractionResult.FAIL;
    }

    /**
     * Runs when an attempt packet arrives. The cheap security and rate checks come first, and the
     * loaded and distance checks come before the block state is read, so a far-off position in the
     * payload never causes chunk loading.
     */
    private static void attempt(ServerPlayer player, DoorCodeLockAttemptPayload payload) {
        if (!OfficialSecurityService.isAuthorized(player)) {
            return;
        }
        // The limiter is fed game ticks, not wall-clock time.
        long gameTime = player.level().getGameTime();
        if (!RATE_LIMITER.tryAcquire(player.getUUID(), gameTime)) {
            OfficialSecurityService.noteRejectedRequest(player);
            return;
        }
        // Module records are keyed by the lower half, so a payload naming an upper half finds no
        // module and is ignored.
        BlockPos lower = payload.doorPos();
        if (!player.level().isLoaded(lower)
                || player.distanceToSqr(Vec3.atCenterOf(lower)) > MAX_ATTEMPT_DISTANCE_SQUARED) {
            return;
        }
        BlockState state = player.level().getBlockState(lower);
        if (!(state.getBlock() instanceof DoorBlock)) {
            return;
        }
        BeaconClaim claim = BeaconClaimService.activeClaim(player.level(), lower);
        if (claim == null) {
            return;
        }
        CodeLockModuleState.InstalledModule module = CodeLockModuleState.get(player.level().getServer())
                .at(claim.dimensionId(), lower);
        if (!validModule(module, claim, CodeLockModuleState.Kind.DOOR)) {
            return;
        }
        // Code attempts and blocking use wall-clock milliseconds, unlike the tick-based limiter.
        long now = System.currentTimeMillis();
        BeaconClaimState.Result result = BeaconClaimState.get(player.level().getServer()).useCode(
                player.getUUID(),
                claim.dimensionId(),
                claim.beaconPos(),
                now,
                payload.code());
        // A player who is already authorized also gets the door opened.
        boolean authorized = result.succeeded()
                || result.status() == BeaconClaimState.Status.ALREADY_AUTHORIZED;
        // When the result carries no claim, the claim read before the attempt is used, so the
        // prompt can still show attempt counts.
        BeaconClaim current = result.claim() == null ? claim : result.claim();
        if (authorized) {
            openDoor(player, lower);
            player.sendSystemMessage(Component.translatable("code_lock.braritec_rpg.status.authorized"));
            ProgressiveHelpService.onMilestone(
                    player,
                    HelpMilestone.CLAIM_CREATED_OR_AUTHORIZED);
        }
        // The prompt is resent after both success and failure, so the client can update the status
        // and the remaining tries.
        sendPrompt(player, lower, current, statusKey(result.status()), authorized, now);
    }

    /**
     * Reads the state again and opens only if the block is still a door.
     */
    private static void openDoor(ServerPlayer player, BlockPos lower) {
        BlockState state = player.level().getBlockState(lower);
        if (state.getBlock() instanceof DoorBlock door) {
            door.setOpen(player, player.level(), state, lower, true);
        }
    }

    /**
     * Skipped when the client cannot receive this payload type. Remaining tries are 0 while
     * blocked, 3 with no record, and otherwise 3 minus failures clamped at 0: 2 failures give 1
     * and 5 give 0. The block time is sent only while blocked; otherwise it is 0.
     */
    private static void sendPrompt(
            ServerPlayer player,
            BlockPos doorPos,
            BeaconClaim claim,
            String status,
            boolean authorized,
            long now) {
        if (!ServerPlayNetworking.canSend(player, DoorCodeLockPromptPayload.TYPE)) {
            return;
        }
        BeaconCodeAttempt attempt = claim.codeAttempts().get(player.getUUID());
        boolean blocked = attempt != null && attempt.blockedAt(now);
        int remaining = blocked ? 0 : attempt == null
                ? 3
                : Math.max(0, 3 - attempt.failedAttempts());
        ServerPlayNetworking.send(player, new DoorCodeLockPromptPayload(
                doorPos,
                status,
                authorized,
                remaining,
                blocked ? attempt.blockedUntilMillis() : 0L));
    }

    /**
     * All three fields must match. A record left over from an earlier claim at the same position
     * fails on claimId.
     */
    private static boolean validModule(
            CodeLockModuleState.InstalledModule module,
            BeaconClaim claim,
            CodeLockModuleState.Kind kind) {
        return module != null
                && module.claimId().equals(claim.claimId())
                && module.kind() == kind
                && module.dimension().equals(claim.dimensionId());
    }

    /**
     * SUCCESS and ALREADY_AUTHORIZED share a key; any status not listed falls back to the generic
     * failure key.
     */
    private static String statusKey(BeaconClaimState.Status status) {
        return switch (status) {
            case SUCCESS, ALREADY_AUTHORIZED -> "code_lock.braritec_rpg.status.authorized";
            case INVALID_CODE_FORMAT -> "code_lock.braritec_rpg.status.format";
            case CODE_INCORRECT -> "code_lock.braritec_rpg.status.incorrect";
            case CODE_BLOCKED -> "code_lock.braritec_rpg.status.blocked";
            case CODE_ATTEMPT_LIMIT -> "code_lock.braritec_rpg.status.attempt_limit";
            case AUTHORIZATION_LIMIT -> "code_lock.braritec_rpg.status.authorization_limit";
            case CODE_DISABLED -> "code_lock.braritec_rpg.status.disabled";
            default -> "code_lock.braritec_rpg.status.failed";
        };
    }

    private static void message(ServerPlayer player, String translationKey) {
        // true sends the message to the action bar overlay instead of chat.
        player.sendSystemMessage(Component.translatable(translationKey), true);
    }
}
