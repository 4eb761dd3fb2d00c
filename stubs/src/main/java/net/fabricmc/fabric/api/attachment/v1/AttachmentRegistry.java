// Stand-in for Fabric API's AttachmentRegistry: builds attachment types and keeps them by identifier.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.function.Consumer;
import net.fabricmc.fabric.impl.attachment.AttachmentRegistryImpl;
import net.minecraft.resources.Identifier;

public class AttachmentRegistry {
    protected AttachmentRegistry() {
    }

    public static <A> AttachmentType<A> create(Identifier identifier) {
        return create(identifier, builder -> { });
    }

    public static <A> AttachmentType<A> create(Identifier identifier, Consumer<AttachmentType.Builder<A>> configure) {
        AttachmentType.Builder<A> builder = new AttachmentType.Builder<>();
        configure.accept(builder);
        return builder.buildAndRegister(identifier);
    }

    static <A> AttachmentType<A> register(AttachmentType<A> type) {
        AttachmentRegistryImpl.register(type);
        return type;
    }
}
