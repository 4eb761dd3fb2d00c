// Stand-in for Minecraft's net.minecraft.world.entity.ai.gossip.GossipType: kinds of villager gossip.
package net.minecraft.world.entity.ai.gossip;

public enum GossipType {
    MAJOR_NEGATIVE, MINOR_NEGATIVE, MINOR_POSITIVE, MAJOR_POSITIVE, TRADING;
}
