// Stand-in for Minecraft's net.minecraft.world.item.crafting.PlacementInfo: the ingredients a recipe places into a grid.
package net.minecraft.world.item.crafting;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import java.util.List;
import java.util.Optional;

public final class PlacementInfo {
    public static final PlacementInfo NOT_PLACEABLE = new PlacementInfo(List.of(), true);

    private final List<Optional<Ingredient>> slots;
    private final boolean impossible;

    private PlacementInfo(List<Optional<Ingredient>> slots, boolean impossible) {
        this.slots = slots;
        this.impossible = impossible;
    }

    public static PlacementInfo create(Ingredient ingredient) {
        return create(List.of(ingredient));
    }

    public static PlacementInfo create(List<Ingredient> ingredients) {
        return new PlacementInfo(ingredients.stream().map(Optional::of).toList(), ingredients.isEmpty());
    }

    public static PlacementInfo createFromOptionals(List<Optional<Ingredient>> ingredients) {
        return new PlacementInfo(List.copyOf(ingredients), ingredients.stream().noneMatch(Optional::isPresent));
    }

    public List<Ingredient> ingredients() {
        return slots.stream().flatMap(Optional::stream).toList();
    }

    public IntList slotsToIngredientIndex() {
        IntList out = new IntArrayList();
        int next = 0;
        for (Optional<Ingredient> slot : slots) out.add(slot.isPresent() ? next++ : -1);
        return out;
    }

    public boolean isImpossibleToPlace() {
        return impossible;
    }
}
