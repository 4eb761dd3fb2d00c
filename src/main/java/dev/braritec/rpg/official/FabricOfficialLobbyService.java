/*
 * Connects the official lobby to Fabric. It installs the hub platform and registers the /lobby
 * command. Only when the lobby is enabled does it also register the portal block and the
 * lifecycle, connection, interaction, damage and tick hooks, which hand their work to
 * OfficialLobbyService. In managed levels, breaking, block use and attacks are denied unless city
 * protection lets the player build at that spot. Players in an active duel pair may still hit each
 * other. The block registration and event hooks mean initialize belongs at mod startup, before the
 * server starts.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.feedback.ContextualFeedbackService;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.resonance.ResonanceWeapon;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;

public final class FabricOfficialLobbyService {
    private FabricOfficialLobbyService() { }

    public static void initialize() {
        OfficialLobbyService.configure(new FabricOfficialHubPlatform());
        // /lobby is registered even when the lobby is disabled. getPlayerOrException fails for
        // non-player sources, and requestLobby's result becomes the command result.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(Commands.literal("lobby").executes(context -> OfficialLobbyService.requestLobby(context.getSource().getPlayerOrException()))));
        if (!OfficialLobbyService.enabled()) return;
        CobblestoneLobbyPortal.initialize();
        ServerLifecycleEvents.SERVER_STARTED.register(OfficialLobbyService::prepare);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> OfficialLobbyService.clearRuntime());
        // Joining admits the player only when strict security is off. In strict mode this hook
        // does nothing.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> { if (!OfficialSecurityService.isStrictEnabled()) OfficialLobbyService.onAdmitted(handler.player); });
        UseItemCallback.EVENT.register((player, level, hand) -> {
            // Lobby players cannot use items unless city protection lets them build at their own
            // position. Resonance weapons also show a denial message.
            if (player instanceof ServerPlayer p && OfficialLobbyService.isLobbyPlayer(p) && !CityProtection.build(p, p.blockPosition())) {
                if (p.getItemInHand(hand).getItem() instanceof ResonanceWeapon) ContextualFeedbackService.denied(p, "lobby.weapon", "resonance.braritec_rpg.lobby_blocked");
                return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });
        ServerLivingEntityEvents.AFTER_DAMAGE.register((living, source, base, damage, blocked) -> OfficialLobbyService.afterDamage(living, source, damage));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> OfficialLobbyService.disconnect(handler.player, server));
        // Returning true allows the break. That happens for non-server players, outside managed
        // levels, or in a city level where building at pos is allowed, because && binds tighter
        // than ||.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> !(player instanceof ServerPlayer serverPlayer) || (!OfficialLobbyService.isManagedLevel(serverPlayer.level()) || CityProtection.city(serverPlayer.level()) && CityProtection.build(serverPlayer, pos)));
        // The progress guides, then the market and then the portal get the first chance at the
        // click, so they keep working inside managed levels, where other block use is denied.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> player instanceof ServerPlayer serverPlayer ? OfficialLobbyService.useBlock(serverPlayer, hand, hit) : InteractionResult.PASS);
        AttackEntityCallback.EVENT.register((player, level, hand, target, hit) -> {
            if (!(player instanceof ServerPlayer attacker) || !OfficialLobbyService.isManagedLevel(attacker.level())) return InteractionResult.PASS;
            // Non-player targets may be hit in a city level where the attacker could build at the
            // target's position.
            if (CityProtection.city(attacker.level()) && CityProtection.build(attacker, target.blockPosition()) && !(target instanceof ServerPlayer)) return InteractionResult.PASS;
            // A player target may be hit only as part of an active duel pair.
            return target instanceof ServerPlayer victim && OfficialLobbyService.isActiveDuelPair(attacker, victim) ? InteractionResult.PASS : InteractionResult.FAIL;
        });
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(OfficialLobbyService::allowDamage);
        ServerLivingEntityEvents.ALLOW_DEATH.register(OfficialLobbyService::allowDeath);
        RpgServerTickCoordinator.register("official_lobby_and_duels", 1, OfficialLobbyService::tick);
        BraritecRpgMod.LOGGER.warn("Lobby oficial y cola 1vs1 habilitados sólo para el realm primario");
    }
}
