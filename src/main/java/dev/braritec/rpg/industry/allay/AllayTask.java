/*
 * Holds one allay's task settings, reached from an entity through the Carrier interface, and
 * persists them under a "forest_allay_task" child. save writes nothing when no keeper is set, so a
 * later load reads an empty child and falls back to defaults. load also clears the runtime timing
 * fields and derives the state string from whether the task came back enabled.
 */
package dev.braritec.rpg.industry.allay;

import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class AllayTask {
    public interface Carrier {
        AllayTask forest$allay();
    }

    /**
     * The cast throws ClassCastException for any object that does not implement Carrier.
     */
    public static AllayTask of(Object a) {
        return ((Carrier) a).forest$allay();
    }

    public UUID keeper;
    public GlobalPos station;
    public int radius = 8;
    public boolean enabled;
    public boolean paused = true;
    public boolean courier;
    public String state = "vanilla";
    public long heard = Long.MIN_VALUE;
    public long nextThink;
    public long previewUntil;
    public long nextPreview;

    public void save(ValueOutput out) {
        // Without a keeper even radius and the flags are dropped, so they reload as defaults.
        if (keeper == null) {
            return;
        }
        ValueOutput v = out.child("forest_allay_task");
        v.store("keeper", UUIDUtil.CODEC, keeper);
        if (station != null) {
            v.store("station", GlobalPos.CODEC, station);
        }
        v.putInt("radius", radius);
        v.putBoolean("enabled", enabled);
        v.putBoolean("paused", paused);
        v.putBoolean("courier", courier);
    }

    public void load(ValueInput in) {
        ValueInput v = in.childOrEmpty("forest_allay_task");
        keeper = v.read("keeper", UUIDUtil.CODEC).orElse(null);
        station = v.read("station", GlobalPos.CODEC).orElse(null);
        int r = v.getIntOr("radius", 8);
        // Only 4, 8 and 12 are accepted; anything else falls back to 8.
        radius = r == 4 || r == 12 ? r : 8;
        // Enabled survives loading only when both keeper and station were read, so a stored true
        // with no station loads as disabled.
        enabled = keeper != null && station != null && v.getBooleanOr("enabled", false);
        paused = v.getBooleanOr("paused", true);
        courier = v.getBooleanOr("courier", false);
        // Timing fields are never written by save, so they always restart here; nextPreview is
        // left as it was.
        heard = Long.MIN_VALUE;
        nextThink = 0;
        previewUntil = 0;
        state = enabled ? "silent" : "vanilla";
    }
}
