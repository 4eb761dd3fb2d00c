// Stand-in for Cumulus's Form: a Bedrock form with a title and the hook a raw response (the client's data string) goes to.
package org.geysermc.cumulus.form;

import java.util.function.BiConsumer;

public class Form {
    private final String title;
    private BiConsumer<Form, String> rawResponseHandler;

    protected Form(String title) {
        this.title = title == null ? "" : title;
    }

    public String title() {
        return title;
    }

    public void rawResponseHandler(BiConsumer<Form, String> handler) {
        this.rawResponseHandler = handler;
    }

    // Feeds the client's answer ("null" when closed, a button index, or a JSON array of values).
    public void handleResponse(String data) {
        if (rawResponseHandler != null) rawResponseHandler.accept(this, data);
    }
}
