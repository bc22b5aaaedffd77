/*
 * Serializes packets and raw bytes into a pooled Jetty buffer and pushes them to an endpoint. The
 * buffer is taken from the pool on the first write and returned by releaseBuffer only once it is
 * empty. writeBytes copies in chunks, flushing when it can while space remains and draining fully
 * when the buffer fills, so a caller blocks only when output backs up. Every public write
 * synchronizes on the writer, so concurrent packets never interleave.
 */
package app.net;

import java.io.IOException;

import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.Buffers;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.EofException;

/**
 * flow control + buffering
 *
 */
public class BufferedPacketWriter {
	private final Buffers buffers;
	private final EndPoint endPoint;
	private boolean outputShutdown;
	private Buffer buffer;


	public BufferedPacketWriter(Buffers buffers, EndPoint endPoint){
		this.buffers = buffers;
		this.endPoint = endPoint;
	}

	public Buffer getBuffer(){
		return buffer;
	}

	/**
	 * Writes what the endpoint accepts now and returns that count. A closed endpoint throws
	 * EofException instead of returning 0.
	 */
	public synchronized int flush() throws IOException {
		if (endPoint.isOpen()){
			int flushed=0;
			if (buffer!=null && buffer.hasContent()){
				flushed = endPoint.flush(buffer);
			}

			if (buffer!=null && outputShutdown && buffer.length() == 0){
				endPoint.shutdownOutput();
			}

			return flushed;
		}
		throw new EofException();
	}

	public synchronized int flushAll() throws IOException{
		int flushed = 0;

        if (buffer==null){
            return 0;
        }
		// Block for write or write timeout
		flushed+=flush();
		if (!endPoint.isBlocking()){
			long now = System.currentTimeMillis();
			// Waits at most the endpoint's max idle time in total. If that passes with data still
			// buffered, an IOException is thrown.
			long max_timeout = now + endPoint.getMaxIdleTime();

			while (buffer.length() > 0){
				if (endPoint.blockWritable(max_timeout - now)){
					flushed+=flush();
				} else {
					now = System.currentTimeMillis();
					if (now < max_timeout){
						continue;
					}

					throw new IOException("Write timeout: " + endPoint.getRemoteAddr());
				}
			}
		}

		// Moves any unread bytes to the start of the buffer so the free space is contiguous.
		buffer.compact();
		return flushed;
	}
	
	public synchronized boolean isBufferEmpty(){
		return buffer == null || buffer.length() == 0;
	}

    public synchronized void releaseBuffer() {
        if (buffer != null && buffer.length() == 0) {
            buffers.returnBuffer(buffer);
            buffer = null;
        }
    }
	
	public void write(byte[] data, int offset, int length) throws IOException {
		writePacket(null, data, offset, length);
	}
	public void write(Packet p) throws IOException {
		writePacket(p, null, 0, 0);
	}
	public synchronized void writePacket(Packet packet, byte[] data, int offset, int length) throws IOException {
		if (buffer==null){
			buffer=buffers.getBuffer();
		}
		
		if(packet!=null){
			// With fewer than 16 bytes free it flushes first, and drains completely if the whole
			// packet still would not fit.
			if(buffer.space() < 16){
				flush();
				if(buffer.space() < packet.totalLength())
					flushAll();
			}
			packet.writeHeader(buffer);
			
			byte [] pData = packet.getData();

			writeBytes(pData, 0, packet.getLength());
		}
		if(data!=null){
			writeBytes(data, offset, length);
		}
	}	
	public synchronized void writePackets(Packet[] packets, byte[] data, int offset, int length) throws IOException {
		if (buffer==null){
			buffer=buffers.getBuffer();
		}
		
		if(packets!=null){
			for(Packet p: packets){
				if(p == null){
					continue;
				}
				if(buffer.space() < 16){
					flush();
					if(buffer.space() < p.totalLength())
						flushAll();
				}
				p.writeHeader(buffer);
				
				byte [] pData = p.getData();

				writeBytes(pData, 0, p.getLength());
			}
		}
		if(data!=null){
			writeBytes(data, offset, length);
		}
	}		
	private void writeBytes(byte [] data, int offset, int length) throws IOException {
		int l = length;
		int dataIdx = offset;
		while(l > 0){
			// Compacting on each pass reclaims space freed by earlier flushes. For example, with
			// 100 bytes and 40 free, it copies 40, the full buffer is drained by flushAll, and the
			// remaining 60 go in on the next pass.
			buffer.compact();
			int spaceLen = l<buffer.space()? l : buffer.space();
			buffer.put(data, dataIdx, spaceLen);
			l-=spaceLen;
			dataIdx += spaceLen;	
			if(buffer.space() > 0){
				flush();
			}else{
				flushAll();
				// After a full drain with nothing left to copy, one extra flush is issued before
				// returning.
				if(l == 0)
					flush();
			}
		}
	}
}
