/*
 * Handles permission checks and control actions for the rune turret station screen. view, access
 * and manage are checks of increasing strictness, and each builds on the one before it. apply
 * performs one control action behind an optimistic revision check and then invalidates the
 * station. snapshot builds the tag describing the station's state, rune, ammunition, power network
 * and target.
 */
package dev.braritec.rpg.industry.turret;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.industry.electric.ElectricBlock;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricConfig;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.permissions.BasePlatform;
import dev.braritec.rpg.permissions.BaseRoles;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class TurretControls {
   private TurretControls() {
   }

   /**
    * The player must be alive, connected and the player list's own instance. Tutorial players may
    * view only their example station, and economy-locked players only stations their inventory
    * journal owns. The station must be a rune_turret.
    */
   public static boolean view(ServerPlayer player, ElectricBlockEntity station) {
      return player != null
         && player.isAlive()
         && !player.isSpectator()
         && player.connection != null
         && player.connection.isAcceptingMessages()
         && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player
         && !AccountRuntime.blocked(player)
         && !AdventureGames.borrowed(player)
         && (!TutorialService.borrowed(player) || TutorialService.exampleStation(player, station.getBlockPos()))
         && (!EconomyJournal.locked(player) || TurretInventoryJournal.owns(player, station))
         && station.kind().equals("rune_turret")
         && station.viewValid(player);
   }

   public static boolean access(ServerPlayer player, ElectricBlockEntity station) {
      // Tutorial players may look but never act, and no one may act while the station is
      // transferring.
      return view(player, station) && !TutorialService.borrowed(player) && !station.transferring();
   }

   public static boolean manage(ServerPlayer player, ElectricBlockEntity station) {
      if (!access(player, station)) {
         return false;
      }

      ElectricNode n = station.node();
      if (n.owner.equals(player.getUUID())) {
         return true;
      }

      // Non-owners need role bit 4 on the owner's claim.
      BasePlatform.View claim = BasePlatform.at(player.level(), station.getBlockPos(), false);
      // The claim must belong to the node's owner, not merely cover the station.
      return claim != null && claim.owner().equals(n.owner) && BaseRoles.has(claim.mask(player.getUUID()), 4);
   }

   /**
    * Returns a status code. A failed access check, a stale revision, an unknown action and a bad
    * mode value all return "changed" and change nothing.
    */
   public static String apply(ServerPlayer player, ElectricBlockEntity station, String action, int value, long expected) {
      if (!access(player, station)) {
         return "changed";
      } else if (!manage(player, station)) {
         return "owner_controls";
      } else {
         ElectricNode n = station.node();
         // The caller passes the revision it last saw. If it saw 5 while the node holds 6, nothing
         // is applied. Success stores expected + 1.
         if (n.number("turret_revision") != expected) {
            return "changed";
         } else {
            switch (action) {
               case "toggle":
                  // Flips disabled between 0 and 1.
                  n.number("disabled", n.number("disabled") == 0L ? 1L : 0L);
                  break;
               case "mode":
                  // value must be a Mode ordinal from 0 to 2. Choosing the current mode returns
                  // "unchanged" without bumping the revision.
                  if (value < 0 || value >= TurretAuthority.Mode.values().length) {
                     return "changed";
                  }

                  if (n.number("turret_mode") == value) {
                     return "unchanged";
                  }

                  n.number("turret_mode", (long)value);
                  break;
               case "rotate":
                  BlockState state = player.level().getBlockState(station.getBlockPos());
                  Direction direction = state.getValue(ElectricBlock.FACING);
                  // Turns FACING one step clockwise.
                  player.level().setBlock(station.getBlockPos(), state.setValue(ElectricBlock.FACING, direction.getClockWise()), Block.UPDATE_ALL);
                  break;
               default:
                  return "changed";
            }

            // Every successful action bumps the revision, marks the ledger dirty, resets the
            // turret's aim and invalidates the station.
            n.number("turret_revision", expected + 1L);
            ElectricService.ledger().setDirty();
            TurretRuntime.resetAim(player.level(), n);
            ElectricService.invalidate(player.level(), station.getBlockPos());
            return "updated";
         }
      }
   }

   public static CompoundTag snapshot(ServerPlayer player, ElectricBlockEntity station) {
      ElectricNode n = station.node();
      CompoundTag data = new CompoundTag();
      // A station without a node yields a tag holding only state "authority".
      if (n == null) {
         data.putString("state", "authority");
         return data;
      } else {
         ElectricConfig cfg = ElectricService.config();
         // Slot 0 holds the rune.
         TurretRune rune = TurretRune.of(n.items.get(0));
         int count = 0;

         // Slots 1 to 8 hold the ammunition magazine.
         for (int i = 1; i < 9; i++) {
            if (TurretAmmunition.accepts(n.items.get(i))) {
               count += n.items.get(i).getCount();
            }
         }

         // An empty status is shown as "watching".
         data.putString("state", n.string("turret_status").isEmpty() ? "watching" : n.string("turret_status"));
         data.putInt("mode", modeOrdinal(n));
         data.putBoolean("enabled", n.number("disabled") == 0L);
         data.putBoolean("manage", manage(player, station));
         data.putBoolean("read_only", TutorialService.borrowed(player));
         data.putLong("revision", n.number("turret_revision"));
         data.putString("rune", rune == null ? "none" : rune.name().toLowerCase(Locale.ROOT));
         data.putInt("ammunition", count);
         data.putInt("range", cfg.turretRange());
         // A mounted rune adds its extraPower to the base watch value.
         data.putInt("watch", cfg.turretWatch() + (rune == null ? 0 : rune.extraPower));
         data.putInt("shot_cost", cfg.turretShot());
         data.putLong("reserve", n.number("reserve"));
         data.putLong("stored", n.number("network_stored"));
         data.putLong("load", n.number("network_load"));
         data.putLong("output", n.number("network_output"));
         // Divides stored energy by load, giving -1 when the load is zero. For example, 1200
         // stored over a load of 40 gives 30.
         data.putLong("autonomy", n.number("network_load") == 0L ? -1L : n.number("network_stored") / n.number("network_load"));
         // Converts the remaining wait ticks to seconds, rounding up and never going below 0. With
         // the wait at 1000 and game time 961, (39 + 19) / 20 gives 2.
         data.putLong("recovery", Math.max(0L, (n.number("turret_wait") - player.level().getGameTime() + 19L) / 20L));
         data.putString("facing", station.getBlockState().getValue(ElectricBlock.FACING).getSerializedName());
         data.putString("target", TurretRuntime.targetName(player.level(), n));
         return data;
      }
   }

   private static int modeOrdinal(ElectricNode n) {
      TurretAuthority.Mode mode = TurretRuntime.mode(n);
      // A node with no mode is reported as 0, the first Mode.
      return mode == null ? 0 : mode.ordinal();
   }
}
