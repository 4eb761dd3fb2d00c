// Stand-in for Minecraft's net.minecraft.core.dispenser.OptionalDispenseItemBehavior: a dispense behaviour that records whether it worked.
package net.minecraft.core.dispenser;

public class OptionalDispenseItemBehavior extends DefaultDispenseItemBehavior {
    private boolean success = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
