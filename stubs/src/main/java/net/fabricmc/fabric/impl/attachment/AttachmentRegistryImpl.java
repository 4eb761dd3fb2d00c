// Stand-in for Fabric API's AttachmentRegistryImpl: attachment types by identifier and each target's attached values.
package net.fabricmc.fabric.impl.attachment;

import com.google.common.collect.MapMaker;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;

public class AttachmentRegistryImpl {
    private static final Map<Identifier, AttachmentType<?>> TYPES = new ConcurrentHashMap<>();
    // Weak keys compared by identity, so a target that is no longer used drops its values.
    private static final ConcurrentMap<Object, Map<AttachmentType<?>, Object>> STORES = new MapMaker().weakKeys().makeMap();

    protected AttachmentRegistryImpl() {
    }

    public static void register(AttachmentType<?> type) {
        if (TYPES.putIfAbsent(type.identifier(), type) != null) {
            throw new IllegalArgumentException("Attachment type " + type.identifier() + " is already registered");
        }
    }

    public static AttachmentType<?> get(Identifier identifier) {
        return TYPES.get(identifier);
    }

    public static Map<AttachmentType<?>, Object> attachments(Object target) {
        return STORES.computeIfAbsent(target, ignored -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }
}
