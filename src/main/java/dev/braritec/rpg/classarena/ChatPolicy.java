/*
 * Classifies chat messages per sender as allowed, directed abuse or spam. Text is normalized
 * first, losing accents, case, control characters and most punctuation; abuse is a whole-message
 * match against a fixed set of insult phrases, skipped when quote marks or reporting words appear.
 * Spam tracking keeps a per-sender window of recent timestamps, repeats and warnings that can be
 * exported and reloaded as JSON.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public final class ChatPolicy {

    public enum Result {
        ALLOW,
        WARN_SPAM,
        ABUSE,
        SPAM
    }

    /**
     * Must match the entire normalized message, optionally preceded by one 3–16 character name
     * word.
     */
    private static final Pattern DIRECTED = Pattern.compile(
            "^(?:[a-z0-9_]{3,16} )?(?:eres (?:un |una )?(?:idiota|imbecil|subnormal|hijo de puta|hija de puta)|"
                    + "vete a la mierda|you are (?:an? )?(?:idiot|moron)|fuck you)$");
    /**
     * A single quote mark or cue word anywhere is enough to treat the message as quoted.
     */
    private static final Pattern QUOTED = Pattern.compile("[\\\"'\u00ab\u00bb\u201c\u201d]"
            + "|(?:^| )(?:no|dijo|dice|decir|insulto|insultar|reporto|denuncio|ejemplo|quoted|said|report)(?: |$)");

    private final Map<UUID, Window> windows = new HashMap<>();

    private static final class Window {
        final ArrayDeque<Long> times = new ArrayDeque<>();
        String last = "";
        int repeats, warnings;
        long warningAt;
    }

    /**
     * Example: "¡Eres IDIOTA!" becomes "eres idiota": the lowercased text has its punctuation
     * turned into spaces, then is trimmed; quote marks survive so QUOTED can still see them.
     */
    public static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFKD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
                .replaceAll("[\\p{Cf}\\p{Cc}]", "").replaceAll("[^a-z0-9_\\\"'\u00ab\u00bb\u201c\u201d ]", " ")
                .trim().replaceAll(" +", " ");
    }

    public static boolean abusive(String text) {
        String clean = normalize(text);
        return !QUOTED.matcher(clean).find() && DIRECTED.matcher(clean).matches();
    }

    /**
     * Timestamps 10,000 or more older than now leave the window first. Eight messages in the
     * window, or five identical messages in a row, trigger a warning, and that check outranks
     * abuse.
     */
    public Result inspect(UUID id, String text, long now) {
        boolean abuse = abusive(text);
        Window w = windows.computeIfAbsent(id, key -> new Window());
        while (!w.times.isEmpty() && now - w.times.peekFirst() >= 10_000) {
            w.times.removeFirst();
        }
        String clean = normalize(text);
        if (w.times.isEmpty()) {
            w.repeats = 0;
        }
        // After an empty window repeats starts at 1 for any text, because the reset to 0 comes
        // before the comparison.
        w.repeats = clean.equals(w.last) ? w.repeats + 1 : 1;
        w.last = clean;
        w.times.addLast(now);
        if (w.times.size() >= 8 || w.repeats >= 5) {
            w.times.clear();
            w.repeats = 0;
            // A warning series restarts once 300,000 have passed since its first warning; the
            // third warning in a series returns SPAM, earlier ones WARN_SPAM.
            if (w.warnings == 0 || now - w.warningAt >= 300_000) {
                w.warnings = 0;
                w.warningAt = now;
            }
            return ++w.warnings >= 3 ? Result.SPAM : Result.WARN_SPAM;
        }
        return abuse ? Result.ABUSE : Result.ALLOW;
    }

    public JsonObject snapshot(UUID id) {
        JsonObject out = new JsonObject();
        Window w = windows.get(id);
        if (w == null) {
            return out;
        }
        JsonArray times = new JsonArray();
        w.times.forEach(times::add);
        out.add("times", times);
        out.addProperty("last", w.last);
        out.addProperty("repeats", w.repeats);
        out.addProperty("warnings", w.warnings);
        out.addProperty("warningAt", w.warningAt);
        return out;
    }

    /**
     * Does nothing for empty data or a sender already tracked. Drops timestamps in the future or
     * outside the window and keeps at most 8; repeats count only if some times survived, and
     * warnings lapse once warningAt is more than 300,000 old.
     */
    public void restore(UUID id, JsonObject data, long now) {
        if (data.isEmpty() || windows.containsKey(id)) {
            return;
        }
        Window w = new Window();
        for (var t : data.getAsJsonArray("times")) {
            long time = t.getAsLong();
            if (time <= now && now - time < 10_000 && w.times.size() < 8) {
                w.times.add(time);
            }
        }
        w.last = data.get("last").getAsString();
        w.repeats = w.times.isEmpty() ? 0 : Math.clamp(data.get("repeats").getAsInt(), 0, 5);
        w.warningAt = data.get("warningAt").getAsLong();
        w.warnings = now - w.warningAt <= 300_000 ? Math.clamp(data.get("warnings").getAsInt(), 0, 3) : 0;
        windows.put(id, w);
    }

    public void forget(UUID id) {
        windows.remove(id);
    }
}
