// Stand-in for Fabric API's RegistryAttributeHolder: the attributes set on one registry.
package net.fabricmc.fabric.api.event.registry;

import com.google.common.collect.MapMaker;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;

public class RegistryAttributeHolder {
    private static final Map<Registry<?>, RegistryAttributeHolder> HOLDERS = new MapMaker().weakKeys().makeMap();
    private final Set<RegistryAttribute> attributes = EnumSet.noneOf(RegistryAttribute.class);

    protected RegistryAttributeHolder() {
    }

    public static RegistryAttributeHolder get(Registry<?> registry) {
        return HOLDERS.computeIfAbsent(registry, ignored -> new RegistryAttributeHolder());
    }

    public synchronized RegistryAttributeHolder addAttribute(RegistryAttribute attribute) {
        attributes.add(attribute);
        return this;
    }

    public synchronized boolean hasAttribute(RegistryAttribute attribute) {
        return attributes.contains(attribute);
    }
}
