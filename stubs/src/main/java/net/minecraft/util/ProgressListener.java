// Stand-in for Minecraft's net.minecraft.util.ProgressListener: hears about the progress of a long task.
package net.minecraft.util;

import net.minecraft.network.chat.Component;

public interface ProgressListener {
    void progressStartNoAbort(Component title);

    void progressStage(Component stage);

    void progressStagePercentage(int percentage);

    void stop();
}
