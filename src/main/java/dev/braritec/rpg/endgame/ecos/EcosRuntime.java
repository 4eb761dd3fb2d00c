/*
 * Runs the End ecosystem family on the server: timed pulse phases, stabilising cores, one-pass
 * chunk decoration, per-player discovery, site puzzles and boss encounters, along with shared
 * inventory and message helpers. The server calls tick each tick and decorate on End chunks. Block
 * and entity code calls interact, lanternTick and the boss hooks. Almost all persistent progress
 * lives in EcosState as string keys built from player UUIDs and site keys (kind@minX,minY,minZ),
 * so every method that reads a key must build it the same way as the method that wrote it.
 * Stabilising cores are the one exception: they are held only in memory, per level.
 */
package dev.braritec.rpg.endgame.ecos;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.endgame.EndContent;
import dev.braritec.rpg.endgame.EndEcosystem;
import dev.braritec.rpg.endgame.EndPlatform;
import dev.braritec.rpg.endgame.EndProgressionStage;
import dev.braritec.rpg.endgame.EndRegionField;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.industry.utility.UtilityExpedition;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionBenefits;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.colony.ColonyCampaign;
import dev.braritec.rpg.territory.TerritoryCompatibility;
import dev.braritec.rpg.worldgen.LandscapeRhythm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Reglas vivas, descubrimiento y proteccion comun de la familia. */
public final class EcosRuntime {
  /**
   * Set by install; while it is null, mastered reports false for every player, so mastery-gated
   * content stays closed.
   */
  private static EndPlatform platform;
  /**
   * Maps each level to its equilibrium cores, with each core mapped to the game time its
   * stabilisation expires. The WeakHashMap lets a level that is no longer referenced drop out. The
   * map is never saved, so clear() or a restart forgets every core until it is touched again.
   */
  private static final Map<ServerLevel, Map<BlockPos, Long>> CORES = new WeakHashMap<>();

  private EcosRuntime() {}

  public static void install(EndPlatform value) { platform = value; }
  public static void clear() { CORES.clear(); }

  /**
   * True only when a platform is installed and reports the MASTERED stage. This gates the loom
   * content, the loom completion message and immunity to the resonant push.
   */
  public static boolean mastered(ServerPlayer player) {
    return platform != null && platform.progress(player).stage() == EndProgressionStage.MASTERED;
  }

  /**
   * Every check must pass, in order: alive, not spectating, chunk loaded, inside the world border,
   * vanilla interaction rights, no arena lock, fortification use rights, then territory CONTROL.
   * ready() is checked before get() so the hook is never fetched before it exists.
   */
  public static boolean access(ServerPlayer player, BlockPos position) {
    return player.isAlive() && !player.isSpectator() && player.level().hasChunkAt(position)
        && player.level().getWorldBorder().isWithinBounds(position)
        && player.level().mayInteract(player, position)
        && !ClassArena.activityLocked(player)
        && FortificationHooks.ready()
        && FortificationHooks.get().use(player, position)
        && TerritoryCompatibility.allows(player.level(), position, player.getUUID(), TerritoryCompatibility.Action.CONTROL);
  }

  /**
   * Needs everything access needs, plus the fortification build right.
   */
  public static boolean build(ServerPlayer player, BlockPos position) {
    return access(player, position) && FortificationHooks.get().build(player, position);
  }

  /**
   * Gives 0 (rest), 1 (charge) or 2 (discharge) on a 1200-tick cycle split into thirds of 400
   * ticks. Each region is shifted by its seed, so nearby regions pulse out of step. Example: at
   * time 1000 with an offset mod 1200 of 700, (1000+700) mod 1200 = 500, and 500/400 = 1, which is
   * charge. Outside the End, or within reach of a live core, the result is always 0.
   */
  public static int phase(ServerLevel level, BlockPos position) {
    if (level.dimension() != Level.END || stable(level, position)) return 0;
    long offset = EndRegionField.sample(level.getSeed(), position.getX(), position.getZ()).regionSeed();
    return Math.floorMod(level.getGameTime() + Math.floorMod(offset, 1200), 1200) / 400;
  }

  /**
   * Any value other than 1 or 2, including the 0 from stable ground, gets the rest text.
   */
  public static String phaseName(int phase) {
    return switch (phase) {
      case 1 -> "Carga: prepárate para la descarga";
      case 2 -> "Descarga: cristales y corrientes activos";
      default -> "Reposo: bruma estable";
    };
  }

  /**
   * Each touch moves the expiry to 40 ticks ahead, so a core stays active only while something
   * keeps touching it at least that often.
   */
  public static void touchCore(ServerLevel level, BlockPos core) {
    CORES.computeIfAbsent(level, ignored -> new HashMap<>()).put(core.immutable(), level.getGameTime() + 40L);
  }

  /**
   * Prunes expired cores as a side effect, then checks whether any live core is within 24 blocks,
   * comparing squared distances (576). A level with no recorded cores is never stable.
   */
  public static boolean stable(ServerLevel level, BlockPos position) {
    Map<BlockPos, Long> cores = CORES.get(level);
    if (cores == null) return false;
    cores.entrySet().removeIf(entry -> entry.getValue() < level.getGameTime());
    for (BlockPos core : cores.keySet()) {
      if (core.distSqr(position) <= 24.0D * 24.0D) return true;
    }
    return false;
  }

