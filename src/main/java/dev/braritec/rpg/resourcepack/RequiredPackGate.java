/*
 * Records resource-pack status reports for a fixed set of required pack IDs. Reports for other IDs
 * are ignored. SUCCESSFULLY_LOADED marks a part as loaded, and ACCEPTED and DOWNLOADED change
 * nothing. Every other status sets a failure flag that is never cleared, which keeps complete
 * false from then on.
 */
package dev.braritec.rpg.resourcepack;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Per-UUID configuration gate that understands Minecraft's terminal resource-pack responses. */
public final class RequiredPackGate {
    /**
     * Constant names must match the vanilla response action names, because the configuration mixin
     * converts between them with valueOf by name.
     */
    public enum Status { ACCEPTED, DOWNLOADED, SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, INVALID_URL, FAILED_RELOAD, DISCARDED }

    private final Set<UUID> required;
    private final Set<UUID> loaded = new HashSet<>();
    private boolean failed;

    public RequiredPackGate(Collection<UUID> required) {
        // Set.copyOf drops duplicates, so comparing sizes detects them. For example, three IDs
        // with one repeated give a set of two and throw.
        this.required = Set.copyOf(required);
        if (this.required.isEmpty() || this.required.size() != required.size())
            throw new IllegalArgumentException("Empty or duplicate required pack IDs");
    }

    public boolean owns(UUID id) {
        return required.contains(id);
    }

    public void accept(UUID id, Status status) {
        if (!owns(id))
            return;
        switch (status) {
            case SUCCESSFULLY_LOADED -> loaded.add(id);
            case ACCEPTED, DOWNLOADED -> {
            }
            default -> failed = true;
        }
    }

    public boolean failed() {
        return failed;
    }

    public boolean complete() {
        return !failed && loaded.containsAll(required);
    }
}
