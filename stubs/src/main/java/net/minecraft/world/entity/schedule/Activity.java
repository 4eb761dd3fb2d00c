// Stand-in for Minecraft's net.minecraft.world.entity.schedule.Activity: a named brain activity.
package net.minecraft.world.entity.schedule;

public class Activity {
    public static final Activity CORE = new Activity("core");
    public static final Activity IDLE = new Activity("idle");
    public static final Activity WORK = new Activity("work");
    public static final Activity REST = new Activity("rest");
    public static final Activity MEET = new Activity("meet");
    /**
     * Only six of Minecraft's activities; FIGHT, HIDE and others are absent here.
     */
    public static final Activity PANIC = new Activity("panic");

    private final String name;

    public Activity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
