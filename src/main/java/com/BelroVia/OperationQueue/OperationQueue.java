/*
 * Runs queued Runnables one at a time, in push order, on one daemon worker thread that the first
 * push creates. pushOperation appends under the object's lock and wakes the worker. work takes the
 * head of the list, records it as running and runs it outside the lock, so pushes and cancels are
 * not held up by a long operation. cancelOperation either removes a waiting entry or, if the id is
 * the one running, interrupts the worker; an operation stops early only if it reacts to that
 * interrupt itself.
 */
package com.BelroVia.OperationQueue;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Runs operations one after another on a background thread. Cancelling drops an operation that
 * is still waiting, or interrupts the one that is running.
 */
public class OperationQueue {
    /**
     * Created on first use and guarded by the class lock.
     */
    private static OperationQueue sGlobalQueue;

    public static synchronized OperationQueue globalQueue() {
        if (sGlobalQueue == null)
            sGlobalQueue = new OperationQueue();
        return sGlobalQueue;
    }

    private static class Operation {
        final int id;
        final Runnable runnable;

        Operation(int id, Runnable runnable) {
            this.id = id;
            this.runnable = runnable;
        }
    }

    private final LinkedList<Operation> mWaiting = new LinkedList<Operation>();
    private Operation mRunning;
    private Thread mWorker;
    private int mNextId = 0;

    /** Queues an operation and returns its id, 0 or more. */
    public synchronized int pushOperation(Runnable runnable) {
        int id = mNextId;
        // The counter wraps to 0 after Integer.MAX_VALUE, so ids never turn negative.
        mNextId = (mNextId == Integer.MAX_VALUE) ? 0 : mNextId + 1;
        mWaiting.add(new Operation(id, runnable));
        // Only the first push starts the worker; work never returns, so it is never started again.
        if (mWorker == null) {
            mWorker = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, "OperationQueue");
            mWorker.setDaemon(true);
            mWorker.start();
        }
        // Wakes the worker if it is blocked in wait inside work.
        notifyAll();
        return id;
    }

    public synchronized void cancelOperation(int id) {
        for (Iterator<Operation> it = mWaiting.iterator(); it.hasNext(); ) {
            if (it.next().id == id) {
                it.remove();
                return;
            }
        }
        // Interrupting only sets the worker's flag; an operation that never checks it runs to its
        // end.
        if (mRunning != null && mRunning.id == id)
            mWorker.interrupt();
    }

    private void work() {
        while (true) {
            Operation operation;
            synchronized (this) {
                mRunning = null;
                // an interrupt meant for the last operation must not reach the next one
                Thread.interrupted();
                while (mWaiting.isEmpty()) {
                    try {
                        // An interrupt here is ignored; the loop checks the list again and goes on
                        // waiting.
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                operation = mWaiting.removeFirst();
                mRunning = operation;
            }
            // A runtime exception is printed and the loop goes on to the next operation.
            try {
                operation.runnable.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
