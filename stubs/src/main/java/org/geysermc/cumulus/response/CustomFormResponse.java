// Stand-in for Cumulus's CustomFormResponse: the value of each component of a custom form, by index.
package org.geysermc.cumulus.response;

import java.util.List;

public class CustomFormResponse {
    private final List<Object> values;

    public CustomFormResponse(List<Object> values) {
        this.values = values;
    }

    private Object at(int index) {
        if (index < 0 || index >= values.size()) throw new IllegalArgumentException("No component " + index);
        return values.get(index);
    }

    public String asInput(int index) {
        return (String) at(index);
    }

    public boolean asToggle(int index) {
        return (Boolean) at(index);
    }

    public int asDropdown(int index) {
        return (Integer) at(index);
    }

    public float asSlider(int index) {
        return (Float) at(index);
    }
}
