/*
 * Holds per-server turret settings read from a JSON file under config. The compact constructor
 * checks every field against an inclusive range. get caches one Optional per server. If the file
 * is missing, the first call writes DEFAULT and uses it. Otherwise the file's keys are merged over
 * the defaults and parsed. Any failure caches an empty value, which TurretAuthority reports as
 * "settings". clear drops the cached entry so the next get reads the file again.
 */
package dev.braritec.rpg.industry.turret;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

public record TurretConfig(
   boolean enabled,
   int clusterRadius,
   int clusterMaximum,
   int perWorld,
   int activeShots,
   int fieldOfView,
   int turnDegreesPerSecond,
   int splashRadius,
   int projectileLife,
   int aggressionTicks,
   int preparationPower,
   int inscriptionLapis,
   int inscriptionAmethyst,
   int inscriptionQuartz,
   int inscriptionStones,
   int magazineTarget
) {
   /**
    * These values must pass the constructor's own checks, or the class cannot load.
    */
   public static final TurretConfig DEFAULT = new TurretConfig(true, 40, 4, 64, 32, 120, 45, 3, 100, 600, 1, 3, 2, 2, 1, 8);
   private static final Map<MinecraftServer, Optional<TurretConfig>> CACHE = new WeakHashMap<>();

   public TurretConfig {
      // Any value outside its range throws. For example, a clusterRadius of 37 or 49 is rejected.
      if (clusterRadius < 38
         || clusterRadius > 48
         || clusterMaximum < 1
         || clusterMaximum > 4
         || perWorld < 1
         || perWorld > 128
         || activeShots < 1
         || activeShots > 64
         || fieldOfView < 60
         || fieldOfView > 140
         || turnDegreesPerSecond < 20
         || turnDegreesPerSecond > 90
         || splashRadius < 1
         || splashRadius > 3
         || projectileLife < 40
         || projectileLife > 160
         || aggressionTicks < 100
         || aggressionTicks > 1200
         || preparationPower < 1
         || preparationPower > 4) {
         throw new IllegalArgumentException("Runic defence limits");
      } else {
         // Each of the four inscription costs must lie in 1..16.
         for (int cost : new int[]{inscriptionLapis, inscriptionAmethyst, inscriptionQuartz, inscriptionStones}) {
            if (cost < 1 || cost > 16) {
               throw new IllegalArgumentException("Runic inscription cost");
            }
         }

         // magazineTarget, unlike the other counts, may be 0.
         if (magazineTarget < 0 || magazineTarget > 8) {
            throw new IllegalArgumentException("Runic magazine target");
         }
      }
   }

   public static Optional<TurretConfig> get(MinecraftServer server) {
      // computeIfAbsent also stores an empty result, so a bad file keeps turrets paused until
      // clear runs.
      return CACHE.computeIfAbsent(server, s -> {
         Path path = s.getFile("config/forest-runic-defence.json");

         try {
            if (!Files.exists(path)) {
               Files.createDirectories(path.getParent());
               // CREATE_NEW fails if the file appears between the check and the write, which sends
               // the call to the catch.
               Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
               return Optional.of(DEFAULT);
            } else if (Files.size(path) > 8192L) {
               throw new IllegalArgumentException("Runic defence settings too large");
            } else {
               Gson gson = new Gson();
               JsonObject object = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
               // Keys missing from the file fall back to the default values.
               gson.toJsonTree(DEFAULT)
                  .getAsJsonObject()
                  .entrySet()
                  .forEach(e -> {
                     if (!object.has(e.getKey())) {
                        object.add(e.getKey(), e.getValue());
                     }
                  });
               // requireNonNull turns a null parse result into the same caught failure.
               return Optional.of(Objects.requireNonNull(gson.fromJson(object, TurretConfig.class)));
            }
         } catch (Exception invalid) {
            // Only the exception's class name is logged.
            LoggerFactory.getLogger("ForestRunicDefence").error("Runic defence paused; original configuration retained ({})", invalid.getClass().getSimpleName());
            return Optional.empty();
         }
      });
   }

   public static void clear(MinecraftServer server) {
      CACHE.remove(server);
   }
}
