// Stand-in for Minecraft's net.minecraft.world.level.block.entity.PotDecorations: the four sherd faces of a decorated pot.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.world.item.ItemStackTemplate;

public record PotDecorations(Optional<ItemStackTemplate> back, Optional<ItemStackTemplate> left, Optional<ItemStackTemplate> right, Optional<ItemStackTemplate> front) {
    public static final PotDecorations EMPTY = new PotDecorations(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    public static final Codec<PotDecorations> CODEC = ItemStackTemplate.CODEC.optionalFieldOf("item").codec().listOf(0, 4).xmap(PotDecorations::fromList, PotDecorations::asList);

    private static PotDecorations fromList(List<Optional<ItemStackTemplate>> faces) {
        List<Optional<ItemStackTemplate>> all = new ArrayList<>(faces);
        while (all.size() < 4) all.add(Optional.empty());
        return new PotDecorations(all.get(0), all.get(1), all.get(2), all.get(3));
    }

    public List<Optional<ItemStackTemplate>> asList() {
        return List.of(back, left, right, front);
    }
}
