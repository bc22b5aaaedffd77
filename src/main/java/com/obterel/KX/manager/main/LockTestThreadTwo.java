/*
 * Lock test thread taking lockB and then lockA, the reverse order of LockTestThreadOne, so the two
 * deadlock for the detector to report.
 */
package com.obterel.KX.manager.main;

final class LockTestThreadTwo extends Thread
{
	LockTestThreadTwo(String name)
	{
		super(name);
	}

	@Override
	public void run()
	{
		synchronized (DeadlockDetector.lockB)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				return;
			}
			synchronized (DeadlockDetector.lockA)
			{
				System.err.println(getName() + " acquired both locks");
			}
		}
	}
}
