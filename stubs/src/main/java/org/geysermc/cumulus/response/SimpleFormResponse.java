// Stand-in for Cumulus's SimpleFormResponse: which button of a simple form was clicked.
package org.geysermc.cumulus.response;

public class SimpleFormResponse {
    private final int clickedButtonId;
    private final String clickedButtonText;

    public SimpleFormResponse(int clickedButtonId, String clickedButtonText) {
        this.clickedButtonId = clickedButtonId;
        this.clickedButtonText = clickedButtonText;
    }

    public int clickedButtonId() {
        return clickedButtonId;
    }

    public String clickedButtonText() {
        return clickedButtonText;
    }
}
