/*
 * Guards the working directory against a second server instance: open() takes an exclusive lock
 * on instance.lock, close() gives it up so a restarted process can take it.
 */
package com.obterel.KX.manager.main;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class InstanceListener {
	private static final String LOCK_FILE = "instance.lock";
	private static RandomAccessFile file;
	private static FileLock lock;

	/**
	 * Returns false when another process holds the lock.
	 */
	public static synchronized boolean open() throws IOException {
		if (lock != null)
			return true;
		file = new RandomAccessFile(LOCK_FILE, "rw");
		try {
			lock = file.getChannel().tryLock();
		} catch (OverlappingFileLockException e) {
			lock = null;
		}
		if (lock == null) {
			file.close();
			file = null;
			return false;
		}
		return true;
	}

	public static synchronized void close() {
		try {
			if (lock != null)
				lock.release();
			if (file != null)
				file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		lock = null;
		file = null;
	}
}
