/*
 * Lock test thread calling methodLockB.acquireWith(methodLockA), the reverse order of
 * SyncMethodThreadOne.
 */
package com.obterel.KX.manager.main;

final class SyncMethodThreadTwo extends Thread
{
	SyncMethodThreadTwo(String name)
	{
		super(name);
	}

	@Override
	public void run()
	{
		DeadlockDetector.methodLockB.acquireWith(DeadlockDetector.methodLockA);
	}
}
