// Stand-in for Minecraft's net.minecraft.server.players.UserBanList: the banned players, by id.
package net.minecraft.server.players;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UserBanList {
    private final Set<UUID> banned = ConcurrentHashMap.newKeySet();

    /**
     * Takes the player itself, unlike Minecraft's list, which takes a ban entry with its reason,
     * source and expiry.
     */
    public void add(NameAndId player) {
        banned.add(player.id());
    }

    public void remove(NameAndId player) {
        banned.remove(player.id());
    }

    public boolean isBanned(NameAndId player) {
        return banned.contains(player.id());
    }
}