  /**
   * Matches the actual biome at the position, not the catalog. The key must be in this mod's
   * namespace with an ecos_ or linked_ path. A biome holder with no key counts as false.
   */
  public static boolean ecosystem(ServerLevel level, BlockPos position) {
    return level.getBiome(position).unwrapKey().map(key ->
        key.identifier().getNamespace().equals("braritec_rpg")
            && (key.identifier().getPath().startsWith("ecos_")
            || key.identifier().getPath().startsWith("linked_"))).orElse(false);
  }

  /**
   * Decorates only End chunks that carry no structure starts or references, so generated sites are
   * never overwritten. Columns 1 to 14 are used so that the arch (x 3 to 10, reaching +3) and the
   * chorus crossbar (x 3 to 12, reaching ±2) can read and write inside this chunk.
   */
  public static void decorate(ServerLevel level, LevelChunk chunk) {
    if (level.dimension() != Level.END || !chunk.getAllStarts().isEmpty() || !chunk.getAllReferences().isEmpty()) return;
    ChunkPos pos = chunk.getPos();
    long seed = level.getSeed();
    for (int x = 1; x < 15; x++)
      for (int z = 1; z < 15; z++) {
      BlockPos surface = new BlockPos(pos.getMinBlockX() + x,
          chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), pos.getMinBlockZ() + z);
      // The block must be the topmost surface block, of end stone, inside an ecosystem biome,
      // allowed by creature access, and must not sit under chorus. Otherwise the column is left
      // untouched.
      if (!ecosystem(level, surface) || !chunk.getBlockState(surface).is(Blocks.END_STONE)
          || !CreatureAccess.allows(level, surface, null) || chunk.getBlockState(surface.above()).is(Blocks.CHORUS_PLANT)
          || chunk.getBlockState(surface.above()).is(Blocks.CHORUS_FLOWER)) continue;
      // The catalog biome comes from seed and coordinates, not from the level's biome, and it
      // picks ground, plant and landmark style.
      EcosCatalog.Biome biome = EcosCatalog.biome(seed, surface.getX(), surface.getZ());
      long site = EndEcosystem.siteSeed(seed, new ChunkPos(surface.getX(), surface.getZ()));
      // UPDATE_CLIENTS sends the change to clients without neighbour updates. Ground is replaced only
      // where the density exceeds 0.10.
      if (LandscapeRhythm.density(seed, surface.getX(), surface.getZ()) > .10D) level.setBlock(surface, EcosCatalog.block(biome.ground).defaultBlockState(), Block.UPDATE_CLIENTS);
      // Roughly one site seed in 19 also gets a plant placed already grown (PULSE 2), but only off
      // passages and on air.
      if (Math.floorMod(site, 19) == 0 && LandscapeRhythm.density(seed, surface.getX(), surface.getZ()) > .05D
          && !LandscapeRhythm.passage(seed, surface.getX(), surface.getZ())
          && chunk.getBlockState(surface.above()).isAir()) {
        level.setBlock(surface.above(), EcosCatalog.block(biome.plant).defaultBlockState().setValue(EcosBlock.PULSE, 2), Block.UPDATE_CLIENTS);
      }
      if (LandscapeRhythm.landmark(seed, surface.getX(), surface.getZ())
          && !LandscapeRhythm.passage(seed, surface.getX(), surface.getZ())
          && biome != EcosCatalog.Biome.MOLTING_PLAINS) {
        // Base landmark height for each biome. The extra bit taken from the site seed adds 0 or 1,
        // so an INVERTED_CHORUS column is 4 or 5 blocks tall.
        int height = switch (biome) {
          case PALE_GARDENS -> 2;
          case ASH_GARDENS -> 2;
          case CARAPACE_REEFS -> 3;
          case MIST_BASINS -> 2;
          case INVERTED_CHORUS -> 4;
          case ECHO_GROTTOES -> 3;
          case SINGING_DUNES -> 3;
          default -> 5;
        };
        height += Math.floorMod(site >>> 13, 2);
        // The column is built only if every cell up to the full height is air and allowed; one
        // blocked cell cancels the whole landmark.
        boolean clear = true;
        for (int y = 1; y <= height; y++) {
          clear &= chunk.getBlockState(surface.above(y)).isAir()
              && CreatureAccess.allows(level, surface.above(y), null);
        }
        if (clear) {
          String material = switch (biome) {
            case PALE_GARDENS -> "pale_shellstone";
            case ASH_GARDENS -> "ash_bark";
            case MIST_BASINS -> "pale_shellstone";
            case CARAPACE_REEFS -> "shell_chitin";
            case INVERTED_CHORUS -> "chorus_bark";
            case HEARTBEAT_FRONTIERS -> "pulse_stone";
            // Biomes not listed pick their material by family: family 1 uses echo_crystal and
            // every other family uses veined_obsidian.
            default -> biome.family == 1 ? "echo_crystal" : "veined_obsidian";
          };
          for (int y = 1; y <= height; y++) {
            level.setBlock(surface.above(y), EcosCatalog.block(material).defaultBlockState(), Block.UPDATE_CLIENTS);
          }
          // A reef arch has a three-block lintel east of the column at the top height and a leg
          // down at +3. It is placed only if every one of those cells is free, so it is never left
          // half-built.
          if (biome == EcosCatalog.Biome.CARAPACE_REEFS && x >= 3 && x <= 10) {
            boolean arch = true;
            for (int span = 1; span <= 3; span++)
              arch &= chunk.getBlockState(surface.offset(span, height, 0)).isAir()
                  && CreatureAccess.allows(level, surface.offset(span, height, 0), null);
            for (int span = 1; span < height; span++)
              arch &= chunk.getBlockState(surface.offset(3, span, 0)).isAir()
                  && CreatureAccess.allows(level, surface.offset(3, span, 0), null);
            if (arch) {
              for (int span = 1; span <= 3; span++)
                level.setBlock(surface.offset(span, height, 0), EcosCatalog.block("shell_chitin").defaultBlockState(), Block.UPDATE_CLIENTS);
              for (int span = 1; span < height; span++)
                level.setBlock(surface.offset(3, span, 0), EcosCatalog.block("shell_chitin").defaultBlockState(), Block.UPDATE_CLIENTS);
            }
          }
          // The inverted chorus gets a five-wide crossbar at its top and hanging chorus under each
          // end. Unlike the arch, each block is placed wherever its own cell is air.
          if (biome == EcosCatalog.Biome.INVERTED_CHORUS && x > 2 && x < 13) {
            for (int span = -2; span <= 2; span++)
              if (chunk.getBlockState(surface.offset(span, height, 0)).isAir())
                level.setBlock(surface.offset(span, height, 0), EcosCatalog.block("chorus_bark").defaultBlockState(), Block.UPDATE_CLIENTS);
            for (int side : new int[] { -2, 2 })
              if (chunk.getBlockState(surface.offset(side, height - 1, 0)).isAir())
                level.setBlock(surface.offset(side, height - 1, 0), EcosCatalog.block("hanging_chorus").defaultBlockState().setValue(EcosBlock.PULSE, 2), Block.UPDATE_CLIENTS);
          }
        }
      }
      }
  }

  /**
   * Handles each End player standing in an ecosystem biome. linked_ biomes only get a one-time
   * overlay name and skip every pulse effect below.
   */
  public static void tick(MinecraftServer server) {
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      ServerLevel level = player.level();
      if (level.dimension() != Level.END || !player.isAlive() || player.isSpectator()
          || !ecosystem(level, player.blockPosition())) continue;
      EcosState state = EcosState.get(server);
      String biomePath = level.getBiome(player.blockPosition()).unwrapKey()
          .map(key -> key.identifier().getPath()).orElse("");
      if (biomePath.startsWith("linked_")) {
        if (EcosState.get(server).once("biome/" + player.getUUID() + "/" + biomePath))
          player.sendOverlayMessage(Component.translatable("biome.braritec_rpg." + biomePath));
        continue;
      }
      EcosCatalog.Biome biome = EcosCatalog.biome(level.getSeed(), player.getBlockX(), player.getBlockZ());
      // The first visit to each catalog biome, tracked per player, announces it and records the
      // exploration discovery.
      if (state.once("biome/" + player.getUUID() + "/" + biome.id)) {
        player.sendSystemMessage(Component.translatable("biome.braritec_rpg.ecos_" + biome.id), true);
        learn(player, "exploration");
      }
      int pulse = phase(level, player.blockPosition());
      // Ambient particles every 40 ticks: mist in MIST_BASINS except during discharge, motes
      // during charge and rings during discharge.
      if (level.getGameTime() % 40L == 0L) {
        if (biome == EcosCatalog.Biome.MIST_BASINS && pulse != 2)
          level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + .4D,
              player.getZ(), 10, 5D, .30D, 5D, .002D);
        if (pulse == 1) level.sendParticles(EndContent.particle("ecos/echo_mote"), player.getX(),
            player.getY() + 1D, player.getZ(), 6, 4D, 1D, 4D, .01D);
        if (pulse == 2) level.sendParticles(EndContent.particle("ecos/pulse_ring"), player.getX(),
            player.getY() + .2D, player.getZ(), 4, 3D, .1D, 3D, .03D);
      }
      // Every 100 ticks, a non-mastered, non-creative player outside any core, standing on pulse
      // stone during discharge and past their dew timer, is pushed along +X. Sneaking, or boots
      // whose custom data sets forest_ecos_rooting, prevents the push. The warning is sent either
      // way.
      if (level.getGameTime() % 100L == 0L && !mastered(player)
          && !stable(level, player.blockPosition()) && !player.isCreative()
          && state.number("dew/"+player.getUUID()) < level.getGameTime() && pulse == 2
          && level.getBlockState(player.blockPosition().below()).is(EcosCatalog.block("pulse_stone"))) {
        player.sendSystemMessage(Component.literal("Corriente resonante · Agáchate sobre el suelo marcado para afirmarte"), true);
        if (!player.isShiftKeyDown()) {
          var feet = player.getItemBySlot(EquipmentSlot.FEET);
          boolean rooted = feet.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
              .copyTag().getBooleanOr("forest_ecos_rooting", false);
          if (!rooted) player.push(.12D,.08D,0D);
        }
      }
      // Site discovery also runs every 100 ticks and only once per player and site. Keys from
      // creative contexts are skipped.
      if (level.getGameTime() % 100L == 0L) {
        Site site = site(level, player.blockPosition());
        if (site != null && !site.key().startsWith("creative/") && state.once("site/" + player.getUUID() + "/" + site.key())) {
          learn(player, site.kind());
          player.sendSystemMessage(Component.literal("Ecos del End · " + objective(player, site.kind())), true);
        }
      }
    }
  }

  /**
   * once is always evaluated first, so every discovery is recorded. Only instruments and
   * restoration then grant 40 resonance-artifice XP.
   */
  public static void learn(ServerPlayer player, String discovery) {
    if (!EcosState.get(player.level().getServer())
        .once("discovery/" + player.getUUID() + "/" + discovery)
        || (!discovery.equals("instruments") && !discovery.equals("restoration"))) return;
    practice(player, Profession.RESONANCE_ARTIFICE, 40, "ecos_" + discovery);
  }

  /**
   * A discovery counts as known when its stored value is non-empty.
   */
  public static boolean knows(ServerPlayer player, String discovery) {
    return !EcosState.get(player.level().getServer()).get("discovery/" + player.getUUID() + "/" + discovery).isEmpty();
  }

  /**
   * kind is the structure path without ecos_; key uniquely names one generated instance by its
   * bounding-box minimum corner.
   */
  public record Site(String kind, String key, BoundingBox bounds) {}

  /**
   * Checks creative contexts first, then searches the 9×9 chunks centred on the position for a
   * valid mod structure start whose box contains it. getChunkNow returns only loaded chunks, so
   * unloaded neighbours are skipped and never loaded. The first match wins.
   */
  public static Site site(ServerLevel level, BlockPos position) {
    if (level.dimension() != Level.END) return null;
    Site generated = CreativeMobContexts.site(level, position);
    if (generated != null) return generated;
    Registry<Structure> structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
    for (int chunkX = (position.getX() >> 4) - 4; chunkX <= (position.getX() >> 4) + 4; chunkX++)
      for (int chunkZ = (position.getZ() >> 4) - 4; chunkZ <= (position.getZ() >> 4) + 4; chunkZ++) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        if (chunk == null) continue;
        for (StructureStart start : chunk.getAllStarts().values()) {
          if (!start.isValid() || !start.getBoundingBox().isInside(position)) continue;
          Identifier id = structures.getKey(start.getStructure());
          if (id == null || !id.getNamespace().equals("braritec_rpg") || !id.getPath().startsWith("ecos_")) continue;
          // substring(5) removes the five characters of ecos_, so ecos_echo_archive becomes
          // echo_archive. The result must be listed in EcosCatalog.SITES.
          String kind = id.getPath().substring(5);
          if (!EcosCatalog.SITES.contains(kind)) continue;
          BoundingBox box = start.getBoundingBox();
          return new Site(kind, kind + "@" + box.minX() + "," + box.minY() + "," + box.minZ(), box);
        }
      }
    return null;
  }

  /**
   * Parses the corner back out of a key such as echo_archive@100,40,-32, re-runs site there and
   * returns the bounds only if the same key comes back. A key without a number after @, or with
   * missing parts, raises a RuntimeException and gives null.
   */
  public static net.minecraft.world.level.levelgen.structure.BoundingBox encounterBounds(ServerLevel level, String site) {
    if (site.startsWith("creative/")) return CreativeMobContexts.bounds(level, site);
    try {
      String[] parts = site.substring(site.indexOf('@') + 1).split(",");
      BlockPos point = new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
      Site found = site(level, point);
      return found != null && found.key().equals(site) ? found.bounds() : null;
    } catch (RuntimeException ignored) { return null; }
  }

  public static String objective(ServerPlayer player, String kind) {
    return switch (kind) {
      case "resonance_observatory" -> "Observa el indicador y ajusta el dial en reposo, carga y descarga. Agacharse adelanta un ciclo local.";
      case "echo_archive" -> "Recupera tres registros por accesos distintos y lleva papel a la mesa de interpretación.";
      case "carapace_city" -> "Restaura la cisterna con cobre y la estación de carga con tablas de coro y membrana.";
      case "molting_garden" -> "Prepara refugio y suministros. Activa el altar voluntariamente; provoca la embestida contra los pilares.";
      case "resonance_loom" -> mastered(player)
          ? "Libera cuatro anclajes, repara las conexiones con membrana y conduce la descarga al núcleo."
          : "La Tejedora espera a quienes ya completaron la Convergencia.";
      default -> "Explora jardines y arrecifes; cultiva lámparas, gana la confianza de la fauna y sigue los observatorios.";
    };
  }

  /**
   * A return of true means the interaction was handled, refusals included; false leaves the kind
   * to other handlers. The player must be within 8 blocks of the block centre (64 squared) and
   * pass access.
   */
  public static boolean interact(ServerPlayer player, BlockPos position, String kind) {
    if (position.distToCenterSqr(player.position()) > 64D || !access(player, position)) {
      tell(player, "Este lugar no permite esa interacción."); return true;
    }
    ServerLevel level = player.level();
    EcosState state = EcosState.get(level.getServer());
    ItemStack held = player.getMainHandItem();
    if (kind.equals("pulse_indicator")) {
      // Schedules a block tick on the indicator one tick later. A fishing rod in the End starts or
      // finishes echo fishing instead of reading the phase.
      level.scheduleTick(position, EcosCatalog.block("pulse_indicator"), 1);
      if (held.is(Items.FISHING_ROD) && level.dimension() == Level.END) { fishEcho(player, position); return true; }
      tell(player, phaseName(phase(level, position))); return true;
    }
    if (kind.equals("vigil_lantern")) {
      // Stores the lantern's fuel as an expiry game time keyed by dimension and packed position. A
      // membrane is accepted only while less than 12000 ticks are buffered, and each adds 2400
      // ticks from max(expiry, now). Example: at time 1000 with no fuel, the expiry becomes 3400.
      String fuel = "fuel/"+level.dimension().identifier()+"/"+position.asLong();
      long remaining = state.number(fuel);
      if (EcosCatalog.is(held, "veil_membrane") && remaining < level.getGameTime()+12000L) {
        held.consume(1, player); state.set(fuel+"/operator", player.getStringUUID());
        state.number(fuel, Math.max(remaining, level.getGameTime())+2400L);
        tell(player, "Farol alimentado: revela camuflajes visibles cercanos durante dos minutos.");
      } else tell(player, remaining > level.getGameTime() ? "Combustible: "+(remaining-level.getGameTime())/20+" s" : "Necesita una membrana de velo.");
      // Uses the expiry read before refuelling, so lighting an empty lantern does not reveal
      // anything on that same click.
      if (remaining > level.getGameTime()) reveal(level, position, 10);
      return true;
    }
    if (kind.equals("equilibrium_core")) { touchCore(level, position);
      tell(player, "Enclave estable · Radio 24 bloques. No protege del combate ni sustituye el faro territorial."); return true; }
    // PULSE 2 marks a fully grown plant, and harvesting resets it to 0. With shears, pale_lamp
    // yields lamp_seed and every other plant, the condenser included, yields veil_membrane.
    if (EcosCatalog.PLANTS.contains(kind)) {
      BlockState plantState = level.getBlockState(position);
      if (plantState.getValue(EcosBlock.PULSE) < 2) { tell(player, "El brote todavía está creciendo."); return true; }
      if (kind.equals("dew_condenser") && held.is(Items.GLASS_BOTTLE)) {
        held.consume(1, player); give(player, new ItemStack(EcosCatalog.item("dew_flask")));
      } else if (held.is(Items.SHEARS)) {
        give(player, new ItemStack(EcosCatalog.item(kind.equals("pale_lamp") ? "lamp_seed" : "veil_membrane")));
        held.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
      } else { tell(player, "Tijeras para recoger la muda vegetal; botella para el rocío del condensador."); return true; }
      level.setBlock(position, plantState.setValue(EcosBlock.PULSE, 0), Block.UPDATE_ALL);
      practice(player, Profession.AGRICULTURE, 6, "ecos_harvest"); learn(player, "cultivation"); return true;
    }
    // Everything below needs a generated site. Outside one, fittings only explain themselves and
    // unknown kinds return false.
    Site site = site(level, position);
    if (site == null) {
      if (!EcosCatalog.FITTINGS.contains(kind)) return false;
      tell(player, "Pieza de infraestructura. Los desafíos se activan en las ruinas originales."); return true;
    }
    if (CreativeMobContexts.siteInteraction(player, position, kind, site)) return true;
    // Per-site keys are shared by every player at that instance; per-player progress adds the UUID
    // to the key.
    String siteKey = "site-state/"+site.key();
    switch (kind) {
      case "observatory_dial" -> {
        // Sneaking advances a site-wide counter and records cycle mod 3 in place of the real
        // phase. Each phase sets one bit, so 7 means rest, charge and discharge have all been
        // recorded, e.g. 0b011 | 1<<2 = 7.
        int wanted = phase(level, position);
        if (player.isShiftKeyDown()) {
          long cycle = state.number(siteKey+"/cycle")+1L; state.number(siteKey+"/cycle", cycle);
          wanted = (int)(cycle % 3L); level.sendParticles(ParticleTypes.END_ROD, position.getX()+.5D,
              position.getY()+1D, position.getZ()+.5D, 24, 2D,1D,2D,.1D);
        }
        int observed = (int)state.number(siteKey+"/observed/"+player.getUUID()) | 1 << wanted;
        state.number(siteKey+"/observed/"+player.getUUID(), observed);
        tell(player, "Dial: "+phaseName(wanted)+" · Registros "+Integer.bitCount(observed)+"/3");
        if (observed == 7) { learn(player, "instruments"); reward(player, "observatory", new ItemStack(EcosCatalog.item("pulse_indicator"))); }
      }
      case "archive_record" -> {
        // Each record position counts once per player, and the shown count is capped at 3. With
        // three records and paper, the mooring technique is granted once; the paper is used up
        // only at that first grant.
        String recordKey = siteKey+"/record/"+player.getUUID()+"/"+position.asLong();
        if (state.once(recordKey)) {
          long records = state.number(siteKey+"/records/"+player.getUUID())+1L;
          state.number(siteKey+"/records/"+player.getUUID(), records);
          tell(player, "Registro recuperado "+Math.min(3, records)+"/3. Reúne los demás e interpreta con papel."); }
        if (state.number(siteKey+"/records/"+player.getUUID()) >= 3 && held.is(Items.PAPER)) {
          if (!knows(player, "moorings")) { held.consume(1, player); learn(player, "moorings");
            give(player, new ItemStack(EcosCatalog.item("mooring_needle"))); }
          tell(player, "Técnica de amarre aprendida. Dos apoyos visibles, alcance 12, membranas como cuerda."); }
      }
      // Restoration is site-wide. The copper is taken only if all four ingots are present, and
      // restoring grants four condensers plus the restoration discovery.
      case "restoration_cistern" -> { if (state.number(siteKey+"/cistern") > 0) tell(player, "Cisterna restaurada. Botella vacía en el condensador para obtener rocío.");
        else if (consume(player, Items.COPPER_INGOT, 4)) { state.number(siteKey+"/cistern",1); give(player, new ItemStack(EcosCatalog.item("dew_condenser"),4));
          learn(player, "restoration"); tell(player,"Cisterna restaurada; instala sus condensadores en el barrio."); }
        else tell(player, "Restaurar cisterna: 4 lingotes de cobre."); }
      // consume is reached only while the station is unrestored, and the moth refuge reward is
      // limited to once per player by reward.
      case "loading_station" -> { if (state.number(siteKey+"/loading")==0 && consume(player, EcosCatalog.item("chorus_planks"), 8)) { state.number(siteKey+"/loading",1);
          reward(player, "city-restoration", new ItemStack(EcosCatalog.item("moth_refuge"), 2)); tell(player,"Estación restaurada. Descarga la montura agachándote e interactuando con la mano vacía."); }
        else tell(player, "Estación de carga: 8 tablas de coro para restaurar; después organiza aquí tus caravanas."); }
      case "garden_altar", "loom_router" -> {
        boolean loom = kind.equals("loom_router");
        if (loom && !mastered(player)) { tell(player, "Completa la Convergencia antes de activar el Telar."); return true; }
        // Looks for a living boss of this instance within the site bounds widened by 8 blocks.
        // While one exists, the trigger advances the fight instead of spawning.
        List<EcosCreature> present = level.getEntitiesOfClass(EcosCreature.class,
            AABB.of(site.bounds()).inflate(8D), entity -> entity.species.boss && entity.site().equals(site.key()));
        if (!present.isEmpty()) {
          if (loom) {
            int anchors = (int)state.number(siteKey+"/anchors");
            if (anchors < 4) { tell(player, "Libera los cuatro anclajes con el cepillo: "+anchors+"/4."); return true; }
            if (!consume(player, EcosCatalog.item("veil_membrane"), 1)) { tell(player, "Conexión rota: usa una membrana de velo para conducir la siguiente descarga."); return true; }
            // The loom needs all four anchors plus one membrane per discharge, which exposes the
            // core for 200 ticks (10 s). weaverExposed reads the same key.
            state.number(siteKey+"/exposed", level.getGameTime()+200L);
            tell(player, "Conexión restaurada · Núcleo expuesto durante 10 s. Puedes repartir las tareas con compañeros.");
          } else tell(player, "Caparazón cerrado: esquiva la carga junto a los pilares. Ataca durante la recuperación.");
          return true;
        }
        // The cooldown is written by bossDied, so a fresh site, with no key stored, can start at
        // once.
        long cooldown = state.number(siteKey+"/cooldown");
        if (cooldown > level.getGameTime()) { tell(player, "El santuario descansa: "+(cooldown-level.getGameTime())/20+" s."); return true; }
        if (!held.is(Items.AMETHYST_SHARD)) { tell(player, "Desafío opcional. Usa una amatista para iniciarlo cuando estés preparado."); return true; }
        EcosCatalog.Species species = loom ? EcosCatalog.Species.HORIZON_WEAVER : EcosCatalog.Species.MOLT_CUSTODIAN;
        EcosCreature boss = EcosContent.type(species).create(level, EntitySpawnReason.EVENT);
        if (boss == null) return true;
        BlockPos exact = site.bounds().getCenter();
        // The loom boss starts 17 blocks above the site floor and the custodian one block above
        // the clicked block. Up to six heights (+0 to +5) are tried until the entity fits without
        // collision in a loaded chunk.
        BlockPos desired = new BlockPos(exact.getX(), loom ? site.bounds().minY() + 17 : position.getY() + 1, exact.getZ());
        boolean placed = false;
        for (int y = 0; y <= 5 && !placed; y++) {
          boss.setPos(desired.getX()+.5D, desired.getY()+y, desired.getZ()+.5D);
          placed = level.noCollision(boss) && level.hasChunkAt(boss.blockPosition());
        }
        if (!placed) { tell(player, "Despeja el centro de la arena antes de activar el desafío."); return true; }
        boss.encounter(site.key(), player.getUUID()); boss.setTarget(player);
        UtilityExpedition.attach(player, boss);
        // Anchor progress and exposure are reset only after the entity is actually added, and the
        // boss UUID is stored to unlock the anchors.
        if (level.addFreshEntity(boss)) {
          UtilityExpedition.spawned(player, boss);
          state.number(siteKey+"/anchors", 0); for (String key : state.keys(siteKey+"/anchor/")) state.remove(key);
          state.number(siteKey+"/exposed", 0); state.set(siteKey+"/boss", boss.getUUID().toString());
          tell(player, loom ? "Telar activado: libera los anclajes mientras evitas los ataques anunciados." : "Custodio despertado: provoca impactos contra los pilares preparados.");
        }
      }
      case "loom_anchor" -> {
        if (state.get(siteKey+"/boss").isEmpty()) { tell(player, "Activa primero el Telar en su conductor central."); return true; }
        if (!held.is(Items.BRUSH)) { tell(player, "Cepilla el sello del anclaje cuando el ataque haya pasado."); return true; }
        String key = siteKey+"/anchor/"+position.asLong();
        // Each anchor position counts once per encounter, since a new spawn deletes the anchor/
        // keys, and the total is capped at 4. The brush loses durability only on a new anchor.
        if (state.once(key)) { state.number(siteKey+"/anchors", Math.min(4L, state.number(siteKey+"/anchors")+1L));
          held.hurtAndBreak(1, player, EquipmentSlot.MAINHAND); level.sendParticles(ParticleTypes.END_ROD,
              position.getX()+.5D, position.getY()+1D, position.getZ()+.5D, 20, .4D, 1D, .4D, .1D);
        }
        tell(player, "Anclajes liberados: "+state.number(siteKey+"/anchors")+"/4. Después conduce el pulso en el centro.");
      }
      default -> { return false; }
    }
    return true;
  }

  /**
   * Any living, non-spectating player within 64 blocks keeps the encounter going. Otherwise the
   * boss regains 0.2 health on each call.
   */
  public static boolean encounterPresent(ServerLevel level, EcosCreature boss) {
    boolean anyone = level.players().stream().anyMatch(player -> player.isAlive()
        && !player.isSpectator() && player.distanceToSqr(boss) < 64.0D * 64.0D);
    if (!anyone) boss.heal(.2F);
    return anyone;
  }

  /**
   * && binds tighter than ||: the weaver is exposed with no site, or below a third of max health
   * with four anchors freed, or inside the 10 s exposure window. Example: max 300 and health 90
   * (under 99) with 4 anchors gives true.
   */
  public static boolean weaverExposed(ServerLevel level, EcosCreature boss) {
    return boss.site().isEmpty() || boss.getHealth() < boss.getMaxHealth() * .33F
        && EcosState.get(level.getServer()).number("site-state/"+boss.site()+"/anchors") >= 4L
        || EcosState.get(level.getServer()).number("site-state/"+boss.site()+"/exposed") > level.getGameTime();
  }

  /**
   * Scans a 7×3×7 box in loaded chunks. The positions are copied with immutable() because
   * betweenClosed reuses one mutable position.
   */
  public static List<BlockPos> sprouts(ServerLevel level, BlockPos center) {
    ArrayList<BlockPos> result = new ArrayList<>();
    for (BlockPos position : BlockPos.betweenClosed(center.offset(-3,-1,-3), center.offset(3,1,3)))
      if (level.hasChunkAt(position) && level.getBlockState(position).is(EcosCatalog.block("hollow_sprout")))
        result.add(position.immutable());
    return result;
  }

  /**
   * Creative test bosses and excluded damage sources end early. UtilityExpedition.completed runs
   * before the receipt check, so it runs on every call that gets this far. The cooldown, boss-key
   * removal and colony credit happen only once per boss UUID.
   */
  public static void bossDied(ServerLevel level, EcosCreature boss, DamageSource source) {
    if (CreativeMobContexts.test(boss)) { CreativeMobContexts.finishSite(level, boss); return; }
    if (CreativeMobContexts.progressExcluded(source)) return;
    if (boss.site().isEmpty()) return;
    EcosState state = EcosState.get(level.getServer());
    UtilityExpedition.completed(level, boss);
    if (!state.once("encounter-receipt/" + boss.getUUID())) return;
    // 12000 ticks is a ten-minute rest before the shrine can be triggered again.
    state.number("site-state/"+boss.site()+"/cooldown", level.getGameTime()+12000L);
    state.remove("site-state/"+boss.site()+"/boss");
    ColonyCampaign.completed(level, boss);
    boolean loom = boss.species == EcosCatalog.Species.HORIZON_WEAVER;
    // The completion message reaches players within 48 blocks. For the loom, only mastered players
    // receive it.
    for (ServerPlayer player : level.players()) if (player.isAlive() && !player.isSpectator()
        && player.distanceToSqr(boss) < 48D*48D && (!loom || mastered(player))) {
      tell(player,"Expedición completada. Descubrimiento garantizado; recoge los materiales pendientes si tu inventario está lleno.");
    }
  }

  /**
   * Profession XP is dropped silently while the profession system is not ready.
   */
  private static void practice(ServerPlayer player, Profession profession, int xp, String action) {
    if (ProfessionWork.ready()) ProfessionEvidence.event(player, profession, action, xp, 1);
  }

  /**
   * A cast is made during charge on one indicator; reeling on the same point 100 to 400 ticks
   * later (5 to 20 s) gives a membrane and starts a 1200-tick cooldown. Example: cast at 5000,
   * reel at 5150, caught; reel at 5450 and the 450-tick gap counts as a fresh cast, which again
   * needs charge.
   */
  private static void fishEcho(ServerPlayer player, BlockPos position) {
    ServerLevel level = player.level();
    EcosState state = EcosState.get(level.getServer()); long now = level.getGameTime();
    String base = "echo-fishing/"+player.getUUID();
    if (state.number(base+"/cooldown") > now) { tell(player, "El eco necesita reposar antes de otra captura."); return; }
    String point = level.dimension().identifier()+"/"+position.asLong();
    long started = state.number(base+"/start");
    // Keys are per player, so one player can hold only one pending cast. Casting on another
    // indicator replaces the stored point.
    if (point.equals(state.get(base+"/point")) && started != 0 && now-started <= 400) {
      if (now-started < 100) { tell(player,"El eco todavía se está condensando."); return; }
      state.remove(base+"/point"); state.remove(base+"/start"); state.number(base+"/cooldown", now+1200);
      player.getMainHandItem().hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
      give(player, new ItemStack(EcosCatalog.item("veil_membrane")));
      practice(player, Profession.FISHING, 6, "ecos_echo_fishing");
      tell(player, "Eco recogido: una membrana de velo. El punto reposa un minuto.");
      return;
    }
    if (phase(level, position) != 1) { tell(player,"Pesca de ecos: espera la carga del indicador. Usa la caña, espera cinco segundos y recoge."); return; }
    state.set(base+"/point", point); state.number(base+"/start", now);
    tell(player,"Hilo resonante tendido. Recoge con la caña dentro de 5–20 segundos.");
    level.playSound(null, position, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1F, 1.3F);
  }

  /**
   * Does nothing once the fuel expiry has passed. Every 20 ticks it asks the operator, if online
   * in this level and within 8 blocks, for 20 resonance energy. When less is paid, the expiry is
   * written as remaining plus the shortfall, e.g. paid 5 adds 15 ticks.
   */
  public static void lanternTick(ServerLevel level, BlockPos position) {
    EcosState state = EcosState.get(level.getServer());
    String base = "fuel/"+level.dimension().identifier()+"/"+position.asLong();
    long remaining = state.number(base); if (remaining <= level.getGameTime()) return;
    // An empty or malformed operator string makes UUID.fromString throw IllegalArgumentException,
    // which is caught so the reveal below still runs.
    if (level.getGameTime() % 20L == 0L) try { ServerPlayer operator = level.getServer().getPlayerList()
        .getPlayer(UUID.fromString(state.get(base+"/operator"))); if (operator != null
        && operator.level() == level && operator.distanceToSqr(position.getX()+.5D,position.getY()+.5D,position.getZ()+.5D) <= 64D) {
      int paid = ProfessionBenefits.energy(operator, Profession.RESONANCE_ARTIFICE, 20, "vigil_charge");
      if (paid < 20) state.number(base, remaining+20-paid);
    } } catch (IllegalArgumentException ignored) {}
    reveal(level, position, 10);
  }

  /**
   * Only non-neutral creatures in the box are checked. A MISS from the collider ray between the
   * block centre and the creature's eyes means no solid block is in the way, and the creature is
   * then made visible and glows for 60 ticks.
   */
  public static void reveal(ServerLevel level, BlockPos position, int radius) {
    for (EcosCreature creature : level.getEntitiesOfClass(EcosCreature.class,
        new AABB(position).inflate(radius), value -> !value.species.neutral)) {
      BlockHitResult blocker = level.clip(new ClipContext(Vec3.atCenterOf(position), creature.getEyePosition(),
          ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, creature));
      if (blocker.getType() == HitResult.Type.MISS) {
        creature.setInvisible(false);
        creature.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60));
      }
    }
  }

  /**
   * All or nothing: inventory slots are totalled first and nothing is removed when short.
   * Otherwise stacks are shrunk in slot order until the need is met.
   */
  public static boolean consume(ServerPlayer player, Item item, int needed) {
    int total = 0;
    for (int i = 0; i < player.getInventory().getContainerSize(); i++) if (player.getInventory().getItem(i).is(item)) total += player.getInventory().getItem(i).getCount();
    if (total < needed) return false;
    for (int i = 0; i < player.getInventory().getContainerSize() && needed > 0; i++) {
      ItemStack stack = player.getInventory().getItem(i); if (!stack.is(item)) continue;
      int amount = Math.min(needed, stack.getCount()); stack.shrink(amount); needed -= amount;
    }
    return true;
  }

  /**
   * Whatever the inventory refuses is dropped at the player on the server side.
   */
  public static void give(ServerPlayer player, ItemStack stack) {
    if (!player.getInventory().add(stack)) player.drop(stack, false, Prediction.SERVER_ONLY);
  }
  /**
   * Grants each objective's item at most once per player, across all site instances.
   */
  private static void reward(ServerPlayer player, String objective, ItemStack stack) {
    if (EcosState.get(player.level().getServer()).once("reward/"+player.getUUID()+"/"+objective)) give(player, stack);
  }
  /**
   * The true argument shows the text on the action-bar overlay instead of in chat.
   */
  private static void tell(ServerPlayer player, String text) { player.sendSystemMessage(Component.literal(text), true); }
}
