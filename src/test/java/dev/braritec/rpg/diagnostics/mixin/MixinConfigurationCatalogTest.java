/*
 * Checks the shipped mixin catalog through MixinConfigurationCatalog.selection: every @Mixin class
 * of src/main/java is declared for the server or the client, client-only mixins stay off the
 * server, and the optional Xaero mixins are inactive when their targets are absent.
 */
package dev.braritec.rpg.diagnostics.mixin;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The class names found in the source tree are compared with the server and client selections the
 * catalog builds from the test class loader.
 */
class MixinConfigurationCatalogTest {

    /**
     * The path is resolved against the working directory, one level up from it.
     */
    private static final Path SOURCES = Path.of("..", "src", "main", "java");

    private static Set<String> mixinClasses() throws IOException {
        Set<String> found = new HashSet<>();
        try (Stream<Path> files = Files.walk(SOURCES)) {
            // The stream is turned into an Iterable through a method reference so it can be used
            // in a for-each, and the try-with-resources closes the directory walk.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                if (Files.readString(file).contains("@Mixin(")) {
                    String name = SOURCES.relativize(file).toString();
                    // Both slash kinds are replaced, so the names come out the same on either path
                    // separator.
                    found.add(name.substring(0, name.length() - 5).replace('/', '.').replace('\\', '.'));
                }
            }
        }
        return found;
    }

    @Test
    void everyMixinIsDeclaredOnASide() throws IOException {
        ClassLoader loader = getClass().getClassLoader();
        MixinConfigurationCatalog.Selection server = MixinConfigurationCatalog.selection(false, false, loader);
        // The two selections differ only in the second argument, which the variable names mark as
        // the client side.
        MixinConfigurationCatalog.Selection client = MixinConfigurationCatalog.selection(false, true, loader);
        Set<String> missing = new HashSet<>(mixinClasses());
        // Only the client selection is subtracted; the next assertion shows it holds every server
        // entry, so a class missing from it is declared on neither side.
        missing.removeAll(client.declared());
        assertEquals(Set.of(), missing, "@Mixin classes on no side");
        assertTrue(client.declared().containsAll(server.declared()));
        assertTrue(server.declared().stream().noneMatch(name -> name.startsWith("dev.braritec.rpg.client.")
                || name.startsWith("dev.braritec.rpg.mixin.client.")));
        // The Xaero map mixin is expected among the server's inactive optional mixins, since its
        // targets are absent here.
        assertTrue(server.inactiveOptional().contains("dev.braritec.rpg.industry.mixin.XaeroMapTeleportMixin"));
    }
}
