// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.AssignProfessionFromJobSite: the behaviour that gives a villager the profession of its job site.
package net.minecraft.world.entity.ai.behavior;

public class AssignProfessionFromJobSite {
}
