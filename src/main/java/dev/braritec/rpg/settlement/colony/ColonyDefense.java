/*
 * Detects hostile mobs around a colony's residents and decides, tick by tick, what each resident
 * does about them. plan runs per town: it records whether any resident inside the charter can see
 * a threat, and rings the centre bell. routine runs per resident: it evacuates non-defenders, or
 * takes a defender through a fixed order of steps: return home, rest, dodge, take a watch shift,
 * arm, flee, patrol or strike. The two share per-resident entries in town.numbers and town.strings
 * keyed by UUID, and the "patrol" work in town.work. routine returns true when it has taken charge
 * of the resident this tick.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.creature.CreatureKind;
import dev.braritec.rpg.creature.ForestCreature;
import dev.braritec.rpg.endgame.ecos.EcosCreature;
import dev.braritec.rpg.industry.linked.LinkedEnemy;
import dev.braritec.rpg.industry.spell.Necromancy;
import dev.braritec.rpg.mobai.life.LivingWorldState;
import dev.braritec.rpg.settlement.CivicIdentity;
import dev.braritec.rpg.settlement.CivicRole;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.CivicSite;
import dev.braritec.rpg.settlement.CivicState;
import dev.braritec.rpg.settlement.diplomacy.DiplomacyService;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Colony guard duty: threat detection, alarm bell, patrols, weapon supply and guard combat. */
public final class ColonyDefense {
    private ColonyDefense() {}

    /**
     * Only residents standing inside the charter are checked, using the local permission test
     * rather than the diplomacy defender area; "under_attack" becomes 1 or 0, and "last_safe" is
     * stamped only on quiet calls.
     */
    public static void plan(ServerLevel level, ColonyTown town, ColonyConfig cfg, long now) {
        if (!town.charter.activities().contains("defense")) return;
        boolean visible = ColonyRuntime.residents(level, town).stream()
                .filter(r -> town.charter.contains(r.blockPosition()))
                .anyMatch(r -> threat(level, town, r, true) != null);
        town.numbers.put("under_attack", visible ? 1L : 0L);
        if (!visible) {
            town.numbers.put("last_safe", now);
            return;
        }
        town.numbers.put("alarm_seen", ColonyRuntime.now(level));
        // The bell plays at most once per 200 ticks, and at once on the first alarm because the
        // key is absent. For example, after ringing at 1000 it stays silent at 1150 and rings
        // again at 1200, but only if the centre is loaded and holds a bell.
        if (!town.numbers.containsKey("alarm_sound") || now - town.number("alarm_sound") >= 200L) {
            town.numbers.put("alarm_sound", now);
            if (level.hasChunkAt(town.charter.center())
                    && level.getBlockState(town.charter.center()).is(Blocks.BELL))
                level.playSound(null, town.charter.center(), SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 2f, 1f);
        }
    }

    /**
     * Gives nothing for a missing town or a non-defender. A stored blocked reason wins, prefixed
     * with "guard_" (for example "need_weapon" gives "guard_need_weapon"); otherwise the text says
     * whether the guard stands inside the charter.
     */
    public static Component diagnostic(ServerLevel level, ColonyTown town, Villager resident) {
        if (town == null || !CivicRuntime.identity(resident).role().defender()) return Component.empty();
        String blocked = town.string("guard_blocked/" + resident.getUUID());
        return ColonyRuntime.text(!blocked.isEmpty() ? "guard_" + blocked
                : town.charter.contains(resident.blockPosition()) ? "guard_patrolling" : "guard_away");
    }

    /**
     * A value of 1 in the creature's pose, action or combat phase is read as a wind-up, and
     * routine uses it to sidestep.
     */
    private static boolean preparing(Mob mob) {
        if (mob instanceof ForestCreature creature) return creature.pose() == 1;
        if (mob instanceof LinkedEnemy enemy) return enemy.action() == 1;
        if (mob instanceof EcosCreature ecos) return ecos.action() == 1;
        return LivingWorldState.of(mob).combat.phase == 1;
    }

