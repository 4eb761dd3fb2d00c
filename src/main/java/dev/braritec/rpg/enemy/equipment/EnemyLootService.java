/*
 * Handles loot after a mob dies, outside arena-managed worlds and for kills not excluded by
 * creative or necromancy marks. Mobs with loot state and a profile take the main path: it is
 * marked processed once, a reward band is picked from the mob's MMR and a player is found to
 * credit. That player's antifarm reservation decides whether generated gear can drop. Each
 * generated slot is cleared and rolled from the profile seed, and then one global item may be
 * rolled from the band's tier pool. Naturally armored mobs with neither state nor profile get a
 * smaller one-time bonus roll instead.
 */
package dev.braritec.rpg.enemy.equipment;

import dev.braritec.rpg.classarena.WaveWorld;
import dev.braritec.rpg.creature.bestiary.BestiaryKind;
import dev.braritec.rpg.creature.bestiary.BestiaryMonster;
import dev.braritec.rpg.enemy.EnemyLootState;
import dev.braritec.rpg.enemy.EnemyProfile;
import dev.braritec.rpg.enemy.EnemyRuntime;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.industry.spell.Necromancy;
import dev.braritec.rpg.mmr.MmrWorldState;
import dev.braritec.rpg.mmr.MobMmrProfile;
import dev.braritec.rpg.mmr.MobThreatSnapshot;
import dev.braritec.rpg.spawn.ArmorSpawnDirector;
import dev.braritec.rpg.spawn.ArmorSpawnRules;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.gamerules.GameRules;

public final class EnemyLootService {
    /**
     * Fixed slot order, so per-slot rolls are always made in the same sequence.
     */
    private static final List<EquipmentSlot> EQUIPMENT_SLOTS = List.of(
            EquipmentSlot.MAINHAND,
            EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET);

    private static boolean initialized;

    private EnemyLootService() {
    }

    /**
     * Each guard returns before any state is read or changed, so excluded deaths leave the mob's
     * loot state untouched.
     */
    public static void afterDeath(LivingEntity dead, DamageSource source) {
        if (CreativeMobContexts.progressExcluded(source) || Necromancy.marked(dead)
                || CreativeMobContexts.progressExcluded(dead)) {
            return;
        }
        if (dead instanceof BestiaryMonster monster
                && monster.kind.origin == BestiaryKind.Origin.INTERNAL) {
            return;
        }
        if (WaveWorld.managed(dead.level())) return;
        if (!(dead instanceof Mob mob)) return;
        if (!(dead.level() instanceof ServerLevel level)) return;

        EnemyLootState state = EnemyRuntime.loot(mob);
        EnemyProfile profile = EnemyRuntime.profile(mob);
        if (state == null || profile == null || state.processed()) {
            // Only mobs with neither loot state nor profile fall through to the armor bonus; a
            // processed mob or one with just one of the two gets nothing here.
            if (state == null && profile == null) armorBonus(mob, source);
            return;
        }

        if (!level.getGameRules().get(GameRules.MOB_DROPS)) return;

        // Marked processed before any drop, so a repeat call returns at the check above; because
        // this comes after the MOB_DROPS check, a death with drops off is never marked.
        EnemyRuntime.loot(mob, state.markProcessed());
        EnemyRewardRules.Band rewards = EnemyRewardRules.forMmr(
                rewardMmr(mob),
                EnemyRuntime.config(level.getServer()).rewards());

        ServerPlayer responsiblePlayer = responsiblePlayer(mob, source);
        // Without a credited player no reservation is made and a decision is built from fixed
        // arguments; with one, the world state records the species, spawner flag and time for that
        // player.
        EnemyEquipmentAntifarmPolicy.Decision equipment = responsiblePlayer == null
                ? EnemyEquipmentAntifarmPolicy.evaluate(false, false, 0, 1)
                : MmrWorldState.get(level.getServer()).reserveGeneratedEquipmentDrop(
                responsiblePlayer.getUUID(),
                BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString(),
                EnemyRuntime.spawnerLike(mob),
                System.currentTimeMillis(),
                EnemyRuntime.credit(level.getServer()));
        // Hints only go to a credited player, keyed per reason so each message can repeat at most
        // once per 10,000 ms window.
        if (responsiblePlayer != null) {
            if (equipment == EnemyEquipmentAntifarmPolicy.Decision.SPAWNER_OR_TRIAL) {
                EnemyRuntime.hint(responsiblePlayer, "equipment_antifarm_spawner", 10_000L,
                        "feedback.braritec_rpg.loot.equipment_spawner");
            } else if (equipment == EnemyEquipmentAntifarmPolicy.Decision.REPEATED_SPECIES) {
                EnemyRuntime.hint(responsiblePlayer, "equipment_antifarm_repeated", 10_000L,
                        "feedback.braritec_rpg.loot.equipment_repeated");
            }
        }

        for (EquipmentSlot slot : EQUIPMENT_SLOTS) {
            if (!state.generated(slot)) continue;
            ItemStack equipped = mob.getItemBySlot(slot);
            if (equipped.isEmpty()
                    || !EnemyEquipmentGenerator.isGeneratedFor(equipped, profile, slot)) {
                continue;
            }

            // The slot is emptied before the roll, so generated gear leaves the mob whether or not
            // it drops.
            mob.setItemSlot(slot, ItemStack.EMPTY);
            int chance = EnemyArmorDropPolicy.adjustedChanceBasisPoints(
                    equipped,
                    slot,
                    rewards.equipmentDropBasisPoints());
            // Basis points become a fraction for enchantment processing and back again, e.g. 2500
            // becomes 0.25; if enchantments return 0.3, chance becomes 3000, clamped to 0..10,000.
            if (source.getEntity() instanceof LivingEntity attacker) {
                float enchanted = EnchantmentHelper.processEquipmentDropChance(
                        level, attacker, source, chance / 10_000.0F);
                chance = Math.clamp(Math.round(enchanted * 10_000.0F), 0, 10_000);
            }
            // A passing roll is still discarded when the antifarm decision forbids generated gear.
            if (equipment.allowsGeneratedEquipment()
                    && EnemyLootRoller.dropsEquipment(profile.generationSeed(), slot, chance)) {
                ItemStack drop = equipped.copy();
                // The copy has its generated marker cleared, so the dropped item is no longer
                // recognized as this mob's generated gear.
                EnemyEquipmentGenerator.clearGeneratedMarker(drop);
                mob.spawnAtLocation(level, drop);
            }
        }

        // The global drop uses the same profile seed as the equipment rolls; an empty tier pool
        // drops nothing.
        if (!state.globalDropEligible()) return;
        int globalChance = armorChance(mob, rewards.globalDropBasisPoints());
        if (!EnemyLootRoller.dropsGlobalItem(profile.generationSeed(), globalChance)) return;

        List<Item> pool = EnemyGlobalDropPool.forTier(
                rewards.catalogTier());
        if (pool.isEmpty()) return;
        int index = EnemyLootRoller.globalItemIndex(
                profile.generationSeed(),
                pool.size());
        mob.spawnAtLocation(level, new ItemStack(pool.get(index)));
    }

