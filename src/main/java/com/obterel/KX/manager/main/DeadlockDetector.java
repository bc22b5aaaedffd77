/*
 * Daemon monitor that asks the JVM ThreadMXBean for deadlocked threads every 10 seconds, or sooner
 * after triggerCheck. For each such thread it prints to stderr the state, the lock it awaits, held
 * monitors and synchronizers, and the stack. A report is printed only when the set of deadlocked
 * thread ids differs from the previous check, so a lasting deadlock is reported once. When
 * enabled, a one-time lock test starts four test threads about 30 seconds after start.
 */
package com.obterel.KX.manager.main;


import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DeadlockDetector implements Runnable
{
	private static final long CHECK_INTERVAL_MS = 10000L;
	/**
	 * Static fields are set by the constructor, so triggerCheck only works after a detector has
	 * been constructed.
	 */
	private static boolean lockTestEnabled;

	private static Semaphore checkSignal;
	private static ThreadMXBean threadBean;

	public DeadlockDetector(boolean lockTestEnabled)
	{
		DeadlockDetector.lockTestEnabled = lockTestEnabled;
		// Starts with zero permits, so each wait lasts the full interval unless triggerCheck
		// releases a permit.
		checkSignal = new Semaphore(0);
		threadBean = ManagementFactory.getThreadMXBean();
	}

	@Override
	public void run()
	{
		long initialDelay = 30000L;
		String lastDeadlocked = "";
		while (true)
		{
			try
			{
				// The result is ignored; a release only shortens the wait. Several releases
				// accumulate permits, so the next checks run back-to-back.
				checkSignal.tryAcquire(CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
				// Used as a set, so threads reported by both queries appear once.
				Map<Long, Object> deadlockThreadMap = new HashMap<Long, Object>();
				// Waiting for monitors or ownable synchronizers
				long[] tids = threadBean.findDeadlockedThreads();
				if (tids != null)
				{
					for (long tid : tids) deadlockThreadMap.put(tid, 0);
				}

				// Waiting for a monitor lock
				tids = threadBean.findMonitorDeadlockedThreads();
				if (tids != null)
				{
					for (long tid : tids) deadlockThreadMap.put(tid, 0);
				}

				if ( ! deadlockThreadMap.isEmpty() )
				{
					String currDeadlocked = deadlockThreadMap.keySet().toString();
					if ( ! lastDeadlocked.equalsIgnoreCase(currDeadlocked) )
					{
						tids = new long[deadlockThreadMap.size()];
						int index = 0;
						for (Long tid : deadlockThreadMap.keySet())
						{
							tids[index++] = tid;
						}
						// Both true flags request locked monitors and synchronizers; without them
						// the held-lock lists printed below would be empty.
						ThreadInfo[] threadInfoList = threadBean.getThreadInfo(tids, true, true);
						for (ThreadInfo threadInfo : threadInfoList)
						{
							MonitorInfo[] monitors = threadInfo.getLockedMonitors();
							LockInfo[] synchronizers = threadInfo.getLockedSynchronizers();

							System.err.printf("Thread name: %s, state: %s%n",
									threadInfo.getThreadName(), threadInfo.getThreadState());

							System.err.printf("\t* Waiting to lock: %s, owner: %s%n",
									threadInfo.getLockName(), threadInfo.getLockOwnerName());

							if (monitors.length > 0)
							{
								System.err.println("\t* Held monitors:");
								for (MonitorInfo monitorInfo : monitors)
								{
									System.err.println("\t\t" + monitorInfo);
								}
							}
							if (synchronizers.length > 0)
							{
								System.err.println("\t* Held locks:");
								for (LockInfo synchronizer : synchronizers)
								{
									System.err.println("\t\t" + synchronizer);
								}
							}
							System.err.println("\t* Stack trace:");
							for (StackTraceElement stackTrace : threadInfo.getStackTrace())
							{
								System.err.println("\t\t" + stackTrace);
							}

						}
					}
				}
				// Updated even when no deadlock is found, so a deadlock that clears and later
				// recurs with the same threads is reported again.
				lastDeadlocked = deadlockThreadMap.keySet().toString();

				// Deadlock self-test only runs once after starting for 30 seconds.
				if (initialDelay > 0)
				{
					// Starting at 30000 and dropping by 10000 per pass, the value reaches 0 on the
					// third pass. The lock test therefore starts once, about 30 seconds in, or
					// sooner if triggerCheck shortens the waits.
					initialDelay -= CHECK_INTERVAL_MS;
					if (initialDelay <= 0)
					{
						try
						{
							if (lockTestEnabled)
								startLockTest();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}

			}
			catch (InterruptedException e)
			{
				// Interruption ends the loop. Any other exception is swallowed, so the detector
				// keeps checking.
				break;
			}
			catch (Exception e)
			{
			}
		}
	}

	// ============================================================================
	// Self-Test
	// ============================================================================

	static final Object lockA = new Object();
	static final Object lockB = new Object();
	static final MethodLockB methodLockA = new MethodLockB();
	static final MethodLockB methodLockB = new MethodLockB();

	public static void startLockTest()
	{
		// Dead-lock test
		Thread thread1 = new LockTestThreadOne("lock test thread #1");
		Thread thread2 = new LockTestThreadTwo("lock test thread #2");

		thread1.start();
		thread2.start();

		// Dead-lock test
		Thread thread3 = new SyncMethodThreadOne("Sync Method Thread #1");
		Thread thread4 = new SyncMethodThreadTwo("Sync Method Thread #2");

		thread3.start();
		thread4.start();
	}

	public static void triggerCheck()
	{
		checkSignal.release();
	}

	public static void startDetector(boolean lockTestEnabled)
	{
		Thread detectorThread = new Thread(new DeadlockDetector(lockTestEnabled), "Deadlock Detector");
		// Daemon, so the endless loop does not keep the JVM alive.
		detectorThread.setDaemon(true);
		detectorThread.start();
	}

}
