/*
 * Lets a thread block until a matching reply packet arrives or the timeout passes. Replies are
 * delivered through getPriority, which stores an accepted packet and signals under the same lock
 * that getResponse waits on. Because of this, a reply that arrives before waiting begins is still
 * seen.
 */
package app.net;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.jetty.util.log.Log;

import com.obterel.KX.manager.main.ResultCode;

public class SyncResponseWaiter extends ExpiringTask {
	private volatile Packet response;
	private boolean aborted = false;

	final Lock lock = new ReentrantLock();
	final Condition responseReady = lock.newCondition();

	/**
	 * 等待
	 * 
	 * @param request
	 */
	public SyncResponseWaiter(Packet request, int timeout) {
		super(request,timeout);
		this.response = null;
		this.aborted = false;
	}
	public SyncResponseWaiter(Packet request) {
		super(request);
		this.response = null;
	}
	public void setResponse(Packet resp) {
		// Stores the response without signaling, so a thread already waiting stays blocked until a
		// signal or the timeout.
		this.response = resp;
	}
	
	@Override
	public void onReply(ResultCode e) {
		// Builds a reply from the request and the result code and routes it through the normal
		// accept path. It then marks the wait aborted so getResponse returns at once.
		Packet p = new Packet(this.request, e.getValue());
		getPriority(p);
		this.aborted = true;
	}
	public boolean isAborted(){
		return this.aborted;
	}

	public Packet getResponse() throws InterruptedException {
		if(aborted){
			return this.response;
		}
		lock.lock();
		try {
			long nanos = TimeUnit.MILLISECONDS.toNanos(this.timeoutMillis);
			while (this.response == null) 
			{
				// On timeout with no response the task is invalidated and null is returned.
				nanos = responseReady.awaitNanos(nanos);
				boolean isTimeout = this.response == null && nanos <= 0;
				if (isTimeout) 
				{
					this.invalidate();
					Log.debug("!!!!!!!!!!!!!!!!!!!!!!");
					break;
				}
			} 
			return this.response;
		} finally {
			lock.unlock();
		}
	}
	@Override
	public final int getPriority(Packet rsp) {
		lock.lock();
		try {
			if (accepts(rsp)) {
				this.response = rsp;
				responseReady.signal();
			}
		} finally {
			lock.unlock();
		}
		return 0;
	}
		
}
