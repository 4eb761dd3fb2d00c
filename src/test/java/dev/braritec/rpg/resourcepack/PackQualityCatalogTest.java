/*
 * Checks the official texture quality negotiation: the embedded catalog answers a request with its
 * own digest and refuses another; a complete lower-quality selection maps onto the 512 identities
 * (user packs kept), a reordered one is refused; official hashes cannot be served under another id;
 * and the required-pack gate completes only when every part loaded and no failure was reported.
 */
package dev.braritec.rpg.resourcepack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PackQualityCatalogTest {
    @Test
    void requestIsAnsweredOnlyForTheEmbeddedCatalog() {
        ExternalPackCatalog catalog = ExternalPackCatalog.embedded();
        // The request is built from the catalog's own digest, so it must be answered with that
        // digest and a resolution the catalog lists.
        PackQualityResponse answer = new PackQualityRequest(catalog.sha256()).answer();
        assertEquals(catalog.sha256(), answer.catalogSha256());
        assertTrue(ExternalPackCatalog.RESOLUTIONS.contains(answer.resolution()));
        // A well-formed 64-character digest that is not the catalog's fails only when answered,
        // while a malformed one is refused in the constructor.
        assertThrows(IllegalStateException.class, () -> new PackQualityRequest("0".repeat(64)).answer());
        assertThrows(IllegalArgumentException.class, () -> new PackQualityRequest("XYZ"));
    }

    @Test
    void lowerQualitySelectionMapsOntoTheFullQualityIds() {
        ExternalPackCatalog catalog = ExternalPackCatalog.embedded();
        List<ExternalPackCatalog.ObservedPack> observed = new ArrayList<>();
        // Builds an observed selection from every 256 part, in catalog order, with the server/ id
        // prefix and its content hash.
        for (var part : catalog.at(256).parts()) observed.add(new ExternalPackCatalog.ObservedPack("server/" + part.id(), part.contentSha256()));
        // A user pack with an arbitrary hash, added last, must pass through unchanged.
        observed.add(new ExternalPackCatalog.ObservedPack("file/mine.zip", "abc"));
        List<ExternalPackCatalog.ObservedPack> canonical = catalog.canonicalSelection(observed);
        var first = catalog.at(512).parts().getFirst();
        // The first lower-quality entry is rewritten to the first 512 part's id and content hash.
        assertEquals(new ExternalPackCatalog.ObservedPack("server/" + first.id(), first.contentSha256()), canonical.getFirst());
        assertEquals("file/mine.zip", canonical.getLast().id());
        // Swapping the first two official entries breaks the catalog order, so the selection is
        // refused.
        List<ExternalPackCatalog.ObservedPack> reordered = new ArrayList<>(observed.subList(0, 8));
        java.util.Collections.swap(reordered, 0, 1);
        assertThrows(IllegalStateException.class, () -> catalog.canonicalSelection(reordered));
        var official = catalog.at(512).parts().getFirst();
        // An official part's SHA-1 offered under a random id and another URL is refused.
        assertThrows(IllegalStateException.class, () -> catalog.validateRequest(UUID.randomUUID(), official.sha1(), "https://example.org/x.zip", true));
    }

    @Test
    void gateCompletesOnlyWhenEveryPartLoadedWithoutFailure() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        RequiredPackGate gate = new RequiredPackGate(List.of(a, b));
        gate.accept(a, RequiredPackGate.Status.SUCCESSFULLY_LOADED);
        // A decline for an id the gate was not built with is ignored: once b loads, the gate
        // completes.
        gate.accept(UUID.randomUUID(), RequiredPackGate.Status.DECLINED);
        assertFalse(gate.complete());
        gate.accept(b, RequiredPackGate.Status.SUCCESSFULLY_LOADED);
        assertTrue(gate.complete());
        // A later failure on a part that already loaded marks the gate failed and takes back its
        // completion.
        gate.accept(b, RequiredPackGate.Status.FAILED_DOWNLOAD);
        assertTrue(gate.failed());
        assertFalse(gate.complete());
        // Duplicate required ids are refused when the gate is built.
        assertThrows(IllegalArgumentException.class, () -> new RequiredPackGate(List.of(a, a)));
    }
}
