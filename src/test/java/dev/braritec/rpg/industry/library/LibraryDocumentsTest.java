/*
 * Checks the localized text helpers (LibraryDocuments.plain/pattern/fold/shorten) that read the
 * bundled lang JSON to flatten translatable text for books and chat.
 */
package dev.braritec.rpg.industry.library;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class LibraryDocumentsTest {
    /* Nested translations are resolved in the requested locale; unknown keys stay as keys. */
    @Test
    void plainResolvesNestedTranslations() {
        Component step = Component.translatable("farm.braritec_rpg.manual.step", 2,
            Component.translatable("farm.braritec_rpg.index.page", 3));
        assertEquals("Paso 2: Página 3", LibraryDocuments.plain("es_es", step));
        assertEquals("Step 2: Page 3", LibraryDocuments.plain("en_us", step));
        assertEquals("no.such.key!", LibraryDocuments.plain("es_es", Component.translatable("no.such.key").append("!")));
    }

    /* Any Spanish locale reads es_es, others read English; absent keys give nothing. */
    @Test
    void patternPicksLocale() {
        assertEquals(Optional.of("Página %s"), LibraryDocuments.pattern("es_mx", "farm.braritec_rpg.index.page"));
        assertEquals(Optional.of("Page %s"), LibraryDocuments.pattern("fr_fr", "farm.braritec_rpg.index.page"));
        assertEquals(Optional.empty(), LibraryDocuments.pattern("es_es", "no.such.key"));
    }

    /* Search folding drops accents and case; shortening counts code points. */
    @Test
    void foldAndShorten() {
        assertEquals("epee", LibraryDocuments.fold(" Épée "));
        assertEquals("abc", LibraryDocuments.shorten("abcdef", 3));
        assertEquals("ab", LibraryDocuments.shorten("ab", 3));
        assertEquals("a😀", LibraryDocuments.shorten("a😀b", 2));
    }
}
