/*
 * Base for command handlers. It holds an input PacketBuilder that parses request packets into a
 * ProtocolRecord kept in inParam, and an output PacketBuilder that builds replies. Constructors
 * and setPatterns turn pattern strings into builders through createMatcher, which shuts the server
 * down if a pattern is rejected. parse and parseWithInfo store their result in inParam, so
 * getInParam returns the last parse. The static createResponse helpers wrap a result code around
 * the raw packet of a PacketContext.
 */
package protocol;

import app.net.ConnectionEvents;
import app.net.Packet;
import app.net.PacketContext;

import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public abstract class AbstractCommand implements CommandCodes,ProtocolRecord{
	private static final Logger logger = Log.getLogger(AbstractCommand.class);

	/**
	 * A null inputMatcher means the command takes no input: parse then stores null and
	 * buildRequest returns null.
	 */
	public PacketBuilder inputMatcher;
	protected PacketBuilder outputMatcher;
	/**
	 * Shared by all parse calls and getInParam, so one instance holds only the latest parsed
	 * record.
	 */
	protected ProtocolRecord inParam;
	protected Class<?> paramClass;

	AbstractCommand(){
		inputMatcher = null;
		outputMatcher = null;
	}
	
	/**
	 * paramClass is filled only in this constructor; the pattern-string constructors leave it
	 * null.
	 */
	AbstractCommand(PacketBuilder inputMatcher, PacketBuilder outputMatcher){
		this.inputMatcher = inputMatcher;
		this.outputMatcher = outputMatcher;
		if(this.inputMatcher != null)
			paramClass = this.inputMatcher.getParamClass();
	}

	/**
	 * Passes this command itself as the parameter record for the input builder.
	 */
	AbstractCommand(String inPattern, String outPattern){
		this();
		if(inPattern != null)
			inputMatcher = createMatcher(inPattern, this);
		if(outPattern != null)
			outputMatcher = createMatcher(outPattern);
	}

	AbstractCommand(String inPattern, ProtocolRecord paramObject, String outPattern){
		this();
		if(inPattern != null)
			inputMatcher = createMatcher(inPattern, paramObject);
		if(outPattern != null)
			outputMatcher = createMatcher(outPattern);
	}

	AbstractCommand(String inPattern, Class<?> paramClass, String outPattern){
		this();
		if(inPattern != null)
			inputMatcher = createMatcher(inPattern, paramClass);
		if(outPattern != null)
			this.outputMatcher = createMatcher(outPattern);
	}

	public void setPatterns(String inPattern, String outPattern){
		if(inPattern != null && inPattern.length() > 0)
			inputMatcher = createMatcher(inPattern, this);
		if(outPattern != null && outPattern.length() > 0)
			outputMatcher = createMatcher(outPattern);
	}

	/**
	 * Needs a non-null outputMatcher, i.e. an output pattern given at construction or through
	 * setPatterns.
	 */
	protected Packet buildPacket(int Command, Object... Params){
		return outputMatcher.build(Command, Params);
	}

	public Packet buildRequest(int Command, Object... Params){
		if(inputMatcher != null)
			return  inputMatcher.build(Command, Params);
		else
			return null;
	}

	protected PacketBuilder getOutputMatcher(){
		return outputMatcher;
	}

	/**
	 * A rejected pattern is fatal: the stack trace is printed, ServerMain.shutdownNow is called
	 * and null is returned to the caller.
	 */
	public static PacketBuilder createMatcher(String texts, Class<?> Param){
		try {
			return new PacketBuilder(texts, Param);

		} catch (final ErrorCode e) {
			e.printStackTrace();
			ServerMain.shutdownNow();
			return null;
		}
	}

	public static PacketBuilder createMatcher(String texts, ProtocolRecord Param){
		try {
			return new PacketBuilder(texts, Param);

		} catch (final ErrorCode e) {
			e.printStackTrace();
			ServerMain.shutdownNow();
			return null;
		}
	}

	public static PacketBuilder createMatcher(String texts){
		if (texts == null){
			return null;
		}
		try {
			return new PacketBuilder(texts);

		} catch (final ErrorCode e) {
			e.printStackTrace();
			ServerMain.shutdownNow();
			return null;
		}
	}

	public  ProtocolRecord parse(Packet inPacket) throws ErrorCode{
		if(inputMatcher != null)
			setInParam(inputMatcher.parse(inPacket));
		else
			setInParam(null);
		return getInParam();
	}
	
	/**
	 * Hands the link id and remote address to the builder before parsing the packet.
	 */
	public  ProtocolRecord parseWithInfo(Packet inPacket, int linkId, String remoteAddr) throws ErrorCode{
		if(inputMatcher != null) {
			inputMatcher.setPacketInfo(linkId, remoteAddr);
			setInParam(inputMatcher.parse(inPacket));
		}else
			setInParam(null);
		return getInParam();
	}

	/**
	 * Unlike parse, this passes the existing inParam to the builder and keeps it, rather than
	 * storing a newly returned record.
	 */
	public ProtocolRecord parseBytes(final byte[] bytes,final int tail) throws ErrorCode {
		if(inputMatcher != null) {
			inputMatcher.parseBytes(bytes,tail,inParam);
		}
		else
			setInParam(null);
		return getInParam();
	} 
	
	
	public static Packet createResponse(PacketContext dest, ResultCode rc) {
		return new Packet(dest.getRawPacket(), rc.getValue());
	}
	
	public static Packet createResponse(PacketContext dest, int rc) {
		return new Packet(dest.getRawPacket(), rc);
	}

	public static Packet createResponse(PacketContext dest, ResultCode rc, byte[] buffer) {
		return new Packet(dest.getRawPacket(), rc.getValue(), buffer);
	}
	
	public static Packet createResponse(PacketContext dest, int rc,  byte[] buffer) {
		return new Packet(dest.getRawPacket(), rc, buffer);
	}

	public Packet createResponse(PacketContext dest){
		return createResponse(dest, ResultCode.SUCCESS);
	}

	/**
	 * A missing packet counts as FAIL. Otherwise the packet's own result code is returned, and
	 * sender is not consulted.
	 */
	public ResultCode checkResult(Packet packet,
			ConnectionEvents sender) {
		if(packet == null){
			return ResultCode.FAIL;
		}
		return packet.getRC();
	}
	
	public static PacketBuilder createSimpleMatcher(String texts){
		return new PacketBuilder(texts);
	}

	public ProtocolRecord getInParam() {
		return inParam;
	}

	public void setInParam(ProtocolRecord inParam) {
		this.inParam = inParam;
	}
	
	/**
	 * Odd codes are responses and even codes requests: 768 gives false, 769 gives true.
	 */
	public static boolean isResponse(int cmd){
		return (cmd & 1) != 0;
	}
	
}
