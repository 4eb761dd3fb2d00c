// Stand-in for Minecraft's net.minecraft.world.item.crafting.display.SlotDisplay: what a recipe slot shows, resolved to stacks.
package net.minecraft.world.item.crafting.display;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStackTemplate;

public interface SlotDisplay {
    List<SlotDisplay> REGISTRY = new ArrayList<>();
    /**
     * Writes only an index into the shared REGISTRY list, adding a display the first time it is
     * encoded, and reads back by that index, giving Empty for any index not handed out; the game's
     * codec writes each display's type and fields, so these bytes only round-trip within one
     * running process.
     */
    StreamCodec<ByteBuf, SlotDisplay> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public SlotDisplay decode(ByteBuf buf) {
            int index = buf.readInt();
            return index >= 0 && index < REGISTRY.size() ? REGISTRY.get(index) : Empty.INSTANCE;
        }

        @Override
        public void encode(ByteBuf buf, SlotDisplay display) {
            int index = REGISTRY.indexOf(display);
            if (index < 0) {
                REGISTRY.add(display);
                index = REGISTRY.size() - 1;
            }
            buf.writeInt(index);
        }
    };

    default List<ItemStack> resolveForStacks(ContextMap context) {
        return List.of();
    }

    default ItemStack resolveForFirstStack(ContextMap context) {
        List<ItemStack> stacks = resolveForStacks(context);
        return stacks.isEmpty() ? ItemStack.EMPTY : stacks.get(0);
    }

    final class Empty implements SlotDisplay {
        public static final Empty INSTANCE = new Empty();

        private Empty() {
        }
    }

    record ItemSlotDisplay(Holder<Item> item) implements SlotDisplay {
        public ItemSlotDisplay(Item item) {
            this(item.builtInRegistryHolder());
        }

        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            return List.of(new ItemStack(item));
        }
    }

    record ItemStackSlotDisplay(ItemStackTemplate stack) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            return List.of(stack.create());
        }
    }

    record Composite(List<SlotDisplay> contents) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            List<ItemStack> out = new ArrayList<>();
            for (SlotDisplay d : contents) out.addAll(d.resolveForStacks(context));
            return out;
        }
    }

    record WithRemainder(SlotDisplay input, SlotDisplay remainder) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            return input.resolveForStacks(context);
        }
    }

    record OnlyWithComponent(SlotDisplay source, DataComponentType<?> component) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            return source.resolveForStacks(context).stream().filter(s -> s.has(component)).toList();
        }
    }

    record WithAnyPotion(SlotDisplay display) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            return display.resolveForStacks(context);
        }
    }

    record DyedSlotDemo(SlotDisplay dye, SlotDisplay target) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            return target.resolveForStacks(context);
        }
    }

    record SmithingTrimDemoSlotDisplay(SlotDisplay base, SlotDisplay material, Holder<?> pattern) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            // Returns the base stacks unchanged, without the trim the game puts on them.
            return base.resolveForStacks(context);
        }
    }
}
