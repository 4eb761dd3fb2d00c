// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData: which light sections a chunk packet carries.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

public class ClientboundLightUpdatePacketData {
    private final BitSet skyYMask;
    private final BitSet blockYMask;

    public ClientboundLightUpdatePacketData(BitSet skyYMask, BitSet blockYMask) {
        // A null mask gives an empty set here. In Minecraft, a null filter means every light
        // section is sent.
        this.skyYMask = skyYMask == null ? new BitSet() : (BitSet) skyYMask.clone();
        this.blockYMask = blockYMask == null ? new BitSet() : (BitSet) blockYMask.clone();
    }

    public BitSet getSkyYMask() {
        return skyYMask;
    }

    public BitSet getBlockYMask() {
        return blockYMask;
    }
}
