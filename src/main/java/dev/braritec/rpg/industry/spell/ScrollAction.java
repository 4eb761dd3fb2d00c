/*
 * Carries a client's confirmation of a scroll quote as a menu container id and a quote UUID,
 * written as a var-int followed by a UUID. receive confirms only when the player's open menu is a
 * ScrollMenu with the same container id and quote id. A late packet from a closed or replaced menu
 * therefore does nothing.
 */
package dev.braritec.rpg.industry.spell;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Confirmation packet for the scroll quote shown in the player's current menu. */
public record ScrollAction(int menu, UUID quote) implements CustomPacketPayload {
  public static final Type<ScrollAction> TYPE = new Type<>(Identifier.parse("braritec_rpg:scroll_confirm"));
  /**
   * decode must read the fields in the same order that encode writes them.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, ScrollAction> CODEC = new StreamCodec<>() {
    @Override
    public ScrollAction decode(RegistryFriendlyByteBuf buf) {
      return new ScrollAction(buf.readVarInt(), buf.readUUID());
    }

    @Override
    public void encode(RegistryFriendlyByteBuf buf, ScrollAction action) {
      buf.writeVarInt(action.menu);
      buf.writeUUID(action.quote);
    }
  };

  @Override
  public Type<ScrollAction> type() {
    return TYPE;
  }

  public static void receive(ServerPlayer p, ScrollAction request) {
    if (p.containerMenu instanceof ScrollMenu menu && menu.containerId == request.menu
        && menu.quote().id().equals(request.quote))
      menu.confirm();
  }
}
