/*
 * Turns attacks on villagers and goblin item pickups inside a chartered town into justice evidence
 * when villagers of that town witness them. Attacks go through two phases. before runs ahead of
 * the damage and captures the victim's health, gossip and tick in an Attack once the attack
 * qualifies and has witnesses. after receives whether the damage was accepted and files only after
 * confirming the same tick and a real health loss. Every filing goes to JusticeProofs; runtime
 * failures are logged and swallowed so that the game event still proceeds, and death forwards
 * non-player deaths there too.
 */
package dev.braritec.rpg.settlement.justice;

import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.creature.ForestCreature;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.ColonyTown;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class JusticeWitnesses {
    private JusticeWitnesses() {}


    /**
     * State captured before damage; after compares health, gossip and tick against it.
     */
    public record Attack(Villager victim, LivingEntity actor, String town, List<JusticeEvidence.Witness> witnesses,
                         float health, int gossip, long tick) {}

    /**
     * Uses the display name truncated to 128 characters, or the UUID string when the name is
     * blank.
     */
    public static String name(Entity actor) {
        String name = actor.getDisplayName().getString();
        return name.isBlank() ? actor.getStringUUID() : name.substring(0, Math.min(128, name.length()));
    }

    /**
     * This villager's minor-negative gossip value about the actor, or 0 when it has no entries for
     * that actor.
     */
    private static int debt(Villager v, UUID actor) {
        Object2IntMap<GossipType> entries = v.getGossips().getGossipEntries().get(actor);
        return entries == null ? 0 : entries.getInt(GossipType.MINOR_NEGATIVE);
    }

    public static List<JusticeEvidence.Witness> near(ServerLevel level, ColonyTown town, Entity actor, Entity subject) {
        // Chooses up to three living adult villagers within 12 blocks of the subject's box,
        // excluding the actor and the subject. Each must stand in the charter, belong to this town
        // and see both the actor and the subject.
        return level.getEntitiesOfClass(Villager.class, subject.getBoundingBox().inflate(12),
                v -> v != actor && v != subject && v.isAlive() && !v.isBaby()
                        && town.charter.contains(v.blockPosition())
                        && ColonyRuntime.town(v) == town && v.hasLineOfSight(actor) && v.hasLineOfSight(subject)).stream()
                .limit(3).map(v -> new JusticeEvidence.Witness(CivicRuntime.lineage(v), name(v))).toList();
    }

    public static Optional<Attack> before(LivingEntity victim, DamageSource source) {
        // Ignores tamed pets and owned entities, players outside the economy view or with a locked
        // journal, levels run by AdventureGames, and villagers already targeting the attacker. It
        // also stops when justice is disabled or the ledger is unavailable.
        if (!(victim instanceof Villager citizen) || !(citizen.level() instanceof ServerLevel level)
                || !(source.getEntity() instanceof LivingEntity actor) || actor == citizen || !actor.isAlive()
                || actor.level() != level || (actor instanceof TamableAnimal pet && pet.isTame())
                || actor instanceof OwnableEntity || (actor instanceof ServerPlayer p && (!EconomyRealm.playerView(p) || EconomyJournal.locked(p)))
                || AdventureGames.managed(level) || citizen.getTarget() == actor
                || JusticeConfig.get(level.getServer()).filter(c -> c.enabled()).isEmpty() || JusticeState.available(level.getServer()).isEmpty()) return Optional.empty();
        ColonyTown town = ColonyRuntime.town(citizen);
        // The victim must stand inside an enabled charter whose center chunk is loaded.
        if (town == null || !town.charter.enabled() || !town.charter.contains(citizen.blockPosition()) || !level.hasChunkAt(town.charter.center())) return Optional.empty();
        List<JusticeEvidence.Witness> witnesses = near(level, town, actor, citizen);
        return witnesses.isEmpty() ? Optional.empty()
                : Optional.of(new Attack(citizen, actor, town.charter.town(), witnesses, citizen.getHealth(), debt(citizen, actor.getUUID()), level.getGameTime()));
    }

    public static void after(Optional<Attack> snapshot, boolean accepted, DamageSource source) {
        if (snapshot.isEmpty() || !accepted) return;
        Attack a = snapshot.get();
        Villager v = a.victim();
        // Files only when the same attacker struck on the captured tick and health actually
        // dropped, so cancelled or zero damage leaves no case.
        if (source.getEntity() != a.actor() || !(v.level() instanceof ServerLevel level) || level.getGameTime() != a.tick()
                || v.getHealth() >= a.health() || a.actor().level() != level) return;
        // The id joins dimension, tick, victim and attacker, so extra hits in the same tick
        // produce the same id, which the ledger refuses.
        String event = "hurt/" + level.dimension().identifier() + "/" + a.tick() + "/" + v.getUUID() + "/" + a.actor().getUUID();
        // The gossip field is the rise caused by this hit, clamped to 0..200; for example, 30
        // before and 55 after gives 25. The damage field is the health lost, capped at one
        // million.
        JusticeEvidence evidence = new JusticeEvidence(event, "assault", a.town(), a.actor().getUUID(), name(a.actor()),
                a.actor() instanceof ServerPlayer, CivicRuntime.lineage(v), name(v),
                GlobalPos.of(level.dimension(), v.blockPosition()), a.witnesses(),
                Math.clamp(debt(v, a.actor().getUUID()) - a.gossip(), 0, 200), "", a.tick(), Math.min(1_000_000, a.health() - v.getHealth()));
        try {
            // The baseline stays -1 unless the attacker is a villager of the same town, in which
            // case JusticeService.npcWork supplies it.
            long baseline = -1;
            if (a.actor() instanceof Villager worker) {
                ColonyTown town = ColonyRuntime.town(worker);
                if (town != null && town.charter.town().equals(a.town())) baseline = JusticeService.npcWork(worker, town);
            }
            JusticeProofs.evidence(level.getServer(), evidence, baseline);
        } catch (RuntimeException invalid) {
            org.slf4j.LoggerFactory.getLogger("ForestCivicJustice").error("Original civic ledger retained; no new penalty applied ({})", invalid.getClass().getSimpleName());
        }
    }

    public static void stolen(ForestCreature goblin, ItemEntity item, Player victim, ItemStack actual) {
        if (!(goblin.level() instanceof ServerLevel level) || actual.isEmpty()
                || JusticeConfig.get(level.getServer()).filter(c -> c.enabled()).isEmpty() || JusticeState.available(level.getServer()).isEmpty()) return;
        // The town is found from the goblin's position, and witnesses must see both the goblin and
        // the item entity.
        ColonyTown town = ColonyRuntime.town(level, goblin.blockPosition());
        if (town == null || !town.charter.enabled() || !level.hasChunkAt(town.charter.center())) return;
        List<JusticeEvidence.Witness> witnesses = near(level, town, goblin, item);
        if (witnesses.isEmpty()) return;
        // Keyed by the item entity, the goblin and the tick. The evidence carries the item's
        // registry key and the stack count.
        String event = "stolen/" + item.getUUID() + "/" + goblin.getUUID() + "/" + level.getGameTime();
        try {
            JusticeProofs.evidence(level.getServer(), new JusticeEvidence(event, "stolen", town.charter.town(), goblin.getUUID(),
                    name(goblin), false, victim.getUUID(), name(victim), GlobalPos.of(level.dimension(), goblin.blockPosition()), witnesses, 0,
                    BuiltInRegistries.ITEM.getKey(actual.getItem()).toString(), level.getGameTime(), actual.getCount()), -1);
        } catch (RuntimeException invalid) {
            org.slf4j.LoggerFactory.getLogger("ForestCivicJustice").error("Pickup evidence retained by native cargo; civic ledger unavailable ({})", invalid.getClass().getSimpleName());
        }
    }

    public static void death(LivingEntity dead) {
        // Player deaths are ignored; any other death is passed on with its position and game tick.
        if (!(dead.level() instanceof ServerLevel level) || dead instanceof ServerPlayer) return;
        JusticeProofs.death(level.getServer(), dead.getUUID(), GlobalPos.of(level.dimension(), dead.blockPosition()), level.getGameTime());
    }
}