    /**
     * Zombie villagers and tamed pets never count. Forest creatures count only without a
     * caretaker, and only when their kind is not neutral or they are a werewolf in night form; any
     * other mob counts if it is an Enemy or of the MONSTER category.
     */
    private static boolean hostile(Mob mob) {
        if (mob instanceof ZombieVillager) return false;
        if (mob instanceof TamableAnimal pet && pet.isTame()) return false;
        return mob instanceof ForestCreature forest ? forest.caretaker() == null
                && (!forest.kind.neutral || forest.kind == CreatureKind.WEREWOLF && forest.isNightForm())
                : mob instanceof Enemy || mob.getType().getCategory() == MobCategory.MONSTER;
    }

    /**
     * The default search limits targets to the diplomacy defender area rather than the town's own
     * permitted ground.
     */
    private static Mob threat(ServerLevel level, ColonyTown town, Villager resident) {
        return threat(level, town, resident, false);
    }

    /**
     * Searches a box reaching 16 blocks around the resident's block for living, targetable,
     * hostile, visible mobs in the chosen area. The limit of 24 applies before the minimum, so the
     * nearest is picked from the first 24 matches; the result is null when none match.
     */
    private static Mob threat(ServerLevel level, ColonyTown town, Villager resident, boolean localOnly) {
        return level.getEntitiesOfClass(Mob.class, new AABB(resident.blockPosition()).inflate(16d),
                        m -> m.isAlive()
                        && Necromancy.mayTarget(resident, m)
                        && hostile(m)
                        && (localOnly ? ColonyRuntime.permitted(level, town, m.blockPosition(), false)
                                : DiplomacyService.defenderArea(resident, level, town, m.blockPosition()))
                        && resident.hasLineOfSight(m)).stream().limit(24L)
                .min(Comparator.comparingDouble(resident::distanceToSqr)).orElse(null);
    }

