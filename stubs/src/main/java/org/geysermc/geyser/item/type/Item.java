// Stand-in for Geyser's item.type.Item: a Java item as Geyser knows it, by Java id.
package org.geysermc.geyser.item.type;

public class Item {
    private final String javaIdentifier;
    private final int javaId;

    public Item(String javaIdentifier, int javaId) {
        this.javaIdentifier = javaIdentifier;
        this.javaId = javaId;
    }

    public String javaIdentifier() {
        return javaIdentifier;
    }

    public int javaId() {
        return javaId;
    }
}
