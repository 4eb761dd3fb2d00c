// Stand-in for Minecraft's net.minecraft.world.level.gameevent.vibrations.VibrationSystem: something that hears vibrations.
package net.minecraft.world.level.gameevent.vibrations;

import net.minecraft.world.level.gameevent.PositionSource;

public interface VibrationSystem {
    class Listener {
        private final PositionSource source;

        public Listener(PositionSource source) {
            this.source = source;
        }

        public PositionSource getListenerSource() {
            return source;
        }
    }
}
