// Stand-in for Fabric API's AttachmentType: an attachment id with its persistence codec, initializer and sync setting.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public class AttachmentType<A> {
    private final Identifier identifier;
    private final Codec<A> persistenceCodec;
    private final Supplier<A> initializer;
    private final boolean copyOnDeath;
    private final StreamCodec<? super RegistryFriendlyByteBuf, A> syncCodec;
    private final AttachmentSyncPredicate syncPredicate;

    protected AttachmentType(Identifier identifier, Codec<A> persistenceCodec, Supplier<A> initializer, boolean copyOnDeath,
            StreamCodec<? super RegistryFriendlyByteBuf, A> syncCodec, AttachmentSyncPredicate syncPredicate) {
        this.identifier = identifier;
        this.persistenceCodec = persistenceCodec;
        this.initializer = initializer;
        this.copyOnDeath = copyOnDeath;
        this.syncCodec = syncCodec;
        this.syncPredicate = syncPredicate;
    }

    public Identifier identifier() {
        return identifier;
    }

    public boolean isPersistent() {
        return persistenceCodec != null;
    }

    public Codec<A> persistenceCodec() {
        return persistenceCodec;
    }

    public Supplier<A> initializer() {
        return initializer;
    }

    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    public boolean isSynced() {
        return syncCodec != null;
    }

    public StreamCodec<? super RegistryFriendlyByteBuf, A> syncCodec() {
        return syncCodec;
    }

    public AttachmentSyncPredicate syncPredicate() {
        return syncPredicate;
    }

    @Override
    public String toString() {
        return "AttachmentType[" + identifier + "]";
    }

    public static class Builder<A> {
        private Codec<A> persistenceCodec;
        private Supplier<A> initializer;
        private boolean copyOnDeath;
        private StreamCodec<? super RegistryFriendlyByteBuf, A> syncCodec;
        private AttachmentSyncPredicate syncPredicate;

        public Builder<A> persistent(Codec<A> codec) {
            this.persistenceCodec = codec;
            return this;
        }

        public Builder<A> initializer(Supplier<A> initializer) {
            this.initializer = initializer;
            return this;
        }

        public Builder<A> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public Builder<A> syncWith(StreamCodec<? super RegistryFriendlyByteBuf, A> codec, AttachmentSyncPredicate predicate) {
            this.syncCodec = codec;
            this.syncPredicate = predicate;
            return this;
        }

        AttachmentType<A> buildAndRegister(Identifier identifier) {
            return AttachmentRegistry.register(new AttachmentType<>(identifier, persistenceCodec, initializer, copyOnDeath, syncCodec, syncPredicate));
        }
    }
}
