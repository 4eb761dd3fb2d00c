// Stand-in for Minecraft's net.minecraft.network.PacketProcessor: runs packet handling on its owner's thread.
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Queue;

public class PacketProcessor {
    private final Thread runningThread;
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public PacketProcessor(Thread runningThread) {
        this.runningThread = runningThread;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == runningThread;
    }

    public synchronized void schedule(Runnable task) {
        tasks.add(task);
    }

    public void processQueuedPackets() {
        while (true) {
            Runnable task;
            synchronized (this) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }
}
