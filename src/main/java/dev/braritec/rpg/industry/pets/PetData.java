/*
 * Holds one pet's household state, reached through the Carrier interface and stored under the
 * "forest_pet_household" child of the entity's saved data. save writes nothing at all while keeper
 * is null. load rebuilds every field, checks saved mode strings against mode, and resets activity
 * and nextAffection, which are never saved.
 */
package dev.braritec.rpg.industry.pets;

import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class PetData {
    public UUID keeper;
    public GlobalPos home;
    public String trainingMode;
    public boolean trainingSit;
    public String mode = "none";
    public String activity = "none";
    public boolean previousSit;
    public boolean installed;
    public long nextAffection;
    public int greeting;

    /**
     * The cast throws ClassCastException for any object that does not implement Carrier.
     */
    public static PetData of(Object pet) {
        return ((Carrier) pet).forest$pet();
    }

    /**
     * Only these five names pass; a null value throws NullPointerException on the first equals
     * call.
     */
    public static boolean mode(String value) {
        return value.equals("none") || value.equals("follow") || value.equals("wait")
                || value.equals("rest") || value.equals("routine");
    }

    public void save(ValueOutput out) {
        // With no keeper no child is written, so a later load reads keeper as null and mode falls
        // back to "none".
        if (keeper == null) return;
        ValueOutput child = out.child("forest_pet_household");
        child.store("keeper", UUIDUtil.CODEC, keeper);
        if (home != null) child.store("home", GlobalPos.CODEC, home);
        // The sit flag is written only together with a training mode.
        if (trainingMode != null) {
            child.putString("profession_training_mode", trainingMode);
            child.putBoolean("profession_training_sit", trainingSit);
        }
        child.putString("mode", mode);
        child.putBoolean("previous_sit", previousSit);
        child.putInt("greeting", greeting);
    }

    public void load(ValueInput input) {
        ValueInput child = input.childOrEmpty("forest_pet_household");
        keeper = child.read("keeper", UUIDUtil.CODEC).orElse(null);
        // A home is never kept for a pet without a keeper.
        home = keeper == null ? null : child.read("home", GlobalPos.CODEC).orElse(null);
        String training = child.getStringOr("profession_training_mode", "");
        // A missing or unrecognised training mode loads as null.
        trainingMode = mode(training) ? training : null;
        trainingSit = child.getBooleanOr("profession_training_sit", false);
        String saved = child.getStringOr("mode", "none");
        // A valid saved mode is kept only when a keeper was also read.
        mode = keeper != null && mode(saved) ? saved : "none";
        previousSit = child.getBooleanOr("previous_sit", false);
        activity = "none";
        nextAffection = 0L;
        // Keeps greeting in 0..2, so a stored 5 loads as 2 and a stored -1 loads as 0.
        greeting = Math.clamp(child.getIntOr("greeting", 0), 0, 2);
    }

    public interface Carrier {
        PetData forest$pet();
    }
}
