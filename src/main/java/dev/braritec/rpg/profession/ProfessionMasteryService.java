/*
 * Connects the profession system to the server and forwards gameplay events to it. The first call
 * to initialize gives ProfessionWork a Platform that keeps mastery data and an activity tag in
 * player attachments and applies attribute effects. It also registers join, respawn and command
 * hooks, plus a coordinator tick that advances each online player and reconciles pending data. The
 * record methods hand crafting, brewing, harvest, compost and placement events to
 * ProfessionActions, and benefitBasisPoints reads ProfessionWork.bonus.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Registers the profession mastery hooks and forwards recorded player actions
 * to the profession logic.
 */
public final class ProfessionMasteryService {
    /**
     * Set on the first initialize call, so later calls return at once and no hook, command or tick
     * task is registered twice.
     */
    private static boolean initialized;

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        ProfessionWork.configure(new ProfessionWork.Platform() {
            @Override
            public ProfessionMasteryData data(ServerPlayer player) {
                return ProfessionMasteryAttachments.get(player);
            }

            @Override
            public void data(ServerPlayer player, ProfessionMasteryData data) {
                // The update function ignores the previous value, so the stored data is replaced
                // outright by the given object.
                ProfessionMasteryAttachments.update(player, ignored -> data);
            }

            @Override
            public CompoundTag activity(ServerPlayer player) {
                // getAttachedOrCreate creates an activity tag the first time it is read, so
                // callers never receive null here.
                return player.getAttachedOrCreate(ProfessionMasteryAttachments.ACTIVITY);
            }

            @Override
            public void activity(ServerPlayer player, CompoundTag tag) {
                player.setAttached(ProfessionMasteryAttachments.ACTIVITY, tag);
            }

            @Override
            public void attributes(ServerPlayer player) {
                ProfessionAttributeEffects.apply(player);
            }
        });

        ServerPlayerEvents.JOIN.register(ProfessionWork::joined);
        // Respawning produces a new ServerPlayer object, so the join setup runs again on
        // newPlayer. The alive flag and the old player are not used.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> ProfessionWork.joined(newPlayer));
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> {
            ProfessionWork.commands(dispatcher);
        });
        RpgServerTickCoordinator.register("profession_mastery", 2, server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                ProfessionRuntime.tick(player);
                // Runtime ticking comes first, and reconcile runs only when the player's data
                // reports pending work.
                if (ProfessionWork.data(player).pending()) ProfessionWork.reconcile(player);
            }
        });
    }

    public static void recordCrafted(ServerPlayer player, ItemStack result, int count) {
        ProfessionActions.crafted(player, result, count);
    }

    public static void recordBrewedPotion(ServerPlayer player, ItemStack displayPotion) {
        ProfessionActions.brewed(player, displayPotion);
    }

    public static void recordHarvest(ServerPlayer player, BlockPos pos, BlockState harvested) {
        // The harvested state is passed along with whether ProfessionActions counts it as an
        // ordinary crop.
        ProfessionActions.harvest(player, harvested, ProfessionActions.ordinaryCrop(harvested));
    }

    public static void recordCompost(ServerPlayer player, BlockPos pos) {
        // Compost has no ProfessionActions handler of its own, so it is sent as a generic
        // agriculture event with fixed amounts 2 and 1.
        ProfessionActions.event(player, Profession.AGRICULTURE, "compost", 2, 1);
    }

    public static void recordPlacement(ServerPlayer player, BlockPos pos, BlockState placedBlock) {
        ProfessionActions.placed(player, pos, placedBlock);
    }

    public static int benefitBasisPoints(ServerPlayer player, Profession trade) {
        return ProfessionWork.bonus(player, trade);
    }

    /**
     * Returns the durability loss unchanged.
     */
    public static int reduceDurability(ServerPlayer player, int amount, int roll) {
        return amount;
    }

    private ProfessionMasteryService() {}
}
