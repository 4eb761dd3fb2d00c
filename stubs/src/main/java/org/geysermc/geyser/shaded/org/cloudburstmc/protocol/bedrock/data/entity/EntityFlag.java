// Stand-in for the Bedrock protocol's EntityFlag (as shaded in Geyser): entity flags the mod toggles.
package org.geysermc.geyser.shaded.org.cloudburstmc.protocol.bedrock.data.entity;

public enum EntityFlag {
    CAN_POWER_JUMP
}
