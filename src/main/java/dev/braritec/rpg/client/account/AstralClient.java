/*
 * Keeps at most one remote view for the local player, bound to the connection, player object and
 * deadline captured when it was accepted. Every call to view rechecks those bindings and clears
 * everything on any mismatch, so readers get null once the view lapses. yaw and pitch turn the
 * view's position and facing point into rotation angles.
 */
package dev.braritec.rpg.client.account;

import dev.braritec.rpg.industry.spirit.AstralView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.world.phys.Vec3;

public final class AstralClient {
  private static AstralView view; private static Object connection; private static Object body; private static long until;
  /**
   * An inactive update clears only a stored view with the same lease. An active one is dropped
   * unless the current dimension identifier matches. remaining counts ticks at 50,000,000 ns each,
   * so 40 ticks sets a deadline two seconds away.
   */
  public static void accept(AstralView next){Minecraft mc=Minecraft.getInstance(); if(!next.active()){if(view!=null&&view.lease().equals(next.lease()))clear(); return;} if(mc.level==null||mc.player==null||mc.getConnection()==null||!mc.level.dimension().identifier().toString().equals(next.dimension())) return; view=next; connection=mc.getConnection(); body=mc.player; until=System.nanoTime()+next.remaining()*50_000_000L;}
  public static AstralView view(){Minecraft mc=Minecraft.getInstance(); if(view!=null&&(mc.level==null||mc.player==null||mc.player!=body||!mc.player.isAlive()||mc.getConnection()!=connection||System.nanoTime()>=until||!mc.level.dimension().identifier().toString().equals(view.dimension())))clear(); return view;}
  /**
   * Drops views that arrived on a connection other than the current one.
   */
  public static void acceptForConnection(AstralView next, Connection expected){ClientPacketListener listener=Minecraft.getInstance().getConnection(); if(listener!=null&&listener.getConnection()==expected) accept(next);}
  public static boolean active(){return view()!=null;}
  public static void clear(){view=null;connection=null;body=null;until=0;}
  /** Minecraft's player yaw is opposite its horizontal direction vector's X axis. */
  public static float yaw(AstralView view){Vec3 direction=view.facing().subtract(view.position());return (float)Math.toDegrees(Math.atan2(-direction.x,direction.z));}
  /**
   * Negated so an upward direction gives a negative pitch: direction (0,1,1) gives atan2(1,1) = 45
   * degrees, so the pitch is -45.
   */
  public static float pitch(AstralView view){Vec3 direction=view.facing().subtract(view.position());return (float)-Math.toDegrees(Math.atan2(direction.y,Math.sqrt(direction.x*direction.x+direction.z*direction.z)));}
  private AstralClient(){}
}
