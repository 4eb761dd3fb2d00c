/*
 * Holds one static freight-action handler: transport sets it, rejects null and replaces any
 * earlier handler, available reports whether one is set, and send passes an action to it or drops
 * the action when none is set.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.rail.FreightAction;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Holds the transport used to send freight actions.
 */
public final class FreightClient
{
  private static Consumer<FreightAction> transport;

  public static void transport(final Consumer<FreightAction> handler)
  {
    transport = Objects.requireNonNull(handler);
  }

  public static boolean available()
  {
    return transport != null;
  }

  public static void send(final FreightAction action)
  {
    if (transport != null)
    {
      transport.accept(action);
    }
  }

  private FreightClient()
  {
  }
}
