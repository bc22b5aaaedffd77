/*
 * The retry of a failed connection attempt, run by ConnectionBean.schedule after the retry delay:
 * feeds retry event 5, which DeviceConnection accepts while it waits for the retry.
 */
package connection;

class MethodLockA implements Runnable {
	final DeviceConnection connection;

	MethodLockA(DeviceConnection connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		connection.dispatchEvent(5);
	}
}
