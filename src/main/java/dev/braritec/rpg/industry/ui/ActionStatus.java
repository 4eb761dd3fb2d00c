/*
 * Holds one immutable status (a category, a lowercase code and a reason component) that says why
 * an action is blocked, waiting or progressing, and shows it as text with a bracketed marker
 * instead of colour. Statuses are built directly or through `of`, which derives the reason key
 * from the code. `principal` picks the most severe status from a set. `notice` sends a status to a
 * player's overlay and suppresses repeats, using a static per-player history that all calls share.
 */
package dev.braritec.rpg.industry.ui;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Bounded non-color vocabulary for blockers, moments, and progress. */
public record ActionStatus(Category category, String code, Component reason) {
    /**
     * Keyed weakly by player, so a history is dropped once its player object is otherwise
     * unreachable. Each inner map keeps channels in insertion order, which `notice` relies on to
     * evict the oldest channel.
     */
    private static final Map<ServerPlayer, LinkedHashMap<String, Notice>> NOTICES = new WeakHashMap<>();

    /**
     * Declaration order is severity order: `principal` takes the lowest ordinal, so UNAUTHORIZED
     * outranks WORKING, and reordering these constants changes which status wins.
     */
    public enum Category { UNAUTHORIZED, UNKNOWN, INTERVENTION, WAITING, WORKING }

    public ActionStatus {
        Objects.requireNonNull(category);
        Objects.requireNonNull(reason);
        // The code is pasted into translation keys, so it must be one or more lowercase letters or
        // underscores. An empty code fails because the pattern needs at least one character.
        if (code == null || !code.matches("[a-z_]+")) {
            throw new IllegalArgumentException("Status code");
        }
    }

    public static Component text(String key, Object... args) {
        return Component.translatable("purpose.braritec_rpg.status." + key, args);
    }

    public static ActionStatus of(Category category, String code) {
        return new ActionStatus(category, code, text("reason." + code));
    }

    /**
     * Sorts by category ordinal, then alphabetically by code. For example, WAITING "fuel" and
     * INTERVENTION "jam" yield "jam". An empty collection yields UNKNOWN "unobserved".
     */
    public static ActionStatus principal(Collection<ActionStatus> observed) {
        return observed.stream()
                .min(Comparator.comparing(ActionStatus::category).thenComparing(ActionStatus::code))
                .orElseGet(() -> of(Category.UNKNOWN, "unobserved"));
    }

    /** Stable text marker for the category; no colour is involved. */
    public String symbol() {
        return switch (category) {
            case UNAUTHORIZED -> "[X]";
            case UNKNOWN -> "[?]";
            case INTERVENTION -> "[!]";
            case WAITING -> "[~]";
            case WORKING -> "[+]";
        };
    }

    public Component brief() {
        return Component.literal(symbol() + " ")
                .append(text("brief", text("category." + category.name().toLowerCase(Locale.ROOT)), reason));
    }

    /**
     * Every code used here needs `.need`, `.next` and `.detail` keys under the status prefix, in
     * addition to the reason key.
     */
    public Component document() {
        return brief().copy()
                .append("\n").append(text("requirement", text(code + ".need")))
                .append("\n").append(text("next", text(code + ".next")))
                .append("\n").append(text(code + ".detail"));
    }

    /**
     * Sends the status to the overlay unless the same status was already sent on
     * this channel within the last 60 ticks. At most 8 channels are remembered per player.
     */
    public boolean notice(ServerPlayer player, String channel) {
        LinkedHashMap<String, Notice> history = NOTICES.computeIfAbsent(player, unused -> new LinkedHashMap<>());
        long now = player.level().getGameTime();
        // The rendered reason text is part of the identity, so the same code with different reason
        // arguments counts as a new notice.
        String identity = category + "/" + code + "/" + reason.getString();
        Notice previous = history.get(channel);
        // A repeat is suppressed only within 60 ticks of the last send. If sent at tick 100, the
        // same status is dropped at 159 and sent again at 160. If game time reads earlier than the
        // stored tick, the notice is sent.
        if (previous != null && previous.reason().equals(identity)
                && now >= previous.tick() && now - previous.tick() < 60L) {
            return false;
        }
        // Eviction happens only when a new channel would make a ninth entry. Re-putting an
        // existing channel keeps its original position, so the channel first inserted is removed
        // first.
        if (history.size() >= 8 && !history.containsKey(channel)) {
            history.remove(history.keySet().iterator().next());
        }
        history.put(channel, new Notice(identity, now));
        player.sendOverlayMessage(Component.literal(symbol() + " ").append(reason).append(" · ").append(text(code + ".next")));
        return true;
    }

    private record Notice(String reason, long tick) {}
}
