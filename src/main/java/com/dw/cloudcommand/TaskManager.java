package com.dw.cloudcommand;

import com.dw.cloudcommand.interceptors.CallChain;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs call chains on a shared pool and keeps the ones in progress, which the clients count
 * before rebuilding themselves.
 */
public class TaskManager {
    private static final TaskManager sInstance = new TaskManager();

    private final List<CallChain> doingRequests = new ArrayList<>();
    // Daemon threads, so a pending request never keeps the process alive.
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "CloudCommand");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static TaskManager getInstance() {
        return sInstance;
    }

    public void execute(CallChain chain) {
        executor.execute(chain);
    }

    public void addDoingRequestToQueue(CallChain chain) {
        synchronized (doingRequests) {
            doingRequests.add(chain);
        }
    }

    public void removeDoingRequest(CallChain chain) {
        synchronized (doingRequests) {
            doingRequests.remove(chain);
        }
    }

    /** Cancels the running request of that id; its result then reaches no callback. */
    public void cancel(int requestId) {
        synchronized (doingRequests) {
            for (CallChain chain : doingRequests) {
                if (chain.getRequestId() == requestId) {
                    chain.cancel();
                }
            }
        }
    }

    public int getDoingRequestSize() {
        synchronized (doingRequests) {
            return doingRequests.size();
        }
    }
}
