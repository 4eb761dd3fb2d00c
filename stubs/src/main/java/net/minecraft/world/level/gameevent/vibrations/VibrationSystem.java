// Stand-in for Minecraft's net.minecraft.world.level.gameevent.vibrations.VibrationSystem: something that hears vibrations.
package net.minecraft.world.level.gameevent.vibrations;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.gameevent.PositionSource;
import net.minecraft.world.phys.Vec3;

public interface VibrationSystem {
    class Listener implements GameEventListener {
        private final PositionSource source;
        private final int radius;

        public Listener(PositionSource source, int radius) {
            this.source = source;
            this.radius = radius;
        }

        @Override
        public PositionSource getListenerSource() {
            return source;
        }

        @Override
        public int getListenerRadius() {
            return radius;
        }

        @Override

        public boolean handleGameEvent(ServerLevel level, Holder<GameEvent> event, GameEvent.Context context, Vec3 origin) {
            // Hears every event whenever its position is known, unlike Minecraft, which also
            // checks the receiver's rules and occlusion.
            return source.getPosition(level).isPresent();
        }
    }
}
