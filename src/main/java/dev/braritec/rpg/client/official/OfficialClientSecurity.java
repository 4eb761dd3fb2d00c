/*
 * Keeps the client's session with the official server tied to a verified local build, mod set and
 * resource-pack fingerprint. When the server sends a challenge, the selected packs are copied on
 * the client thread, hashed on a background worker, and the attestation is sent back on the client
 * thread together with any transfer ticket received earlier. Once a challenge has been answered,
 * the end-of-tick monitor rescans periodically and disconnects if the fingerprint differs from the
 * accepted one. A shared generation counter voids any scan result that finishes after a newer
 * challenge or a disconnect. At client start the official server is also added to the saved server
 * list.
 */
package dev.braritec.rpg.client.official;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.official.OfficialAttestation;
import dev.braritec.rpg.official.OfficialAttestationPayload;
import dev.braritec.rpg.official.OfficialBuildIdentity;
import dev.braritec.rpg.official.OfficialChallengePayload;
import dev.braritec.rpg.official.OfficialClientLoader;
import dev.braritec.rpg.official.OfficialRuntimeGuard;
import dev.braritec.rpg.official.OfficialTransferTicketPayload;
import dev.braritec.rpg.resourcepack.LanServerSettings;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;

public final class OfficialClientSecurity {
  /**
   * At the game's standard 20 ticks per second, 1200 ticks is about one minute between background
   * rescans.
   */
  private static final int RECHECK_INTERVAL_TICKS = 20 * 60;

  private static boolean initialized;
  /**
   * Written from the networking receiver without hopping to the client thread, hence volatile;
   * cleared back to empty on every session reset.
   */
  private static volatile String transferTicket = "";
  /**
   * Set only when a challenge is answered; later rescans must produce a record equal to this one
   * field by field.
   */
  private static volatile Fingerprint acceptedFingerprint;
  private static volatile boolean officialSession;
  private static int recheckTicks;
  /**
   * Allows at most one periodic rescan in flight; cleared inside the completion callback, before
   * its staleness check, so a discarded result still frees the next scan.
   */
  private static final AtomicBoolean SCAN_RUNNING = new AtomicBoolean();
  /**
   * Raised by every challenge and every reset; an async result whose captured value no longer
   * matches is dropped.
   */
  private static final AtomicLong CHALLENGE_GENERATION = new AtomicLong();

  private OfficialClientSecurity() {}