    /**
     * Natural armored mobs not tagged creative get 120% of the base for resonant veterans or 110%
     * otherwise, e.g. base 200 gives 240 or 220, capped at 10,000.
     */
    private static int armorChance(Mob mob, int base) {
        ArmorSpawnDirector.Variant armor = ArmorSpawnDirector.read(mob);
        if (armor == null || !mob.entityTags().contains("forest_armor_natural")
                || mob.entityTags().contains("forest_creative_mob")) return base;
        int bonus = armor.kind() == ArmorSpawnRules.Variant.RESONANT_VETERAN ? 120 : 110;
        return (int) Math.min(10_000L, (long) base * bonus / 100L);
    }

    /**
     * The bonus-paid tag guarantees one payout per mob; it is added before rolling, so even a
     * failed roll uses up the bonus.
     */
    private static void armorBonus(Mob mob, DamageSource source) {
        ArmorSpawnDirector.Variant armor = ArmorSpawnDirector.read(mob);
        if (armor == null || !mob.entityTags().contains("forest_armor_natural")
                || mob.entityTags().contains("forest_armor_bonus_paid")
                || responsiblePlayer(mob, source) == null
                || !(mob.level() instanceof ServerLevel level)
                || !level.getGameRules().get(GameRules.MOB_DROPS)) return;
        mob.addTag("forest_armor_bonus_paid");
        EnemyRewardRules.Band rewards = EnemyRewardRules.forMmr(
                rewardMmr(mob),
                EnemyRuntime.config(level.getServer()).rewards());
        // With no profile seed, the UUID halves are XORed, so the same mob always rolls the same
        // outcome.
        long seed = mob.getUUID().getMostSignificantBits()
                ^ mob.getUUID().getLeastSignificantBits();
        // The bonus is 20% of the global basis points for resonant veterans and 10% otherwise,
        // e.g. 200 gives 40 or 20.
        int chance = (int) ((long) rewards.globalDropBasisPoints()
                * (armor.kind() == ArmorSpawnRules.Variant.RESONANT_VETERAN ? 20 : 10) / 100L);
        var pool = EnemyGlobalDropPool.forTier(rewards.catalogTier());
        if (!pool.isEmpty() && EnemyLootRoller.dropsGlobalItem(seed, chance)) {
            mob.spawnAtLocation(level, new ItemStack(pool.get(
                    EnemyLootRoller.globalItemIndex(seed, pool.size()))));
        }
    }

    /**
     * Credit goes first to a living direct attacker, then to the last mob that hurt the victim,
     * then to the kill credit; a pet or other owned entity passes credit to its root owner if that
     * owner is a player.
     */
    private static ServerPlayer responsiblePlayer(Mob victim, DamageSource source) {
        Entity responsible = source.getEntity() instanceof LivingEntity ? source.getEntity()
                : victim.getLastHurtByMob();
        if (!(responsible instanceof LivingEntity)) responsible = victim.getKillCredit();
        if (responsible instanceof ServerPlayer player) return player;
        if (responsible instanceof OwnableEntity ownable
                && ownable.getRootOwner() instanceof ServerPlayer owner) {
            return owner;
        }
        return null;
    }

    /**
     * Competitive rating wins over the frozen threat snapshot; with neither, 1000 is used, which
     * lands in the 800–1,200 band (tier 1).
     */
    public static int rewardMmr(Mob mob) {
        MobMmrProfile competitive = EnemyRuntime.competitive(mob);
        if (competitive != null) return competitive.rating();
        MobThreatSnapshot frozen = EnemyRuntime.threat(mob);
        return frozen == null ? 1000 : frozen.threatMmr();
    }
}
