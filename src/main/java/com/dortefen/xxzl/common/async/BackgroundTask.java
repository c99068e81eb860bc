/*
 * Runs subclass work on one process-wide thread pool that every BackgroundTask subclass shares.
 * execute() submits doInBackground() to EXECUTOR and keeps the returned Future. Runtime exceptions
 * go to the worker thread's uncaught-exception handler and are then rethrown into that Future.
 */
package com.dortefen.xxzl.common.async;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundTask<T> {

	private static final int CPU_COUNT = Runtime.getRuntime()
			.availableProcessors();

	/**
	 * For example, 8 processors give 6 core threads, while 2 or 3 processors still give 2.
	 */
	private static final int CORE_POOL_SIZE = Math.max(2, CPU_COUNT - 2);

	/**
	 * With 8 processors this is 17. Threads beyond the core count are created only when the
	 * 128-slot queue is full, and the default policy rejects submissions past that point.
	 */
	private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger counter = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #"
					+ counter.getAndIncrement());
		}
	};

	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(
			128);

	public final static ExecutorService EXECUTOR;

	static {
		ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
				CORE_POOL_SIZE, MAX_POOL_SIZE, 30, TimeUnit.SECONDS, workQueue,
				threadFactory);
		// Even core threads exit after 30 idle seconds, so an idle pool holds no threads.
		threadPoolExecutor.allowCoreThreadTimeOut(true);
		EXECUTOR = threadPoolExecutor;
	}
	
	
	

	protected abstract T doInBackground();

	private Future<T> future;

	public final void execute() {
			future = EXECUTOR.submit(new Callable<T>() {
				@Override
				public T call() {
					try {
						return doInBackground();
					} catch (RuntimeException e) {
						// A Future keeps a thrown exception until get() is called, so the
						// exception is also passed to the thread's handler to surface it right
						// away.
						Thread thread = Thread.currentThread();
						thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
						throw e;
					}
				}
			});
	}

	
}
