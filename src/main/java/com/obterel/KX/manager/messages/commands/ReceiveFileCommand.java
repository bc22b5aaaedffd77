package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;
import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import protocol.FileSequenceCounter;
import protocol.PacketHandler2;
import protocol.SequenceCounter;
import redundancy.Group;

public class ReceiveFileCommand extends PacketHandler2 {
	
	static final Logger LOG = Log.getLogger(ReceiveFileCommand.class);	

	public static final int INCOMMAND_ID = 1032;
	
	static final SequenceCounter packetTracker = 
		new FileSequenceCounter();
	
	public static final String FMT_RECEIVE_FILE = packetTracker.getSerializationFormat();

	public int sequence; 
	public byte[] data;
	
	public ReceiveFileCommand() {
		super(FMT_RECEIVE_FILE);
		setValidationRequired(false);
	}
	
	@Override
	public Packet createResponse(PacketContext context) {
		ConnectedDevice dev = context.getConnectedDevice();
		int intSequenceByte = this.sequence;
		if(dev instanceof Group) {
			Group group = (Group) dev;
			
			synchronized(group) {
				if (packetTracker.isFirst(intSequenceByte)) {
					try {
						FilePacketReceiver fileReceiver = new FilePacketReceiver(data, intSequenceByte);
						group.setReceiveFile(fileReceiver);
						group.notifyEvent(20486, fileReceiver);
						LOG.debug("Begin to receive file {}, total length is {}",
								fileReceiver.getOriginalPath(), fileReceiver.getTotalLen());
					} catch (Exception e) {
						e.printStackTrace();
						return createResponse(context, ResultCode.FAIL);
					}
					
				} else {
					FilePacketReceiver fileReceiver = group.getReceiveFile();
					if (fileReceiver == null) {
						return createResponse(context, ResultCode.FAIL);
					}
					
					try {
						if((intSequenceByte-1)%100 == 0)
							LOG.debug("receive file intSequence = {}", intSequenceByte);
						fileReceiver.receivePacket(data, intSequenceByte);
						group.notifyPacketReceived();
					} catch (Exception e) {
						e.printStackTrace();
						return createResponse(context, ResultCode.FAIL);
					}
				}
				
				if (packetTracker.isLast(intSequenceByte)) {
					LOG.debug("Last packet received: sequence={} length={}", packetTracker.getPacketIndex(intSequenceByte), data.length);
					group.notifyEvent(20487, group.getReceiveFile());
					
					return createResponse(context, ResultCode.SUCCESS);
				}
			}
		}
		
		return null;
	}
}
