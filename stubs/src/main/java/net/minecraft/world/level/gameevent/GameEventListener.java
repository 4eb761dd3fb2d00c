// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEventListener: something at a position that hears game events within its radius.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public interface GameEventListener {
    PositionSource getListenerSource();

    int getListenerRadius();

    boolean handleGameEvent(ServerLevel level, Holder<GameEvent> event, GameEvent.Context context, Vec3 origin);

    /** A block entity that carries a listener, which the level registers when the block entity is added, or an entity that carries one (an allay). */
    interface Provider<T extends GameEventListener> {
        T getListener();
    }
}
