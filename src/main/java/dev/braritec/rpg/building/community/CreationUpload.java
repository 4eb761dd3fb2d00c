/*
 * Moves a document from client to server in numbered frames and reassembles it per player. The
 * constructor checks each frame's bounds, so decoding a bad frame throws. receive takes parts in
 * order from 0, accepts exact repeats, and checks the full buffer against the declared SHA-256. It
 * then decodes strict UTF-8 and hands the text to CreationRuntime as an "import" request. Two
 * weak, player-keyed static maps hold the state: ACTIVE for uploads in progress and COMPLETED for
 * the last finished one. closed and clear empty both maps.
 */
package dev.braritec.rpg.building.community;

import dev.braritec.rpg.classarena.ArenaFiles;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public record CreationUpload(
    UUID request,
    UUID ticket,
    int part,
    int parts,
    int total,
    String sha256,
    byte[] bytes)
    implements CustomPacketPayload {
  /**
   * FRAME is the payload size of every frame but the last; MAX caps the whole document in bytes.
   */
  public static final int FRAME = 8_192;
  public static final int MAX = 280_000;

  public CreationUpload(
      UUID request, UUID ticket, int part, int parts, int total, String sha256, byte[] bytes) {
    // The array is cloned before it is checked and stored, so later writes to the caller's array
    // cannot change the record.
    bytes = bytes.clone();
    // parts must be the ceiling of total / FRAME. For total 20,000 that is (20,000 + 8,191) /
    // 8,192 = 3, and part 2 must carry min(8,192, 20,000 − 16,384) = 3,616 bytes.
    if (request == null
        || ticket == null
        || total < 1
        || total > MAX
        || parts != (total + FRAME - 1) / FRAME
        || part < 0
        || part >= parts
        || sha256 == null
        || !sha256.matches("[a-f0-9]{64}")
        || bytes.length != Math.min(FRAME, total - part * FRAME)) {
      throw new IllegalArgumentException("Import frame bounds");
    }
    this.request = request;
    this.ticket = ticket;
    this.part = part;
    this.parts = parts;
    this.total = total;
    this.sha256 = sha256;
    this.bytes = bytes;
  }

  /**
   * Returns a copy so callers cannot alter the stored frame.
   */
  public byte[] bytes() {
    return bytes.clone();
  }

  public static final CustomPacketPayload.Type<CreationUpload> TYPE =
      new CustomPacketPayload.Type<>(Identifier.parse("braritec_rpg:creation_upload"));
  public static final StreamCodec<RegistryFriendlyByteBuf, CreationUpload> CODEC =
      new StreamCodec<>() {
        // Every decoded frame goes through the validating constructor; readUtf(64) and
        // readByteArray(FRAME) cap lengths as they read.
        public CreationUpload decode(RegistryFriendlyByteBuf buffer) {
          return new CreationUpload(
              buffer.readUUID(),
              buffer.readUUID(),
              buffer.readVarInt(),
              buffer.readVarInt(),
              buffer.readVarInt(),
              buffer.readUtf(64),
              buffer.readByteArray(FRAME));
        }

        // Fields are written in exactly the order decode reads them.
        public void encode(RegistryFriendlyByteBuf buffer, CreationUpload frame) {
          buffer.writeUUID(frame.request);
          buffer.writeUUID(frame.ticket);
          buffer.writeVarInt(frame.part);
          buffer.writeVarInt(frame.parts);
          buffer.writeVarInt(frame.total);
          buffer.writeUtf(frame.sha256, 64);
          buffer.writeByteArray(frame.bytes);
        }
      };

  public CustomPacketPayload.Type<CreationUpload> type() {
    return TYPE;
  }

  /**
   * header is the part-0 frame that later frames must match; data is sized to the declared total;
   * until is the tick at which it expires, 1,200 ticks after start; next is the index of the next
   * expected part.
   */
  private static final class Assembly {
    final CreationUpload header;
    final byte[] data;
    final long until;
    int next;

    Assembly(CreationUpload h, long now) {
      header = h;
      data = new byte[h.total];
      until = now + 1_200L;
    }
  }

  /**
   * Remembers a finished upload until the given tick so that late resends of its frames are
   * ignored.
   */
  private record Completed(UUID request, String sha, long until) {}

  private static final Map<ServerPlayer, Assembly> ACTIVE = new WeakHashMap<>();
  private static final Map<ServerPlayer, Completed> COMPLETED = new WeakHashMap<>();

  public static void receive(ServerPlayer p, CreationUpload frame) {
    long now = p.level().getServer().getTickCount();
    // Expired and disconnected assemblies are purged first so they do not count toward the limit
    // of 16 below.
    ACTIVE
        .entrySet()
        .removeIf(
            e ->
                e.getKey().hasDisconnected()
                    || e.getValue().until < e.getKey().level().getServer().getTickCount());
    // A resent frame of an upload that was already completed is ignored.
    Completed done = COMPLETED.get(p);
    if (done != null
        && done.until >= now
        && done.request.equals(frame.request)
        && done.sha.equals(frame.sha256)) {
      return;
    }
    // A ticket that is no longer accepted discards any partial assembly for this player.
    if (!CreationRuntime.canUpload(p, frame.ticket)) {
      ACTIVE.remove(p);
      CreationRuntime.uploadRejected(p, frame.request, "changed");
      return;
    }
    Assembly a = ACTIVE.get(p);
    if (a == null) {
      // An assembly can start only at part 0, and at most 16 uploads run at once across all
      // players.
      if (frame.part != 0 || ACTIVE.size() >= 16) {
        CreationRuntime.uploadRejected(p, frame.request, "upload_busy");
        return;
      }
      a = new Assembly(frame, now);
      ACTIVE.put(p, a);
    }
    // Any header mismatch or skipped part aborts the upload; for example, part 3 arriving while
    // next is 2.
    if (!a.header.request.equals(frame.request)
        || !a.header.ticket.equals(frame.ticket)
        || !a.header.sha256.equals(frame.sha256)
        || a.header.parts != frame.parts
        || a.header.total != frame.total
        || frame.part > a.next) {
      ACTIVE.remove(p);
      CreationRuntime.uploadRejected(p, frame.request, "transfer_changed");
      return;
    }
    // A part received earlier must repeat the stored bytes exactly.
    if (frame.part < a.next) {
      // Part 1 starts at byte 8,192. A matching repeat returns without advancing next.
      int offset = frame.part * FRAME;
      for (int n = 0; n < frame.bytes.length; n++) {
        if (a.data[offset + n] != frame.bytes[n]) {
          ACTIVE.remove(p);
          CreationRuntime.uploadRejected(p, frame.request, "transfer_changed");
          return;
        }
      }
      return;
    }
    // Here frame.part equals next, so the frame extends the contiguous prefix.
    System.arraycopy(frame.bytes, 0, a.data, frame.part * FRAME, frame.bytes.length);
    a.next++;
    if (a.next < frame.parts) {
      return;
    }
    // The assembly is dropped before the hash check, so it never outlives its last frame, pass or
    // fail.
    ACTIVE.remove(p);
    if (!ArenaFiles.sha(a.data).equals(frame.sha256)) {
      CreationRuntime.uploadRejected(p, frame.request, "transfer_changed");
      return;
    }
    try {
      // REPORT makes invalid UTF-8 throw instead of being replaced silently.
      String json =
          StandardCharsets.UTF_8
              .newDecoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT)
              .decode(ByteBuffer.wrap(a.data))
              .toString();
      // Recorded before the hand-off so that resends of any frame from this upload return early.
      COMPLETED.put(p, new Completed(frame.request, frame.sha256, now + 1_200));
      CreationRuntime.receive(p, new CreationPayload.Request(frame.request, frame.ticket, "import", json));
    } catch (CharacterCodingException invalid) {
      CreationRuntime.uploadRejected(p, frame.request, "invalid_document");
    }
  }

  /**
   * Drops both the partial and the completed state for a player who leaves.
   */
  public static void closed(ServerPlayer p) {
    ACTIVE.remove(p);
    COMPLETED.remove(p);
  }

  /**
   * Removes every entry whose player belongs to the given server.
   */
  public static void clear(MinecraftServer s) {
    ACTIVE.keySet().removeIf(p -> p.level().getServer() == s);
    COMPLETED.keySet().removeIf(p -> p.level().getServer() == s);
  }
}
