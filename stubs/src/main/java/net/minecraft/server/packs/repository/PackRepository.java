// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackRepository: the known packs and which are selected.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PackRepository {
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final List<Pack> selected = new ArrayList<>();

    public void addPack(Pack pack) {
        available.put(pack.getId(), pack);
    }

    public Collection<Pack> getAvailablePacks() {
        return available.values();
    }

    public Pack getPack(String id) {
        return available.get(id);
    }

    /**
     * Only the named packs that exist are selected; Minecraft also adds packs that must always be
     * enabled.
     */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        for (String id : ids) {
            Pack pack = available.get(id);
            if (pack != null) selected.add(pack);
        }
    }

    public Collection<Pack> getSelectedPacks() {
        return List.copyOf(selected);
    }

    public Collection<String> getSelectedIds() {
        return selected.stream().map(Pack::getId).toList();
    }
}
