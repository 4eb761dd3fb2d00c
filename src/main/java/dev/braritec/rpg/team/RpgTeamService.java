/*
 * Registers the /equipo command tree and routes each subcommand through a public operation that
 * changes RpgTeamState. When an operation succeeds, it copies the changed team onto a vanilla
 * scoreboard team, records recent teammates for MMR, and fires help milestones. The private
 * command handlers only turn the returned Operation into chat feedback and a Brigadier result.
 * Server start copies every stored team to the scoreboard, and player join refreshes the stored
 * name so name-keyed scoreboard entries follow renames.
 */
package dev.braritec.rpg.team;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.mmr.MmrRecentTeamService;
import dev.braritec.rpg.team.RpgTeamState.Operation;

import java.util.ArrayList;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/** Comandos nativos de clan y sincronización con colores/reglas del scoreboard vanilla. */
public final class RpgTeamService {
    /**
     * Makes initialize idempotent: a second call returns early instead of registering the commands
     * and event listeners twice.
     */
    private static boolean initialized;
    private RpgTeamService() {}

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        // Every branch calls getPlayerOrException, so only players can run these commands.
        // StringArgumentType.word() limits names and colors to a single token without spaces.
        // Dissolving needs the extra literal "confirmar", so a bare "disolver" does nothing.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(Commands.literal("equipo")
                        .then(Commands.literal("crear")
                                .then(Commands.argument("nombre", StringArgumentType.word())
                                        .executes(context -> create(context.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(context, "nombre")))))
                        .then(Commands.literal("invitar")
                                .then(Commands.argument("jugador", EntityArgument.player())
                                        .executes(context -> invite(context.getSource().getPlayerOrException(),
                                                EntityArgument.getPlayer(context, "jugador")))))
                        .then(Commands.literal("aceptar")
                                .then(Commands.argument("nombre_equipo", StringArgumentType.word())
                                        .executes(context -> accept(context.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(context, "nombre_equipo")))))
                        .then(Commands.literal("salir")
                                .executes(context -> leave(context.getSource().getPlayerOrException())))
                        .then(Commands.literal("expulsar")
                                .then(Commands.argument("jugador", EntityArgument.player())
                                        .executes(context -> kick(context.getSource().getPlayerOrException(),
                                                EntityArgument.getPlayer(context, "jugador")))))
                        .then(Commands.literal("color")
                                .then(Commands.argument("color", StringArgumentType.word())
                                        .executes(context -> color(context.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(context, "color")))))
                        .then(Commands.literal("lider")
                                .then(Commands.argument("jugador", EntityArgument.player())
                                        .executes(context -> transfer(context.getSource().getPlayerOrException(),
                                                EntityArgument.getPlayer(context, "jugador")))))
                        .then(Commands.literal("fuego_amigo")
                                .then(Commands.argument("activo", BoolArgumentType.bool())
                                        .executes(context -> friendlyFire(context.getSource().getPlayerOrException(),
                                                BoolArgumentType.getBool(context, "activo")))))
                        .then(Commands.literal("ver_invisibles")
                                .then(Commands.argument("activo", BoolArgumentType.bool())
                                        .executes(context -> seeInvisibles(context.getSource()
                                                .getPlayerOrException(), BoolArgumentType.getBool(context, "activo")))))
                        .then(Commands.literal("disolver").then(Commands.literal("confirmar")
                                .executes(context -> dissolve(context.getSource().getPlayerOrException()))))));
        // SERVER_STARTED rebuilds the scoreboard teams from saved state after a restart. JOIN
        // updates a returning player's stored name and resyncs their team.
        ServerLifecycleEvents.SERVER_STARTED.register(RpgTeamService::syncAll);
        ServerPlayerEvents.JOIN.register(RpgTeamService::syncPlayer);
    }

    private static int create(ServerPlayer player, String name) {
        Operation result = createTeam(player, name);
        // The success text repeats the name as typed, not the normalized name kept in the state.
        return report(player, result, "Equipo creado: " + name);
    }

    private static int invite(ServerPlayer player, ServerPlayer target) {
        Operation result = inviteToTeam(player, target);
        return report(player, result, "Invitación enviada a " + target.getGameProfile().name());
    }

    private static int accept(ServerPlayer player, String name) {
        Operation result = acceptInvitation(player, name);
        return report(player, result, "Te uniste al equipo " + name);
    }

    private static int leave(ServerPlayer player) {
        Operation result = leaveTeam(player);
        return report(player, result, "Abandonaste el equipo");
    }

    private static int dissolve(ServerPlayer player) {
        Operation result = dissolveTeam(player);
        return report(player, result, "Equipo disuelto");
    }

    private static int kick(ServerPlayer player, ServerPlayer target) {
        return report(player, kickMember(player, target.getUUID()), "Expulsaste a " + target.getGameProfile().name());
    }

    private static int color(ServerPlayer player, String color) {
        return report(player, setTeamColor(player, color), "Color del equipo actualizado");
    }

    private static int transfer(ServerPlayer player, ServerPlayer target) {
        return report(player, transferLeadership(player, target.getUUID()),
                "El liderazgo pasó a " + target.getGameProfile().name());
    }

    private static int friendlyFire(ServerPlayer player, boolean enabled) {
        return report(player, setFriendlyFire(player, enabled), "Daño amistoso actualizado");
    }

    private static int seeInvisibles(ServerPlayer player, boolean enabled) {
        return report(player, setSeeFriendlyInvisibles(player, enabled), "Visibilidad aliada actualizada");
    }

    public static Operation createTeam(ServerPlayer player, String name) {
        MinecraftServer server = player.level().getServer();
        // The state does the name and membership checks. The scoreboard team is created only when
        // that succeeds, so a failed create leaves no vanilla team behind.
        Operation result = RpgTeamState.get(server).create(player.getUUID(), player.getGameProfile().name(), name);
        if (result.succeeded()) {
            syncTeam(server, result.team());
            ProgressiveHelpService.onMilestone(player, HelpMilestone.TEAM_MEMBERSHIP_CHANGED);
        }
        return result;
    }

    public static Operation inviteToTeam(ServerPlayer player, ServerPlayer target) {
        // The current time is handed to the state, which presumably uses it to stamp and bound the
        // invitation.
        Operation result = RpgTeamState.get(player.level().getServer()).invite(player.getUUID(), target.getUUID(),
                target.getGameProfile().name(), System.currentTimeMillis());
        if (result.succeeded()) {
            // The target hears about the invitation only when it succeeds. The message uses the
            // team's stored display name, taken from the result.
            target.sendSystemMessage(Component.translatable("clan_table.braritec_rpg.invited",
                    player.getGameProfile().name(), result.team().displayName()));
            ProgressiveHelpService.onMilestone(player, HelpMilestone.TEAM_INTERACTION);
            ProgressiveHelpService.onMilestone(target, HelpMilestone.TEAM_INTERACTION);
        }
        return result;
    }

    public static Operation acceptInvitation(ServerPlayer player, String name) {
        MinecraftServer server = player.level().getServer();
        // The same clock reading is used to check invitation expiry in the state and, on success,
        // to record the joined roster as recent teammates.
        Operation result = RpgTeamState.get(server).accept(player.getUUID(), player.getGameProfile().name(), name,
                System.currentTimeMillis());
        if (result.succeeded()) {
            syncTeam(server, result.team());
            MmrRecentTeamService.remember(server, result.team(), System.currentTimeMillis());
            ProgressiveHelpService.onMilestone(player, HelpMilestone.TEAM_MEMBERSHIP_CHANGED);
        }
        return result;
    }

    public static Operation leaveTeam(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        var state = RpgTeamState.get(server);
        // The membership is read before leave runs, so the team handed to remember is the team as
        // it was before the player left.
        var previous = state.membership(player.getUUID());
        Operation result = state.leave(player.getUUID());
        if (result.succeeded()) {
            MmrRecentTeamService.remember(server, previous, System.currentTimeMillis());
            syncTeam(server, result.team());
            ProgressiveHelpService.onMilestone(player, HelpMilestone.TEAM_MEMBERSHIP_CHANGED);
        }
        return result;
    }

    public static Operation kickMember(ServerPlayer player, UUID targetId) {
        MinecraftServer server = player.level().getServer();
        var state = RpgTeamState.get(server);
        // The kicker's team is read before the kick, so the roster passed to remember still holds
        // the kicked player.
        var previous = state.membership(player.getUUID());
        Operation result = state.kick(player.getUUID(), targetId);
        if (result.succeeded()) {
            MmrRecentTeamService.remember(server, previous, System.currentTimeMillis());
            syncTeam(server, result.team());
            ProgressiveHelpService.onMilestone(player, HelpMilestone.TEAM_MEMBERSHIP_CHANGED);
            // A kicked player who is offline gives null here and gets no milestone. The state
            // change and the scoreboard sync still happen.
            ServerPlayer target = server.getPlayerList().getPlayer(targetId);
            if (target != null) ProgressiveHelpService.onMilestone(target, HelpMilestone.TEAM_MEMBERSHIP_CHANGED);
        }
        return result;
    }

    public static Operation setTeamColor(ServerPlayer player, String color) {
        MinecraftServer server = player.level().getServer();
        // The raw color text goes to the state, which decides whether it is valid. The scoreboard
        // is touched only on success.
        Operation result = RpgTeamState.get(server).setColor(player.getUUID(), color);
        if (result.succeeded()) syncTeam(server, result.team());
        return result;
    }

    public static Operation setFriendlyFire(ServerPlayer player, boolean enabled) {
        MinecraftServer server = player.level().getServer();
        Operation result = RpgTeamState.get(server).setFriendlyFire(player.getUUID(), enabled);
        if (result.succeeded()) syncTeam(server, result.team());
        return result;
    }

    public static Operation setSeeFriendlyInvisibles(ServerPlayer player, boolean enabled) {
        MinecraftServer server = player.level().getServer();
        Operation result = RpgTeamState.get(server).setSeeFriendlyInvisibles(player.getUUID(), enabled);
        if (result.succeeded()) syncTeam(server, result.team());
        return result;
    }

    public static Operation transferLeadership(ServerPlayer player, UUID targetId) {
        MinecraftServer server = player.level().getServer();
        Operation result = RpgTeamState.get(server).transferLeadership(player.getUUID(), targetId);
        if (result.succeeded()) syncTeam(server, result.team());
        return result;
    }

    public static Operation cancelInvitation(ServerPlayer player, UUID targetId) {
        // No scoreboard sync and no milestone here, because invitations do not affect the vanilla
        // team.
        return RpgTeamState.get(player.level().getServer()).cancelInvitation(player.getUUID(), targetId);
    }

    public static Operation dissolveTeam(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // The team is removed from the state, so syncTeam cannot be used afterward. Its vanilla
        // team is deleted directly by scoreboard name. The null check covers a team that was never
        // synced.
        Operation result = RpgTeamState.get(server).dissolve(player.getUUID());
        if (result.succeeded()) {
            MmrRecentTeamService.remember(server, result.team(), System.currentTimeMillis());
            Scoreboard scoreboard = server.getScoreboard();
            PlayerTeam vanilla = scoreboard.getPlayerTeam(result.team().scoreboardName());
            if (vanilla != null) scoreboard.removePlayerTeam(vanilla);
            ProgressiveHelpService.onMilestone(player, HelpMilestone.TEAM_MEMBERSHIP_CHANGED);
        }
        return result;
    }

    /**
     * Returns 1 or 0 as the Brigadier command result. A failure shows the enum name of the status
     * instead of the success text.
     */
    private static int report(ServerPlayer player, Operation result, String success) {
        if (result.succeeded()) {
            player.sendSystemMessage(Component.literal(success));
            return 1;
        }
        player.sendSystemMessage(Component.literal("No se pudo completar /equipo: " + result.status().name()));
        return 0;
    }

    private static void syncAll(MinecraftServer server) {
        for (RpgTeam team : RpgTeamState.get(server).teams()) syncTeam(server, team);
    }

    private static void syncPlayer(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // A null result means the joining player belongs to no team, so there is nothing to sync.
        RpgTeam team = RpgTeamState.get(server).updateMemberName(player.getUUID(), player.getGameProfile().name());
        if (team != null) syncTeam(server, team);
    }

    /**
     * Creates the vanilla team if it is missing, then overwrites its display name, color and both
     * rules from the stored team. The white fallback applies only if the stored color id fails to
     * resolve.
     */
    public static void syncTeam(MinecraftServer server, RpgTeam team) {
        Scoreboard scoreboard = server.getScoreboard();
        PlayerTeam vanilla = scoreboard.getPlayerTeam(team.scoreboardName());
        if (vanilla == null) vanilla = scoreboard.addPlayerTeam(team.scoreboardName());
        vanilla.setDisplayName(Component.literal(team.displayName()));
        RpgTeamColor color = RpgTeamColor.fromId(team.colorName()).orElse(RpgTeamColor.WHITE);
        vanilla.setColor(Optional.of(color.vanillaColor()));
        vanilla.setAllowFriendlyFire(team.friendlyFire());
        vanilla.setSeeFriendlyInvisibles(team.seeFriendlyInvisibles());
        // Scoreboard teams list entries by player name, so lastKnownName is what keeps them
        // aligned. For example, stored members x and y against scoreboard entries y and z remove z
        // and add x.
        Set<String> expected = team.members().stream().map(RpgTeam.Member::lastKnownName).collect(Collectors.toSet());
        // The loop walks a copy of the entries because removePlayerFromTeam changes the team's own
        // player collection during iteration.
        for (String stale : new ArrayList<>(vanilla.getPlayers())) {
            if (!expected.contains(stale)) scoreboard.removePlayerFromTeam(stale, vanilla);
        }
        for (String member : expected) scoreboard.addPlayerToTeam(member, vanilla);
    }
}
