/*
 * Holds one static MillAction consumer. send silently drops requests until a transport is
 * installed. Installing rejects null and replaces any earlier transport.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.mill.MillAction;

import java.util.Objects;
import java.util.function.Consumer;

/** Replaceable client seam that forwards milling actions to the installed transport. */
public final class MillClient {
	private static Consumer<MillAction> transport;
	public static void transport(Consumer<MillAction> value) { transport = Objects.requireNonNull(value); }
	public static void send(MillAction request) { if (transport != null) transport.accept(request); }
	private MillClient() {}
}
