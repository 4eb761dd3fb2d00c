// Stand-in for Minecraft's net.minecraft.world.level.gameevent.vibrations.VibrationSystem: something that hears vibrations.
package net.minecraft.world.level.gameevent.vibrations;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.PositionSource;
import net.minecraft.world.phys.Vec3;

public interface VibrationSystem {
    class Listener {
        private final PositionSource source;

        public Listener(PositionSource source) {
            this.source = source;
        }

        public PositionSource getListenerSource() {
            return source;
        }

        public boolean handleGameEvent(ServerLevel level, Holder<GameEvent> event, GameEvent.Context context, Vec3 origin) {
            return source.getPosition(level).isPresent();
        }
    }
}
