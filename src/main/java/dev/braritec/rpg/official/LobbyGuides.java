/*
 * Delivers allowlisted help topics to players. open filters both the topic and the player's state
 * and closes any open container. It then asks the forms hook whether it has handled the topic, and
 * if not, passes a View to the sender hook. Both hooks are static, replaceable and shared by every
 * caller. By default, forms always declines and sender sends the help document as a system
 * message.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.help.HelpDocuments;

import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Allowlisted public help for the official lobby. The help system owns content; this owns delivery context. */
public final class LobbyGuides {
	/**
	 * open ignores any topic outside this set, and View's constructor rejects it.
	 */
	public static final Set<String> TOPICS = Set.of("aurora_harbor", "milling", "redstone", "trade_route", "service",
			"contextual_tutorial", "orientation_explore", "orientation_build", "orientation_colony");

	public record View(String topic) implements CustomPacketPayload {
		/**
		 * This check runs on every construction, including packet decoding, so a received unknown
		 * topic makes decode throw.
		 */
		public View { if (!TOPICS.contains(topic)) throw new IllegalArgumentException("Lobby topic"); }
		public static final Type<View> TYPE = new Type<>(Identifier.parse("braritec_rpg:lobby_guide"));
		public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = new StreamCodec<>() {
			// Topics are limited to 32 characters on both read and write.
			public View decode(RegistryFriendlyByteBuf buffer) { return new View(buffer.readUtf(32)); }
			public void encode(RegistryFriendlyByteBuf buffer, View value) { buffer.writeUtf(value.topic, 32); }
		};
		@Override public Type<View> type() { return TYPE; }
	}

	private static BiConsumer<ServerPlayer, View> sender = (player, view) -> player.sendSystemMessage(HelpDocuments.document(player, view.topic));
	/**
	 * A true result means the topic was shown some other way, and the default message is skipped.
	 */
	private static BiPredicate<ServerPlayer, String> forms = (player, topic) -> false;
	public static void sender(BiConsumer<ServerPlayer, View> port) { sender = Objects.requireNonNull(port); }
	public static void forms(BiPredicate<ServerPlayer, String> port) { forms = Objects.requireNonNull(port); }
	public static void open(ServerPlayer player, String topic) {
		// Checks only the topic, being alive, not spectating and not being account-blocked; lobby
		// membership and authorization are not checked here.
		if (!TOPICS.contains(topic) || !player.isAlive() || player.isSpectator() || AccountRuntime.blocked(player)) return;
		// The container is closed even when forms then handles the topic.
		player.closeContainer();
		if (!forms.test(player, topic)) sender.accept(player, new View(topic));
	}
	private LobbyGuides() { }
}
