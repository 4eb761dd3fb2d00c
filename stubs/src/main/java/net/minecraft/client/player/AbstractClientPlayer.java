// Stand-in for Minecraft's AbstractClientPlayer: a player on the client side.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Every player gets one fixed wide default skin, never one from its profile.
 */
public class AbstractClientPlayer extends Player {
    private static final ClientAsset.Texture DEFAULT_BODY = () -> Identifier.withDefaultNamespace("entity/player/wide/steve");
    private final PlayerSkin skin = new PlayerSkin(DEFAULT_BODY, null, null, PlayerModelType.WIDE, false);

    public AbstractClientPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
