/*
 * Mirrors MMR ratings into two dummy scoreboard objectives: one with every named profile and one
 * with the ten highest, which is shown in the sidebar. `initialize` creates missing objectives or
 * adopts existing ones, but only if they match the expected signature and title, then fills them
 * and displays the top one. `rebuild` can run any number of times afterwards. It silently does
 * nothing unless both objectives still pass the same check, so objectives that an operator
 * replaced are never written.
 */
package dev.braritec.rpg.mmr;

import dev.braritec.rpg.BraritecRpgMod;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public final class MmrScoreboard {

    public static final String CANONICAL_OBJECTIVE_ID = "rpg_mmr";
    public static final String TOP_OBJECTIVE_ID = "rpg_mmr_top";
    public static final String TOP_TITLE = "TOP MMR RPG";

    private MmrScoreboard() {
    }

    /**
     * Returns false, and leaves the sidebar untouched, when either objective id is already taken
     * by an incompatible objective. Scores are filled before the display slot is set, so the
     * sidebar never appears empty.
     */
    public static boolean initialize(MinecraftServer server) {
        ServerScoreboard scoreboard = server.getScoreboard();
        Objective canonical = objective(scoreboard, CANONICAL_OBJECTIVE_ID, Component.literal("MMR RPG"));
        Objective top = objective(scoreboard, TOP_OBJECTIVE_ID, Component.literal(TOP_TITLE));
        if (canonical == null || top == null) {
            return false;
        }

        top.setDisplayName(Component.literal(TOP_TITLE));
        rebuild(server, MmrStateRepository.state(server));
        scoreboard.setDisplayObjective(DisplaySlot.SIDEBAR, top);
        return true;
    }

    public static void rebuild(MinecraftServer server, MmrWorldState state) {
        ServerScoreboard scoreboard = server.getScoreboard();
        Objective canonical = compatibleExisting(scoreboard, CANONICAL_OBJECTIVE_ID, "MMR RPG");
        Objective top = compatibleExisting(scoreboard, TOP_OBJECTIVE_ID, TOP_TITLE);
        if (canonical == null || top == null) {
            return;
        }

        // Keyed by display name because a name-only score holder is the only identity the
        // scoreboard gets. The linked map keeps profile iteration order, so when two profiles
        // share a name, the first one wins.
        Map<String, Integer> allScores = new LinkedHashMap<>();
        for (MmrProfile profile : state.profiles()) {
            // A blank name cannot serve as a score holder, so those profiles never appear in the
            // full list.
            if (profile.lastKnownName().isBlank()) {
                continue;
            }
            Integer collision = allScores.putIfAbsent(profile.lastKnownName(), profile.rating());
            if (collision != null) {
                BraritecRpgMod.LOGGER.warn("Dos UUID comparten el score holder '{}'; el scoreboard no puede distinguirlos.", profile.lastKnownName());
            }
        }

        Map<String, Integer> topScores = new LinkedHashMap<>();
        // Names are taken from the whole ranking and deduplicated, so a repeated name does not use
        // up one of the ten slots. If `topProfiles` yields 12 entries and two share a name, the
        // map still ends with 10 distinct holders.
        for (MmrProfile profile : state.topProfiles(Integer.MAX_VALUE)) {
            if (profile.lastKnownName().isBlank()) {
                continue;
            }
            topScores.putIfAbsent(profile.lastKnownName(), profile.rating());
            if (topScores.size() >= 10) {
                break;
            }
        }

        applyDiff(scoreboard, canonical, allScores);
        applyDiff(scoreboard, top, topScores);
    }

    /**
     * Returns an existing objective only when its signature and title both match. Otherwise it
     * logs and returns null instead of modifying it. A missing objective is created with exactly
     * the signature that `isCompatible` checks.
     */
    private static Objective objective(ServerScoreboard scoreboard, String id, Component title) {
        Objective existing = scoreboard.getObjective(id);
        if (existing != null) {
            if (isCompatible(existing) && existing.getDisplayName().getString().equals(title.getString())) {
                return existing;
            }
            BraritecRpgMod.LOGGER.error("El objetivo '{}' ya existe sin la firma esperada; MMR no lo modificara.", id);
            return null;
        }
        return scoreboard.addObjective(id, ObjectiveCriteria.DUMMY, title,
                ObjectiveCriteria.RenderType.INTEGER, false, null);
    }

    private static Objective compatibleExisting(ServerScoreboard scoreboard, String id, String expectedTitle) {
        Objective objective = scoreboard.getObjective(id);
        return objective != null
                && isCompatible(objective)
                && objective.getDisplayName().getString().equals(expectedTitle)
                ? objective : null;
    }

    /**
     * Signature that marks an objective as one this code owns: dummy criteria, integer rendering,
     * no auto-update and no custom number format.
     */
    private static boolean isCompatible(Objective objective) {
        return objective.getCriteria() == ObjectiveCriteria.DUMMY
                && objective.getRenderType() == ObjectiveCriteria.RenderType.INTEGER
                && !objective.displayAutoUpdate()
                && objective.numberFormat() == null;
    }

    /**
     * Applies the desired map as a diff rather than clearing first. Holders absent from the map
     * are reset, and a score is written only if it is missing or differs. For example, existing
     * {A=5, B=7} and desired {B=7, C=3} reset A, skip B and create C.
     */
    private static void applyDiff(ServerScoreboard scoreboard, Objective objective, Map<String, Integer> desired) {
        for (PlayerScoreEntry existing : scoreboard.listPlayerScores(objective)) {
            if (!desired.containsKey(existing.owner())) {
                scoreboard.resetSinglePlayerScore(ScoreHolder.forNameOnly(existing.owner()), objective);
            }
        }

        for (Map.Entry<String, Integer> entry : desired.entrySet()) {
            ScoreHolder holder = ScoreHolder.forNameOnly(entry.getKey());
            ReadOnlyScoreInfo current = scoreboard.getPlayerScoreInfo(holder, objective);
            if (current == null || current.value() != entry.getValue()) {
                scoreboard.getOrCreatePlayerScore(holder, objective).set(entry.getValue());
            }
        }
    }
}
