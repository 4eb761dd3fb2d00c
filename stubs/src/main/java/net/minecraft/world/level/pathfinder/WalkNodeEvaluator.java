// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.WalkNodeEvaluator: the rules for walking mobs.
package net.minecraft.world.level.pathfinder;

public class WalkNodeEvaluator extends NodeEvaluator {
}
