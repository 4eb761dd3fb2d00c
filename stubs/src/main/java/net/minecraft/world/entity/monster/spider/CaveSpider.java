// Stand-in for Minecraft's net.minecraft.world.entity.monster.spider.CaveSpider: a cave spider.
package net.minecraft.world.entity.monster.spider;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Bites without poison here, unlike Minecraft's cave spider.
 */
public class CaveSpider extends Spider {
    public CaveSpider(EntityType<? extends CaveSpider> type, Level level) {
        super(type, level);
    }
}
