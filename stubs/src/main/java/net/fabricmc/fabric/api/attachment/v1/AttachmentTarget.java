// Stand-in for Fabric API's AttachmentTarget: entities, block entities, chunks and levels store attached values by type.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.Map;
import java.util.function.Supplier;
import net.fabricmc.fabric.impl.attachment.AttachmentRegistryImpl;

public interface AttachmentTarget {
    @SuppressWarnings("unchecked")
    default <A> A getAttached(AttachmentType<A> type) {
        Map<AttachmentType<?>, Object> store = AttachmentRegistryImpl.attachments(this);
        synchronized (store) {
            return (A) store.get(type);
        }
    }

    default <A> A getAttachedOrElse(AttachmentType<A> type, A defaultValue) {
        A value = getAttached(type);
        return value != null ? value : defaultValue;
    }

    default <A> A getAttachedOrCreate(AttachmentType<A> type) {
        A value = getAttached(type);
        if (value != null) return value;
        Supplier<A> initializer = type.initializer();
        if (initializer == null) throw new IllegalArgumentException("Attachment type " + type.identifier() + " has no initializer");
        value = initializer.get();
        setAttached(type, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    default <A> A setAttached(AttachmentType<A> type, A value) {
        Map<AttachmentType<?>, Object> store = AttachmentRegistryImpl.attachments(this);
        A old;
        synchronized (store) {
            old = (A) (value == null ? store.remove(type) : store.put(type, value));
        }
        // A synced value set on a server's entity goes to the players its predicate names.
        if (type.isSynced() && (old != null || value != null)) net.fabricmc.fabric.impl.attachment.sync.AttachmentSync.changed(this, type, value);
        return old;
    }

    default boolean hasAttached(AttachmentType<?> type) {
        Map<AttachmentType<?>, Object> store = AttachmentRegistryImpl.attachments(this);
        synchronized (store) {
            return store.containsKey(type);
        }
    }

    default <A> A removeAttached(AttachmentType<A> type) {
        return setAttached(type, null);
    }
}
