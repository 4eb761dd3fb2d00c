/*
 * Builds the text shown in the player list: a header with a title and a summary line, a footer
 * with RPG rank and attribute points, and a decorated name for each player. `compactFor` chooses a
 * compact or full layout, and the caller passes that flag to each compose method. Compact mode
 * drops the game mode from the summary, the controls hint from the footer and latency from names.
 * Any text the list already had is kept, below the header and above the footer. Game modes are
 * reduced to four known values, and anything unknown counts as survival.
 */
package dev.braritec.rpg.playerlist;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Formatting helpers and layout values for the player-list presentation. */
public final class PlayerListPresentation {
    public static final int PANEL_BACKGROUND = 0xD0_161C17;
    public static final int ROW_BACKGROUND = 0x34_2B3A2D;

    public static final int FULL_LAYOUT_MIN_WIDTH = 460;
    public static final int DENSE_LIST_THRESHOLD = 40;

    private PlayerListPresentation() {
    }

    /**
     * Compact when either limit is crossed: width 459 with 10 players is compact, width 460 with
     * 40 players is full, and width 800 with 41 players is compact.
     */
    public static boolean compactFor(int guiWidth, int listedPlayers) {
        return guiWidth < FULL_LAYOUT_MIN_WIDTH || listedPlayers > DENSE_LIST_THRESHOLD;
    }

    /**
     * Bounds are inclusive: 75 ms is EXCELLENT, 76 and 150 are GOOD, 151 and 250 are FAIR, and 251
     * is POOR. Any negative value means unknown.
     */
    public static LatencyQuality latencyQuality(int latencyMilliseconds) {
        if (latencyMilliseconds < 0) {
            return LatencyQuality.UNKNOWN;
        }
        if (latencyMilliseconds <= 75) {
            return LatencyQuality.EXCELLENT;
        }
        if (latencyMilliseconds <= 150) {
            return LatencyQuality.GOOD;
        }
        if (latencyMilliseconds <= 250) {
            return LatencyQuality.FAIR;
        }
        return LatencyQuality.POOR;
    }

    public static boolean showsGameModeBadge(String gameMode) {
        // Null or unrecognized modes normalize to "survival", so they show no badge.
        return !"survival".equals(normalizeGameMode(gameMode));
    }

    public static Component composeHeader(Component existing, Snapshot snapshot, boolean compact) {
        Objects.requireNonNull(snapshot, "snapshot");
        MutableComponent header = Component.translatable("player_list.braritec_rpg.title")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        // Compact summaries take two arguments (dimension, player count); full summaries put the
        // game mode first, so the translation strings must match these argument orders.
        header.append("\n")
                .append(Component.translatable(compact
                        ? "player_list.braritec_rpg.summary.compact"
                        : "player_list.braritec_rpg.summary",
                        compact
                                ? new Object[] { dimension(snapshot.dimension()), snapshot.listedPlayers() }
                                : new Object[] { gameMode(snapshot.gameMode()), dimension(snapshot.dimension()),
                                        snapshot.listedPlayers() })
                        .withStyle(ChatFormatting.GRAY));
        appendExisting(header, existing);
        return header;
    }

