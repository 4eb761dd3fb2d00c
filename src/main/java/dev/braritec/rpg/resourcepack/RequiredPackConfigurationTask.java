/*
 * Configuration task that keeps a client from finishing configuration until every part of the
 * official HD pack has loaded. When built from a catalog, start sends a quality request and waits;
 * select then takes the client's response, picks the manifest, builds the gate and pushes the
 * parts. When built from a manifest, start pushes the parts at once. tick throws on a failed part
 * or a timeout, and reports done only when the gate says every part has loaded.
 */
package dev.braritec.rpg.resourcepack;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.server.network.ConfigurationTask;

public final class RequiredPackConfigurationTask implements ConfigurationTask {
    public static final Type TYPE = new Type("forest_required_hd_v1");
    /**
     * With the catalog constructor this stays null until select fills it, and select treats a
     * non-null value as a repeated response.
     */
    private ExternalPackManifest manifest;
    private RequiredPackGate gate;
    private ExternalPackCatalog catalog;
    private Consumer<Packet<?>> sender;
    /**
     * Holds the System.nanoTime value taken in start. Zero means the task has not started, which
     * start uses to refuse a second run.
     */
    private long started;

    public RequiredPackConfigurationTask(ExternalPackManifest manifest) {
        this.manifest = manifest;
        gate = new RequiredPackGate(manifest.parts().stream().map(ExternalPackManifest.Part::id).toList());
    }

    /** Gate for the selected manifest; null until a quality has been selected. */
    public RequiredPackGate gate() {
        return gate;
    }

    public RequiredPackConfigurationTask(ExternalPackCatalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public Type type() {
        return TYPE;
    }

    @Override
    public void start(Consumer<Packet<?>> sender) {
        if (started != 0)
            throw new IllegalStateException("HD task already started");
        this.sender = sender;
        started = System.nanoTime();
        if (catalog != null) {
            // Ask the client for its texture quality; the parts are sent once it answers.
            sender.accept(PackQualityTransport.request(new PackQualityRequest(catalog.sha256())));
            return;
        }
        sendParts();
    }

    /**
     * Throws if the task was built without a catalog, if start has not yet stored the sender, if a
     * manifest was already chosen, or if the digest belongs to another catalog.
     */
    public void select(PackQualityResponse response) {
        if (catalog == null || sender == null || manifest != null
                || !catalog.sha256().equals(response.catalogSha256()))
            throw new IllegalStateException("Unexpected or incompatible texture quality response");
        manifest = catalog.at(response.resolution());
        gate = new RequiredPackGate(manifest.parts().stream().map(ExternalPackManifest.Part::id).toList());
        sendParts();
    }

    private void sendParts() {
        // Every part is pushed as required with the same prompt, in manifest order, which is the
        // order PackQualitySession.accept enforces on the client.
        List<String> urls = manifest.parts().stream().map(manifest::url).toList();
        for (int index = 0; index < manifest.parts().size(); index++) {
            ExternalPackManifest.Part part = manifest.parts().get(index);
            sender.accept(new ClientboundResourcePackPushPacket(part.id(), urls.get(index), part.sha1(), true,
                    Optional.of(Component.literal("Forest of Dearest Wishes: pack HD obligatorio. Se reutiliza entre versiones."))));
        }
    }

    @Override
    public boolean tick() {
        // With no gate yet, the client has 30 seconds (30_000_000_000 ns) to answer the quality
        // request. Once a gate exists the limit is 900 seconds, and both limits are measured from
        // start, not from select.
        long limit = gate == null ? 30_000_000_000L : 900_000_000_000L;
        // && binds tighter than ||, so this throws either when the gate has failed, or when the
        // task has started and the elapsed time exceeds the limit.
        if (gate != null && gate.failed() || started != 0 && System.nanoTime() - started > limit)
            throw new IllegalStateException("Required HD packs failed or installation timed out");
        return gate != null && gate.complete();
    }
}
