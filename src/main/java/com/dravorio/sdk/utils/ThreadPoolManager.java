package com.dravorio.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {

    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Runs its tasks one after another, in the order they were given.
     */
    public static final ExecutorService SINGLE_EXECUTOR = Executors.newSingleThreadExecutor();
}
