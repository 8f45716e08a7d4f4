/*
 * Holds a first-in, first-out queue of Runnables and drains it when runAll is called.
 */
package com.melsatra.insta360.sdk.render.renderer.task;

import com.melsatra.insta360.sdk.render.renderer.model.PanoModel;

import java.util.LinkedList;

public class TaskRunner {

    LinkedList<Runnable> tasks = new LinkedList<>();
    PanoModel owner;

    public TaskRunner(PanoModel owner) {
        this.owner = owner;
    }

    public void runAll() {
        runPending();
    }

    // Runs queued tasks in order until the queue is empty.
    protected void runPending() {
        // Tasks queued while draining run in the same pass, since emptiness is rechecked on each
        // loop.
        while (!tasks.isEmpty()) {
            tasks.removeFirst().run();
        }
    }
}
