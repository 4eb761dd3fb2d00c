// Stand-in for Minecraft's net.minecraft.stats.Stats: the statistic kinds and custom statistic ids.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>("custom");
    public static final StatType<net.minecraft.world.item.Item> ITEM_CRAFTED = new StatType<>("crafted");
    public static final StatType<net.minecraft.world.item.Item> ITEM_USED = new StatType<>("used");
    public static final Identifier ANIMALS_BRED = Identifier.withDefaultNamespace("animals_bred");
    public static final Identifier AVIATE_ONE_CM = Identifier.withDefaultNamespace("aviate_one_cm");
    public static final Identifier BOAT_ONE_CM = Identifier.withDefaultNamespace("boat_one_cm");
    public static final Identifier CROUCH_ONE_CM = Identifier.withDefaultNamespace("crouch_one_cm");
    public static final Identifier DAMAGE_ABSORBED = Identifier.withDefaultNamespace("damage_absorbed");
    public static final Identifier DAMAGE_DEALT = Identifier.withDefaultNamespace("damage_dealt");
    public static final Identifier DAMAGE_TAKEN = Identifier.withDefaultNamespace("damage_taken");
    public static final Identifier DEATHS = Identifier.withDefaultNamespace("deaths");
    public static final Identifier ENCHANT_ITEM = Identifier.withDefaultNamespace("enchant_item");
    public static final Identifier FISH_CAUGHT = Identifier.withDefaultNamespace("fish_caught");
    public static final Identifier FLY_ONE_CM = Identifier.withDefaultNamespace("fly_one_cm");
    public static final Identifier HAPPY_GHAST_ONE_CM = Identifier.withDefaultNamespace("happy_ghast_one_cm");
    public static final Identifier HORSE_ONE_CM = Identifier.withDefaultNamespace("horse_one_cm");
    public static final Identifier INTERACT_WITH_CRAFTING_TABLE = Identifier.withDefaultNamespace("interact_with_crafting_table");
    public static final Identifier JUMP = Identifier.withDefaultNamespace("jump");
    public static final Identifier LEAVE_GAME = Identifier.withDefaultNamespace("leave_game");
    public static final Identifier MINECART_ONE_CM = Identifier.withDefaultNamespace("minecart_one_cm");
    public static final Identifier MOB_KILLS = Identifier.withDefaultNamespace("mob_kills");
    public static final Identifier PLAYER_KILLS = Identifier.withDefaultNamespace("player_kills");
    public static final Identifier PLAY_RECORD = Identifier.withDefaultNamespace("play_record");
    public static final Identifier PLAY_TIME = Identifier.withDefaultNamespace("play_time");
    public static final Identifier RAID_WIN = Identifier.withDefaultNamespace("raid_win");
    public static final Identifier SLEEP_IN_BED = Identifier.withDefaultNamespace("sleep_in_bed");
    public static final Identifier SPRINT_ONE_CM = Identifier.withDefaultNamespace("sprint_one_cm");
    public static final Identifier STRIDER_ONE_CM = Identifier.withDefaultNamespace("strider_one_cm");
    public static final Identifier SWIM_ONE_CM = Identifier.withDefaultNamespace("swim_one_cm");
    public static final Identifier TIME_SINCE_DEATH = Identifier.withDefaultNamespace("time_since_death");
    public static final Identifier TIME_SINCE_REST = Identifier.withDefaultNamespace("time_since_rest");
    public static final Identifier TRADED_WITH_VILLAGER = Identifier.withDefaultNamespace("traded_with_villager");
    public static final Identifier WALK_ONE_CM = Identifier.withDefaultNamespace("walk_one_cm");
}
