// Stand-in for Cumulus's FormDefinition: for one kind of form, its JSON codec, its type, and how a response reaches its handlers.
package org.geysermc.cumulus.form.impl;

import java.util.function.Function;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.util.FormType;

public class FormDefinition<F extends Form, B, R> {
    private final FormType formType;
    private final FormCodec<F> codec;
    private final Handler<F> handler;

    protected FormDefinition(FormType formType, Function<F, String> jsonData, Handler<F> handler) {
        this.formType = formType;
        this.codec = jsonData::apply;
        this.handler = handler;
    }

    public FormType formType() {
        return formType;
    }

    public FormCodec<F> codec() {
        return codec;
    }

    public void handleFormResponse(F form, String responseData) throws Exception {
        handler.handle(form, responseData);
    }

    @FunctionalInterface
    public interface FormCodec<F extends Form> {
        String jsonData(F form);
    }

    @FunctionalInterface
    protected interface Handler<F extends Form> {
        void handle(F form, String responseData) throws Exception;
    }
}
