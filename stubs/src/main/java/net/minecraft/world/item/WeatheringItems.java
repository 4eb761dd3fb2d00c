// Stand-in for the copper families in Minecraft's Items: the block at each weathering stage.
package net.minecraft.world.item;

public class WeatheringItems {
    private final Item unaffected;
    private final Item exposed;
    private final Item weathered;
    private final Item oxidized;

    WeatheringItems(Item unaffected, Item exposed, Item weathered, Item oxidized) {
        this.unaffected = unaffected;
        this.exposed = exposed;
        this.weathered = weathered;
        this.oxidized = oxidized;
    }

    public WeatheringItems weathering() {
        return this;
    }

    public Item unaffected() {
        return unaffected;
    }

    public Item exposed() {
        return exposed;
    }

    public Item weathered() {
        return weathered;
    }

    public Item oxidized() {
        return oxidized;
    }
}
