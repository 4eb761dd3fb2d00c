/*
 * Registers networking when the client starts: the astral view receiver, the outgoing account
 * sender, receivers for private and public account views, and disconnect cleanup. Every receiver
 * moves its work onto the client thread with execute before touching client state.
 */
package dev.braritec.rpg.client.account;

import dev.braritec.rpg.account.AccountPayloads;
import dev.braritec.rpg.industry.spirit.AstralView;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

/** Registers the Fabric client receivers for account packets. */
public final class FabricAccountClient {
  public static void initialize(){
    // The player and listener are captured on the network thread and compared again on the client
    // thread. A view that arrives just before a disconnect or respawn is therefore dropped rather
    // than applied to the new player.
    ClientPlayNetworking.registerGlobalReceiver(AstralView.TYPE,(payload,context)->{LocalPlayer player=context.player();ClientPacketListener connection=context.client().getConnection();context.client().execute(()->{if(context.client().player==player&&context.client().getConnection()==connection)AstralClient.accept(payload);});});
    AccountClient.sender(ClientPlayNetworking::send);
ClientPlayNetworking.registerGlobalReceiver(AccountPayloads.PrivateView.TYPE,(payload,context)->context.client().execute(()->AccountClient.accept(payload)));
ClientPlayNetworking.registerGlobalReceiver(AccountPayloads.PublicView.TYPE,(payload,context)->context.client().execute(()->AccountClient.accept(payload)));
    ClientPlayConnectionEvents.DISCONNECT.register((handler,client)->AccountClient.disconnected(handler));
  }
  private FabricAccountClient(){}
}
