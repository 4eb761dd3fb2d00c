// Stand-in for Minecraft's net.minecraft.world.item.component.Fireworks: a firework rocket's flight and explosions.
package net.minecraft.world.item.component;

import java.util.List;

public record Fireworks(int flightDuration, List<FireworkExplosion> explosions) {
}
