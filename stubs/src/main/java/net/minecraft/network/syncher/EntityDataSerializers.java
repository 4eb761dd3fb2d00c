// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers: the entity data serializers the mod names.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.forValueType(ByteBufCodecs.BYTE);
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT);
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_LONG);
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT);
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8);
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType(ByteBufCodecs.BOOL);
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = EntityDataSerializer.forValueType(BlockPos.STREAM_CODEC);
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = new EntityDataSerializer<>() {
        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, ItemStack> codec() {
            return ItemStack.OPTIONAL_STREAM_CODEC;
        }

        @Override
        public ItemStack copy(ItemStack value) {
            return value.copy();
        }
    };
    /**
     * The profession is written as its identifier and the level as a var-int, with no villager
     * type, unlike Minecraft, whose villager data codec writes the type and profession as registry
     * holders; a profession without a registry key throws.
     */
    public static final EntityDataSerializer<VillagerData> VILLAGER_DATA = EntityDataSerializer.forValueType(StreamCodec.composite(
            Identifier.STREAM_CODEC, data -> data.profession().unwrapKey().orElseThrow().identifier(),
            ByteBufCodecs.VAR_INT, VillagerData::level,
            (id, level) -> new VillagerData(BuiltInRegistries.VILLAGER_PROFESSION.get(id).orElseThrow(), level)));
    public static final EntityDataSerializer<Vector3fc> VECTOR3 = EntityDataSerializer.forValueType(StreamCodec.composite(
            ByteBufCodecs.FLOAT, Vector3fc::x, ByteBufCodecs.FLOAT, Vector3fc::y, ByteBufCodecs.FLOAT, Vector3fc::z,
            (x, y, z) -> (Vector3fc) new Vector3f(x, y, z)));
}
