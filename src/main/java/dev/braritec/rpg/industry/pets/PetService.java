/*
 * Decides which tamed wolves, cats, parrots and neutral Ecos creatures a player may command, and
 * carries out those commands. Entity clicks, the /mascotas command and menu buttons all lead into
 * open, command and affection, and each of those rechecks controls first. A pet's mode, keeper,
 * home and cooldowns live on the object returned by PetData.of, which every method reads and
 * writes. Setting a home takes two steps: command("assign") records a Selection in SELECTIONS,
 * then block() completes it when the player shift-uses a brush on a valid marker block before the
 * selection expires. install adds PetRoutineGoal once per pet and restores a mode left from
 * profession training.
 */
package dev.braritec.rpg.industry.pets;

import com.mojang.brigadier.CommandDispatcher;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.companion.bond.BondService;
import dev.braritec.rpg.endgame.ecos.EcosCatalog;
import dev.braritec.rpg.endgame.ecos.EcosCreature;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.TroopOrders;
import dev.braritec.rpg.industry.highlands.HighlandStudy;
import dev.braritec.rpg.profession.ProfessionTraining;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PetService {
    /**
     * All player-facing messages use keys under the pets.braritec_rpg. prefix, so "denied"
     * resolves to pets.braritec_rpg.denied.
     */
    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("pets.braritec_rpg." + key, args);
    }

    /**
     * Ecos creatures qualify only when their species is marked neutral; any other entity type is
     * unsupported.
     */
    public static boolean supports(Entity entity) {
        return entity instanceof Wolf || entity instanceof Cat || entity instanceof Parrot || (entity instanceof EcosCreature c && c.species.neutral);
    }

    /**
     * A pet is enabled only while its current owner is the keeper recorded in PetData and its mode
     * is not "none"; an ownership change disables it without touching the stored mode.
     */
    public static boolean enabled(Entity entity) {
        return supports(entity) && entity instanceof TamableAnimal pet && pet.isTame()
            && pet.getOwnerReference() != null && pet.getOwnerReference().getUUID().equals(PetData.of(pet).keeper)
            && !PetData.of(pet).mode.equals("none");
    }

    /**
     * Active also excludes pets selected by BondService and Ecos creatures that are busy with a
     * task, so those pause without losing their mode.
     */
    public static boolean active(Entity entity) {
        return enabled(entity) && !BondService.selected(entity) && (!(entity instanceof EcosCreature c) || !c.doingTask());
    }

    /**
     * Player-side permission for a position: excludes dead, spectating and instabuild players,
     * arena-locked players, unloaded chunks, positions outside the world border, and anything the
     * fortification or territory rules refuse; it returns false while FortificationHooks is not
     * ready.
     */
    public static boolean access(ServerPlayer player, BlockPos pos) {
        return player.isAlive() && !player.isSpectator() && !player.getAbilities().instabuild
            && !ClassArena.activityLocked(player) && player.level().hasChunkAt(pos)
            && player.level().getWorldBorder().isWithinBounds(pos) && player.level().mayInteract(player, pos)
            && FortificationHooks.ready() && FortificationHooks.get().use(player, pos)
            && TerritoryCompatibility.allows(player.level(), pos, player.getUUID(), TerritoryCompatibility.Action.CONTROL);
    }

    /**
     * Ownership alone is not enough: the pet must be in the same level, not riding, within 16
     * blocks (distanceToSqr ≤ 256) and visible, and both the player's and the pet's block must
     * pass access.
     */
    public static boolean controls(ServerPlayer player, TamableAnimal pet) {
        return supports(pet) && pet.isAlive() && pet.isTame() && pet.isOwnedBy(player)
            && pet.level() == player.level() && !pet.isPassenger()
            && player.distanceToSqr(pet) <= 16.0 * 16.0 && player.hasLineOfSight(pet)
            && access(player, player.blockPosition()) && access(player, pet.blockPosition());
    }

    /**
     * Unlike access, this checks on behalf of the stored keeper rather than a present player, so
     * it can run while the pet acts alone; it fails when there is no keeper or the pet is not in a
     * ServerLevel.
     */
    public static boolean permits(TamableAnimal pet, BlockPos pos) {
        PetData d = PetData.of(pet);
        return pet.level() instanceof ServerLevel level && d.keeper != null && level.hasChunkAt(pos)
            && level.getWorldBorder().isWithinBounds(pos) && FortificationHooks.ready()
            && FortificationHooks.get().automation(level, pet.blockPosition(), pos)
            && TerritoryCompatibility.allows(level, pos, d.keeper, TerritoryCompatibility.Action.CONTROL);
    }

    /**
     * Searches a box 16 blocks around the player, keeps pets that pass controls and returns at
     * most the 18 closest, nearest first.
     */
    public static List<TamableAnimal> nearby(ServerPlayer player) {
        return player.level().getEntitiesOfClass(TamableAnimal.class, player.getBoundingBox().inflate(16.0),
            pet -> controls(player, pet)).stream().sorted(
                Comparator.comparingDouble(player::distanceToSqr)).limit(18).toList();
    }

    /**
     * Only player sources can run /mascotas, and it opens the menu with no pet selected.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("mascotas").requires(s -> s.getEntity() instanceof ServerPlayer)
            .executes(c -> { open(c.getSource().getPlayerOrException(), null); return 1; }));
    }

    /**
     * A null pet opens the general menu and only needs access at the player's position; a given
     * pet must also pass controls.
     */
    public static void open(ServerPlayer player, TamableAnimal pet) {
        if (!access(player, player.blockPosition()) || pet != null && !controls(player, pet)) {
            player.sendSystemMessage(text("denied")); return;
        }
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> new PetMenu(id, inv, player, pet), text("menu")));
    }

    /**
     * Returns true to consume the click whenever one of the handled gestures applies, even when it
     * ends in a denial message; false leaves the click to other handlers.
     */
    public static boolean interact(ServerPlayer player, Entity target, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || !(target instanceof TamableAnimal pet) || !supports(pet)) return false;
        ItemStack held = player.getMainHandItem();
        boolean brush = held.is(Items.BRUSH);
        // Ecos creatures respond only to a shift-click with a brush while tame, so their other
        // interactions pass through.
        if (target instanceof EcosCreature && (!pet.isTame() || !brush || !player.isShiftKeyDown())) return false;
        boolean greeting = player.isShiftKeyDown() && held.isEmpty();
        // The whistle and the plain empty-hand click work only on enabled pets; a shift-click with
        // an empty hand greets any supported pet.
        boolean whistle = enabled(pet) && (BondService.whistle(held) || player.isShiftKeyDown() && held.is(Items.STICK));
        boolean empty = enabled(pet) && held.isEmpty() && !player.isShiftKeyDown();
        if (!brush && !greeting && !whistle && !empty) return false;
        // Branch order matters: a brush or whistle opens the menu, a shift-click with an empty
        // hand greets, and the fallback toggles the mode, so "wait" becomes "follow" and any other
        // mode becomes "wait".
        if (!controls(player, pet)) player.sendSystemMessage(text("denied"));
        else if (BondService.selected(pet)) player.sendSystemMessage(text("combat"));
        else if (brush || whistle) open(player, pet);
        else if (greeting) affection(player, pet);
        else command(player, pet, PetData.of(pet).mode.equals("wait") ? "follow" : "wait");
        return true;
    }

    /**
     * Checks run in a fixed order: control, BondService selection, then troop membership.
     * "release_troops" removes the player's own troop order and recurses with "wait"; any other
     * action is refused while the pet is in a troop. The remaining actions are special verbs or a
     * mode name accepted by PetData.mode.
     */
    public static boolean command(ServerPlayer player, TamableAnimal pet, String action) {
        if (!controls(player, pet)) return false;
        PetData d = PetData.of(pet);
        TroopOrders orders = TroopOrders.get(player.level());
        TroopOrders.Order troop = orders.order(pet.getUUID());
        if (BondService.selected(pet)) { player.sendSystemMessage(text("combat")); return false; }
        if (action.equals("release_troops")) {
            if (troop == null) { player.sendSystemMessage(text("not_troop")); return false; }
            if (!troop.owner().equals(player.getUUID())) { player.sendSystemMessage(text("denied")); return false; }
            orders.remove(pet.getUUID());
            return command(player, pet, "wait");
        }
        if (troop != null) { player.sendSystemMessage(text("combat")); return false; }
        if (action.equals("affection")) return affection(player, pet);
        if (action.equals("greeting")) return HighlandStudy.style(player, pet);
        if (action.equals("assign")) {
            // The selection stores where the pet stood and an expiry 1200 ticks (one minute at 20
            // ticks per second) ahead; the menu closes so the player can pick a block with the
            // brush.
            SELECTIONS.put(player, new Selection(pet.getUUID(),
                GlobalPos.of(player.level().dimension(), pet.blockPosition()),
                player.level().getGameTime() + 1200L));
            player.closeContainer();
            player.sendSystemMessage(text("assign_hint", pet.getDisplayName()));
            return true;
        }
        if (action.equals("clear")) {
            // Only the keeper, or anyone when no keeper is set, may clear the home; rest and
            // routine need a home, so they fall back to wait.
            if (d.keeper != null && !d.keeper.equals(player.getUUID())) return false;
            d.home = null;
            if (d.mode.equals("rest") || d.mode.equals("routine")) d.mode = "wait";
            pet.getNavigation().stop(); pose(pet, false);
            player.sendSystemMessage(text("cleared"));
            return true;
        }
        if (!PetData.mode(action)) return false;
        // Rest and routine are refused unless the stored home still passes homeValid.
        if ((action.equals("rest") || action.equals("routine")) && !homeValid(pet)) {
            player.sendSystemMessage(text("home_missing")); return false;
        }
        // Switching to "none" restores the sitting state saved when the pet was enabled; a sitting
        // wolf ordered to follow stores previousSit=true, and a later "none" sits it back down.
        if (action.equals("none")) {
            if (!enabled(pet)) return true;
            d.mode = action; pose(pet, false); pet.setOrderedToSit(d.previousSit); pet.setInSittingPose(d.previousSit);
        } else {
            // previousSit is captured only on the change from disabled, so moving between active
            // modes never overwrites it with the forced standing state.
            if (!enabled(pet)) d.previousSit = pet.isOrderedToSit();
            // Becoming keeper is what makes enabled true, since controls has already shown that
            // the player owns the pet.
            d.keeper = player.getUUID(); d.mode = action; pet.setOrderedToSit(false);
            pose(pet, false); pet.setTarget(null);
        }
        d.activity = action; pet.getNavigation().stop();
        player.sendSystemMessage(text("changed", pet.getDisplayName(), text("mode." + action)));
        return true;
    }

    /**
     * The extra range check rejects distanceToSqr > 16, so the player must be within 4 blocks;
     * hurt pets and pets with a target refuse.
     */
    public static boolean affection(ServerPlayer player, TamableAnimal pet) {
        if (!controls(player, pet) || BondService.selected(pet) || player.distanceToSqr(pet) > 16.0
            || pet.hurtTime > 0 || pet.getTarget() != null) return false;
        PetData d = PetData.of(pet); long now = player.level().getGameTime();
        if (now < d.nextAffection) return false;
        // A 100-tick cooldown (5 seconds) per pet, shared by every player.
        d.nextAffection = now + 100L;
        pet.getLookControl().setLookAt(player, 25.0F, 25.0F);
        // The stored greeting style falls back to 0 (hearts) when HighlandStudy does not allow it;
        // 1 shows happy-villager particles, 2 shows note particles.
        int greeting = HighlandStudy.cosmeticAllowed(player, d.greeting) ? d.greeting : 0;
        player.level().sendParticles(greeting == 1 ? ParticleTypes.HAPPY_VILLAGER
                : greeting == 2 ? ParticleTypes.NOTE : ParticleTypes.HEART,
            pet.getX(), pet.getEyeY() + 0.15, pet.getZ(), 2, 0.15, 0.08, 0.15, 0.0);
        // The true flag shows the message on the action bar instead of in chat.
        player.sendSystemMessage(text("affection", pet.getDisplayName()), true);
        return true;
    }

    /**
     * A home marker needs two air blocks above it. Ecos creatures accept moth_refuge blocks,
     * parrots accept only logs and fences, and other pets, including Ecos creatures on other
     * blocks, accept beds or a carpet over a block that renders solid.
     */
    public static boolean marker(TamableAnimal pet, BlockPos pos) {
        Level level = pet.level();
        if (!level.hasChunkAt(pos) || !level.hasChunkAt(pos.above(2))) return false;
        BlockState state = level.getBlockState(pos);
        if (!level.getBlockState(pos.above()).isAir() || !level.getBlockState(pos.above(2)).isAir()) return false;
        if (pet instanceof EcosCreature && state.is(EcosCatalog.block("moth_refuge"))) return true;
        if (pet instanceof Parrot) return state.is(BlockTags.LOGS) || state.is(BlockTags.FENCES);
        return state.getBlock() instanceof CarpetBlock && level.getBlockState(pos.below()).isSolidRender()
            || state.getBlock() instanceof BedBlock;
    }

    /**
     * Centers on the block and raises the point to the top of its collision shape: a full block at
     * y 64 gives y 65, and an empty shape leaves y 64.
     */
    public static Vec3 restPoint(TamableAnimal pet, BlockPos pos) {
        VoxelShape shape = pet.level().getBlockState(pos).getCollisionShape(pet.level(), pos);
        return new Vec3(pos.getX() + 0.5, pos.getY() + (shape.isEmpty() ? 0.0 : shape.max(Direction.Axis.Y)),
            pos.getZ() + 0.5);
    }

    /**
     * The home must be in the pet's current dimension and still pass both the keeper's permissions
     * and the marker rules, so a removed bed or changed territory rules invalidate it.
     */
    public static boolean homeValid(TamableAnimal pet) {
        GlobalPos home = PetData.of(pet).home;
        return home != null && home.dimension().equals(pet.level().dimension())
            && permits(pet, home.pos()) && marker(pet, home.pos());
    }

    /**
     * Returns null to leave unrelated block clicks to other handlers; FAIL or SUCCESS consume the
     * click.
     */
    public static InteractionResult block(ServerPlayer player, ItemStack held, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || !held.is(Items.BRUSH) || !player.isShiftKeyDown()) return null;
        Selection selection = SELECTIONS.get(player);
        if (selection == null) return null;
        // An expired selection, or one started in another dimension, is discarded.
        if (selection.expires() < player.level().getGameTime() || !selection.origin().dimension().equals(player.level().dimension())) {
            SELECTIONS.remove(player); player.sendSystemMessage(text("expired")); return InteractionResult.FAIL;
        }
        Entity target = player.level().getEntity(selection.pet());
        BlockPos pos = hit.getBlockPos();
        // Distance limits: the pet within 8 blocks of the player (64), the clicked block within 6
        // blocks of the player (36) and within 12 blocks of the pet (144), plus access and marker
        // checks.
        if (!(target instanceof TamableAnimal pet) || !controls(player, pet) || player.distanceToSqr(pet) > 64.0
            || pos.distToCenterSqr(player.position()) > 36.0 || pet.blockPosition().distSqr(pos) > 144.0
            || !access(player, pos) || !marker(pet, pos) || BondService.selected(pet)) {
            player.sendSystemMessage(text("assign_invalid")); return InteractionResult.FAIL;
        }
        // When the pet had another keeper, its mode drops to "none" and its current sit state is
        // saved, so the pet stays disabled until the new keeper gives a mode.
        PetData d = PetData.of(pet); if (d.keeper != null && !d.keeper.equals(player.getUUID())) { d.mode = "none"; d.previousSit = pet.isOrderedToSit(); }
        d.keeper = player.getUUID(); d.home = GlobalPos.of(player.level().dimension(), pos.immutable()); SELECTIONS.remove(player);
        player.sendSystemMessage(text("assigned", pet.getDisplayName(), pos.getX(), pos.getY(), pos.getZ()));
        return InteractionResult.SUCCESS;
    }

    /**
     * Cats rest by lying instead of taking the sitting pose, so they never get the sitting pose
     * here; rest=false clears both.
     */
    public static void pose(TamableAnimal pet, boolean rest) {
        pet.setInSittingPose(rest && !(pet instanceof Cat));
        if (pet instanceof Cat cat) cat.setLying(rest);
    }

    /**
     * A mode saved during profession training is restored with its sit state once training is no
     * longer active, even on pets already installed; the installed flag keeps PetRoutineGoal from
     * being added twice at priority 0.
     */
    public static void install(TamableAnimal pet) {
        PetData d = PetData.of(pet);
        if (d.trainingMode != null && !ProfessionTraining.active(pet)) {
            d.mode = d.trainingMode; pet.setOrderedToSit(d.trainingSit); d.trainingMode = null;
        }
        if (d.installed || !supports(pet)) return;
        d.installed = true;
        pet.getGoalSelector().addGoal(0, new PetRoutineGoal(pet));
    }

    /** Pending home assignments per player, started from the menu and completed with a brush on a block. */
    private static final Map<ServerPlayer, Selection> SELECTIONS = new WeakHashMap<>();
    /**
     * expires is a game time; origin keeps the pet's dimension at assignment, which must match the
     * player's when the selection is completed.
     */
    private record Selection(UUID pet, GlobalPos origin, long expires) {}
    private PetService() {}
}
