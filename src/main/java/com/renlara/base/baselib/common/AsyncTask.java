package com.renlara.base.baselib.common;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * c can be reassigned, and all later work goes to the new executor; tests use this to queue work.
 */
public class AsyncTask {
    /**
     * Runs background work off the main thread.
     */
    public static Executor c = Executors.newCachedThreadPool();
}
