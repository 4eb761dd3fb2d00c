/*
 * Immutable per-player morph record: a knowledge bitmask of learned forms (0 to 3), the absolute
 * tick before which no new form may begin, and the optional running session. Each change returns a
 * new book through learn, begin, progress or end. The compact constructor rejects any state whose
 * session form is unlearned or whose ready time falls before that session's start.
 */
package dev.braritec.rpg.industry.morph;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.Tag;

public record MorphBook(int knowledge, long readyAt, Optional<MorphSession> session) {
  public static final Codec<MorphBook> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      Codec.intRange(0, 3).fieldOf("knowledge").forGetter(MorphBook::knowledge),
      Codec.LONG.fieldOf("ready_at").forGetter(MorphBook::readyAt),
      MorphSession.CODEC.optionalFieldOf("session").forGetter(MorphBook::session)).apply(instance, MorphBook::new));

  public MorphBook {
    if (knowledge < 0 || knowledge > 3 || readyAt < 0) throw new IllegalArgumentException("Temporary form knowledge/cooldown bounds");
    session = Objects.requireNonNull(session);
    // Bit test: knowledge 1 (cat only) with a fox session gives 1 & 2 = 0 and is rejected.
    if (session.isPresent() && ((knowledge & session.get().form().knowledge()) == 0 || readyAt < session.get().started())) {
      throw new IllegalArgumentException("Temporary form lacks its learned pattern or paid cooldown");
    }
  }

  public static MorphBook empty() { return new MorphBook(0, 0, Optional.empty()); }
  public MorphBook learn(MorphForm form) { return new MorphBook(knowledge | form.knowledge(), readyAt, session); }

  public MorphBook begin(MorphSession next, long cooldown) {
    // The cooldown argument becomes the new absolute readyAt, not a duration: with readyAt 1000, a
    // session started at 1000 with cooldown 2200 passes, while one started at 999 fails.
    if (session.isPresent() || (knowledge & next.form().knowledge()) == 0 || cooldown < next.started() || next.started() < readyAt) {
      throw new IllegalStateException("Temporary form prerequisites");
    }
    return new MorphBook(knowledge, cooldown, Optional.of(next));
  }

  public MorphBook progress(MorphSession expected, MorphSession next) {
    // expected must be the very instance stored (reference check), every anchor field must match,
    // and remaining may only stay or fall, so progress can never extend or retarget a session.
    if (session.isEmpty() || session.get() != expected || !expected.receipt().equals(next.receipt())
        || expected.form() != next.form() || !expected.origin().equals(next.origin())
        || !expected.exactOrigin().equals(next.exactOrigin()) || expected.started() != next.started()
        || expected.expires() != next.expires() || next.remaining() > expected.remaining()) {
      throw new IllegalStateException("Temporary form progress cannot refresh or change owner anchor");
    }
    return new MorphBook(knowledge, readyAt, Optional.of(next));
  }
  /**
   * Ending keeps readyAt, so the cooldown set by begin still applies.
   */
  public MorphBook end() { return new MorphBook(knowledge, readyAt, Optional.empty()); }

  public record Retained(boolean valid, MorphBook book, Optional<Tag> raw, Optional<Tag> schema) {
    public Retained {
      Objects.requireNonNull(book);
      // Tags are copied on construction, so copy() yields independent tags while sharing the
      // immutable book.
      raw = raw.map(Tag::copy);
      schema = schema.map(Tag::copy);
    }

    public static Retained empty() { return new Retained(true, MorphBook.empty(), Optional.empty(), Optional.empty()); }
    public Retained copy() { return new Retained(valid, book, raw, schema); }
  }
}
