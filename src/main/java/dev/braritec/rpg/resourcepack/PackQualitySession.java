/*
 * Tracks, on the client, one quality negotiation and the official pack pushes that follow it.
 * select fixes the manifest for the chosen resolution once. accept then requires the official
 * parts to arrive in manifest order, each exactly once. completeRequests reports when every part
 * has been seen. All three methods are synchronized because they share selected and received.
 */
package dev.braritec.rpg.resourcepack;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** A single, serial quality negotiation for one connection. */
public final class PackQualitySession {

    private final ExternalPackCatalog catalog;
    private ExternalPackManifest selected;
    private final Set<UUID> received = new HashSet<>();

    public PackQualitySession(ExternalPackCatalog catalog) {
        this.catalog = catalog;
    }

    /**
     * A second call, or a request whose digest differs from the catalog, throws before any state
     * changes.
     */
    public synchronized PackQualityResponse select(PackQualityRequest request, int resolution) {
        if (selected != null || !catalog.sha256().equals(request.catalogSha256()))
            throw new IllegalStateException("Repeated or incompatible quality negotiation");
        selected = catalog.at(resolution);
        return new PackQualityResponse(catalog.sha256(), resolution);
    }

    public synchronized void accept(UUID id, String sha1, String url, boolean required) {
        catalog.validateRequest(id, sha1, url, required);
        if (!catalog.owns(id))
            return; // Packs outside the official catalog are not tracked here.
        // received.size() is the index of the next expected part. With parts [A, B], pushing B
        // first fails the id check. Pushing A twice also fails, because index 1 expects B.
        if (selected == null || received.size() >= selected.parts().size()
                || !selected.parts().get(received.size()).id().equals(id) || !received.add(id))
            throw new IllegalStateException("Official pack is unnegotiated, mixed or repeated");
        selected.validateRequest(id, sha1, url, required);
    }

    public synchronized boolean completeRequests() {
        return selected != null && received.size() == selected.parts().size();
    }
}
