/*
 * Watches the VM and CN entries (types 1 and 3) of the VmManager table while started: every 10 s,
 * or at once after setChanged, it tries a TCP connection to each entry's address and port and
 * hands the results to VmManager.updatePowerStatus as status 1 (answers) or 0. The model name is
 * passed on unchanged, since the check does not learn it.
 */
package app.vm;

import com.obterel.KX.manager.main.ServerMain;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

public class BaseConnection implements Runnable
{
	private static final BaseConnection instance = new BaseConnection();
	private static final long INTERVAL_MS = 10000L;
	private static final int CONNECT_TIMEOUT_MS = 2000;

	private Thread thread;
	private boolean changed;

	public static BaseConnection getInstance()
	{
		return instance;
	}

	public synchronized void start()
	{
		if (thread != null)
			return;
		thread = new Thread(this, "VMCN Status");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop()
	{
		if (thread != null)
			thread.interrupt();
		thread = null;
	}

	public synchronized void setChanged(boolean changed)
	{
		this.changed = changed;
		notifyAll();
	}

	@Override
	public void run()
	{
		try
		{
			while (isCurrent())
			{
				checkEntries();
				synchronized (this)
				{
					if (!changed)
						wait(INTERVAL_MS);
					changed = false;
				}
			}
		}
		catch (InterruptedException e)
		{
			// stop ends the loop
		}
	}

	private synchronized boolean isCurrent()
	{
		return thread == Thread.currentThread();
	}

	private void checkEntries()
	{
		VmManager manager = ServerMain.getVmManager();
		HashMap<String, HashMap<String, Object>> statusMap = new HashMap<String, HashMap<String, Object>>();
		for (DeviceConfig vm : manager.getVmTable().values())
		{
			if (vm.getType() != 1 && vm.getType() != 3)
				continue;
			HashMap<String, Object> status = new HashMap<String, Object>();
			status.put("status", answers(vm.getIp(), vm.getPort()) ? 1 : 0);
			status.put("modelname", vm.getModelName() == null ? "" : vm.getModelName());
			statusMap.put(vm.getId(), status);
		}
		if (!statusMap.isEmpty())
			manager.updatePowerStatus(statusMap);
	}

	private static boolean answers(String ip, int port)
	{
		if (ip == null || ip.isEmpty() || port <= 0)
			return false;
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
