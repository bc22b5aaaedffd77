/*
 * Holds a byte bitmask of enabled streams plus two video-mode flags, and offers static helpers
 * that render, parse and group such masks. Bit i of a mask matches stream index i, from KM at 0 to
 * VIDEO2 at 5, and both the string and merge helpers rely on this. Instance setters OR or clear
 * one bit and narrow the result back to a byte.
 */
package com.obterel.KX.manager.devices;

public class Streams
{
	public static final int KM = 0;
	public static final int VIDEO = 1;
	public static final int AUDIO = 2;
	public static final int USB = 3;
	public static final int SERIAL = 4;
	public static final int VIDEO2 = 5;
	public static final int STREAM_NUMBER = 6;

	public static final int KM_BIT = 0x01;
	public static final int VIDEO_BIT = 0x02;
	public static final int AUDIO_BIT = 0x04;
	public static final int USB_BIT = 0x08;
	public static final int SERIAL_BIT = 0x10;
	public static final int VIDEO2_BIT = 0x20;
	
	public static final int SINGLEVIDEO_BIT = 0x40;
	/**
	 * CROSSVIDEO_BIT is the byte's sign bit, so a mask with it set reads back negative from
	 * getStreams.
	 */
	public static final int CROSSVIDEO_BIT = 0x80;
	
	/**
	 * This is 0x32 and ALL_STREAMS is 0x3E; KM is left out of both.
	 */
	public static final int DEFAULT_ENABLED_STREAMS = VIDEO_BIT | SERIAL_BIT | VIDEO2_BIT;
	public static final int ALL_STREAMS = VIDEO_BIT | AUDIO_BIT | USB_BIT | SERIAL_BIT | VIDEO2_BIT;
	public static final int STREAMS_VAUS = VIDEO_BIT | AUDIO_BIT | USB_BIT | SERIAL_BIT;

	/**
	 * getStreamsStr only reads indexes 1 to 4, so 'K' and 'W' are never emitted.
	 */
	private final static char[] _streamTags = { 'K', 'V', 'A', 'U', 'S', 'W' };
	
	public final static String[] _FULL_NAMES = { "KM", "VIDEO", "AUDIO", "USB", "SERIAL", "VIDEO2" };
	public final static String _ALL_STREAM_NAME = "ALL";
	private byte _streams = 0;

	public Streams() { }
	public Streams(byte streams) { _streams = streams; }

	/**
	 * Emits tags for the VIDEO, AUDIO, USB and SERIAL bits only; with sep null they are run
	 * together, otherwise joined by sep. Example: 0x16 with "," gives "V,A,S", and with null gives
	 * "VAS".
	 */
	public static String getStreamsStr(byte streams, String sep)
	{
		String ret = "";
		for(int i = Streams.VIDEO; i < Streams.STREAM_NUMBER-1; i++)
		{
			if((streams & (1 << i)) != 0)
			{
				if (sep == null)
				{
					ret = ret + _streamTags[i];
				}
				else if (ret.equals(""))
				{
					ret = ret + _streamTags[i];
				}
				else
				{
					ret = ret + sep + _streamTags[i];
				}
			}
		}
		return ret;
	}
	
	public String getStreamsStr()
	{
		return getStreamsStr(_streams, null);
	}

	@Override
	public boolean equals(Object other)
	{
		return this._streams == ((Streams) other)._streams;
	}

	
	public byte getStreams()
	{
		return _streams;
	}
	
	public boolean isVideoEnFlag()
	{
		return (_streams & VIDEO_BIT) != 0;
	}
	public void setVideoEnFlag(boolean videoEnFlag)
	{
		if(videoEnFlag)
			_streams = (byte)(_streams | VIDEO_BIT);
		else
			_streams = (byte)(_streams & ~VIDEO_BIT);
	}
	
	/**
	 * With decoderHasVideo2 the VIDEO and VIDEO2 bits always change together; otherwise only VIDEO
	 * changes.
	 */
	public void setVideoEnFlag(boolean videoEnFlag, boolean decoderHasVideo2)
	{
		if(decoderHasVideo2)
		{
			if(videoEnFlag)
				_streams = (byte)(_streams | (VIDEO_BIT | VIDEO2_BIT));
			else
				_streams = (byte)(_streams & ~(VIDEO_BIT | VIDEO2_BIT));
		}
		else
		{
			this.setVideoEnFlag(videoEnFlag);
		}
	}
	
	public void setVideo2EnFlag(boolean videoEnFlag)
	{
		if(videoEnFlag)
			_streams = (byte)(_streams | VIDEO2_BIT);
		else
			_streams = (byte)(_streams & ~VIDEO2_BIT);
	}
	
