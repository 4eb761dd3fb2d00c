// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap: the attribute instances of one entity, made from its type's defaults on first use.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        if (supplier != null) supplier.values().keySet().forEach(this::getInstance);
    }

    /**
     * Creates an instance for any attribute, using the attribute's own default if the supplier
     * lacks it; the game returns null then.
     */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.computeIfAbsent(attribute, a -> {
            AttributeInstance instance = new AttributeInstance(a, i -> {});
            if (supplier != null) instance.setBaseValue(supplier.getBaseValue(a));
            return instance;
        });
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.containsKey(attribute) || supplier != null && supplier.hasAttribute(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        return getInstance(attribute).getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        return getInstance(attribute).getBaseValue();
    }

    public void resetBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        instance.setBaseValue(supplier != null ? supplier.getBaseValue(attribute) : attribute.value().getDefaultValue());
    }
}
