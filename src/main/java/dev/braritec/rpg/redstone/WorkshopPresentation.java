/*
 * Maps a workshop status code 0–9 to an ActionStatus and chat components, and falls back to an
 * unknown status for any other code.
 */
package dev.braritec.rpg.redstone;

import dev.braritec.rpg.industry.ui.ActionStatus;

import net.minecraft.network.chat.Component;

public final class WorkshopPresentation {
  private WorkshopPresentation() {
  }

  private static final String[] CODES = {
      "pulse", "work", "ingredients", "destination", "permission",
      "tool", "cancelled", "unsupported", "output", "supply"
  };

  public static ActionStatus status(int code) {
    if (code < 0 || code >= CODES.length) {
      return ActionStatus.of(ActionStatus.Category.UNKNOWN, "unobserved");
    }
    // 4 is unauthorized, 0 waiting and 1 working, and every other code (2, 3, 5–9) needs
    // intervention.
    ActionStatus.Category category = code == 4
        ? ActionStatus.Category.UNAUTHORIZED
        : code == 0 ? ActionStatus.Category.WAITING
        : code == 1 ? ActionStatus.Category.WORKING : ActionStatus.Category.INTERVENTION;
    // The reason key uses the numeric code, while detail()'s help key uses the code's name.
    return new ActionStatus(category, "workshop_" + CODES[code],
        Component.translatable("workshop.braritec_rpg.status." + code));
  }

  public static Component brief(int code) {
    ActionStatus state = status(code);
    return Component.literal(state.symbol() + " ").append(state.reason());
  }

  public static Component detail(int code) {
    return brief(code).copy().append("\n\n")
        .append(Component.translatable("progress.braritec_rpg.workshop."
            + (code >= 0 && code < CODES.length ? CODES[code] : "unknown") + ".help"));
  }
}
