// Stand-in for Minecraft's ClientAdvancements: the advancements the server let the client see, as a tree, with the player's progress; tells its listener (the advancements screen).
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.Identifier;

public class ClientAdvancements {
    private final Minecraft minecraft;
    private AdvancementTree tree = new AdvancementTree();
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();
    private Listener listener;

    public ClientAdvancements(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Takes what the server sent: a reset clears the tree; new advancements join it, then the progress is set. */
    public void update(ClientboundUpdateAdvancementsPacket packet) {
        if (packet.shouldReset()) {
            tree = new AdvancementTree();
            progress.clear();
            if (listener != null) listener.onAdvancementsCleared();
        }
        java.util.Set<Identifier> before = new java.util.HashSet<>();
        for (AdvancementNode node : tree.nodes()) before.add(node.holder().id());
        // No advancement is taken out of the tree here, while Minecraft's client first removes
        // those the packet lists as removed.
        tree.addAll(packet.added());
        for (AdvancementNode node : tree.nodes()) {
            if (listener != null && !before.contains(node.holder().id())) added(node);
        }
        for (Map.Entry<Identifier, AdvancementProgress> entry : packet.progress().entrySet()) {
            AdvancementNode node = tree.get(entry.getKey());
            if (node == null) continue;
            // No toast is shown when an advancement becomes done, while Minecraft's client shows
            // one for advancements whose display asks for it.
            progress.put(node.holder(), entry.getValue());
            if (listener != null) listener.onUpdateAdvancementProgress(node, entry.getValue());
        }
    }

    public AdvancementTree getTree() {
        return tree;
    }

    /** A new listener hears of every advancement held and its progress. */
    public void setListener(Listener listener) {
        this.listener = listener;
        if (listener == null) return;
        for (AdvancementNode node : tree.nodes()) added(node);
        for (Map.Entry<AdvancementHolder, AdvancementProgress> entry : progress.entrySet()) {
            AdvancementNode node = tree.get(entry.getKey().id());
            if (node != null) listener.onUpdateAdvancementProgress(node, entry.getValue());
        }
    }

    private void added(AdvancementNode node) {
        if (node.parent() == null) listener.onAddAdvancementRoot(node);
        else listener.onAddAdvancementTask(node);
    }

    public interface Listener {
        void onAddAdvancementRoot(AdvancementNode root);

        void onAddAdvancementTask(AdvancementNode task);

        void onUpdateAdvancementProgress(AdvancementNode node, AdvancementProgress progress);

        void onAdvancementsCleared();
    }
}
