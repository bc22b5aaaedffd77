/*
 * Lock test object for synchronized methods: acquireWith holds this object's monitor, waits a
 * second and then calls into the other object, so two threads calling it in reverse order
 * deadlock.
 */
package com.obterel.KX.manager.main;

final class MethodLockB
{
	synchronized void acquireWith(MethodLockB other)
	{
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			return;
		}
		other.reached(Thread.currentThread().getName());
	}

	private synchronized void reached(String name)
	{
		System.err.println(name + " acquired both method locks");
	}
}
