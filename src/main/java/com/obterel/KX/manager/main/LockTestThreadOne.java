/*
 * Lock test thread taking lockA and then lockB, the reverse order of LockTestThreadTwo.
 */
package com.obterel.KX.manager.main;

final class LockTestThreadOne extends Thread
{
	LockTestThreadOne(String name)
	{
		super(name);
	}

	@Override
	public void run()
	{
		synchronized (DeadlockDetector.lockA)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				return;
			}
			synchronized (DeadlockDetector.lockB)
			{
				System.err.println(getName() + " acquired both locks");
			}
		}
	}
}
