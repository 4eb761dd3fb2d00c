/*
 * Runs the community side of a civic town: players standing at a town they may use open its menu,
 * donate bread into a shared store, call one daylight gathering per day at a finished plaza, read
 * or archive a journal, and buy a specialty banner. Every player action first checks through town
 * and valid that the player is still at that town. Town data and project progress live in
 * CivicState and VillageCommissionState. Once start has stored a gathering in CivicCommunity,
 * social runs for each villager and uses the short-lived meeting roster to gather members at the
 * plaza and record bonds between pairs.
 */
package dev.braritec.rpg.settlement;

import dev.braritec.rpg.economy.VillageCommissionState;
import dev.braritec.rpg.economy.VillageProject;
import dev.braritec.rpg.economy.VillageProjectPlan;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.household.HouseholdService;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionQuality;
import dev.braritec.rpg.profession.ProfessionRuntime;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CivicCommunityService {
   /**
    * A gathering roster of villager UUIDs, reused until the game time reaches expires.
    */
   private record Meeting(long expires, Set<UUID> members) {
   }

   /**
    * Weak keys let an unloaded level be dropped from the map. The inner map is keyed by town key
    * and is filled only by meeting and emptied by clear.
    */
   private static final Map<ServerLevel, Map<String, Meeting>> MEETINGS = new WeakHashMap<>();

   /**
    * Looks up a vanilla item by its path in the default namespace; banner uses it for dyes and the
    * banner itself.
    */
   public static Item item(String path) {
      return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(path));
   }

   public static MutableComponent text(String k, Object... args) {
      return Component.translatable("community.braritec_rpg." + k, args);
   }

   /**
    * Always returns false, so callers can send the message and give their failure result in one
    * return.
    */
   private static boolean fail(ServerPlayer p, String k) {
      p.sendSystemMessage(text(k));
      return false;
   }

   /**
    * Returns the town at the player's position only when the player is within 8 blocks of its site
    * (64 is 8 squared), its buildings are intact and both permission checks pass; otherwise null.
    * For example, 7 blocks away gives 49 and passes, while 9 blocks gives 81 and fails.
    */
   public static CivicSite town(ServerPlayer p) {
      CivicSite t = CivicState.get(p.level().getServer()).town(CivicRuntime.townKey(p.level(), p.blockPosition()));
      return t != null && t.pos().distToCenterSqr(p.position()) <= 64.0 && CivicBuildings.intact(p.level(), t)
         && CivicRuntime.allowed(p, t.pos(), false)
         && PetService.access(p, t.pos())
         ? t
         : null;
   }

   /**
    * Every action checks this again, so a menu opened at one town cannot act for a different town
    * key or after the player has walked away.
    */
   public static boolean valid(ServerPlayer p, String key) {
      CivicSite t = town(p);
      return t != null && t.town().equals(key);
   }

   public static CivicCommunity data(ServerLevel l, String key) {
      return CivicState.get(l.getServer()).community(key);
   }

   private static void put(ServerLevel l, String key, CivicCommunity value) {
      CivicState.get(l.getServer()).community(key, value);
   }

   /**
    * Rebuilds the resident list from saved records and live entities on every call, and returns an
    * immutable list. The list is empty when the town is unknown or its buildings are broken. A
    * villager counts only if it is a loaded, living adult within 48 blocks of the site (2304 is 48
    * squared), belongs to this town, and its recorded home is a housing bed that is still a bed.
    */
   public static List<Villager> residents(ServerLevel l, String key) {
      CivicState state = CivicState.get(l.getServer());
      CivicSite t = state.town(key);
      if (t != null && CivicBuildings.intact(l, t)) {
         Set<BlockPos> beds = CivicRuntime.housing(l, key);
         HashSet<BlockPos> occupied = new HashSet<>();
         ArrayList<Villager> list = new ArrayList<>();

         // Sorting by id makes the result stable: when two records claim the same bed, the one
         // with the smaller id gets it.
         for (CivicResident r : state.residents(key).stream().sorted(Comparator.comparing(CivicResident::id)).toList()) {
            // occupied.add comes last, so a bed is claimed only by a record that passed every
            // other check.
            if (r.adult()
               && beds.contains(r.home())
               && l.hasChunkAt(r.home())
               && l.getBlockState(r.home()).getBlock() instanceof BedBlock
               && l.getEntity(UUID.fromString(r.id())) instanceof Villager v
               && v.isAlive()
               && !v.isBaby()
               && v.blockPosition().distSqr(t.pos()) <= 2304.0
               && CivicRuntime.identity(v).origin().equals(key)
               && occupied.add(r.home())) {
               list.add(v);
            }
         }

         return List.copyOf(list);
      } else {
         return List.of();
      }
   }

   // Villagers working a loaded, valid job site vote for their profession group; a group needs at least two votes.
   public static int specialty(List<Villager> people) {
      // Vote slots by index: 0 farmer, fisherman, butcher; 1 mason, armorer, toolsmith,
      // weaponsmith; 2 librarian, cartographer, cleric; 3 shepherd, fletcher, leatherworker.
      // banner relies on the same index order.
      int[] votes = new int[4];

      for (Villager v : people) {
         Optional<GlobalPos> job = v.getBrain().getMemory(MemoryModuleType.JOB_SITE);
         // The job site must be in the villager's own dimension and in a loaded chunk; otherwise
         // the villager casts no vote.
         if (!job.isEmpty() && job.get().dimension().equals(v.level().dimension()) && v.level().hasChunkAt(job.get().pos())) {
            // The block at the job site must be a POI that the villager's profession holds, so a
            // villager whose job block is gone does not vote.
            if (!PoiTypes.forState(v.level().getBlockState(job.get().pos()))
               .filter(v.getVillagerData().profession().value().heldJobSite())
               .isEmpty()) {
               // Any profession not named below keeps group -1 and casts no vote.
               String name = v.getVillagerData().profession().unwrapKey().orElseThrow().identifier().getPath();
               int group = -1;
               switch (name) {
                  case "mason":
                  case "armorer":
                  case "toolsmith":
                  case "weaponsmith":
                     group = 1;
                     break;
                  case "farmer":
                  case "fisherman":
                  case "butcher":
                     group = 0;
                     break;
                  case "shepherd":
                  case "fletcher":
                  case "leatherworker":
                     group = 3;
                     break;
                  case "librarian":
                  case "cartographer":
                  case "cleric":
                     group = 2;
               }

               if (group >= 0) {
                  votes[group]++;
               }
            }
         }
      }

      int best = -1;

      // The strict greater-than keeps the lower index on a tie. Votes {2,3,3,0} give 1; votes
      // {1,1,1,1} give -1 because no group reaches two.
      for (int i = 0; i < 4; i++) {
         if (votes[i] >= 2 && (best < 0 || votes[i] > votes[best])) {
            best = i;
         }
      }

      return best;
   }

   public static VillageProject project(ServerLevel l, String key, VillageProjectPlan.Kind kind) {
      return VillageCommissionState.get(l.getServer()).project(key, kind);
   }

   /**
    * True only for a complete project in which every cell of the plan is in a loaded chunk and
    * holds its planned block. One missing or unloaded block makes the project not ready.
    */
   public static boolean ready(ServerLevel l, String key, VillageProjectPlan.Kind kind) {
      VillageProject p = project(l, key, kind);
      if (p != null && p.complete()) {
         for (VillageProjectPlan.Cell c : VillageProjectPlan.cells(p)) {
            BlockPos q = VillageProjectPlan.position(p, c.offset());
            if (!l.hasChunkAt(q) || !l.getBlockState(q).is(c.block())) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public static void open(ServerPlayer p) {
      CivicSite t = town(p);
      if (t == null) {
         fail(p, "near");
      } else {
         // The menu is tied to the town key found at open time; its actions check that key again
         // through valid.
         p.openMenu(new SimpleMenuProvider((id, inv, who) -> new CivicCommunityMenu(id, inv, p, t.town()), text("title")));
      }
   }

   /**
    * Takes items from a copy of the inventory, searching only the first 36 slots the platform
    * reports as unlocked and only stacks accepted by ordinaryCommissionItem. The copy is written
    * back only when every entry is fully covered. For example, a cost of 8 bread with 5 in slot 0
    * and 10 in slot 3 leaves 0 and 7.
    */
   public static boolean pay(ServerPlayer p, Map<Item, Integer> cost) {
      List<ItemStack> copy = CivicInventory.snapshot(p);

      for (Map.Entry<Item, Integer> entry : cost.entrySet()) {
         int left = entry.getValue();

         for (int slot = 0; slot < 36 && left > 0; slot++) {
            if (CivicRuntime.platform().unlocked(p, slot)) {
               ItemStack s = copy.get(slot);
               if (ProfessionQuality.ordinaryCommissionItem(s, entry.getKey())) {
                  int n = Math.min(s.getCount(), left);
                  s.shrink(n);
                  left -= n;
               }
            }
         }

         // Returning here skips restore, so a failed payment leaves the real inventory unchanged.
         if (left > 0) {
            return fail(p, "materials");
         }
      }

      CivicInventory.restore(p, copy);
      return true;
   }

   public static boolean contribute(ServerPlayer p, String key) {
      if (!valid(p, key)) {
         return false;
      } else {
         CivicCommunity d = data(p.level(), key);
         // Tops the store up to its cap of 64, taking at most 8 bread per donation. With 60
         // provisions n is 4; at 64 it is 0 and the player is told the store is full.
         int n = Math.min(8, 64 - d.provisions());
         if (n == 0) {
            return fail(p, "full");
         } else if (!pay(p, Map.of(Items.BREAD, n))) {
            return false;
         } else {
            put(p.level(), key, d.contribute(p.getName().getString(), n));
            // Management evidence is recorded only when ProfessionRuntime.delivered returns false
            // for this delivery.
            if (!ProfessionRuntime.delivered(p, key, n)) {
               ProfessionEvidence.event(p, Profession.SETTLEMENT_MANAGEMENT, "community_supply", 12, 1);
            }

            p.sendSystemMessage(text("donated", n));
            return true;
         }
      }
   }

   /**
    * Two provisions per resident, counting at most 16 residents, so the cost is never more than
    * 32. Five residents cost 10.
    */
   public static int mealCost(List<Villager> residents) {
      return Math.min(16, residents.size()) * 2;
   }

   /**
    * Only idle adult citizens or leaders qualify. They must not be sleeping, riding, trading,
    * targeting, near a known hostile, inside a raid, or hurt by a mob in the last 200 ticks.
    */
   private static boolean calm(Villager v) {
      return v.isAlive()
         && !v.isBaby()
         && !v.isSleeping()
         && !v.isPassenger()
         && v.getTradingPlayer() == null
         && v.getTarget() == null
         && !v.getBrain().hasMemoryValue(MemoryModuleType.NEAREST_HOSTILE)
         && (v.getLastHurtByMob() == null || v.tickCount - v.getLastHurtByMobTimestamp() >= 200)
         && !CivicRuntime.identity(v).role().defender()
         && (CivicRuntime.identity(v).role() == CivicRole.CITIZEN || CivicRuntime.identity(v).role() == CivicRole.LEADER)
         && !((ServerLevel)v.level()).isRaided(v.blockPosition());
   }

   /**
    * Checks run in this order, and the first one that fails chooses the message. No gathering may
    * have been held yet on the current day (now divided by 24000) and the last one must have
    * ended. Then the clock must be in its first 12000 ticks, there must be at least two calm
    * residents and a ready plaza, the player must have access to the plaza centre, and there must
    * be enough provisions.
    */
   public static boolean start(ServerPlayer p, String key) {
      if (!valid(p, key)) {
         return false;
      } else {
         ServerLevel l = p.level();
         // The cap of 16 matches the resident cap in mealCost and the roster built in meeting.
         List<Villager> people = residents(l, key).stream().filter(CivicCommunityService::calm).limit(16L).toList();
         CivicCommunity d = data(l, key);
         long now = CivicRuntime.now(l.getServer());
         if (d.lastDay() < Math.floorDiv(now, 24000L) && d.until() <= now) {
            if (l.getDefaultClockTime() % 24000L >= 12000L) {
               return fail(p, "daylight");
            } else if (people.size() >= 2 && ready(l, key, VillageProjectPlan.Kind.PLAZA)) {
               // The plaza centre is the plan position at offset (3,1,3); social and meeting use
               // the same point.
               BlockPos center = VillageProjectPlan.position(project(l, key, VillageProjectPlan.Kind.PLAZA), new BlockPos(3, 1, 3));
               if (PetService.access(p, center) && CivicRuntime.allowed(p, center, false)) {
                  int cost = mealCost(people);
                  if (d.provisions() < cost) {
                     return fail(p, "food_needed");
                  } else {
                     // begin stores the new gathering, started now with this cost, in place of the
                     // old record.
                     put(l, key, d.begin(now, cost));
                     p.sendSystemMessage(text("called", cost));
                     return true;
                  }
               } else {
                  return fail(p, "access");
               }
            } else {
               return fail(p, "plaza_needed");
            }
         } else {
            return fail(p, "daily");
         }
      }
   }

   /**
    * Called for a single villager. Returns true while a gathering is taking over its behaviour, by
    * walking it to the plaza or holding it there, and false when no gathering applies.
    */
   public static boolean social(Villager v, ServerLevel l) {
      CivicIdentity id = CivicRuntime.identity(v);
      if (id.origin().isEmpty()) {
         return false;
      } else {
         CivicCommunity d = data(l, id.origin());
         long now = CivicRuntime.now(l.getServer());
         // Runs only during an active gathering (until is still in the future), for a calm
         // villager, in the daytime half of the clock.
         if (d.until() > now && calm(v) && l.getDefaultClockTime() % 24000L < 12000L) {
            CivicSite site = CivicState.get(l.getServer()).town(id.origin());
            VillageProject plan = project(l, id.origin(), VillageProjectPlan.Kind.PLAZA);
            if (site != null && plan != null && CivicBuildings.intact(l, site)) {
               BlockPos center = VillageProjectPlan.position(plan, new BlockPos(3, 1, 3));
               // Villagers more than 48 blocks from the plaza centre are not drawn in.
               if (v.blockPosition().distSqr(center) > 2304.0) {
                  return false;
               } else if (!l.hasChunkAt(center)) {
                  return false;
               } else {
                  Meeting context = meeting(l, id.origin());
                  // Only villagers on the current roster take part, and the fortification and
                  // territory checks must both allow the owner to act at the centre.
                  if (context == null
                     || !context.members.contains(v.getUUID())
                     || !FortificationHooks.get().automation(l, v.blockPosition(), center)
                     || !TerritoryCompatibility.allows(
                        l, center, UUID.fromString(site.owner()), TerritoryCompatibility.Action.CONTROL
                     )) {
                     return false;
                  } else if (v.distanceToSqr(Vec3.atCenterOf(center)) > 9.0) {
                     v.getNavigation().moveTo(center.getX() + 0.5, center.getY(), center.getZ() + 0.5, 0.45);
                     return true;
                  } else {
                     // Each villager tries to meet someone once every 40 ticks, offset by its
                     // entity id so the crowd does not act on the same tick. For example, at now
                     // 80 the villager with id 0 tries, and the one with id 1 tries at now 119.
                     if (Math.floorMod(now + v.getId(), 40) == 0) {
                        // The partner must be another calm roster member within the 3-block
                        // inflated box, within 4 blocks of the centre (16 is 4 squared) and in
                        // sight. Picking the smallest lineage string makes the choice
                        // deterministic.
                        Villager partner = l.getEntitiesOfClass(
                              Villager.class,
                              v.getBoundingBox().inflate(3.0),
                              other -> other != v
                                 && context.members.contains(other.getUUID())
                                 && calm(other)
                                 && other.distanceToSqr(Vec3.atCenterOf(center)) <= 16.0
                                 && v.hasLineOfSight(other)
                           )
                           .stream()
                           .min(Comparator.comparing(other -> CivicRuntime.lineage(other).toString()))
                           .orElse(null);
                        if (partner != null) {
                           v.getLookControl().setLookAt(partner);
                           partner.getLookControl().setLookAt(v);
                           // The record is read again here and updated with meet, which stores the
                           // pair by lineage strings together with the time.
                           put(l, id.origin(), data(l, id.origin()).meet(CivicRuntime.lineage(v).toString(), CivicRuntime.lineage(partner).toString(), now));
                           l.sendParticles(ParticleTypes.HAPPY_VILLAGER, v.getX(), v.getY() + 1.9, v.getZ(), 2, 0.15, 0.1, 0.15, 0.0);
                        }
                     }

                     // Stopping navigation keeps a villager that has arrived standing at the plaza
                     // instead of wandering off.
                     v.getNavigation().stop();
                     return true;
                  }
               }
            } else {
               return false;
            }
         } else {
            return false;
         }
      }
   }

   // Caches each town's gathering roster for 20 ticks; the roster is empty while monsters are near the plaza.
   private static Meeting meeting(ServerLevel l, String key) {
      Map<String, Meeting> cache = MEETINGS.computeIfAbsent(l, x -> new HashMap<>());
      Meeting old = cache.get(key);
      long now = CivicRuntime.now(l.getServer());
      // A roster is reused until its expiry, so residents and the monster scan run at most once
      // per 20 ticks for each town.
      if (old != null && old.expires > now) {
         return old;
      } else {
         VillageProject plan = project(l, key, VillageProjectPlan.Kind.PLAZA);
         // The scan covers 16 blocks around the plaza centre block. With no plaza plan the town
         // counts as unsafe and gets an empty roster.
         boolean safe = plan != null
            && l.getEntitiesOfClass(Monster.class, new AABB(VillageProjectPlan.position(plan, new BlockPos(3, 1, 3))).inflate(16.0), Monster::isAlive)
               .isEmpty();
         Set<UUID> people = !safe || !ready(l, key, VillageProjectPlan.Kind.PLAZA)
            ? Set.of()
            : residents(l, key).stream().filter(CivicCommunityService::calm).limit(16L).map(Entity::getUUID).collect(Collectors.toSet());
         // Once more than 1024 towns are cached, the whole map for this level is cleared, which
         // keeps it bounded.
         if (cache.size() > 1024) {
            cache.clear();
         }

         Meeting next = new Meeting(now + 20L, people);
         cache.put(key, next);
         return next;
      }
   }

   /**
    * Removes the rosters of every level that belongs to the given server.
    */
   public static void clear(MinecraftServer s) {
      MEETINGS.keySet().removeIf(l -> l.getServer() == s);
   }

   /**
    * Lists only bonds whose two lineage strings both belong to current residents, shows full
    * names, and stops after 12 lines. The relation wording is chosen by the bond's meeting count.
    */
   public static Component relationships(ServerLevel l, String key) {
      MutableComponent out = text("relationships");
      List<Villager> people = residents(l, key);
      HashMap<String, String> names = new HashMap<>();

      for (Villager v : people) {
         names.put(CivicRuntime.lineage(v).toString(), CivicRuntime.identity(v).fullName());
      }

      int n = 0;

      for (CivicCommunity.Bond b : data(l, key).bonds()) {
         if (names.containsKey(b.first()) && names.containsKey(b.second())) {
            out.append("\n")
               .append(text("bond", names.get(b.first()), names.get(b.second()), text("relation." + b.meetings())));
            if (++n == 12) {
               break;
            }
         }
      }

      // When no bond qualifies, a single no_bonds line is added after the heading.
      return n == 0 ? out.append("\n").append(text("no_bonds")) : out;
   }

   /**
    * Needs the player sneaking, holding an excavation book, within 6 blocks (36 is 6 squared), in
    * line of sight, and passing both permission checks.
    */
   public static boolean biography(ServerPlayer p, Villager v) {
      if (p.isShiftKeyDown()
         && ExcavationService.book(p.getMainHandItem())
         && !(p.distanceToSqr(v) > 36.0)
         && p.hasLineOfSight(v)
         && CivicRuntime.allowed(p, v.blockPosition(), false)
         && PetService.access(p, v.blockPosition())) {
         biographyDetails(p, v);
         return true;
      } else {
         return false;
      }
   }

   public static void biographyDetails(ServerPlayer p, Villager v) {
      // Applies a looser 8-block range and a permission check because it is public and can be
      // reached without the book checks in biography.
      if (!(p.distanceToSqr(v) > 64.0) && CivicRuntime.allowed(p, v.blockPosition(), false)) {
         CivicIdentity id = CivicRuntime.identity(v);
         p.sendSystemMessage(text("passport", id.fullName(), id.family(), id.parents().size(), Component.translatable(id.role().key())));
         p.sendSystemMessage(relationships(p.level(), id.origin()));
         HouseholdService.guardian(v).ifPresent(p::sendSystemMessage);
      }
   }

   public static Component journal(ServerPlayer p) {
      CivicSite t = town(p);
      if (t == null) {
         return text("title").append("\n").append(text("near"));
      } else {
         ServerLevel l = p.level();
         String key = t.town();
         CivicCommunity d = data(l, key);
         List<Villager> people = residents(l, key);
         MutableComponent out = text("title")
            .append("\n")
            .append(text("census", people.size(), CivicRuntime.housing(l, key).size()))
            .append("\n")
            .append(text("food", d.provisions(), 64))
            .append("\n")
            .append(text("specialty", text("specialty." + specialty(people))));
         VillageCommissionState progress = VillageCommissionState.get(l.getServer());
         out.append("\n")
            .append(
               text("standing", progress.standing(p.getStringUUID(), key).reputation(), progress.village(key).recoveryDebt())
            );

         // Adds one line for every project kind, showing stage 0 for a project that does not
         // exist.
         for (VillageProjectPlan.Kind kind : VillageProjectPlan.Kind.values()) {
            VillageProject pr = project(l, key, kind);
            out.append("\n")
               .append(
                  text(
                     "project",
                     Component.translatable("village_project.braritec_rpg.kind." + kind.command()),
                     pr == null ? 0 : pr.stage(),
                     text(ready(l, key, kind) ? "ready" : "needs_work")
                  )
               );
         }

         out.append("\n").append(text("gatherings", d.gatherings())).append("\n").append(relationships(l, key));
         if (!d.contributors().isEmpty()) {
            out.append("\n").append(text("contributors", String.join(", ", d.contributors())));
         }

         return out.append("\n").append(text("scope"));
      }
   }

   /**
    * The archive must be ready before the book is charged. The journal is then built again and
    * given as a written book signed with the player's name.
    */
   public static boolean archive(ServerPlayer p, String key) {
      if (!valid(p, key)) {
         return false;
      } else if (!ready(p.level(), key, VillageProjectPlan.Kind.ARCHIVE)) {
         return fail(p, "archive_needed");
      } else if (!pay(p, Map.of(Items.BOOK, 1))) {
         return false;
      } else {
         BotanyInteractions.give(
            p,
            LibraryDocuments.book(LibraryDocuments.plain(p, text("book")), p.getName().getString(), LibraryDocuments.pages(LibraryDocuments.plain(p, journal(p))), 0)
         );
         return true;
      }
   }

   public static boolean banner(ServerPlayer p, String key) {
      if (!valid(p, key)) {
         return false;
      } else {
         int k = specialty(residents(p.level(), key));
         // Needs a specialty chosen by votes, at least one gathering held, and a ready archive.
         if (k >= 0 && data(p.level(), key).gatherings() >= 1 && ready(p.level(), key, VillageProjectPlan.Kind.ARCHIVE)) {
            // The dyes, patterns and colours lists are all indexed by the specialty k, so they
            // must stay in the same order as the groups in specialty. For example, k 1 gives gray
            // dye, BRICKS and GRAY.
            List<Item> dyes = List.of(item("green_dye"), item("gray_dye"), item("blue_dye"), item("purple_dye"));
            if (!pay(p, Map.of(item("white_banner"), 1, dyes.get(k), 1, item("black_dye"), 1))) {
               return false;
            }

            List<ResourceKey<BannerPattern>> patterns = List.of(
               BannerPatterns.STRIPE_BOTTOM, BannerPatterns.BRICKS, BannerPatterns.RHOMBUS_MIDDLE, BannerPatterns.STRIPE_SMALL
            );
            List<DyeColor> colors = List.of(DyeColor.GREEN, DyeColor.GRAY, DyeColor.BLUE, DyeColor.PURPLE);
            Registry<BannerPattern> registry = p.registryAccess().lookupOrThrow(Registries.BANNER_PATTERN);
            ItemStack result = new ItemStack(item("white_banner"));
            result.set(
               DataComponents.BANNER_PATTERNS,
               new BannerPatternLayers.Builder()
                  .addIfRegistered(registry, patterns.get(k), colors.get(k))
                  .addIfRegistered(registry, BannerPatterns.BORDER, DyeColor.BLACK)
                  .build()
            );
            result.set(DataComponents.CUSTOM_NAME, text("banner", text("specialty." + k)).withStyle(s -> s.withItalic(false)));
            BotanyInteractions.give(p, result);
            return true;
         } else {
            return fail(p, "banner_needed");
         }
      }
   }

   private CivicCommunityService() {
   }
}
