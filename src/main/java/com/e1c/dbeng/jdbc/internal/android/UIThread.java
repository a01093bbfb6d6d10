/*
 * Runs native callbacks on a shared pool of Java threads. Each dispatch method wraps a native long
 * in a Runnable that hands it back to one native entry point when run: work items and thread
 * handlers run as soon as a thread is free, timers once after a delay. start must be called before
 * any dispatch, since the executor is null until then.
 */
package com.e1c.dbeng.jdbc.internal.android;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class UIThread
{
	private static ScheduledThreadPoolExecutor sExecutor;

	private static class WorkItem implements Runnable {
		long mData;
		WorkItem(long data) {
			mData = data;
		}
		public void run() {
			workItemCallback(mData);
		}
	}

	private static native void workItemCallback(long data);
	private static native void timerCallback(long data);
	private static native void NativeCallback(long data);
	private static native void PerformOnSystemThread(long data);
	private static native void NativeHourglassSync();

	public static void dispatchWorkItem(long data)
	{
		sExecutor.execute(new WorkItem(data));
	}
	
	private static class TimerHandler implements Runnable {
		long mData;
		TimerHandler(long data) {
			mData = data;
		}
		public void run() {
			timerCallback(mData);
		}
	}

	public static void dispatchTimer(long data, long interval)
	{
		// Runs once after interval milliseconds; it does not repeat.
		sExecutor.schedule(new TimerHandler(data), interval, TimeUnit.MILLISECONDS);
	}

	static class ThreadHandler implements Runnable {
		long mData;
		ThreadHandler(long data) {
			mData = data;
		}
		public void run() {
			NativeCallback(mData);
		}
	}
	public static void runOnJavaThread(long data) {
		sExecutor.execute(new ThreadHandler(data));
	}
	
	private static class UCallHandler implements Runnable
	{
		long mData;
		@Override
		public void run() {
			PerformOnSystemThread(mData);
		}
	}
	private static UCallHandler sUCallHandler = new UCallHandler();

	public static void start()
	{
		if (sExecutor == null) {
			// Fifteen core threads; a second start call keeps the existing executor.
			sExecutor = new ScheduledThreadPoolExecutor(15);
		}
	}

	public static void exit()
	{		
		if(sExecutor != null) {
			try {
				sExecutor.shutdown();
				// Waits up to ten seconds for queued and running tasks; an interrupt ends the wait
				// early, and the executor is dropped either way, so a later start builds a new
				// one.
				sExecutor.awaitTermination(10000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
			sExecutor = null;
		}
	}
}
