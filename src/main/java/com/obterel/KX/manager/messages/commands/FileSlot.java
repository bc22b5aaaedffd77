package com.obterel.KX.manager.messages.commands;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSlot {
	public FileSlot(long fileSize, String fileName) {
		_fileSize = fileSize;
		_remaining = -1;
		_fileName = fileName;
	}
	
	public File _file;
	public FileOutputStream _fos;
	public long _fileSize;
	public String _fileName;
	public long _remaining;
	
	public long getRemaining() {
		return _remaining;
	}
	
	public void openTempFile() throws IOException {
		_file = File.createTempFile("masterdb", ".tmp", new File(".")); // in the working directory, as onFullDbReceived requires
		_fos = new FileOutputStream(_file);
		_remaining = _fileSize;
	}
	
	public void closeStream() {
		if(_fos != null) {
			try {
				_fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public FileOutputStream getFos() {
		return _fos;
	}

	public void writeBytes(byte[] buf, int offset, int length) throws IOException {
		_fos.write(buf, offset, length);
		_remaining -= length;
	}
}
