// Stand-in for Minecraft's net.minecraft.advancements.CriterionTrigger: an advancement trigger; the stand-in records each firing.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;

public class CriterionTrigger {
    private final List<Fired> fired = new ArrayList<>();

    protected void record(ServerPlayer player, Object... values) {
        fired.add(new Fired(player, List.of(values)));
    }

    public List<Fired> fired() {
        return fired;
    }

    public record Fired(ServerPlayer player, List<Object> values) {
    }
}