  /**
   * The flag stops receivers and listeners from being registered twice if this is called again.
   */
  public static void initialize() {
    if (initialized) return;
    initialized = true;
    ClientPlayNetworking.registerGlobalReceiver(
        OfficialTransferTicketPayload.TYPE,
        (payload, context) -> transferTicket = payload.ticket());
    ClientPlayNetworking.registerGlobalReceiver(
        OfficialChallengePayload.TYPE,
        (payload, context) ->
            context.client().execute(() -> answerChallenge(context.client(), payload)));
    ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetSession());
    ClientTickEvents.END_CLIENT_TICK.register(OfficialClientSecurity::tickIntegrityMonitor);
    ClientLifecycleEvents.CLIENT_STARTED.register(OfficialClientSecurity::installOfficialServer);
  }

  /**
   * Claims a new generation before hashing, so the result of any earlier unfinished challenge is
   * discarded when it arrives.
   */
  private static void answerChallenge(Minecraft client, OfficialChallengePayload challenge) {
    long generation = CHALLENGE_GENERATION.incrementAndGet();
    // Snapshot taken on the client thread so the worker does not iterate the live selection while
    // it may change.
    var selected = List.copyOf(client.getResourcePackRepository().getSelectedPacks());
    CompletableFuture.supplyAsync(() -> inspect(selected))
        .whenComplete(
            (result, failure) ->
                client.execute(
                    () -> {
                      // Ignore results from a superseded challenge or a closed connection.
                      if (generation != CHALLENGE_GENERATION.get()
                          || client.getConnection() == null) {
                        return;
                      }
                      if (failure != null) {
                        // A failure classified as a violation gets the "integrity changed"
                        // disconnect; any other failure, such as an unreadable pack, still
                        // disconnects, with the "unavailable" message.
                        if (OfficialRuntimeGuard.causedByViolation(failure)) {
                          disconnectForIntegrity(
                              client, "disconnect.braritec_rpg.official_integrity_changed");
                        } else {
                          failClosed(
                              client,
                              "disconnect.braritec_rpg.official_integrity_unavailable",
                              failure);
                        }
                        return;
                      }
                      OfficialAttestation response =
                          new OfficialAttestation(
                              "braritec-official-v4",
                              challenge.nonce(),
                              OfficialClientLoader.FABRIC,
                              result.identity().version(),
                              result.fingerprint().build(),
                              result.fingerprint().mods(),
                              result.fingerprint().packs(),
                              transferTicket);
                      // The fingerprint and session flag are set before sending, so the monitor
                      // compares later rescans against exactly what was attested.
                      acceptedFingerprint = result.fingerprint();
                      officialSession = true;
                      recheckTicks = 0;
                      ClientPlayNetworking.send(OfficialAttestationPayload.encode(response));
                    }));
  }

  private static Inspection inspect(List<Pack> selected) {
    // Runs off the client thread; any exception it throws reaches the completion callback as the
    // failure argument.
    OfficialRuntimeGuard.verifyCurrentProcess();
    OfficialBuildIdentity identity = OfficialBuildIdentity.inspectRuntime();
    return new Inspection(
        identity,
        new Fingerprint(
            identity.buildSha256(),
            identity.modInventorySha256(),
            OfficialResourcePackIdentity.inspect(selected)));
  }

  /**
   * Does nothing until a challenge has made the session official; the counter only advances while
   * connected.
   */
  private static void tickIntegrityMonitor(Minecraft client) {
    if (!officialSession
        || client.getConnection() == null
        || ++recheckTicks < RECHECK_INTERVAL_TICKS) {
      return;
    }
    // The counter restarts even when a scan is still running, so a skipped check waits another
    // full interval.
    recheckTicks = 0;
    if (!SCAN_RUNNING.compareAndSet(false, true)) return;
    // Reads the generation without raising it, so a new challenge arriving mid-scan makes this
    // result stale rather than the reverse.
    long generation = CHALLENGE_GENERATION.get();
    List<Pack> selected = List.copyOf(client.getResourcePackRepository().getSelectedPacks());
    CompletableFuture.supplyAsync(() -> inspect(selected))
        .whenComplete(
            (result, failure) ->
                client.execute(
                    () -> {
                      SCAN_RUNNING.set(false);
                      if (generation != CHALLENGE_GENERATION.get()
                          || !officialSession
                          || client.getConnection() == null) {
                        return;
                      }
                      if (failure != null) {
                        if (OfficialRuntimeGuard.causedByViolation(failure)) {
                          disconnectForIntegrity(
                              client, "disconnect.braritec_rpg.official_integrity_changed");
                        } else {
                          failClosed(
                              client,
                              "disconnect.braritec_rpg.official_integrity_unavailable",
                              failure);
                        }
                        return;
                      }
                      // Any change to the build, mod or pack hash ends the session; the check has
                      // no tolerance.
                      if (!result.fingerprint().equals(acceptedFingerprint)) {
                        disconnectForIntegrity(
                            client, "disconnect.braritec_rpg.official_integrity_changed");
                      }
                    }));
  }

  private static void disconnectForIntegrity(Minecraft client, String translation) {
    BraritecRpgMod.LOGGER.warn(
        "La sesión oficial se cerró por una discrepancia local de integridad");
    // Resetting first bumps the generation, so results still in flight from this session are
    // ignored after the disconnect.
    resetSession();
    client.disconnectFromWorld(Component.translatable(translation));
  }

  /**
   * The failure is optional; with null only the reset and disconnect happen.
   */
  private static void failClosed(Minecraft client, String translation, Throwable failure) {
    if (failure != null) {
      BraritecRpgMod.LOGGER.error("No se pudo verificar la integridad oficial", failure);
    }
    resetSession();
    client.disconnectFromWorld(Component.translatable(translation));
  }

  private static void resetSession() {
    CHALLENGE_GENERATION.incrementAndGet();
    transferTicket = "";
    acceptedFingerprint = null;
    officialSession = false;
    recheckTicks = 0;
  }

  private static void installOfficialServer(Minecraft client) {
    // Local LAN settings win outright; otherwise the system property is used, falling back to the
    // bundled properties, and only that path is trimmed.
    String address =
        LanServerSettings.local()
            .map(settings -> settings.address())
            .orElseGet(
                () ->
                    System.getProperty("braritec.official.address", embeddedAddress()).trim());
    if (address.isEmpty()) return;
    ServerList list = new ServerList(client);
    list.load();
    ServerData existing = list.get(address);
    // The entry is created only when no saved server has this address, so repeated launches do not
    // add duplicates.
    if (existing == null) {
      existing =
          new ServerData(
              "Forest of Dearest Wishes — Servidor oficial",
              address,
              ServerData.Type.OTHER);
      list.add(existing, false);
    }
    // Move the official server entry to the top of the list.
    for (int index = 0; index < list.size(); index++)
      if (list.get(index) == existing) {
        // Adjacent swaps keep the other entries in order; for an entry at index 3 the swaps are
        // 3↔2, 2↔1, 1↔0.
        for (int current = index; current > 0; current--) list.swap(current, current - 1);
        break;
      }
    list.save();
    BraritecRpgMod.LOGGER.info("Servidor oficial configurado como primera entrada: {}", address);
  }

  /**
   * A missing resource leaves the properties empty, and a read error is logged; both return an
   * empty address, which skips installation.
   */
  private static String embeddedAddress() {
    Properties properties = new Properties();
    try (var input =
        OfficialClientSecurity.class.getResourceAsStream(
            "/assets/braritec_rpg/official-server.properties")) {
      if (input != null) properties.load(input);
    } catch (IOException exception) {
      BraritecRpgMod.LOGGER.warn(
          "No se pudo leer la direccion del servidor oficial", exception);
    }
    return properties.getProperty("address", "");
  }

  private record Fingerprint(String build, String mods, String packs) {}

  private record Inspection(OfficialBuildIdentity identity, Fingerprint fingerprint) {}
}
