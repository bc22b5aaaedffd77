package com.obterel.KX.manager.messages.commands;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class FilePacketReceiver {
	
	public static final int FIRST = 0;
	public static final int MIDDLE = 1;
	public static final int LAST = 2;
	

	private long totalLen; 
	private int lastSequence = -1;
	private int eventType = FIRST;
	private String originalPath;
	
	private FileSlot[] fileSlots;
	private int slotCount;
	private int currentSlot = 0;
	
	private FileOutputStream oldFormatStream;
	private boolean oldFormat = false;
	
	public FilePacketReceiver() {
	}
	
	public long getTotalLen() {
		return totalLen;
	}
	
	public FilePacketReceiver(byte[] data, int sequence) {
		this();
		
		try {
			receivePacket(data, sequence);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	private void closeCurrentSlot() {
		fileSlots[currentSlot].closeStream();
	}
	
	private FileSlot getFileToWrite() throws Exception {
		FileSlot slot = fileSlots[currentSlot];
		if (slot.getRemaining() == 0) {
			slot.closeStream();
			currentSlot ++;
			if(currentSlot >= slotCount) {
				throw new Exception("File packet error.");
			}
			slot = fileSlots[currentSlot];
		}
		
		if (slot.getRemaining() == -1) {
			slot.openTempFile();
		}
		
		return slot;
	}
	
	private void writeAll(byte[] data) throws Exception {
		writeSpan(data, 0, data.length);
	}
	
	private void writeSpan(byte[] data, int startPos, int count) throws Exception {
		int remainingBufLength = count;
		int position = startPos;
		while(remainingBufLength > 0) {
			FileSlot slot = getFileToWrite();
			long remainingSlotLength = slot.getRemaining();
			
			long numberToWrite = remainingSlotLength > remainingBufLength ? remainingBufLength : remainingSlotLength;
			slot.writeBytes(data, position, (int)numberToWrite);
			
			position += numberToWrite;
			remainingBufLength -= numberToWrite;
		}
	}

	public void receivePacket(byte[] data, int sequence) throws Exception {
		try{
			int intSequence = ReceiveFileCommand.packetTracker.getPacketIndex(sequence);
			if (lastSequence + 1 != intSequence) {
				throw new Exception("Sequence is out of order " + sequence);
			}
		
			lastSequence = intSequence;
			
			if(ReceiveFileCommand.packetTracker.isFirst(sequence)) {
				if (data.length < 8) {
					throw new Exception("File packet is too short.");
				}
								
				totalLen = ReceiveFileCommand.packetTracker.parseTotalLength(data);
				int totalLenByteCount = ReceiveFileCommand.packetTracker.getTotalLengthByteCount();
								
				String signature = "ATEN~!@#ATEN%^&*";
				int sigLength = signature.length();
				if(data.length >= totalLenByteCount + sigLength + 6 && // the signature marks the file slots format
						signature.equals(new String(data, totalLenByteCount, sigLength, "UTF-8"))) {
					ReceiveFileCommand.LOG.debug("receive file type:  _oldFormat == FALSE");
					//new file slots format					
					int start = totalLenByteCount + sigLength;
					ByteBuffer buffer = ByteBuffer.wrap(data, start, data.length - start);

					eventType = buffer.getShort();
					short filePathListLength = buffer.getShort();
					slotCount = buffer.getShort(); // slot count
					
					int headerLen = sigLength + 6 + 8 * slotCount;
					
					if(filePathListLength < headerLen || data.length < totalLenByteCount + filePathListLength) {
						throw new Exception("File packet is too short.");
					}
					
					fileSlots = new FileSlot[slotCount];
					
					
					String[] originalFileArray = null;
					int originalPathStart = totalLenByteCount + headerLen;
					originalPath = new String(data, originalPathStart,
							filePathListLength - headerLen, "UTF-8");
					
					if (originalPath != null) {
						originalFileArray = originalPath.split(",");
					}

					for(int i=0; i<slotCount; i++)
					{
						String fileName = null;
						if (originalFileArray != null && i<originalFileArray.length){
							fileName = originalFileArray[i];
						}

						FileSlot slot = new FileSlot(buffer.getLong(), fileName); 
						fileSlots[i] = slot;
					}
					
					currentSlot = 0;
					
					int dataStart = totalLenByteCount + filePathListLength;
					int length = data.length - dataStart;
					writeSpan(data, dataStart, length);
					
				} else {	
					oldFormat = true;
					ReceiveFileCommand.LOG.debug("receive file type:  _oldFormat == TRUE???");
					//old file slots format
					slotCount = 1;
					fileSlots = new FileSlot[slotCount];
					
					FileSlot slot = new FileSlot(totalLen, null); 
					fileSlots[0] = slot;
					
					FileOutputStream fos = getFileToWrite().getFos();
					oldFormatStream = fos;
					fos.write(data, 4, data.length-4);					
				}
			} else {
				if(oldFormat)
				{
					oldFormatStream.write(data);
				}
				else {
					writeAll(data);
				}
			}
			
			
			if (ReceiveFileCommand.packetTracker.isLast(sequence)) {
				if(oldFormat){
					oldFormatStream.close();
				}else {
					closeCurrentSlot();
				}
			}
		} catch(Exception ex) {
			if (fileSlots != null && currentSlot < fileSlots.length && fileSlots[currentSlot] != null) {
				closeCurrentSlot();
			}
			throw ex;
		}
	}
	
	public String getFileName() {
		String ret = "";
		if (fileSlots == null || fileSlots.length == 0) {
			return ret;
		}
		for (int i = 0; i < fileSlots.length; i++) {
			if(i > 0) {
				ret += ",";
			}
			if(fileSlots[i]._file != null) {
				ret += fileSlots[i]._file.getAbsolutePath();
			}
		}
		return ret;
	}
	
	public String getOriginalPath() {
		return originalPath;
	}

	public int getEventType() {
		return eventType;
	}
}
