/*
 * Sends players short overlay notices that state the actual cause when an action is refused. The
 * cause is chosen in a fixed order of checks. Every message passes through show, which keeps each
 * player's last text and tick to suppress a repeat within 30 game ticks.
 */
package dev.braritec.rpg.permissions;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.city.CityRaidRules;
import dev.braritec.rpg.industry.library.LibraryDocuments;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Brief, non-punitive messages with their actual cause. */
public final class PermissionFeedback {
  /**
   * Computed once at class load from the rules' Spanish briefs, which contain no placeholders.
   */
  public static final String STORAGE = MechanicalRules.CAPABILITY.message();
  public static final String EQUIPMENT = MechanicalRules.TEMPORARY.message();
  public static final String RAID = MechanicalRules.PVE_RAID.message();

  private record Last(String text, long tick) {}

  // Weak keys so entries of players who are gone can be collected.
  private static final Map<ServerPlayer, Last> LAST = new WeakHashMap<>();

  public static void show(final ServerPlayer player, final String message) {
    show(player, Component.literal(message));
  }

  /**
   * Repeats are compared by plain text, so components that render alike count as the same.
   * Example: a text shown at tick 100 is dropped at tick 129 and shown again at 130. The now >=
   * check keeps a clock value lower than the stored tick from suppressing a message.
   */
  public static void show(final ServerPlayer player, final Component message) {
    String plain = LibraryDocuments.plain(player, message);
    long now = player.level().getGameTime();
    Last previous = LAST.get(player);
    if (previous != null && previous.text().equals(plain) && now >= previous.tick()
        && now - previous.tick() < 30) {
      return;
    }
    LAST.put(player, new Last(plain, now));
    player.sendOverlayMessage(message);
  }

  private static Component text(final String key, final Object... args) {
    return Component.translatable("rules.braritec_rpg.feedback." + key, args);
  }

  /**
   * Known Spanish purposes map to feedback translation keys; any other value is shown as literal
   * text.
   */
  private static Component purpose(final String value) {
    String key = switch (value) {
      case "construcción" -> "build";
      case "almacén" -> "storage";
      case "construcción o almacén" -> "build_storage";
      case "mecanismos, líquidos o entidades" -> "mechanisms";
      case "este generador" -> "spawner";
      case "esta zona" -> "area";
      case "este bloque" -> "block";
      case "esta interacción" -> "interaction";
      case "entidades" -> "entities";
      case "líquidos" -> "fluids";
      case "comercio" -> "trade";
      default -> "";
    };
    return key.isEmpty() ? Component.literal(value) : text("purpose." + key);
  }

  /**
   * The causes are checked in order: raid rule, city collaborator, base role. The first that fits
   * decides the message. A collaborator asking for storage gets the capability notice; other
   * purposes get the build-only notice. A zero role mask falls through to the generic denial.
   */
  public static void denied(final ServerPlayer player, final BlockPos pos, final String purpose) {
    if (CityRaidRules.denied(player, pos)) {
      show(player, MechanicalRules.PVE_RAID.messageComponent());
      return;
    }
    if (CityProtection.collaborator(player.level(), pos, player.getUUID())) {
      show(player, purpose.equals("almacén") ? MechanicalRules.CAPABILITY.messageComponent()
          : text("build_only", purpose(purpose)));
      return;
    }
    BasePlatform.View base = BasePlatform.at(player.level(), pos, false);
    if (base != null && base.mask(player.getUUID()) != 0) {
      show(player, text("roles", BaseRoles.description(base.mask(player.getUUID())), purpose(purpose)));
      return;
    }
    show(player, text("denied"));
  }

  public static void equipment(final ServerPlayer player) {
    // Players on a borrowed class arena profile get the temporary-equipment rule; everyone else
    // gets the generic activity-equipment notice.
    show(player, ClassArena.borrowedProfile(player) ? MechanicalRules.TEMPORARY.messageComponent()
        : text("activity_equipment"));
  }

  private PermissionFeedback() {}
}
