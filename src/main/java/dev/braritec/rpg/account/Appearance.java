/*
 * Describes a character's look as an immutable record that is validated on every construction,
 * including Gson deserialization, so each instance holds only catalog options, 24-bit colors and
 * checked name and badge strings. parse and json convert between record and text. change edits one
 * field by round-tripping through a JsonObject, and fallback uses change to strip products and
 * badges the owner lacks. visualKey hashes the look without its name and badges.
 */
package dev.braritec.rpg.account;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.braritec.rpg.classarena.CosmeticCatalog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public record Appearance(
        boolean original, String lineage, boolean slim, int skinColor, String hair, String hairPiece, int hairColor,
        int brows, String beard, int eyes, int leftEye, int rightEye, int marks, int markIntensity, String top, String bottom,
        int clothColor, int accentColor, String accessory, int accessoryColor, String name, String title, String emblem,
        String gloves, String footwear) {
    /**
     * Records serialize under their component names, and change and fallback rely on those names
     * when they look fields up.
     */
    public static final Gson JSON = new Gson();
    /**
     * The look given to new profiles; it passes the same validation as any other value.
     */
    public static final Appearance DEFAULT = new Appearance(true, "human", false, 0xB78568, "hair_01", "none", 0x42332A, 0, "beard_00",
            0, 0x476B7D, 0x476B7D, 0, 50, "top_01", "bottom_01", 0x536F65, 0xB7A16A, "none", 0xA88B53, "", "", "",
            "gloves_01", "footwear_01");

    public Appearance {
        // Missing JSON fields deserialize to null, so default only the glove
        // and footwear layers; all explicitly supplied data is still validated.
        if (gloves == null) gloves = "gloves_01";
        if (footwear == null) footwear = "footwear_01";
        if (!AvatarCatalog.LINEAGES.contains(lineage) || !AvatarCatalog.hair(hair)
                || !AvatarCatalog.hairPiece(hairPiece) || !AvatarCatalog.beard(beard) || !AvatarCatalog.top(top)
                || !AvatarCatalog.bottom(bottom) || !AvatarCatalog.accessory(accessory) || !AvatarCatalog.gloves(gloves) || !AvatarCatalog.footwear(footwear)
                || brows < 0 || brows > 5 || eyes < 0 || eyes > 11 || marks < 0 || marks > 7 || markIntensity < 0 || markIntensity > 100)
            throw new IllegalArgumentException("Invalid appearance option");
        // Colors are plain RGB without alpha, so values that are negative or above 0xFFFFFF are
        // refused.
        for (int c : new int[]{skinColor, hairColor, leftEye, rightEye, clothColor, accentColor, accessoryColor}) if (c < 0 || c > 0xFFFFFF) throw new IllegalArgumentException("Invalid opaque color");
        // A name may have at most 24 code points of letters, digits, space, dot, apostrophe and
        // hyphen, with no control or format characters. Names containing listed reserved words as
        // whole words are refused in any letter case.
        if (name == null || name.codePointCount(0, name.length()) > 24 || name.codePoints().anyMatch(c -> Character.isISOControl(c)
                || Character.getType(c) == Character.FORMAT) || !name.matches("[\\p{L}\\p{N} .'-]{0,40}")
                || name.toLowerCase(Locale.ROOT).matches(".*\\b(admin|administrador|moderador|staff|mojang)\\b.*"))
            throw new IllegalArgumentException("Invalid character name");
        // A title or emblem is either empty, meaning no badge, or a lowercase id of up to 48
        // characters.
        for (String id : new String[]{title, emblem}) if (id == null || !id.matches("[a-z0-9_]{0,48}")) throw new IllegalArgumentException("Invalid badge");
    }

    /**
     * Input is capped at 4,096 characters. Every Gson or validation failure, and a null result, is
     * wrapped in IllegalArgumentException.
     */
    public static Appearance parse(String value) {
        if (value == null || value.length() > 4_096) throw new IllegalArgumentException("Appearance size");
        try { return Objects.requireNonNull(JSON.fromJson(value, Appearance.class)); }
        catch (RuntimeException invalid) { throw new IllegalArgumentException("Invalid appearance data", invalid); }
    }
    public String json() { return JSON.toJson(this); }
    /**
     * Blanks name, title and emblem, then hashes the UTF-8 JSON with SHA-256 into lowercase hex.
     * Two looks that differ only in those fields get the same key.
     */
    public String visualKey() {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(change("name", new JsonPrimitive("")).change("title", new JsonPrimitive(""))
                            .change("emblem", new JsonPrimitive("")).json().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }
    /**
     * Compares body, face, hair and name only. Hair piece, clothing, gloves, footwear, accessory,
     * their colors and the badges are ignored.
     */
    public boolean basicEquals(Appearance a) {
        return original == a.original && lineage.equals(a.lineage) && slim == a.slim && skinColor == a.skinColor
                && hair.equals(a.hair) && hairColor == a.hairColor && brows == a.brows && beard.equals(a.beard)
                && eyes == a.eyes && leftEye == a.leftEye && rightEye == a.rightEye && marks == a.marks
                && markIntensity == a.markIntensity && name.equals(a.name);
    }

    /**
     * Options for which AvatarCatalog.product returns null have no product and are skipped.
     */
    public Set<String> products() {
        HashSet<String> result = new HashSet<>();
        for (String id : List.of(hairPiece, top, bottom, accessory)) {
            String product = AvatarCatalog.product(id);
            if (product != null) result.add(product);
        }
        return Set.copyOf(result);
    }
    /**
     * Only existing component names are accepted. The result is re-validated through parse, so an
     * invalid value throws.
     */
    public Appearance change(String field, JsonElement value) {
        JsonObject o = JsonParser.parseString(json()).getAsJsonObject();
        if (!o.has(field)) throw new IllegalArgumentException("Unknown appearance field");
        o.add(field, value);
        return parse(o.toString());
    }

    /**
     * Resets product options the owner no longer holds to their defaults and
     * clears title and emblem badges that are unknown or not owned.
     */
    public Appearance fallback(Predicate<String> owns) {
        Appearance a = this;
        // Each field that can be reset maps to its default. Map.of order is unspecified, which
        // does not matter because each field is changed on its own.
        for (var entry : Map.of("hairPiece", "none", "top", "top_01", "bottom", "bottom_01", "accessory", "none").entrySet()) {
            // Reads from a, not this, so resets made earlier in the loop are kept.
            String value = JsonParser.parseString(a.json()).getAsJsonObject().get(entry.getKey()).getAsString();
            String product = AvatarCatalog.product(value);
            if (product != null && !owns.test(product)) a = a.change(entry.getKey(), new JsonPrimitive(entry.getValue()));
        }
        for (String field : List.of("title", "emblem")) {
            String id = field.equals("title") ? a.title() : a.emblem();
            if (id.isEmpty()) continue;
            var kind = field.equals("title") ? CosmeticCatalog.Kind.TITLE
                    : CosmeticCatalog.Kind.EMBLEM;
            // A badge is kept only if a catalog entry has the same id and the matching kind and
            // the owner holds it. A title id that exists only as an emblem is cleared.
            if (!CosmeticCatalog.ALL.stream().noneMatch(candidate -> candidate.id().equals(id)
                    && candidate.kind() == kind) && owns.test(id)) continue;
            a = a.change(field, new JsonPrimitive(""));
        }
        return a;
    }
}
