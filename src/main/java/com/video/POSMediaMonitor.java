/*
 * Watches a path for file events and calls the player's fileChanged on every event. The first
 * event only arms the monitor and records its time. After that, each CLOSE_WRITE event puts an
 * entry on a bounded queue, which a background thread takes and discards.
 */
package com.video;

import android.os.FileObserver;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class POSMediaMonitor extends FileObserver{

    long lastFileChangedTime = 0;
    boolean startCheckFileChanged = false;
    long TWO_MINUTES = 2 * 60 * 1000;
    PlayerActivity player;
    /**
     * Capacity 100. add throws IllegalStateException when the queue is full, so the draining
     * thread started in the constructor keeps it from filling.
     */
    BlockingQueue<String> toSend = new ArrayBlockingQueue<>(100);


    public POSMediaMonitor(PlayerActivity player, String path) {
        super(path);
        this.player = player;
        this.startCheckFileChanged = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        toSend.take();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onEvent(int event, String path) {
        if (this.startCheckFileChanged) {
            // Exact comparison, so an event value that carries extra flag bits besides CLOSE_WRITE
            // does not match.
            if (event == FileObserver.CLOSE_WRITE) {
                toSend.add("");
            }
        } else {
            this.startCheckFileChanged = true;
            this.lastFileChangedTime = System.currentTimeMillis();
        }
        this.player.fileChanged();
    }
}