    public static boolean routine(Villager resident, ServerLevel level, ColonyTown town) {
        long now = ColonyRuntime.now(level);
        CivicIdentity id = CivicRuntime.identity(resident);
        String who = resident.getUUID().toString();
        // New targets are looked for only every 20 ticks; between scans the current target is kept
        // but rechecked every tick below.
        if (resident.tickCount % 20 == 0) {
            Mob threat = threat(level, town, resident);
            resident.setTarget(threat);
        }
        LivingEntity target = resident.getTarget();
        // Drops the target once it dies, is not a Mob, stops being targetable or hostile, leaves
        // sight, or moves outside the defender area.
        if (target != null && (!target.isAlive() || !(target instanceof Mob hostile)
                || !Necromancy.mayTarget(resident, hostile)
                || !hostile(hostile) || !resident.hasLineOfSight(target)
                || !DiplomacyService.defenderArea(resident, level, town, target.blockPosition()))) {
            resident.setTarget(null);
            target = null;
        }
        // A non-defender, or any resident of a town without defence, is left alone when there is
        // no target. Otherwise it drops its work as "evacuating" and heads for the nearest loaded
        // HOUSE site, or the depot when no such site exists.
        if (!id.role().defender() || !town.charter.activities().contains("defense")) {
            if (target == null) return false;
            ColonyExecution.release(level, town, who, resident.blockPosition(), "evacuating");
            BlockPos refuge = CivicState.get(level.getServer()).sites(town.charter.town()).stream()
                    .filter(s -> s.kind() == CivicSite.Kind.HOUSE && level.hasChunkAt(s.pos()))
                    .min(Comparator.comparingDouble(s -> resident.blockPosition().distSqr(s.pos())))
                    .map(CivicSite::pos).orElse(ColonyRuntime.depot(town));
            if (resident.tickCount % 20 == 0) ColonyRuntime.navigate(resident, refuge);
            return true;
        }
        // A defender outside both the charter and the defender area drops its target and walks
        // back to the depot.
        if (!town.charter.contains(resident.blockPosition())
                && !DiplomacyService.defenderArea(resident, level, town, resident.blockPosition())) {
            resident.setTarget(null);
            if (resident.tickCount % 20 == 0) ColonyRuntime.navigate(resident, ColonyRuntime.depot(town));
            return true;
        }
        // A call for help is looked up only while the guard has no target of its own.
        BlockPos assistance = target == null ? DiplomacyService.assist(resident, level, town) : null;
        ColonyWork equipment = town.live().stream().filter(w -> w.type().equals("patrol")
                && w.worker().equals(who)).findFirst().orElse(null);
        // A patrol in RETURN phase goes back to GUARD phase 0 and is saved when a target or a call
        // for help appears; otherwise the tool is handed back.
        if (equipment != null && equipment.phase().equals("RETURN")) {
            if (target != null || assistance != null) {
                equipment = equipment.state("GUARD", 0);
                town.work.put(equipment.id(), equipment);
                ColonyState.get(level.getServer()).setDirty();
            } else return ColonyGuardEquipment.returnTool(level, town, resident, equipment);
        }
        // With no target, a guard under 70% health starts a break lasting socialIntervalTicks, and
        // a new break starts only after the last one ends. It keeps resting until the break ends
        // even if healed; for example, at 20 max health, 13 health triggers a break.
        if (target == null && (resident.getHealth() < resident.getMaxHealth() * 0.7f
                || town.number("guard_break/" + who) > now)) {
            if (town.number("guard_break/" + who) <= now)
                town.numbers.put("guard_break/" + who, now + ColonyConfig.get(level.getServer()).socialIntervalTicks());
            return ColonyGuardEquipment.rest(level, town, resident, equipment);
        }
        // Sidestep when a winding-up foe is within 6 blocks (36 squared). The escape point lies 2
        // blocks straight away from the foe in the horizontal plane, plus 2 blocks to one side or
        // the other. It must be permitted, air above a sturdy floor, and reachable, or the routine
        // carries on.
        if (target instanceof Mob foe && preparing(foe) && resident.distanceToSqr(foe) < 36d
                && resident.tickCount % 20 == 0) {
            Vec3 away = resident.position().subtract(foe.position()).multiply(1, 0, 1).normalize();
            Vec3 side = new Vec3(-away.z, 0, away.x);
            for (int attempt = 0; attempt < 3; attempt++) {
                BlockPos point = BlockPos.containing(resident.position().add(away.scale(2))
                        .add(side.scale(attempt % 2 == 0 ? 2 : -2)));
                if (ColonyRuntime.permitted(level, town, point, false) && level.getBlockState(point).isAir()
                        && level.getBlockState(point.below()).isFaceSturdy(level, point.below(), Direction.UP)
                        && ColonyRuntime.navigate(resident, point)) return true;
            }
        }
        // The watch is every adult defender at or above 70% health, sorted by UUID text so every
        // member computes the same order.
        List<Villager> watch = ColonyRuntime.residents(level, town).stream()
                .filter(peer -> !peer.isBaby() && CivicRuntime.identity(peer).role().defender()
                && peer.getHealth() >= peer.getMaxHealth() * .7f)
                .sorted(Comparator.comparing(peer -> peer.getUUID().toString())).toList();
        // A guard inside the charter is the sole home watch when no other watch member who is
        // awake and not trading stands inside it.
        boolean soleHomeWatch = town.charter.contains(resident.blockPosition()) && watch.stream().noneMatch(other ->
                other != resident && !other.isSleeping() && other.getTradingPlayer() == null
                && town.charter.contains(other.blockPosition()));
        // Shifts rotate every 6000 ticks of clock time, and only the member where (index + shift)
        // mod size is 0 stays on duty. For example, with 3 watchers and shift 4, index 2 guards.
        // Guards not in the watch, whose index is -1, skip the rotation.
        if (target == null && assistance == null && watch.size() > 1 && !soleHomeWatch) {
            int index = watch.indexOf(resident);
            int shift = (int) Math.floorDiv(level.getDefaultClockTime(), 6000L);
            if (index >= 0 && Math.floorMod(index + shift, watch.size()) != 0)
                return ColonyGuardEquipment.rest(level, town, resident, equipment);
        }
        // A guard holding some other live work is first released from it, spending this tick. An
        // empty hand, or one holding a tagged display copy, tries to recover earlier equipment and
        // waits while recovery is pending.
        if (equipment == null) {
            if (town.live().stream().anyMatch(w -> w.worker().equals(who))) {
                ColonyExecution.release(level, town, who, resident.blockPosition(), "guard_relieving");
                return true;
            }
            if (resident.getMainHandItem().isEmpty() || resident.entityTags().contains("forest.colony.visual_tool")) {
                ColonyGuardEquipment.Recovery recovered = ColonyGuardEquipment.recover(level, town, resident);
                if (recovered.waiting()) return true;
                equipment = recovered.work();
            }
        }
        // Arming order: first one sword from the guard's own inventory into the main hand. Failing
        // that, the nearest store that is not retired, is loaded and permitted, whose block entity
        // is a depot bound to this town and store id, and which holds a single-item sword stack.
        if (equipment == null) {
            ItemStack sword = ItemStack.EMPTY;
            if (resident.getMainHandItem().isEmpty()) for (int slot = 0; slot < resident.getInventory().getContainerSize(); slot++)
                if (resident.getInventory().getItem(slot).is(ItemTags.SWORDS)) {
                    resident.setItemSlot(EquipmentSlot.MAINHAND, resident.getInventory().removeItem(slot, 1));
                    break;
                }
            if (resident.getMainHandItem().isEmpty()) {
                ColonyStore store = town.stores.values().stream().filter(depot -> {
                    if (depot.retired || !level.hasChunkAt(depot.pos)
                            || !ColonyRuntime.permitted(level, town, depot.pos, false)) return false;
                    BlockEntity found = level.getBlockEntity(depot.pos);
                    return found instanceof ColonyDepotEntity depotEntity
                            && depotEntity.town.equals(town.charter.town()) && depotEntity.binding.equals(depot.id)
                            && depot.items.stream().anyMatch(item -> item.is(ItemTags.SWORDS) && item.getCount() == 1);
                }).min(Comparator.comparingDouble(depot -> resident.blockPosition().distSqr(depot.pos))).orElse(null);
                if (store != null) {
                    // Beyond 3 blocks from the store centre (9 squared) the guard walks there; the
                    // reason becomes "weapon_route" when a 20-tick navigation attempt fails.
                    if (store.pos.distToCenterSqr(resident.position()) > 9d) {
                        town.strings.put("guard_blocked/" + who, "fetching_weapon");
                        if (resident.tickCount % 20 == 0)
                            if (!ColonyRuntime.navigate(resident, store.pos))
                                town.strings.put("guard_blocked/" + who, "weapon_route");
                        return true;
                    }
                    // The sword leaves the store by copying the stack and setting its count to 0.
                    for (ItemStack stack : store.items)
                        if (stack.is(ItemTags.SWORDS) && stack.getCount() == 1) {
                            sword = stack.copy();
                            stack.setCount(0);
                            break;
                        }
                }
            }
            // This also triggers when the hand holds something that is not a sword, because the
            // store is only searched when the hand is empty.
            if (sword.isEmpty() && !resident.getMainHandItem().is(ItemTags.SWORDS)) {
                town.strings.put("guard_blocked/" + who, "need_weapon");
                return false;
            }
            // The patrol carries the depot sword as its tool, or an empty stack when the guard
            // armed from its own inventory; its id comes from incrementing town.sequence.
            equipment = new ColonyWork(++town.sequence, "patrol", who, ColonyRuntime.depot(town),
                    town.charter.center(), "", "GUARD", 0, 0, 0L, "", List.of(), sword,
                    "guard/" + who, 0, now);
            town.work.put(equipment.id(), equipment);
            ColonyState.get(level.getServer()).setDirty();
        }
        // The hand gets a copy that never drops. The tag stops the copy being repeated each tick
        // and lets the recovery step above recognise it.
        if (!equipment.tool().isEmpty() && !resident.entityTags().contains("forest.colony.visual_tool")) {
            resident.setItemSlot(EquipmentSlot.MAINHAND, equipment.tool().copy());
            resident.setDropChance(EquipmentSlot.MAINHAND, 0f);
            resident.addTag("forest.colony.visual_tool");
        }
        // A target is overwhelming when it is an Ecos boss species, or a MONSTER-category type
        // whose registry path ends in warden, archon, ender_dragon or wither.
        boolean overwhelming = target instanceof EcosCreature ecos && ecos.species.boss
                || target != null && target.getType().getCategory() == MobCategory.MONSTER
                && BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getPath()
                .matches(".*(?:warden|archon|ender_dragon|wither)$");
        // Below 35% health, or facing an overwhelming target, the guard retreats to the depot
        // instead of fighting.
        if (resident.getHealth() < resident.getMaxHealth() * 0.35f || overwhelming) {
            if (resident.tickCount % 20 == 0) ColonyRuntime.navigate(resident, ColonyRuntime.depot(town));
            town.strings.put("guard_blocked/" + who, "recovering_at_refuge");
            return true;
        }
        // Reaching here clears any blocked reason; every 20 ticks the guard's civic identity is
        // credited with 20 served.
        town.strings.remove("guard_blocked/" + who);
        if (resident.tickCount % 20 == 0)
            ((CivicIdentity.Holder) resident).forest$civic(CivicRuntime.identity(resident)
                    .served(20L, 0));
        if (target == null) {
            if (assistance != null) {
                if (resident.tickCount % 20 == 0) ColonyRuntime.navigate(resident, assistance);
                return true;
            }
            // The sector changes every 200 ticks, offset by entity id, so guards spread over the
            // four horizontal directions. The point lies min(12, radius / 2) blocks from the
            // centre: 12 for radius 30, 5 for radius 10.
            int sector = Math.floorMod((int) (now / 200L) + resident.getId(), 4);
            BlockPos point = town.charter.center().relative(Direction.from2DDataValue(sector),
                    Math.min(12, town.charter.radius() / 2));
            if (resident.tickCount % 40 == 0 && ColonyRuntime.permitted(level, town, point, false))
                ColonyRuntime.navigate(resident, point);
            return true;
        }
        resident.getLookControl().setLookAt(target);
        if (resident.tickCount % 20 == 0) ColonyRuntime.navigate(resident, target.blockPosition());
        // A strike needs 30 ticks since the last one, a 10-tick window in each 30-tick cycle
        // offset by id × 7 so guards stagger, a distance within 2.5 blocks (6.25 squared), and
        // sight. It deals 5 damage for ADVENTURER, otherwise 3.
        long last = town.number("guard_strike/" + who);
        if (now - last >= 30L && Math.floorMod(now + resident.getId() * 7, 30) < 10
                && resident.distanceToSqr(target) <= 6.25d && resident.hasLineOfSight(target)) {
            town.numbers.put("guard_strike/" + who, now);
            resident.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT);
            boolean alive = target.isAlive();
            target.hurtServer(level, resident.damageSources().mobAttack(resident),
                    id.role() == CivicRole.ADVENTURER ? 5f : 3f);
            // A depot tool wears inside the stored work, while a guard's own sword takes the
            // damage directly in hand. A kill earns credit only if the target was alive before the
            // hit and dead after it.
            ItemStack worn = ColonyExecution.wear(equipment.tool());
            town.work.put(equipment.id(), equipment.cargo(List.of(), worn));
            if (equipment.tool().isEmpty()) resident.getMainHandItem().hurtAndBreak(1, resident, EquipmentSlot.MAINHAND);
            ((CivicIdentity.Holder) resident).forest$civic(CivicRuntime.identity(resident)
                    .served(30L, alive && !target.isAlive() ? 1 : 0));
            // The guard is released when the depot tool wears out, or when its own sword breaks
            // and leaves the hand empty.
            if (worn.isEmpty() && resident.getMainHandItem().isEmpty()
                    || !equipment.tool().isEmpty() && worn.isEmpty())
                ColonyExecution.release(level, town, who, resident.blockPosition(), "weapon_broken");
            ColonyState.get(level.getServer()).setDirty();
        }
        return true;
    }
}
