/*
 * Runs timed profession work "channels": a player starts a medical treatment or a shipment
 * manifest, and every tick checks that they stayed alive, in place and out of combat until the
 * stored end time, then applies the result. Pending work sits in a weak map keyed by player, and
 * busy also consults survey and training so only one activity runs at once. tick must be called
 * each tick per player and also advances training, flight, survey and field study. delivered later
 * records arrivals against the manifest that tick stored.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.ailment.Ailments;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.pvp.SurvivalCombat;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

public final class ProfessionRuntime {
    /**
     * kind picks the completion branch; until is an absolute game time; start and dimension detect
     * leaving; target is the patient, or the player for a manifest; tool is a one-unit copy
     * compared at completion; token links the shipment record to its book.
     */
    private record Work(String kind, long until, Vec3 start, String dimension, UUID target,
                        InteractionHand hand, ItemStack tool, UUID token, boolean medicalEligible) {}

    /**
     * One entry per player; both start methods refuse while busy, so an entry is never overwritten
     * by them.
     */
    private static final Map<ServerPlayer, Work> CHANNELS = new WeakHashMap<>();

    public static boolean busy(ServerPlayer p) {return CHANNELS.containsKey(p) || ProfessionSurvey.busy(p) || ProfessionTraining.busy(p);}

    public static boolean medical(ServerPlayer p, LivingEntity patient, InteractionHand hand) {
        // A patient within 1 health of maximum is rejected unless it is the player treating
        // themselves while afflicted; 9 is three blocks squared.
        if (!ProfessionWork.ready() || !p.isAlive() || p.isCreative() || p.isSpectator() || patient.level() != p.level()
                || !patient.isAlive() || (patient.getHealth() >= patient.getMaxHealth() - 1F && (patient != p || !Ailments.affected(patient))) || WoundedService.down(patient) || p.distanceToSqr(patient) > 9
                || !p.hasLineOfSight(patient) || ProfessionRuntime.busy(p) || !PetService.access(p, patient.blockPosition())) return false;
        ItemStack held = p.getItemInHand(hand);
        if (!held.is(Items.HONEY_BOTTLE) && !ProfessionActions.id(held).equals("profession_bandage")) return false;
        // Base 80 ticks, adjusted by profession benefits; the message shows seconds, so an
        // unadjusted 80 reads as 4.0.
        int duration = ProfessionBenefits.duration(p, Profession.MEDICINE, 80);
        // Injury eligibility is captured now, because the last damage source can change before the
        // channel ends.
        CHANNELS.put(p, new Work("medical", p.level().getGameTime() + duration, p.position(), p.level().dimension().identifier().toString(),
                patient.getUUID(), hand, held.copyWithCount(1), UUID.randomUUID(), eligibleInjury(patient)));
        ProfessionWork.tell(p, "medical_channel", duration / 20D);
        return true;
    }

    public static boolean manifest(ServerPlayer p) {
        // Bread only gates the start here; materials are checked and taken again at completion.
        if (!ProfessionWork.safe(p) || ProfessionRuntime.busy(p) || p.getInventory().countItem(Items.BREAD) < 8) {ProfessionWork.tell(p, "manifest_need");return false;}
        // Only one undelivered shipment may exist at a time.
        var existing = ProfessionWork.activity(p).getCompoundOrEmpty("shipment");if (!existing.isEmpty() && !existing.getBooleanOr("delivered", false)) {ProfessionWork.tell(p, "manifest_pending");return false;}
        int ticks = ProfessionBenefits.duration(p, Profession.LOGISTICS, 200);
        CHANNELS.put(p, new Work("manifest", p.level().getGameTime() + ticks, p.position(), p.level().dimension().identifier().toString(), p.getUUID(),
                InteractionHand.MAIN_HAND, ItemStack.EMPTY, UUID.randomUUID(), false));
        p.closeContainer();
        ProfessionWork.tell(p, "manifest_channel", ticks / 20D);
        return true;
    }

    /**
     * Clears every kind of work and always sends the interruption message, even when nothing was
     * running.
     */
    public static void cancel(ServerPlayer p) {
        CHANNELS.remove(p);
        ProfessionTraining.cancel(p);
        ProfessionFlight.cancel(p);
        ProfessionSurvey.cancel(p);
        ProfessionWork.tell(p, "work_interrupted");
    }

    public static void tick(ServerPlayer p) {
        ProfessionTraining.tick(p);
        ProfessionFlight.tick(p);
        ProfessionSurvey.tick(p);
        ProfessionFieldStudy.tick(p);
        Work work = CHANNELS.get(p);
        if (work == null) return;
        // The movement limit .25 is squared, allowing half a block of drift from the start
        // position.
        if (!p.isAlive() || p.hasDisconnected() || !work.dimension.equals(p.level().dimension().identifier().toString())
                || p.position().distanceToSqr(work.start) > .25D || p.isCreative() || p.isSpectator() || SurvivalCombat.active(p) || ClassArena.activityLocked(p)) {
            CHANNELS.remove(p);
            ProfessionWork.tell(p, "work_interrupted");
            return;
        }
        if (p.level().getGameTime() < work.until) return;
        // Removed before the result is applied, so every failure below ends the channel without a
        // retry.
        CHANNELS.remove(p);
        if (work.kind.equals("manifest")) {
            var slots = ProfessionTransaction.inventory(p);
            // Bread is counted but not taken; book and paper are taken through the slot
            // transaction, which is committed only once the book also fits.
            if (p.getInventory().countItem(Items.BREAD) < 8 || !ProfessionTransaction.take(p, slots, Items.BOOK, 1)
                    || !ProfessionTransaction.take(p, slots, Items.PAPER, 1)) {ProfessionWork.tell(p, "materials");return;}
            var state = ProfessionWork.activity(p).copy();var shipment = new CompoundTag();
            shipment.putString("token", work.token.toString());shipment.putString("dimension", work.dimension);
            // The origin is stored as a packed block position so delivered can measure travel
            // distance from it.
            shipment.putLong("origin", BlockPos.containing(work.start).asLong());shipment.putString("material", "minecraft:bread");
            shipment.putInt("quantity", 8);shipment.putBoolean("delivered", false);state.put("shipment", shipment);
            String text = LibraryDocuments.plain(p, ProfessionMenu.text("manifest_record", work.dimension, BlockPos.containing(work.start).getX(), BlockPos.containing(work.start).getZ(), 8));
            var book = LibraryDocuments.book("Forest", p.getName().getString(), LibraryDocuments.pages(text), 0);
            // Tags the book with the shipment token and the owner's UUID.
            CustomData.update(DataComponents.CUSTOM_DATA, book, t -> {t.putString("forest_shipment", work.token.toString());
                t.putString("forest_document_owner", p.getStringUUID());});
            if (!ProfessionTransaction.give(p, slots, book)) {ProfessionWork.tell(p, "space");return;}
            ProfessionTransaction.commit(p, slots, ProfessionWork.data(p), state);ProfessionWork.tell(p, "manifest_ready");
            return;
        }
        // Repeats the start checks and also requires the same item still in that hand; any failure
        // ends silently with no message.
        if (!(p.level().getEntity(work.target) instanceof LivingEntity patient) || !patient.isAlive() || (patient.getHealth() >= patient.getMaxHealth() - 1F
                && (patient != p || !Ailments.affected(patient))) || WoundedService.down(patient)
                || p.distanceToSqr(patient) > 9 || !p.hasLineOfSight(patient) || !ItemStack.isSameItemSameComponents(p.getItemInHand(work.hand), work.tool)
                || !PetService.access(p, patient.blockPosition())) return;
        // Consumes one unit; a honey bottle hands back an empty glass bottle.
        ItemStack item = p.getItemInHand(work.hand);boolean bottle = item.is(Items.HONEY_BOTTLE);item.shrink(1);if (bottle) BotanyInteractions.give(p, new ItemStack(Items.GLASS_BOTTLE));
        patient.heal(2F);if (patient == p) Ailments.cure(patient);
        // Evidence needs a different patient whose injury was eligible, and is rate-limited per
        // patient with a shorter interval for players than for other entities.
        if (patient != p && work.medicalEligible && ProfessionEvidence.interval(p, "medical_patient:" + patient.getStringUUID(),
                patient instanceof ServerPlayer ? 1200000L : 86400000L)) ProfessionEvidence.event(p, Profession.MEDICINE, "needed_treatment", 8, 1);
        ProfessionWork.tell(p, "medical_done", patient.getName());
    }

    /**
     * Eligible only when the last damage came from an Enemy that is neither tagged as farmed nor
     * tamable.
     */
    public static boolean eligibleInjury(LivingEntity patient) {DamageSource damage = patient.getLastDamageSource();return damage != null && damage.getEntity() instanceof Enemy
            && !damage.getEntity().entityTags().contains("forest_profession_farmed") && !(damage.getEntity() instanceof TamableAnimal);}

    public static boolean delivered(ServerPlayer p, String town, int units) {
        if (!ProfessionWork.ready()) return false;var data = ProfessionWork.activity(p).copy();var s = data.getCompoundOrEmpty("shipment");
        // 16384 is 128 squared, so delivery must happen at least 128 blocks from the origin in the
        // same dimension; a missing origin reads as position zero.
        if (s.isEmpty() || s.getBooleanOr("delivered", false) || units <= 0
                || !s.getStringOr("dimension", "").equals(p.level().dimension().identifier().toString())
                || BlockPos.of(s.getLongOr("origin", 0L)).distSqr(p.blockPosition()) < 16384D) return false;
        // Units accumulate across calls: 5 then 3 reach 8, meeting the default quantity and
        // marking the shipment delivered.
        int delivered = s.getIntOr("delivered_units", 0) + units;s.putInt("delivered_units", delivered);s.putBoolean("delivered", delivered >= s.getIntOr("quantity", 8));
        s.putString("destination", town);s.putLong("arrival", p.blockPosition().asLong());data.put("shipment", s);ProfessionWork.store(p, ProfessionWork.data(p), data);
        // Only the call that completes the shipment produces evidence, since later calls are
        // rejected once delivered.
        if (s.getBooleanOr("delivered", false)) ProfessionEvidence.event(p, Profession.LOGISTICS, "community_delivery", 24, 1);
        return true;
    }

    /**
     * Blocks instantiation; all members are static.
     */
    private ProfessionRuntime() {}
}