	public void setSingleVideoFlag(boolean singleVideo)
	{
		if(singleVideo)
			_streams = (byte)(_streams | SINGLEVIDEO_BIT);
		else
			_streams = (byte)(_streams & ~SINGLEVIDEO_BIT);
	}

	public void setCrossVideoFlag(boolean crossVideo)
	{
		if(crossVideo)
			_streams = (byte)(_streams | CROSSVIDEO_BIT);
		else
			_streams = (byte)(_streams & ~CROSSVIDEO_BIT);
	}
	
	public boolean isAudioEnFlag()
	{
		return (_streams & AUDIO_BIT) != 0;
	}
	public void setAudioEnFlag(boolean audioEnFlag)
	{
		if(audioEnFlag)
			_streams = (byte)(_streams | AUDIO_BIT);
		else
			_streams = (byte)(_streams & ~AUDIO_BIT);
	}
	
	public boolean isUSBEnFlag()
	{
		return (_streams & USB_BIT) != 0;
	}
	public void setUSBEnFlag(boolean usbEnFlag)
	{
		if (usbEnFlag)
			_streams = (byte)(_streams | USB_BIT);
		else
			_streams = (byte)(_streams & ~USB_BIT);
	}
	
	public boolean isRSEnFlag()
	{
		return (_streams & SERIAL_BIT) != 0;
	}
	public void setRSEnFlag(boolean rsEnFlag)
	{
		if (rsEnFlag)
			_streams = (byte)(_streams | SERIAL_BIT);
		else
			_streams = (byte)(_streams & ~SERIAL_BIT);
	}

	/**
	 * Groups enabled streams by transmitter. Slot i starts as stream i's own bit, then takes in
	 * the bits of every later enabled stream whose txIds entry equals txIds[i], and zeroes those
	 * slots. Example: streams 0x0A with txIds[1] and txIds[3] both "a" gives slot 1 = 0x0A and
	 * slot 3 = 0. txIds is read at indexes 0 to 5.
	 */
	public static byte[] mergeTXStreams(DeviceTarget bts, byte streams)
	{
		byte[] tmpStreams = new byte[Streams.STREAM_NUMBER];
		String[] txIds = bts.getTxIds();
		int streamBit;

		for (int i = 0; i < Streams.STREAM_NUMBER; i++)
		{
			streamBit = 0x01 << i;
			if ((streams & streamBit) != 0)
			{
				tmpStreams[i] = (byte)streamBit;
			}
		}

		for (int i = 0; i < Streams.STREAM_NUMBER; i++)
		{
			// A slot is skipped only when it has neither its own bit nor a tx id, so a slot with
			// an id but no bit can still collect later streams that share that id.
			if ((tmpStreams[i] == 0) && (txIds[i] == null))
			{
				continue;
			}

			for (int j = i + 1; j < Streams.STREAM_NUMBER; j++)
			{
				if (tmpStreams[j] == 0 || txIds[j] == null)
				{
					continue;
				}

				if (txIds[j].equals(txIds[i]))
				{
					tmpStreams[i] |= tmpStreams[j];
					tmpStreams[j] = 0;
				}
			}
		}

		return tmpStreams;
	}
	
	/**
	 * Matches names case-insensitively and ignores unknown ones; "ALL" anywhere returns
	 * ALL_STREAMS at once, and null or empty input gives 0. Example: {"video","usb"} gives 0x0A.
	 */
	public static byte fromFullNames(String[] names)
	{
		byte bs = 0, mask;
		
		if (names != null && names.length > 0)
		{
			for (int i = 0; i < names.length; i++)
			{
				String name = names[i];
				
				if (name.equalsIgnoreCase(_ALL_STREAM_NAME))
				{
					return Streams.ALL_STREAMS;
				}
				
				for (int j = 0; j < _FULL_NAMES.length; j++)
				{
					if (name.equalsIgnoreCase(_FULL_NAMES[j]))
					{
						mask = (byte)(1 << j);
						bs |= mask;
						break;
					}
				}
			}
		}
		
		return bs;
	}

	/**
	 * True when none of VIDEO, AUDIO, USB or SERIAL is set; KM, VIDEO2 and the mode flags are
	 * ignored, so 0x20 counts as blank.
	 */
	public static boolean isBlank(byte conStreams)
	{
		int mask = Streams.VIDEO_BIT | Streams.AUDIO_BIT | Streams.USB_BIT | Streams.SERIAL_BIT;
		if ((conStreams & mask) != 0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
}
