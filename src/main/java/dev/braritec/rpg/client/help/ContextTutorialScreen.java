/*
 * Lists each contextual tutorial with a button that sends an "orientacion" command to follow it
 * and another to skip it, plus pause and back. On open, and every 40 ticks afterward, it asks the
 * server for the contextual_tutorial journal document. The notice button shows the text cached by
 * JournalClientState for that document, and closing sends "rpgjournal document none" to stop the
 * updates.
 */
package dev.braritec.rpg.client.help;

import dev.braritec.rpg.adventure.ContextJournalPayload;
import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.tutorial.ContextTutorial;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ContextTutorialScreen extends CreationCanvas {
    private final Screen parent;
    private int heartbeat;
    private Button notice;

    public ContextTutorialScreen(Screen parent) {
        super(ContextTutorial.text("title"));
        this.parent = parent;
    }

    private void command(String value) {
        // Commands are silently dropped when there is no server connection.
        if (minecraft.getConnection() != null) minecraft.getConnection().sendCommand(value);
    }

    private Component observed() {
        ContextJournalPayload context = JournalClientState.context();
        // Falls back to the "waiting" text both when no journal context exists and when it lacks
        // the contextual_tutorial document.
        return context == null ? ContextTutorial.text("waiting")
                : context.documents().getOrDefault("contextual_tutorial",
                        ContextTutorial.text("waiting"));
    }

    @Override
    protected void init() {
        super.init();
        int x = 16;
        int w = width - 32;
        // The skip button takes at most 90 pixels or a third of the row.
        int skip = Math.min(90, w / 3);
        int y = 36;
        for (String id : ContextTutorial.IDS) {
            Component title = ContextTutorial.text("follow", ContextTutorial.text(id + ".title"));
            // The follow label is fitted to the space left of the skip button. The full goal text
            // appears only in the tooltip and narration.
            Button follow = addRenderableWidget(Button.builder(VanillaPanels.fitted(font, title,
                            w - skip - 20), b -> command("orientacion " + id))
                    .createNarration(b -> title.copy().append(". ").append(ContextTutorial.text(id + ".goal")))
                    .bounds(x, y, w - skip - 4, 20)
                    .tooltip(Tooltip.create(ContextTutorial.text(id + ".goal"))).build());
            addRenderableWidget(Button.builder(ContextTutorial.text("omit"),
                            b -> command("orientacion " + id + " omitir"))
                    .bounds(x + w - skip, y, skip, 20).build());
            y += 24;
        }
        notice = addRenderableWidget(CreationNotice.button(this, x, height - 53, w, this::observed));
        addRenderableWidget(Button.builder(ContextTutorial.text("pause"), b -> command("orientacion pausa"))
                .bounds(x, height - 29, w / 2 - 2, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(x + w / 2 + 2, height - 29, w / 2 - 2, 20).build());
        // The document arrives asynchronously, so observed() shows "waiting" until
        // JournalClientState holds it.
        command("rpgjournal document contextual_tutorial");
        CreationNotice.update(notice, font, observed());
    }

    @Override
    public void tick() {
        CreationNotice.update(notice, font, observed());
        // Re-requests every 40 ticks, which is two seconds at the normal 20 ticks per second.
        if (++heartbeat >= 40) {
            heartbeat = 0;
            command("rpgjournal document contextual_tutorial");
        }
    }

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g,
            int mx, int my, float dt) {
        CreationNotice.background(g, width, height);
        super.extractRenderState(g, mx, my, dt);
        g.centeredText(font, title, width / 2, 12, 0xFFEADFC3);
    }

    @Override
    public void onClose() {
        // Tells the server to stop sending the tutorial document before returning to the parent.
        command("rpgjournal document none");
        minecraft.setScreenAndShow(parent);
    }
}
