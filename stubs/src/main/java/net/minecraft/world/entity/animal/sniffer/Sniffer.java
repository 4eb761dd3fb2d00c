// Stand-in for Minecraft's net.minecraft.world.entity.animal.sniffer.Sniffer: a sniffer with its state and brain.
package net.minecraft.world.entity.animal.sniffer;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Sniffer extends Animal {
    private State state = State.IDLING;

    public Sniffer(EntityType<? extends Sniffer> type, Level level) {
        super(type, level);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<Sniffer> getBrain() {
        return (Brain<Sniffer>) (Brain<?>) super.getBrain();
    }

    public boolean canSniff() {
        return state == State.IDLING && !isInWater() && onGround();
    }

    public Sniffer transitionTo(State state) {
        this.state = state;
        return this;
    }

    public enum State {
        IDLING, FEELING_HAPPY, SCENTING, SNIFFING, SEARCHING, DIGGING, RISING
    }
}
