/*
 * Holds one static sender for scroll confirmations. transport() installs it and rejects null,
 * available() reports whether one is set, and confirm() forwards to it or does nothing if none is
 * set.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.spell.ScrollAction;

import java.util.Objects;
import java.util.function.Consumer;

/** Client-side transport for scroll inscription confirmations. */
public final class ScrollClient {
   private static Consumer<ScrollAction> transport;

   public static void transport(Consumer<ScrollAction> sender) {
      transport = Objects.requireNonNull(sender);
   }

   public static boolean available() {
      return transport != null;
   }

   public static void confirm(ScrollAction action) {
      if (transport != null) {
         transport.accept(action);
      }
   }

   private ScrollClient() {
   }
}
