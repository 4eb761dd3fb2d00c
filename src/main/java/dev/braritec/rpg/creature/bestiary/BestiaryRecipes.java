/*
 * Maps effigy recipe ids to a station number with a string switch: 3, 4 or 7 for the listed ids
 * and 0 for any other, while a null id throws NullPointerException.
 */
package dev.braritec.rpg.creature.bestiary;

public final class BestiaryRecipes {
    private BestiaryRecipes() {
    }

    public static int station(String id) {
        return switch (id) {
            case "earth_furnace_golem_effigy" -> 4;
            case "earth_melon_golem_effigy" -> 3;
            case "legends_plank_golem_effigy", "legends_cobblestone_golem_effigy" -> 3;
            case "legends_grindstone_golem_effigy" -> 4;
            case "legends_mossy_golem_effigy" -> 4;
            case "legends_first_of_stone_effigy", "legends_first_of_diorite_effigy" -> 7;
            default -> 0;
        };
    }
}