    public static Component composeFooter(Component existing, Snapshot snapshot, boolean compact) {
        Objects.requireNonNull(snapshot, "snapshot");
        MutableComponent footer = Component.empty();
        // Existing footer text comes first, unlike the header, where it is appended last.
        if (hasText(existing)) {
            footer.append(existing.copy()).append("\n");
        }
        footer.append(Component.translatable(compact
                ? "player_list.braritec_rpg.progress.compact"
                : "player_list.braritec_rpg.progress",
                snapshot.rpgRank(), snapshot.availableAttributePoints()).withStyle(ChatFormatting.YELLOW));
        if (!compact) {
            footer.append("\n").append(Component.translatable("player_list.braritec_rpg.controls")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        return footer;
    }

    /**
     * Pieces are added in this order: the "you" marker for the local player, a copy of the vanilla
     * name, a badge for non-survival modes, then latency in full mode only.
     */
    public static Component decoratePlayerName(
            Component vanillaName,
            boolean localPlayer,
            String gameMode,
            int latencyMilliseconds,
            boolean compact) {
        Objects.requireNonNull(vanillaName, "vanillaName");
        String normalizedMode = normalizeGameMode(gameMode);
        MutableComponent decorated = Component.empty();
        if (localPlayer) {
            decorated.append(Component.translatable("player_list.braritec_rpg.you")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)).append(" ");
        }
        decorated.append(vanillaName.copy());
        if (showsGameModeBadge(normalizedMode)) {
            decorated.append(" ")
                    .append(Component.translatable("player_list.braritec_rpg.mode_badge." + normalizedMode)
                            .withStyle(modeColor(normalizedMode)));
        }
        if (!compact) {
            LatencyQuality quality = latencyQuality(latencyMilliseconds);
            // A negative latency uses a key without a number; the colour still comes from the
            // quality, so it shows DARK_GRAY.
            Component latency = latencyMilliseconds < 0
                    ? Component.translatable("player_list.braritec_rpg.latency.unknown")
                    : Component.translatable("player_list.braritec_rpg.latency", latencyMilliseconds);
            decorated.append("  ").append(latency.copy().withStyle(quality.color()));
        }
        return decorated;
    }

    public static Component gameMode(String gameMode) {
        return Component.translatable("player_list.braritec_rpg.mode." + normalizeGameMode(gameMode));
    }

    public static Component dimension(String dimension) {
        // Matching ignores case. Null becomes "", which falls to the default case and is shown as
        // a dash.
        String normalized = dimension == null ? "" : dimension.toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "minecraft:overworld" -> Component.translatable("player_list.braritec_rpg.dimension.overworld");
            case "minecraft:the_nether" -> Component.translatable("player_list.braritec_rpg.dimension.nether");
            case "minecraft:the_end" -> Component.translatable("player_list.braritec_rpg.dimension.end");
            // Dimensions other than the three vanilla ones are shown as literal text rather than
            // translated.
            default -> Component.literal(humanizePath(normalized));
        };
    }

    static String normalizeGameMode(String gameMode) {
        String normalized = gameMode == null ? "" : gameMode.toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "creative", "adventure", "spectator" -> normalized;
            default -> "survival";
        };
    }

    static String humanizePath(String identifier) {
        // The namespace before the first colon is dropped, underscores and hyphens become spaces,
        // and the first letter is upper-cased: "mymod:deep_caves" becomes "Deep caves". A blank
        // path becomes a dash.
        int separator = identifier.indexOf(':');
        String path = separator >= 0 ? identifier.substring(separator + 1) : identifier;
        if (path.isBlank()) {
            return "—";
        }
        String words = path.replace('_', ' ').replace('-', ' ').trim();
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    private static ChatFormatting modeColor(String gameMode) {
        return switch (gameMode) {
            case "creative" -> ChatFormatting.AQUA;
            case "adventure" -> ChatFormatting.GOLD;
            case "spectator" -> ChatFormatting.GRAY;
            default -> ChatFormatting.WHITE;
        };
    }

    private static void appendExisting(MutableComponent target, Component existing) {
        if (hasText(existing)) {
            target.append("\n").append(existing.copy());
        }
    }

    /**
     * Null, or text that renders only as whitespace, counts as absent, so no empty line is added
     * for it.
     */
    private static boolean hasText(Component component) {
        return component != null && !component.getString().isBlank();
    }

    public record Snapshot(
            int listedPlayers,
            String gameMode,
            String dimension,
            int rpgRank,
            int availableAttributePoints) {
        /**
         * Rejects negative counts and null strings, so the compose methods can format the fields
         * without checks.
         */
        public Snapshot {
            if (listedPlayers < 0 || rpgRank < 0 || availableAttributePoints < 0) {
                throw new IllegalArgumentException("Player-list values cannot be negative");
            }
            gameMode = Objects.requireNonNull(gameMode, "gameMode");
            dimension = Objects.requireNonNull(dimension, "dimension");
        }
    }

    /**
     * Each quality level carries the colour applied to the latency text in `decoratePlayerName`.
     */
    public enum LatencyQuality {
        EXCELLENT(ChatFormatting.GREEN),
        GOOD(ChatFormatting.YELLOW),
        FAIR(ChatFormatting.GOLD),
        POOR(ChatFormatting.RED),
        UNKNOWN(ChatFormatting.DARK_GRAY);

        private final ChatFormatting color;

        LatencyQuality(ChatFormatting color) {
            this.color = color;
        }

        public ChatFormatting color() {
            return color;
        }
    }
}
