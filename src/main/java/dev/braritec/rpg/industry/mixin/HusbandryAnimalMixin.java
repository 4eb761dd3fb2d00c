/*
 * Gives every Animal its own HusbandryData and hooks it into the server AI step, breeding, and
 * save and load. A bred child is handled only after vanilla has added it to the level. It is
 * tagged and recorded, and the breeding player earns one profession event for it. The data is
 * written and read only for animals that HusbandryService.supports accepts. After loading,
 * retireStatGenes runs on the restored data.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.braritec.rpg.industry.husbandry.HusbandryData;
import dev.braritec.rpg.industry.husbandry.HusbandryService;
import dev.braritec.rpg.industry.shore.ShoreStudy;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Animal.class)
abstract class HusbandryAnimalMixin implements HusbandryData.Carrier {
    /**
     * Created along with the entity, so the Carrier accessor never returns null, even for animals
     * that supports rejects.
     */
    @Unique private final HusbandryData forest$husbandry = new HusbandryData();

    @Override
    public HusbandryData forest$husbandry() { return forest$husbandry; }

    @Inject(method = "customServerAiStep", at = @At("HEAD"))
    private void forest$install(ServerLevel l, CallbackInfo ci) {
        // Injected at the head of every server AI step, so initialize is called again and again
        // for the same animal, not once.
        HusbandryService.initialize((Animal) (Object) this);
    }

    @Inject(method = "spawnChildFromBreeding", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntityWithPassengers(Lnet/minecraft/world/entity/Entity;)V", shift = At.Shift.AFTER))
    private void forest$pedigree(ServerLevel l, Animal partner, CallbackInfo ci, @Local AgeableMob child) {
        child.addTag("forest_profession_farmed");
        HusbandryService.birth(l, (Animal) (Object) this, partner, child);
        // The love cause comes from this parent first and falls back to the partner. If neither
        // has one, no profession credit is given, but ShoreStudy still sees the birth.
        ServerPlayer cause = ((Animal) (Object) this).getLoveCause();
        if (cause == null) cause = partner.getLoveCause();
        // Credit needs two things. The child must still be the entity the level holds under its
        // UUID. ProfessionEvidence.first must also accept a key built from the child's UUID, for
        // example "birth:" followed by that UUID, so each child has its own key.
        if (cause != null && l.getEntity(child.getUUID()) == child
                && ProfessionEvidence.first(cause, Profession.HUSBANDRY, "birth:" + child.getStringUUID()))
            ProfessionEvidence.event(cause, Profession.HUSBANDRY, "breeding", 8, 1);
        ShoreStudy.birth(l, (Animal) (Object) this, partner, child);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$save(ValueOutput out, CallbackInfo ci) {
        if (HusbandryService.supports((Animal) (Object) this)) forest$husbandry.save(out);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$load(ValueInput in, CallbackInfo ci) {
        if (HusbandryService.supports((Animal) (Object) this)) {
            forest$husbandry.load(in);
            // Runs only after load has filled the data, so it works on the saved values rather
            // than the defaults.
            HusbandryService.retireStatGenes((Animal) (Object) this);
        }
    }
}
