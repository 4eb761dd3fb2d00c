/*
 * Walks a component tree and replaces translatable contents with the patterns `LibraryDocuments`
 * has for a locale, formatting the arguments locally. Recursion covers translation arguments,
 * hover text and siblings. It is bounded by a depth of 32 and a budget of 2048 visits shared
 * across one top-level `resolve`. When nothing is replaced, the original source instance is
 * returned, which callers use to detect change. `format` interprets Formatter-style tokens and
 * keeps a plain `%s` component argument as its own styled component.
 */
package dev.braritec.rpg.industry.ui;

import dev.braritec.rpg.industry.library.LibraryDocuments;

import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Resolves translatable components against the bridge's own language resources. */
public final class ForestText {
    /**
     * Groups in order: explicit 1-based index, flags including '<', width, precision, a t/T date
     * prefix, and the conversion character.
     */
    private static final Pattern FORMAT = Pattern.compile(
            "%(?:(\\d+)\\$)?([-#+ 0,(<]*)(\\d+)?(?:\\.(\\d+))?([tT])?([a-zA-Z%])");

    private ForestText() {}

    /**
     * Issues one pattern lookup for each of the two locales and discards the results.
     */
    public static void preload() {
        LibraryDocuments.pattern("en_us", "");
        LibraryDocuments.pattern("es_es", "");
    }

    /** Shared limit on the number of components visited in one resolution. */
    private static final class Budget { int remaining = 2048; }

    public static Component resolve(String locale, Component source) {
        return resolve(locale, source, new Budget(), 0);
    }

    private static Component resolve(String locale, Component source, Budget budget, int depth) {
        // The budget is decremented only when the depth check passes. Once the depth or budget is
        // exhausted, the untouched subtree is returned, so resolution stays partial rather than
        // failing.
        if (depth > 32 || budget.remaining-- <= 0) {
            return source;
        }
        boolean changed = false;
        MutableComponent result;
        ComponentContents content = source.getContents();
        if (content instanceof TranslatableContents translatable) {
            // Works on a copy so replacing resolved arguments never changes the source's argument
            // array.
            Object[] args = translatable.getArgs().clone();
            for (int n = 0; n < args.length; n++) {
                Object o = args[n];
                if (o instanceof Component component) {
                    Component localized = resolve(locale, component, budget, depth + 1);
                    changed |= localized != component;
                    args[n] = localized;
                }
            }
            Optional<String> pattern = LibraryDocuments.pattern(locale, translatable.getKey());
            if (pattern.isPresent()) {
                result = format(locale, pattern.get(), args);
                // A found pattern always counts as a change, even if the formatted text happens to
                // match the original.
                changed = true;
            } else {
                // Without a pattern, a new translatable is built only when some argument changed,
                // keeping the key and fallback. Otherwise the contents are reused.
                result = changed
                        ? MutableComponent.create(new TranslatableContents(translatable.getKey(), translatable.getFallback(), args))
                        : MutableComponent.create(content);
            }
        } else {
            result = MutableComponent.create(content);
        }
        var style = source.getStyle();
        if (style.getHoverEvent() instanceof HoverEvent.ShowText hover) {
            Component localized = resolve(locale, hover.value(), budget, depth + 1);
            if (localized != hover.value()) {
                style = style.withHoverEvent(new HoverEvent.ShowText(localized));
                changed = true;
            }
        }
        result.setStyle(style);
        for (Component sibling : source.getSiblings()) {
            Component localized = resolve(locale, sibling, budget, depth + 1);
            changed |= localized != sibling;
            result.append(localized);
        }
        // When nothing changed, the freshly built copy is discarded and the source returned,
        // preserving identity for callers.
        return changed ? result : source;
    }

    private static MutableComponent format(String locale, String pattern, Object[] args) {
        MutableComponent out = Component.empty();
        Matcher tokens = FORMAT.matcher(pattern);
        int end = 0;
        int sequential = 0;
        int previous = -1;
        while (tokens.find()) {
            out.append(pattern.substring(end, tokens.start()));
            String flags = tokens.group(2);
            String width = tokens.group(3);
            String precision = tokens.group(4);
            String date = tokens.group(5);
            String conversion = tokens.group(6);
            end = tokens.end();
            // The rebuilt specifier drops the explicit index and '<', because the argument is
            // passed alone. For example, "%2$5.1f" becomes "%5.1f" applied to args[1].
            String operation = "%" + flags.replace("<", "") + (width == null ? "" : width)
                    + (precision == null ? "" : "." + precision) + (date == null ? "" : date) + conversion;
            // `%%` and `%n` consume no argument and leave the sequential counter untouched.
            if (conversion.equals("%") || conversion.equals("n")) {
                try {
                    out.append(String.format(Locale.ROOT, operation));
                } catch (IllegalFormatException invalid) {
                    out.append(tokens.group());
                }
                continue;
            }
            int index;
            try {
                if (tokens.group(1) != null) {
                    // Converts the 1-based index to 0-based. Digits too large for an int throw and
                    // leave the token as literal text.
                    index = Integer.parseInt(tokens.group(1)) - 1;
                } else if (flags.contains("<")) {
                    // '<' reuses the previous token's index. Before any indexed token, `previous`
                    // is -1, so the token is left as literal text.
                    index = previous;
                } else {
                    index = sequential++;
                }
            } catch (NumberFormatException invalid) {
                out.append(tokens.group());
                continue;
            }
            previous = index;
            // Out-of-range indexes keep the raw token. For example, "%3$s" with two arguments
            // prints "%3$s". `previous` is still updated above.
            if (index < 0 || index >= args.length) {
                out.append(tokens.group());
                continue;
            }
            Object argument = args[index];
            // A plain %s keeps a component argument with its own style.
            if (argument instanceof Component styled && conversion.equals("s")
                    && flags.isEmpty() && width == null && precision == null && date == null) {
                out.append(styled);
                continue;
            }
            try {
                // Other component arguments are flattened to plain text via
                // `LibraryDocuments.plain`. A conversion that does not fit the argument, such as
                // `%d` with a string, falls back to the raw token.
                out.append(String.format(Locale.ROOT, operation,
                        argument instanceof Component component ? LibraryDocuments.plain(locale, component) : argument));
            } catch (IllegalFormatException invalid) {
                out.append(tokens.group());
            }
        }
        return out.append(pattern.substring(end));
    }
}
