/*
 * Builds the chat pages that explain the server's rules to a player and registers the subcommands
 * that show them. mode picks an identifier for where the player stands. modeText turns an
 * identifier into a gold heading with a white explanation and any season status. permissions
 * describes what the player may do at their block position, commerce explains trading, and
 * document chains all of these. Visible strings come from translation keys under one prefix or
 * from MechanicalRules components, and clickable links re-run the subcommands so a player can move
 * between pages.
 */
package dev.braritec.rpg.permissions;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.IntrigueGame;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.classarena.ServerPrinciples;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.season.SeasonEntryText;
import dev.braritec.rpg.industry.season.SeasonMode;
import dev.braritec.rpg.industry.season.SeasonService;
import dev.braritec.rpg.industry.season.SeasonWorlds;
import dev.braritec.rpg.tutorial.AcademyCatalog;
import dev.braritec.rpg.tutorial.TutorialCatalog;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class RulesConsultation {

    /**
     * Wraps a literal label in brackets with a trailing space, so several links appended one after
     * another stay apart; clicking runs the given command as the player.
     */
    public static Component link(String label, String command) {
        return Component.literal("[" + label + "] ").withStyle(style ->
                style.withColor(ChatFormatting.AQUA).withClickEvent(new ClickEvent.RunCommand(command)));
    }

    /**
     * Resolves a translation key under the consult prefix; args fill the translation's
     * placeholders, e.g. text("siege", n) passes n into the siege line.
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("rules.braritec_rpg.consult." + key, args);
    }

    /**
     * Same look as link, but the bracketed label is translated from a key under the same prefix
     * instead of being literal.
     */
    private static Component linkText(String key, String command) {
        return Component.literal("[").append(text(key)).append("] ").withStyle(style ->
                style.withColor(ChatFormatting.AQUA).withClickEvent(new ClickEvent.RunCommand(command)));
    }

    /**
     * Sends the principles message followed by two rows of three links; returns 1 so the command
     * counts as a success.
     */
    public static int home(ServerPlayer player) {
        player.sendSystemMessage(ServerPrinciples.message());
        player.sendSystemMessage(Component.empty()
                .append(linkText("mode", "/normas modalidad"))
                .append(linkText("permissions", "/normas permisos"))
                .append(linkText("review", "/normas revision")));
        player.sendSystemMessage(Component.empty()
                .append(linkText("trade", "/normas comercio"))
                .append(linkText("practice", "/normas academia"))
                .append(linkText("rooms", "/sala")));
        return 1;
    }

    /**
     * Checks run in a fixed order and the first match wins: season dimension, then academy
     * isolation, then prison, then the dimension path, then intrigue and managed games, with
     * survival as the fallback. Most path tests use contains, so a path such as "x_waves_tntrun"
     * yields "waves" because that test comes first. In official_lobby, a position whose plot has a
     * city owner gives "city", otherwise "lobby".
     */
    public static String mode(ServerPlayer player) {
        var season = SeasonMode.of(player.level().dimension());
        if (season != null) {
            return season.id;
        }
        if (TutorialService.isolated(player)) {
            return "academy";
        }
        if (PrisonService.isolated(player)) {
            return "prison";
        }
        String path = player.level().dimension().identifier().getPath();
        if (path.equals("official_lobby")) {
            return CityProtection.owner(player.level(), player.blockPosition()) != null ? "city" : "lobby";
        }
        if (path.contains("waves")) {
            return "waves";
        }
        if (path.contains("tntrun")) {
            return "tntrun";
        }
        if (path.contains("class_arena")) {
            return "classes";
        }
        if (path.equals("official_arena")) {
            return "duels";
        }
        if (path.contains("market")) {
            return "market";
        }
        // Intrigue and managed-game checks are reached only when no path rule matched.
        if (IntrigueGame.active(player)) {
            return "intriga";
        }
        if (AdventureGames.managed(player.level())) {
            return "games";
        }
        return "survival";
    }

    public static Component modeText(ServerPlayer player, String id) {
        // prison and academy return their plain translated text, with no heading style,
        // explanation or season lines.
        if (id.equals("prison") || id.equals("academy")) {
            return text(id);
        }
        // Any id outside this set, including "lobby" itself, falls back to the lobby key.
        String key = Set.of("survival", "city", "classes", "duels", "market", "waves",
                "tntrun", "intriga", "games", "hardcore", "uhc").contains(id) ? id : "lobby";
        MutableComponent result = text("destination." + key).copy().withStyle(ChatFormatting.GOLD);
        // Some keys reuse MechanicalRules explanations, with city and the season modes adding an
        // extra line; every other key, such as duels or market, uses its own destination_detail
        // translation.
        Component explanation = switch (key) {
            case "survival" -> MechanicalRules.PROTECTION.explanationComponent();
            case "city" -> MechanicalRules.PVE_RAID.explanationComponent().copy()
                    .append("\n").append(MechanicalRules.CAPABILITY.detailComponent());
            case "hardcore", "uhc" -> MechanicalRules.SEASON_DEATH.explanationComponent().copy()
                    .append("\n").append(text("season_returns"));
            case "classes", "tntrun", "games" -> MechanicalRules.TEMPORARY.explanationComponent();
            default -> text("destination_detail." + key);
        };
        // The explanation is copied before styling so the returned component itself is not
        // restyled, and white overrides the gold it would otherwise inherit from result.
        result.append("\n").append(explanation.copy().withStyle(ChatFormatting.WHITE));
        // Season status uses the raw id, not the fallback key; when it names a season, the reset
        // date from SeasonWorlds is shown, then either the elimination message with that same date
        // or the life_available line.
        SeasonMode season = SeasonMode.find(id);
        if (season != null) {
            result.append("\n").append(text("reset", SeasonEntryText.date(SeasonWorlds.deadline())))
                .append("\n")
                .append(SeasonService.eliminated(player, season)
                    ? MechanicalRules.SEASON_DEATH.messageComponent(SeasonEntryText.date(SeasonWorlds.deadline()))
                    : text("life_available"));
        }
        return result;
    }

    /**
     * The heading is followed by one status line chosen by the first matching case (base member,
     * plot owner, collaborator, none), then the capability detail, then a raid notice for city
     * residents.
     */
    public static Component permissions(ServerPlayer player) {
        MutableComponent result = text("permissions_here").copy().withStyle(ChatFormatting.GOLD);
        // The exact-position lookup is tried first; when it finds nothing and a platform instance
        // exists, the territory lookup covers the surrounding area.
        BasePlatform.View base = BasePlatform.at(player.level(), player.blockPosition(), false);
        if (base == null && BasePlatform.get() != null) {
            base = BasePlatform.get().territory(player.level(), player.blockPosition());
        }
        // A base counts only when the position is inside it and the player's role mask is nonzero;
        // a zero mask falls through to the city checks.
        if (base != null && base.contains(player.blockPosition()) && base.mask(player.getUUID()) != 0) {
            // For an active base the remaining protection time is expires minus now in
            // milliseconds, e.g. 90000 left is passed to ContextNotices.time; an inactive base
            // shows the inactive line instead.
            result.append(Component.literal("\n").append(BaseRoles.description(base.mask(player.getUUID()))).append("\n")
                .append(base.active() ? MechanicalRules.PROTECTION.messageComponent(ContextNotices.time(base.expires() - System.currentTimeMillis()))
                    : text("inactive")).append("\n").append(text("siege", base.siege()))
                .withStyle(ChatFormatting.WHITE)).append("\n")
                .append(linkText("beacon", "/normas faro"));
        } else if (CityProtection.owns(player, player.blockPosition())) {
            result.append("\n").append(text("own_plot"));
        } else if (CityProtection.collaborator(player.level(), player.blockPosition(), player.getUUID())) {
            result.append("\n").append(MechanicalRules.CAPABILITY.messageComponent());
        } else {
            result.append("\n").append(text("no_permission"));
        }
        // Appended in every case, including when the player has no permission.
        result.append(Component.literal("\n").append(MechanicalRules.CAPABILITY.detailComponent())
            .withStyle(ChatFormatting.WHITE));
        if (CityProtection.resident(player.level().getServer(), player.getUUID())) {
            result.append("\n").append(MechanicalRules.PVE_RAID.messageComponent());
        }
        return result;
    }

    /**
     * The propose link uses SuggestCommand, so clicking fills the chat box with the command prefix
     * for the player to finish rather than running it.
     */
    public static Component commerce() {
        return MechanicalRules.TRADE_RANGE.explanationComponent().copy().append("\n\n")
            .append(MechanicalRules.TRADE_CHANGE.explanationComponent()).append("\n\n")
            .append(MechanicalRules.TRADE_COMMIT.explanationComponent()).append("\n")
            .append(Component.literal("[").append(text("propose")).append("]")
                .withStyle(style -> style.withColor(ChatFormatting.AQUA)
                    .withClickEvent(new ClickEvent.SuggestCommand("/intercambiar proponer "))));
    }

    /**
     * Builds the full rule sheet as one component, using the player's current mode rather than a
     * chosen destination.
     */
    public static Component document(ServerPlayer player) {
        return Component.empty()
            .append(ServerPrinciples.message()).append("\n\n")
            .append(modeText(player, mode(player))).append("\n\n")
            .append(permissions(player)).append("\n\n")
            .append(commerce()).append("\n\n")
            .append(text("commands"));
    }

    /**
     * Shared by the handlers: sends the message and returns 1 as the command result.
     */
    private static int show(ServerPlayer player, Component message) {
        player.sendSystemMessage(message);
        return 1;
    }

    /**
     * Every handler calls getPlayerOrException, so running these from a non-player source ends in
     * a command error.
     */
    public static void commands(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("modalidad")
            .executes(context -> show(context.getSource().getPlayerOrException(),
                modeText(context.getSource().getPlayerOrException(),
                    mode(context.getSource().getPlayerOrException()))))
            .then(Commands.argument("destino", StringArgumentType.word())
                .suggests((context, builder) -> {
                    List.of("survival", "city", "hardcore", "uhc", "classes", "duels",
                        "market", "waves", "tntrun", "games", "intriga").forEach(builder::suggest);
                    return builder.buildFuture();
                })
                .executes(context -> {
                    // Ids outside the suggested list, including lobby, prison and academy, return
                    // 0 without sending anything.
                    String id = StringArgumentType.getString(context, "destino");
                    if (!Set.of("survival", "city", "hardcore", "uhc", "classes", "duels",
                        "market", "waves", "tntrun", "games", "intriga").contains(id)) {
                        return 0;
                    }
                    return show(context.getSource().getPlayerOrException(),
                        modeText(context.getSource().getPlayerOrException(), id));
                })));
        root.then(Commands.literal("permisos").executes(context -> show(context.getSource().getPlayerOrException(),
            permissions(context.getSource().getPlayerOrException()))));
        root.then(Commands.literal("comercio").executes(context -> show(context.getSource().getPlayerOrException(),
            commerce())));
        // Opens the base panel only when the exact-position lookup finds a base, the player's mask
        // is nonzero and the panel opens; otherwise it sends the near_beacon hint. Unlike
        // permissions, no territory fallback is tried.
        root.then(Commands.literal("faro").executes(context -> {
            ServerPlayer player = context.getSource().getPlayerOrException();
            var base = BasePlatform.at(player.level(), player.blockPosition(), false);
            if (base != null && base.mask(player.getUUID()) != 0 && BasePanel.open(player, base.beacon())) {
                return 1;
            }
            return show(player, text("near_beacon"));
        }));
        root.then(Commands.literal("academia").executes(context -> {
            MutableComponent result = text("academy_list").copy().append("\n");
            // Each AcademyCatalog lesson becomes a link that runs tutorial practica with its
            // target, labelled by the practice.<target> key.
            for (TutorialCatalog.Lesson lesson : AcademyCatalog.ALL) {
                result.append(linkText("practice." + lesson.target(), "/tutorial practica " + lesson.target())).append("\n");
            }
            return show(context.getSource().getPlayerOrException(), result);
        }));
        root.then(Commands.literal("regla")
            .then(Commands.argument("regla", StringArgumentType.word())
                .suggests((context, builder) -> {
                    MechanicalRules.ALL.forEach(rule -> builder.suggest(rule.id()));
                    return builder.buildFuture();
                })
                .executes(context -> {
                    // An unknown rule id returns 0 and sends nothing; a known one shows its title
                    // and explanation.
                    var rule = MechanicalRules.find(StringArgumentType.getString(context, "regla"));
                    return rule == null ? 0 : show(context.getSource().getPlayerOrException(),
                        rule.titleComponent().copy().append("\n").append(rule.explanationComponent()));
                })));
    }

    /**
     * Private constructor: the class only holds static helpers.
     */
    private RulesConsultation() {
    }
}
