/*
 * Runnable that, when run, invokes TaskRunner's static cancellation check for the task it was
 * built with.
 */
package com.sinch.task;

/* package */ final class CancelCheckRunnable implements Runnable {
    private TaskRunner task;
    /* package */ CancelCheckRunnable(TaskRunner task) {
        this.task = task;
    }
    @Override
    public final void run() {
        TaskRunner.isCancelled(task);
    }
}
