/*
 * Lock test thread calling methodLockA.acquireWith(methodLockB), the reverse order of
 * SyncMethodThreadTwo.
 */
package com.obterel.KX.manager.main;

final class SyncMethodThreadOne extends Thread
{
	SyncMethodThreadOne(String name)
	{
		super(name);
	}

	@Override
	public void run()
	{
		DeadlockDetector.methodLockA.acquireWith(DeadlockDetector.methodLockB);
	}
}
