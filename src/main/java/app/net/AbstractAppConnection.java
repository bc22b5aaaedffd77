/*
 * Reads bytes from a Jetty endpoint, assembles them into packets and routes each one either to a
 * waiting request callback or to a command dispatcher, whose reply is sent straight back. Output
 * leaves by two routes: sendPacket writes through a buffered packet writer, while enqueue and
 * enqueueAll hold buffers in a priority queue and a normal queue that handle() drains, priority
 * first. A background upgrade feeds file chunks into the normal queue a few at a time. The lock
 * object guards both queues and the upgrade state, and lifecycle methods raise events through
 * onEvent for subclasses.
 */
package app.net;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.AsyncEndPoint;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.Buffers;
import org.eclipse.jetty.io.BuffersFactory;
import org.eclipse.jetty.io.ByteArrayBuffer;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.io.nio.AsyncConnection;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import client.ClientProxy;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import encoding.StringUtils2;
import protocol.CommandDispatcher;

/**
 * Subclasses supply event handling by overriding onEvent and may override getConnectedDevice; here
 * that returns null, so the upgrade progress callbacks find no device unless a subclass provides
 * one.
 */
public abstract class AbstractAppConnection extends AbstractConnection implements ConnectionEvents, Matcher2,
        AsyncConnection {
    private static final Logger logger = Log.getLogger(AbstractAppConnection.class);

    /**
     * Above zero, every traced packet in either direction is logged with a full data dump instead
     * of the merged per-command counting; it is static, so it applies to all connections at once.
     */
    public static int sDebugPrintLevel = 0;

    private final int bufferSize = 4096;

    /**
     * Two packets of the same merged-logging command at most this many milliseconds apart count as
     * one burst; a longer gap or another command ends the burst and logs its count.
     */
    private static final long MULTI_PACKET_WINDOW_MS = 500L;

    // 记录最后发送的 cmd 和 数量（用于多包发送时）
    private int lastCmd = -1;
    /**
     * Outbound burst counter; together with lastCmd and lastPacketTime it is updated in sendPacket
     * without any synchronization.
     */
    private int packageCount = 0;
    private long lastPacketTime = -1;

    // 记录最后接收的 cmd 和 数量（用于多包接收时）
    private int lastReceivedCmd = -1;
    /**
     * Receive-side counterpart of packageCount, updated only in processInbound.
     */
    private int receivedCount = 0;
    private long lastReceivedTime = -1;

    /**
     * Remote addresses for which this connection counts as trusted; trusted connections skip
     * several debug and warning logs (close, input shutdown, idle time, parse errors).
     */
    private List<String> trustedAddresses = ServerMain.createStringList();
    private String remoteAddr;
    private Boolean trusted = false;
    /**
     * Once set, sendPacket drops all output and the next handle() call shuts the connection down.
     */
    private Boolean closed = false;
    /**
     * Only consulted by handle(), and only while the platform is not yet ready.
     */
    private Boolean blocked = false;

    // Buffer allocator: a direct 4KB buffer, an indirect 4KB buffer and an indirect 8KB buffer.
    private final Buffers buffers = BuffersFactory.newBuffers(Buffers.Type.DIRECT, bufferSize,
            Buffers.Type.INDIRECT, bufferSize, Buffers.Type.INDIRECT, 2 * bufferSize);

    /**
     * Accumulates bytes read by handle() and assembles them into packets; its buffer is taken at
     * the start of every handle() call and returned in its finally block.
     */
    private final PacketParser parser = new PacketParser(buffers, new PacketAssembler(this));
    /**
     * Used by sendPacket; handle() pushes its pending output with flush on each loop pass
     * and releases its buffer at the end of every call.
     */
    private final BufferedPacketWriter sender;
    /**
     * Handles inbound requests and any response that no pending request claims.
     */
    private final CommandDispatcher dispatcher = new CommandDispatcher("TCP");

    /**
     * Reports when the network comes back after silence and, through checkIdle, when the
     * connection is lost or should be closed.
     */
    private final IdleConnectionChecker idleTimer;

    /**
     * Bound only when the local port is the SDK SSL port; for such a connection a null session
     * makes handle() shut it down.
     */
    private ClientProxy deviceSession = null;
    /**
     * Requests awaiting a reply, in registration order; every access synchronizes on the list
     * itself.
     */
    private final LinkedList<ExpiringTask> pendingCallbacks = new LinkedList<>();

    /**
     * Linear scan of UNTRACE_COMMANDS; a listed command skips the per-packet debug logs and burst
     * tracking in both directions, yet is still traced, counted and delivered normally.
     */
    public static boolean isTraceIgnored(int cmd) {
        for (int i = 0; i < UNTRACE_COMMANDS.length; i++)
            if (UNTRACE_COMMANDS[i] == cmd) return true;

        return false;
    }

    /**
     * Guards priorityQueue, normalQueue and the upgrade fields; the queues are concurrent, but the
     * size tests, top-ups and head flushes that combine several steps need this lock.
     */
    private final Object lock = new Object();
    /**
     * Drained completely before any normalQueue entry is written, one head item per flushQueue
     * call.
     */
    private final ConcurrentLinkedQueue<CallbackTask<Buffer>> priorityQueue = new ConcurrentLinkedQueue<>();
    /**
     * Holds ordinary queued output as well as upgrade chunks; clearUpgrade empties all of it.
     */
    private final ConcurrentLinkedQueue<CallbackTask<Buffer>> normalQueue = new ConcurrentLinkedQueue<>();
    private long lastSentTime = -1;
    private long lastSentMark = -1;
    /**
     * Non-empty while an upgrade is running; it is reset to empty when the last chunk is read or
     * the upgrade is cleared.
     */
    private volatile String upgradeFilePath = "";
    /**
     * -1 when no upgrade is loaded; set from the file size on a reset read.
     */
    private long upgradeFileLength = -1;
    /**
     * File offset of the next chunk to read, advanced by each chunk's payload size; -1 when no
     * upgrade is loaded.
     */
    private long upgradeOffset = -1;
    /**
     * Last percentage passed to the device, so startUpgradeStep runs only when the percentage
     * changes; -1 makes the next chunk report.
     */
    private long upgradeProgress = -1;
    /**
     * Counts bytes written by flushQueue and updateRate; its formatted form appears in the upgrade
     * completion log lines.
     */
    private volatile ThroughputTracker throughputStats = new ThroughputTracker(5, 10);

    /**
     * Command codes whose traffic is kept out of the per-packet debug log.
     */
    public static final int[] UNTRACE_COMMANDS = { 536, 537, 552, 553, 288, 346, 348, 1032, 584, 564, 834, 824,
            825 };

    /**
     * Receive-side merged-logging table; nothing in this class adds entries, so every traced
     * inbound packet takes the single-packet log branch.
     */
    private static final HashMap<Integer, Integer> receiveLogCmds = new HashMap<>();
    /**
     * Commands whose outbound packets are logged once per burst instead of once per packet; only
     * the keys are consulted, the values are never read.
     */
    private static final HashMap<Integer, Integer> sendLogCmds = new HashMap<>();

    // 后续新加入的cmd 如果也要多包合并输出，需要加到该表，否则会正常日志输出（默认做法）。
    static {
        // Adding a command here switches its outbound logging to burst counting; the zero values
        // carry no meaning.
        sendLogCmds.put(823, 0x00);
        sendLogCmds.put(791, 0x00);
        sendLogCmds.put(777, 0x00);
        sendLogCmds.put(793, 0x00);
        sendLogCmds.put(785, 0x00);
        sendLogCmds.put(789, 0x00);
        sendLogCmds.put(775, 0x00);
        sendLogCmds.put(795, 0x00);
        sendLogCmds.put(797, 0x00);
        sendLogCmds.put(370, 0x00);
        sendLogCmds.put(372, 0x00);
        sendLogCmds.put(1053, 0x00);
        sendLogCmds.put(832, 0x00);
        sendLogCmds.put(368, 0x00);
        sendLogCmds.put(342, 0x00);
        sendLogCmds.put(1032, 0x00);
        sendLogCmds.put(564, 0x00);
        sendLogCmds.put(1296, 0x00);
        sendLogCmds.put(1294, 0x00);
        sendLogCmds.put(1298, 0x00);
        sendLogCmds.put(825, 0x00);
    }

    // Create a new connection that wraps over an end point.
    protected AbstractAppConnection(EndPoint endp) {
        super(endp);

        // 设置远程地址，用于后续验证远端访问的合法性 和 日志打印。
        remoteAddr = endp.getRemoteAddr();
        // Trust is decided once, from the remote address at construction time, and later address
        // changes are not rechecked.
        trusted = trustedAddresses.contains(remoteAddr) ? true : false;

        // Both helpers need this connection or its endpoint, so they are created here rather than
        // at their declarations.
        idleTimer = new IdleConnectionChecker(this);
        sender = new BufferedPacketWriter(buffers, endp);

        // 设备会话与通道建立联系。
        if (isFromSdk()) {
            // A null session means the client proxy registry refused this SDK connection, so the
            // socket is closed at once and the object stays unusable.
            deviceSession = ServerMain.getClientProxyRegistry().createProxy(this); // 建立 映射关系
            if (deviceSession == null) {
                // Marking the rejected socket trusted silences the close and input-shutdown logs
                // it would otherwise produce.
                trusted = true;
                closed = true; // 不允许通道再发送数据 。
                // Close errors are only printed; construction still completes, and closed stays
                // set so nothing is sent.
                try {
                    if (this._endp.isOpen()) {
                        this._endp.close();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                // The early return also skips the established log below, so only accepted
                // connections are logged.
                setConnectedDevice(null);
                return;
            }
        }

        logger.debug("===> New connection from {}:{} established on port {}", endp.getRemoteAddr(),
                endp.getRemotePort(), endp.getLocalPort());
    }

    /**
     * 添加一个回调 PendingRequest(ExpiringTask)。
     * PendingRequest将添加到等待列表中，以匹配后续数据包。
     * 
     * @param request
     */
    public void addCallback(ExpiringTask request) {
        // Appended at the tail, so dispatchResponse tries older requests first.
        synchronized (pendingCallbacks) {
            pendingCallbacks.add(request);
        }
    }

    public void removeCallback(ExpiringTask request) {
        // The monitor is reentrant, which lets dispatchResponse call this while it already holds
        // the list.
        synchronized (pendingCallbacks) {
            pendingCallbacks.remove(request);
        }
    }

    /**
     * Same as sendWithCallbackAndData with no extra payload.
     */
    @Override
    public void sendWithCallback(ExpiringTask request, Packet packet) throws IOException {
        sendWithCallbackAndData(request, packet, null, 0, 0);
    }

    public void sendWithCallbackAndData(ExpiringTask callback, Packet packet, byte[] data, int offset, int len)
            throws IOException {
        // Registered before the packet goes out, so a reply arriving on another thread can already
        // find it; if sending fails, the request stays in the list.
        addCallback(callback);

        sendPacket(packet, data, offset, len);
    }

    /**
     * 发送原数据内容(完全由调用方组装好的)。
     * 
     * @param buffer
     * @param offset
     * @param len
     * @throws IOException
     */
    public void sendRaw(byte[] buffer, int offset, int len) throws IOException {
        // A null packet skips logging and tracing, and the writer receives only the caller's
        // bytes.
        sendPacket(null, buffer, offset, len);
    }

    @Override
    public void send(Packet packet) throws IOException {
        sendPacket(packet, null, 0, 0);
    }

    /**
     * Sends a packet, extra bytes, or both through the buffered writer, after logging and tracing
     * the packet; returns silently without sending when the connection is marked closed or either
     * direction of the endpoint is shut down.
     */
    public void sendPacket(Packet packet, byte[] data, int offset, int len) throws IOException {
        if (closed || _endp.isInputShutdown() || _endp.isOutputShutdown()) {
            logger.debug("TCP Endpoint is closed, cannot send packet: cmd=0x{} ip={}:{}", packet == null ? null
                    : Integer.toHexString(packet.getCmd()), this._endp.getRemoteAddr(), this._endp.getRemotePort());
            return;
        }

        try {
            if (null != packet) {
                int cmdId = packet.getCmd();
                // Untraced commands neither log nor update lastCmd, so they never interrupt a
                // running burst count.
                if (!isTraceIgnored(cmdId)) {
                    if (sDebugPrintLevel > 0) {
                        logger.debug("Sending TCP packet: cmd=0x{}  length={} ip={}:{} data={}", Integer
                                .toHexString(packet.getCmd()), packet.getLength(), _endp.getRemoteAddr(), _endp
                                        .getRemotePort(), this.dumpData(packet));
                    }
                    else if (!sendLogCmds.containsKey(cmdId)) {
                        // 正常输出
                        logger.debug("Sending Single TCP packet@{}: [lastcmd=0x{}, package Number={}],  New cmd=0x{} length={} ip={}:{}", _endp
                                .getLocalPort(), Integer.toHexString(lastCmd), this.packageCount, Integer
                                        .toHexString(packet.getCmd()), packet.getLength(), _endp
                                                .getRemoteAddr(), _endp.getRemotePort());
                        // Non-merged commands restart the count at 1, so the next log line names
                        // this packet as the previous command with count 1.
                        this.packageCount = 1;
                    }
                    else {
                        long currentTime = System.currentTimeMillis();
                        // Example with a merged command sent at 0, 200 and 600 ms: the second
                        // packet raises the count to 2, and the third, 400 ms after the second,
                        // raises it to 3, because the window is measured from the latest packet,
                        // not the first.
                        if (lastCmd == cmdId && lastPacketTime != -1
                                && (currentTime - lastPacketTime) <= MULTI_PACKET_WINDOW_MS) {
                            // 同一cmd的多包
                            this.packageCount++;
                        }
                        else {
                            // 不同cmd,有多的包,则先输出之前记录的
                            logger.debug("Sending Multiple TCP packet@{}: [lastcmd=0x{}, package Number={}],  New cmd=0x{} length={} ip={}:{}", _endp
                                    .getLocalPort(), Integer.toHexString(lastCmd), this.packageCount, Integer
                                            .toHexString(packet.getCmd()), packet.getLength(), _endp
                                                    .getRemoteAddr(), _endp.getRemotePort());
                            // 重新计数
                            this.packageCount = 1;
                        }

                        // Refreshed on every merged packet, so a steady stream remains one burst
                        // however long it lasts.
                        lastPacketTime = currentTime;
                    }

                    lastCmd = cmdId;
                }

                // Tracing failures are swallowed so they never stop the write.
                try {
                    AlarmReporter.getInstance().tracePacket("outbound", _endp.getLocalAddr(), _endp.getLocalPort(), _endp
                            .getRemoteAddr(), _endp.getRemotePort(), packet);
                }
                catch (Exception e) {
                }
            }

            // processInbound schedules a write after sending a reply, and handle() calls
            // flush on each pass to push the writer's pending output.
            sender.writePacket(packet, data, offset, len);
        }
        catch (java.nio.channels.ClosedChannelException e) {
            // A closed channel shuts the whole connection down before the exception reaches the
            // caller.
            logger.debug("java.nio.channels.ClosedChannelException at AbstractAppConnection.send");
            this.shutdown();
            throw e;
        }
        catch (IOException e) {
            // Any other I/O error does the same after printing the stack trace.
            e.printStackTrace();
            this.shutdown();
            throw e;
        }
    }

    /**
     * Same test sendPacket uses to refuse output.
     */
    public boolean isEndpointClosed() {
        return closed || _endp.isInputShutdown() || _endp.isOutputShutdown();
    }

    /**
     * 以给定结果通知所有等待中的回调，并清空等待列表。
     * 
     * @param result
     */
    public void fireCallbacks(ResultCode result) {
        // Each waiting request gets the result exactly once, in registration order, and the list
        // is emptied; onReply runs while the list monitor is held. onClose uses this with
        // SOCKET_CLOSED so no caller waits for a reply that cannot come.
        synchronized (pendingCallbacks) {
            int count = pendingCallbacks.size();

            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    pendingCallbacks.get(i).onReply(result);
                }
                pendingCallbacks.clear();
            }
        }
    }

    /**
     * 比对确认 是否是有问有答。
     * 
     * @param packet
     * @return 匹配到等待中的回调时返回 1，否则返回 0
     */
    public int dispatchResponse(Packet packet) {
        // Scans waiting requests in order, removing any that are no longer valid, and takes the
        // first whose matchesNextCmd accepts the packet; the match is removed under the lock, and
        // getPriority is called on it only after the lock is released.
        ExpiringTask callback = null;

        synchronized (pendingCallbacks) {
            if (pendingCallbacks.size() > 0) {
                for (int i = 0; i < pendingCallbacks.size(); i++) {
                    ExpiringTask req = pendingCallbacks.get(i);
                    if (!req.isValid()) {
                        pendingCallbacks.remove(i--);
                        continue;
                    }

                    if (req.matchesNextCmd(packet)) {
                        callback = req;
                        removeCallback(req);
                        break;
                    }
                }
            }
        }

        if (callback != null) {
            callback.getPriority(packet);
            return 1;
        }

        return 0;
    }

    /**
     * Handles a fully assembled inbound packet. When the single-thread consumer is enabled and the
     * connection is not on the HTTPS port, a copy of the packet is queued to {@link PacketDispatcher};
     * otherwise the packet is processed right away.
     */
    @Override
    public int matchesResponse(Packet packet) {
        // The connection counts as SSL when either its local or its remote port equals the
        // server redundancy port (the SSL link between peer managers, accepted or dialed); such
        // connections are always processed inline on the calling thread.
        boolean isSSL = _endp.getLocalPort() == ServerMain.getPortManager().getServerRedundancyPort() || _endp.getRemotePort() == ServerMain
                .getPortManager().getServerRedundancyPort();
        if (PacketDispatcher.SINGLE_THREAD_CONSUMER_ENABLED && !isSSL/* 废弃多线程后不影响SSL协议的连接！ */) {
            Map<String, Object> event = new HashMap<String, Object>();
            // The queued event carries a copy, so its later consumption does not depend on the
            // packet object the caller passed in.
            Packet clonePack = new Packet(packet);
            event.put("packet", clonePack); // Create a clone of packet to maintain the lifecycle
            event.put("cmdId", clonePack.getCmd());
            event.put("endpoint", _endp); // Get a refence to the endpoint
            event.put("connection", this); // Get a refence to the connection
            PacketDispatcher.enqueue(event);
            // Both paths return 0, so the return value carries no match information.
            return 0;
        }

        processInbound(packet);
        return 0;
    }

    /**
     * Logs and traces one inbound packet, then routes it: a response goes to the pending request
     * list first, and a request goes to the dispatcher, whose reply, if any, is sent back on this
     * connection.
     */
    public void processInbound(Packet packet) {
        int cmdId = packet.getCmd();

        if (!isTraceIgnored(cmdId)) {

            if (sDebugPrintLevel > 0) {
                logger.debug("Received TCP packet@{}: cmd=0x{} length={} ip={}:{} data={}", _endp
                        .getLocalPort(), Integer.toHexString(packet.getCmd()), packet.getLength(), _endp
                                .getRemoteAddr(), _endp.getRemotePort(), this.dumpData(packet));
            }
            else {
                if (!receiveLogCmds.containsKey(cmdId)) {
                    // 正常输出
                    logger.debug("Received Single TCP packet@{}: [lastcmd=0x{}, package Number={}], cmd=0x{} length={} ip={}:{}.", _endp
                            .getLocalPort(), Integer.toHexString(lastReceivedCmd), this.receivedCount, Integer
                                    .toHexString(packet.getCmd()), packet.getLength(), _endp
                                            .getRemoteAddr(), _endp.getRemotePort());

                    receivedCount = 1;
                }
                else {
                    // 多包处理
                    long currentTime = System.currentTimeMillis();
                    // Same 500 ms burst rule as the send side.
                    if (lastReceivedCmd == cmdId && lastReceivedTime != -1
                            && (currentTime - lastReceivedTime) <= MULTI_PACKET_WINDOW_MS) {
                        // 同一cmd的多包
                        receivedCount++;
                    }
                    else {
                        logger.debug("Received Multiple TCP packet@{}: [lastcmd=0x{}, package Number={}], cmd=0x{} length={} ip={}:{}.", _endp
                                .getLocalPort(), Integer.toHexString(lastReceivedCmd), this.receivedCount, Integer
                                        .toHexString(packet.getCmd()), packet.getLength(), _endp
                                                .getRemoteAddr(), _endp.getRemotePort());
                        // 重新计数
                        receivedCount = 1;
                    }

                    lastReceivedTime = currentTime;
                }
            }

            lastReceivedCmd = cmdId;
        }
        // Command counting and tracing happen for every packet, untraced commands included.
        AlarmReporter.getInstance().recordCommand(_endp.getLocalAddr(), _endp.getLocalPort(), _endp.getRemoteAddr(), _endp
                .getRemotePort(), cmdId);

        try {
            AlarmReporter.getInstance().tracePacket("inbound", _endp.getLocalAddr(), _endp.getLocalPort(), _endp
                    .getRemoteAddr(), _endp.getRemotePort(), packet);
        }
        catch (Exception e) {
        }

        if (packet.isResponse()) {
            // A response no pending request claims goes to the dispatcher, except command 537,
            // which is dropped when unmatched.
            if (this.dispatchResponse(packet) == 0 /* 匹配不成功 */ && packet.getCmd() != 537) {
                dispatcher.dispatchResponse(packet, this);
            }
        }
        else {
            // A dispatcher reply is sent immediately and a write is scheduled; a send failure is
            // only printed here because sendPacket has already shut the connection down.
            Packet response = dispatcher.dispatch(packet, this);
            if (response != null) {
                try {
                    this.send(response);
                    ((AsyncEndPoint) _endp).scheduleWrite();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int matchesRequest(Packet packet) {
        // Always reports no match.
        return 0;
    }

    /**
     * Reports the first failing state (closed, input shut down, output shut down) on standard
     * error and returns false; handle() calls it only for this report and ignores the result.
     */
    private boolean checkEndpointOpen() {
        boolean result = true;

        if (!_endp.isOpen()) {
            System.err.println("AbstractAppConnection.java: Connection is closed. IP=" + _endp
                    .getRemoteAddr() + ":" + _endp.getRemotePort() + " Localport:" + _endp.getLocalPort() + "\n");
            result = false;
        }
        else if (_endp.isInputShutdown()) {
            System.err.println("AbstractAppConnection.java: Input is shutdown. IP=" + _endp
                    .getRemoteAddr() + ":" + _endp.getRemotePort() + " Localport:" + _endp.getLocalPort() + "\n");
            result = false;
        }
        else if (_endp.isOutputShutdown()) {
            System.err.println("AbstractAppConnection.java: Output is shutdown. IP=" + _endp
                    .getRemoteAddr() + ":" + _endp.getRemotePort() + " Localport:" + _endp.getLocalPort() + "\n");
            result = false;
        }

        return result;
    }

    /**
     * Indicates if we should stop processing (or queueing) incoming packets.
     * 
     * @return true if processing should stop, false otherwise.
     */
    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Sets if the processing of incoming packets should be temporarily blocked, and restarts the idle
     * check.
     * 
     * @param blocked
     *        true if processing and queueing should stop, false to resume it.
     */
    public void setBlocked(boolean blocked) {
        // Restarts the idle check with configureIdle(1000, 0) on every call, whether blocking or
        // unblocking.
        this.blocked = blocked;
        this.configureIdle(1000, 0);
    }

    /**
     * Reads len bytes from startPos as an unsigned big-endian number without moving the buffer's
     * index; e.g. bytes 0x01 0x02 give 0x0102 = 258. With more than 8 bytes the earliest bytes are
     * shifted out of the long.
     */
    public static long readNumber(Buffer buf, int startPos, int len) {
        long result = 0;

        for (int i = 0; i < len; i++) {
            result = result << 8;
            result += ((int) buf.peek(startPos + i)) & 0xFF;
        }

        return result;
    }

    /**
     * 检测到 socket 事件之后 执行的操作 handle 。
     */
    @Override
    public Connection handle() throws IOException {
        // Returns without reading while the platform is still starting and this connection is
        // blocked; pending data stays in the socket until a later call.
        if (!ServerMain.isPlatformReady() && isBlocked()) return this;

        // A connection marked closed, e.g. by closeOldSocket or a refused SDK binding, is shut
        // down on its next event.
        if (this.closed) {
            shutdown();
            return this;
        }

        if (this.isFromSdk() && this.deviceSession == null) {
            // Socket 对应会话已不存在（设备异常掉线、网络不稳定）。
            shutdown();
            return this;
        }

        try {
            boolean progressed = true;
            int readBytes = 0;

            // Get the currently allocated idle buffer from the parser.
            Buffer buffer = parser.getBuffer();

            // 将 buffer 中的数据 读取出来拼装 packet ， 如果缓冲区没有更多数据的话
            // 早调用 handle() 的线程 直接退出 await。
            while (progressed) {
                progressed = false;
                // After input shutdown the read counts as EOF, which shuts the connection down.
                readBytes = _endp.isInputShutdown() ? -1 : _endp.fill(buffer);

                if (readBytes > 0) {
                    AlarmReporter.getInstance().recordStatus(_endp.getLocalAddr(), _endp.getLocalPort(), _endp
                            .getRemoteAddr(), _endp.getRemotePort(), readBytes + "B");
                    // The first bytes after a silent period raise a BACK event.
                    if (idleTimer.isNetBack()) {
                        onEvent(ConnectionEvent.BACK, this);
                    }

                    // 解析缓冲区累积的字节拼接完整功能包。
                    if (parser.parseAvailable()) {
                    }

                    ((AsyncEndPoint) _endp).scheduleWrite();

                    // Parsed the input and repeat.
                    progressed = true;
                }
                else if (readBytes < 0) {
                    // Gracefully shutdown connection upon getting EOF error.
                    shutdown();
                    return this;
                }

                // Stops before any writing once the connection has been closed during parsing.
                if (closed || !_endp.isOpen()) break;

                // Writer output keeps the loop going only while reads return data. Endpoint progress
                // always does: a TLS flush also reads, and input that it unwrapped gets no select event.
                if (sender.flush() > 0) {
                    progressed = true;
                }
                _endp.flush();

                if (_endp instanceof AsyncEndPoint && ((AsyncEndPoint) _endp).hasProgressed()) {
                    progressed = true;
                }
                else if (readBytes == 0) break;
            }

            // 最大限度的将 outQueue 适量持续发送数据。
            try {
                // priorityQueue 级别更高，其中的数据被处理完
                // 然后normalQueue再进行数据处理（即使normalQueue是升级消息）
                int forwardBytes = flushQueues();

                // 本次没有接受到数据，也没有数据被写出时：
                // 如果当前有升级文件且普通队列不足5条，则读取升级消息补足到5条
                if (readBytes <= 0 && forwardBytes == 0) {
                    // Only when this call neither read nor wrote anything is the normal queue
                    // topped up to five upgrade chunks, so quiet periods still move the upgrade
                    // forward.
                    synchronized (lock) {
                        if (StringUtils.isNotEmpty(upgradeFilePath) && normalQueue.size() < 5) {
                            List<CallbackTask<Buffer>> chunks = readUpgradeChunks(false, 5 - normalQueue.size());
                            if (chunks != null && !chunks.isEmpty()) {
                                enqueueAll(chunks, false);
                            }
                        }
                    }
                }

                return this;
            }
            catch (Exception exception) {
                // 忽略异常，以免影响正常的通信
            }

            // Failures while draining the queues are ignored, and the call still returns this
            // connection.
            return this;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // An SSLException is logged as a non-SSL client, EOF is rethrown without closing, and
            // any other I/O error closes the endpoint if it is still open; all of them reach the
            // caller.
            if (ex instanceof SSLException) {
                logger.info("Non-SSL connection detected. from:" + remoteAddr);
            }
            else if (!(ex instanceof EofException)) {
                if (!trusted) {
                    logger.warn("IO error when parsing input packet. {} from {}", ex.toString(), remoteAddr);
                }

                if (_endp.isOpen()) disconnect();
            }
            throw ex;
        }
        finally {
            // Runs on every exit, so the parser and writer never hold buffers between events.
            parser.returnBuffers();
            sender.releaseBuffer();
            checkEndpointOpen();
        }
    }

    /**
     * Called when the connection is closed.
     */
    @Override
    public void onClose() {
        // Upgrade state and queued normal output are discarded before waiting requests are failed
        // with SOCKET_CLOSED.
        clearUpgrade();

        if (!trusted)
            logger.debug("~~~~~~~~ onClose: Local closed (remote={}:{}) on port:{}.", _endp.getRemoteAddr(), _endp
                    .getRemotePort(), _endp.getLocalPort());

        this.fireCallbacks(ResultCode.SOCKET_CLOSED);
        onEvent(ConnectionEvent.DISCONNECT, this);
    }

    /**
     * 当接收到 FIN 后，需要关闭 InputSteam 。
     */
    @Override
    public void onInputShutdown() {
        // Input shutdown is handled as a full disconnect: DISCONNECT is raised and the endpoint
        // closed.
        if (!trusted) System.err.println("~~~~~~~~onInputShutdown");
        this.disconnect();
    }

    @Override
    public boolean isSuspended() {
        // Always false, so this connection never reports itself as suspended.
        return false;
    }

    @Override
    public boolean isIdle() {
        // Always false, so this connection never reports itself as idle.
        return false;
    }

    public void configureIdle(int idleTime, int count) {
        idleTimer.startIdleCheck(idleTime, count);
    }

    public void setMaxIdleTime(int idleTime) {
        if (!trusted) {
            try {
                logger.debug(" {}:{} @ {} Max idle time is set to {}", getRemoteAddr(), _endp.getRemotePort(), _endp
                        .getLocalPort(), idleTime);
            }
            catch (Exception ex) {
                logger.debug(" Max idle time is set to {}", idleTime);
            }
        }

        // Zero disables idle checking on the endpoint instead of setting a zero timeout, and the
        // cast requires an AsyncEndPoint.
        if (idleTime == 0) {
            ((AsyncEndPoint) _endp).setCheckForIdle(false);
        }
        else {
            try {
                _endp.setMaxIdleTime(idleTime);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected void onEvent(ConnectionEvent event, AbstractAppConnection conn) {
    }

    /**
     * Runs the idle check and raises a LOST event when it reports one.
     * 
     * @param nowTime
     * @return true if the connection is marked closed or the idle check reports it should be closed.
     */
    public boolean checkIdle(long nowTime) {
        // A connection already marked closed always reports that it should be closed.
        if (closed) return true;

        int status = idleTimer.checkIdle(nowTime);

        // Bit 0 of the checker's status means the connection was lost, bit 1 that it should be
        // closed; both can be set, e.g. status 3 raises LOST and returns true.
        if ((status & 1) != 0) {
            onEvent(ConnectionEvent.LOST, this);
        }

        return (status & 2) != 0;
    }

    @Override
    public void onIdleExpired(long nowTime) {
        // The expiry is recorded and passed on to the parent's onIdleExpired only when checkIdle
        // says so; otherwise it is ignored.
        if (checkIdle(nowTime)) {
            AlarmReporter.getInstance().recordStatus(_endp.getLocalAddr(), _endp.getLocalPort(), _endp.getRemoteAddr(), _endp
                    .getRemotePort(), "TIME");
            try {
                AlarmReporter.getInstance().traceMessage("outbound", _endp.getLocalAddr(), _endp.getLocalPort(), _endp
                        .getRemoteAddr(), _endp.getRemotePort(), "to close on idle");
            }
            catch (Exception e) {
            }

            super.onIdleExpired(nowTime);
        }
    }

    /**
     * Raises a NEWSOCKET event and marks the connection as closed.
     */
    public void closeOldSocket() {
        try {
            logger.debug("Close old socket {}:{} @ {}", getRemoteAddr(), _endp.getRemotePort(), _endp.getLocalPort());
        }
        catch (Exception ex) {
            logger.debug("Close old socket");
        }

        // The socket is not closed here; setting closed makes its next handle() call shut it down
        // and makes sendPacket drop further output.
        onEvent(ConnectionEvent.NEWSOCKET, this);
        this.closed = true;
    }

    @Override
    public void shutdown() {
        // Calling this again finds the endpoint closed, so closeEndpoint does nothing further, but
        // upgrade state and the device link are cleared each time.
        clearUpgrade();

        try {
            logger.debug("Call shutdown socket {}:{} @ {}", getRemoteAddr(), _endp.getRemotePort(), _endp
                    .getLocalPort());
        }
        catch (Exception ex) {
            logger.debug("Call shutdown socket");
        }
        closeEndpoint();

        setConnectedDevice(null);
    }

    public void disconnect() {
        // Unlike shutdown, this leaves the upgrade state and the device link untouched.
        onEvent(ConnectionEvent.DISCONNECT, this);
        closeEndpoint();
    }

    public boolean closeEndpoint() {
        // Returns false when the endpoint is already closed, so repeated calls record and log the
        // close only once.
        if (!_endp.isOpen()) return false;

        AlarmReporter.getInstance().recordStatus(_endp.getLocalAddr(), _endp.getLocalPort(), _endp.getRemoteAddr(), _endp
                .getRemotePort(), "CLOZ");
        try {
            AlarmReporter.getInstance().traceMessage("outbound", _endp.getLocalAddr(), _endp.getLocalPort(), _endp
                    .getRemoteAddr(), _endp.getRemotePort(), "to close");
        }
        catch (Exception e) {
        }

        try {
            logger
                    .debug("Closing endpoint...(remote={}:{}) on port {}.", _endp.getRemoteAddr(), _endp
                            .getRemotePort(), _endp.getLocalPort());
            // closed is set before the close so sendPacket refuses output while it runs.
            this.closed = true;
            _endp.close();
        }
        catch (IOException e) {
            logger.ignore(e);

            // A failed close is retried once, and both errors are ignored.
            try {
                _endp.close();
            }
            catch (IOException e1) {
                logger.ignore(e1);
            }
        }

        // After this, closed is false again, so isEndpointClosed and sendPacket rely on the
        // endpoint's own shutdown state.
        this.closed = false;
        logger.debug("Endpoint was closed(remote={}:{}) on port {}.", _endp.getRemoteAddr(), _endp
                .getRemotePort(), _endp.getLocalPort());
        return true;
    }

    /**
     * Returns the remote address as string.
     * 
     * @return A remote address in string.
     */
    @Override
    public String getRemoteAddr() {
        return _endp.getRemoteAddr();
    }

    public int getRemotePort() {
        return _endp.getRemotePort();
    }

    @Override
    public String getLocalAddr() {
        return _endp.getLocalAddr();
    }

    @Override
    public ConnectedDevice getConnectedDevice() {
        // Always null here; the upgrade progress callbacks act only when an override returns a
        // DeviceBase2.
        return null;
    }

    public int getLocalPort() {
        return _endp.getLocalPort();
    }

    public boolean isFromSdk() {
        // An SDK connection is recognized only by arriving on the configured SDK SSL port.
        return this.getLocalPort() == ServerMain.getWebConfig().getSdkSSLPort();
    }

    public int getMaxIdleTime() {
        return _endp.getMaxIdleTime();
    }

    public void markClosed() {
        // Same effect as closeOldSocket without raising an event.
        this.closed = true;
    }

    // =================================================================================
    // For Debug
    // =================================================================================
    private String dumpData(Packet packet) {
        // Dump of the packet body, used only when sDebugPrintLevel is above zero.
        byte data[] = packet.getData();

        return StringUtils2.dump(data);
    }

    /**
     * 优先级区分队列，有新优先报文加入时，优先将优先队列中的报文发送。
     * 
     * @param task
     *        待处理的数据包。
     * @param isPriority
     *        是否优先。
     * @return 数据包的大小
     */
    public int enqueue(CallbackTask<Buffer> task, Boolean isPriority) {
        // The size is read before queuing, so the return value does not depend on how much gets
        // written straight away.
        int dataSize = task.data.length();

        synchronized (lock) {
            int itemsInQueue = priorityQueue.size() + normalQueue.size();
            // 分优先级报文。
            if (isPriority) {
                priorityQueue.add(task);

                // If both queues were empty before this add, the new task is written at once as
                // far as the endpoint accepts; otherwise it waits for flushQueues in handle().
                if (itemsInQueue == 0) {
                    flushQueue(priorityQueue);
                }
            }
            else {
                normalQueue.add(task);

                if (itemsInQueue == 0) {
                    flushQueue(normalQueue);
                }
            }
        }

        return dataSize;
    }

    /**
     * 优先级区分队列，有新优先报文加入时，优先将优先队列中的报文发送。
     * 
     * @param tasks
     * @param isPriority
     * @return 数据包的大小
     */
    public int enqueueAll(List<CallbackTask<Buffer>> tasks, Boolean isPriority) {
        // Sizes of all tasks are summed; e.g. five full upgrade chunks starting at offset 0 give
        // 1050 + 4 × 1046 = 5234.
        int totalSize = 0;

        synchronized (lock) {
            int itemsInQueue = priorityQueue.size() + normalQueue.size();

            for (CallbackTask<Buffer> task : tasks) {
                totalSize += task.data.length();
            }

            // 分优先级报文。
            if (isPriority) {
                priorityQueue.addAll(tasks);

                // As in enqueue, the head task is written now only when both queues were empty
                // beforehand.
                if (itemsInQueue == 0) {
                    flushQueue(priorityQueue);
                }
            }
            else {
                normalQueue.addAll(tasks);

                if (itemsInQueue == 0) {
                    flushQueue(normalQueue);
                }
            }
        }

        return totalSize;
    }

    // ===========================================================================
    // ======================== Background Device Upgrade ========================
    // ===========================================================================

    /**
     * 上传待升级文件。
     * 
     * @param path
     *        待升级文件的存放地址和文件名。
     * @return 返回读取文件是否成功。
     */
    public Boolean setUpgradeFile(String path) {
        // Starts an upgrade by reading the first five chunks from the start of the file and
        // queuing them on the normal queue; false means the file could not be read or yielded no
        // chunk.
        synchronized (lock) {
            upgradeFilePath = path;

            List<CallbackTask<Buffer>> chunks = readUpgradeChunks(true, 5);
            if (chunks != null && !chunks.isEmpty()) {
                enqueueAll(chunks, false);
                return true;
            }
            else return false;
        }
    }

    /**
     * 读取组好用于升级的 chunks。
     * 
     * @param isReset
     *        是否要重新读取文件。
     * @param quantity
     *        要加载等待的消息包数量。
     * @return 读取到的 chunks，读取失败时返回 null
     */
    public List<CallbackTask<Buffer>> readUpgradeChunks(Boolean isReset, int quantity) {
        // Each chunk is one packet: 4 preamble bytes, 10 zero bytes, a 2-byte length (total size
        // minus 16), the 2-byte command, a 2-byte chunk index, a 2-byte payload size, then up to
        // 1024 file bytes. The first chunk also carries the 4-byte file length before its data and
        // counts it in the payload size. Multi-byte fields are big-endian.
        List<CallbackTask<Buffer>> chunks = new ArrayList<>();

        // A reset forgets the previous position; the length and offset are set again once the file
        // opens.
        if (isReset) {
            upgradeFileLength = -1;
            upgradeOffset = -1;
        }

        // With no upgrade path the result is an empty list, not null; null means opening or
        // reading the file failed.
        if (StringUtils.isNotEmpty(upgradeFilePath)) {
            try (RandomAccessFile file = new RandomAccessFile(upgradeFilePath, "r");) {
                if (isReset) {
                    upgradeOffset = 0;
                    upgradeFileLength = (int) file.length();
                }

                // The file is reopened on every call and positioned at the saved offset, so
                // consecutive calls continue where the last one stopped.
                file.seek(upgradeOffset);

                for (int i = 0; i < quantity; i++) {
                    // Example for a 2500-byte file: chunk 0 carries bytes 0–1023 plus the length
                    // field (payload size 1028, total 1050), chunk 1 carries bytes 1024–2047
                    // (total 1046), and chunk 2 carries the last 452 bytes (total 474) and is
                    // flagged as last.
                    long chunkSize = (upgradeFileLength - upgradeOffset);
                    if (chunkSize > 1024) chunkSize = 1024;

                    long remaining = 22;
                    long packSize = chunkSize;

                    if (upgradeOffset == 0) {
                        remaining += 4;
                        packSize += 4;
                    }

                    byte[] chunkData = new byte[(int) remaining + (int) chunkSize];
                    Arrays.fill(chunkData, (byte) 0);
                    int start = 0;
                    chunkData[start++] = Packet.PREAMABLE[0];
                    chunkData[start++] = Packet.PREAMABLE[1];
                    chunkData[start++] = Packet.PREAMABLE[2];
                    chunkData[start++] = Packet.PREAMABLE[3];

                    start += 10; // Move 10 bytes
                    // The length field counts everything after the first 16 bytes; a full middle
                    // chunk gives 1046 − 16 = 1030, written as 0x04 0x06.
                    chunkData[start++] = (byte) ((chunkData.length - 16) >> 8 & 0xFF);
                    chunkData[start++] = (byte) ((chunkData.length - 16) & 0xFF);
                    long cmdKX = 0x234;
                    chunkData[start++] = (byte) (cmdKX >> 8 & 0xFF);
                    chunkData[start++] = (byte) (cmdKX & 0xFF);
                    // Chunks are numbered by their start offset in 1024-byte units, which matches
                    // their order because every chunk but the last is exactly 1024 bytes.
                    long chunkIndex = upgradeOffset / 1024;
                    chunkData[start++] = (byte) (chunkIndex >> 8 & 0xFF);
                    chunkData[start++] = (byte) (chunkIndex & 0xFF);
                    chunkData[start++] = (byte) (packSize >> 8 & 0xFF);
                    chunkData[start++] = (byte) (packSize & 0xFF);

                    /* Write the firmware file size into the first chunk. */
                    if (upgradeOffset == 0) {
                        chunkData[start++] = (byte) ((upgradeFileLength >> 24) & 0xFF);
                        chunkData[start++] = (byte) ((upgradeFileLength >> 16) & 0xFF);
                        chunkData[start++] = (byte) ((upgradeFileLength >> 8) & 0xFF);
                        chunkData[start++] = (byte) (upgradeFileLength & 0xFF);
                    }

                    upgradeOffset += chunkSize;

                    if (upgradeOffset >= upgradeFileLength) {
                        // Byte 18 is the high byte of the chunk index, so its top bit marks the
                        // final chunk.
                        chunkData[18] |= 0x80;// 最后一块
                    }

                    // File bytes land right after the 22- or 26-byte header.
                    file.read(chunkData, (int) remaining, (int) chunkSize);
                    ByteArrayBuffer buffer = new ByteArrayBuffer(chunkData);

                    // Callback arguments: the command, 1 for the final chunk, the chunk index, the
                    // offset after this chunk and the file length.
                    final int theOffset = upgradeOffset >= upgradeFileLength ? 0x01 : 0x00;
                    chunks.add(new CallbackTask<Buffer>(buffer, (dataObject, callbackArg) -> {
                        Object[] arrayCallbackArg = (Object[]) callbackArg;
                        int end = (int) arrayCallbackArg[1];
                        ConnectedDevice device = getConnectedDevice();
                        if (device instanceof DeviceBase2) {
                            // Progress is the percentage of the file sent once this chunk has been
                            // written; e.g. after chunk 0 of a 2500-byte file, 100 × 1024 / 2500 =
                            // 40.
                            int progress = 100 * (int) arrayCallbackArg[3] / (int) arrayCallbackArg[4];
                            if (upgradeProgress != progress) {
                                ((DeviceBase2) device).startUpgradeStep((int) arrayCallbackArg[3], (int) arrayCallbackArg[4]);
                            }
                            // The final chunk reports completion with the full length and then
                            // clears the upgrade, which also empties the normal queue.
                            if (end > 0) {
                                logger.debug("Last upgrade packet sent to {}, {}", ((DeviceBase2) device)
                                        .getNetConnection().getRemoteAddr(), throughputStats.format(false));
                                ((DeviceBase2) device).updateUpgradeProgress(2,
                                        (int) arrayCallbackArg[4], (int) arrayCallbackArg[4], 0);
                            }

                            upgradeProgress = progress;

                            if (end > 0) clearUpgrade();
                        }
                    }, new Object[] { (int) cmdKX, theOffset, (int) chunkIndex, (int) upgradeOffset, (int) upgradeFileLength }));

                    // Reaching the end clears the path so handle() and flushQueues stop reading,
                    // and the loop ends even if fewer than quantity chunks were built.
                    if (upgradeOffset >= upgradeFileLength) {
                        upgradeFilePath = StringUtils.EMPTY;
                        upgradeFileLength = -1;
                        upgradeOffset = -1;
                        break;
                    }
                }
            }
            catch (Exception ex) {
                // Any read error makes the whole call return null, including chunks already built
                // in it.
                return null;
            }
        }

        return chunks;
    }

    /**
     * 按照队列顺序逐一发送每条信息。
     */
    private int flushQueues() {
        // Writes queue heads while the endpoint stays writable, always trying priorityQueue first,
        // and returns the total bytes written. When the priority queue gives nothing and the
        // normal queue is empty during an upgrade, five new chunks are read in first. The loop
        // ends as soon as one pass writes nothing.
        int sentBytes = 0;

        /* --------------------------------------------------------------------------------------- */
        /* Use synchronized phrase to execute below statements one time on a single thread. */
        /* --------------------------------------------------------------------------------------- */
        while (((AsyncEndPoint) _endp).isWritable()) {
            int amount;

            synchronized (lock) {
                // 优先级队列的优先级更高
                amount = flushQueue(priorityQueue);
                if (amount == 0) {
                    // 普通队列为空时，继续往发送队列中添加要升级的数据包。
                    if (StringUtils.isNotEmpty(upgradeFilePath) && normalQueue.isEmpty()) {
                        List<CallbackTask<Buffer>> chunks = readUpgradeChunks(false, 5 - normalQueue.size());
                        if (chunks != null && !chunks.isEmpty()) {
                            enqueueAll(chunks, false);
                        }
                    }

                    amount = flushQueue(normalQueue);
                }
                if (amount == 0) break;
            }

            sentBytes += amount;
        }

        return sentBytes;
    }

    /**
     * 按照队列顺序，写出队列的头部buffer。完全发送后，移除该 buffer 并执行其回调。
     * 
     * @param queue
     *        待发送的队列（优先队列或普通队列）。
     * @return 本次写出的字节数
     */
    private int flushQueue(ConcurrentLinkedQueue<CallbackTask<Buffer>> queue) {
        // Writes as much of the head buffer as the endpoint accepts; a partly written buffer stays
        // at the head and continues on the next call. Only once it is empty is it removed and its
        // callback run exactly once, after which callback and data references are cleared.
        // Exceptions are swallowed, and the bytes written, possibly zero, are added to the
        // throughput stats.
        int bytesSent = 0;
        try {
            if (((AsyncEndPoint) _endp).isWritable() && !queue.isEmpty()) {
                CallbackTask<Buffer> callback = queue.peek();

                Buffer buffer = callback.data;
                buffer.getIndex();

                if (buffer != null) {
                    int sendBytes = buffer.length();
                    int writeBytes = _endp.flush(buffer);

                    if (writeBytes > 0) {
                        bytesSent += writeBytes;
                        ((AsyncEndPoint) _endp).scheduleWrite();
                    }

                    if (callback.callbackArg != null) {
                        ConnectedDevice device = getConnectedDevice();
                        Object[] packet = (Object[]) callback.callbackArg;
                        String line = ", cmd=0x" + Integer.toHexString((int) packet[0]);
                        if (device instanceof DeviceBase2) {
                            line += ", ID=" + ((DeviceBase2) device).getId();
                        }
                    }
                    // A fully written buffer reaches length 0; sendBytes is zeroed so the callback
                    // step below runs only in that case.
                    if (buffer.length() <= 0) {
                        callback = queue.poll();
                        sendBytes = 0;
                    }
                    if (sendBytes == 0 && callback != null) {
                        if (callback.callback != null) {
                            callback.callback.accept(callback.data, callback.callbackArg);
                            callback.callbackArg = null;
                            callback.callback = null;
                        }
                        callback.data = null;
                        callback = null;
                    }
                    buffer = null;
                }
            }
        }
        catch (Exception e) {
        }

        // 记录一次发送
        throughputStats.add(bytesSent);

        return bytesSent;
    }

    /**
     * Clear the current upgrade task.
     */
    private void clearUpgrade() {
        // Empties the whole normal queue, ordinary tasks included, without running their
        // callbacks, and resets every upgrade field so no further chunks are read.
        synchronized (lock) {
            while (!normalQueue.isEmpty()) {
                CallbackTask<Buffer> callback = normalQueue.poll();
                callback = null;
            }

            upgradeFilePath = StringUtils.EMPTY;
            upgradeFileLength = -1;
            upgradeOffset = -1;
            upgradeProgress = -1;
            normalQueue.clear();
        }
    }

    /**
     * Update the throughput stats of the latest upgrading.
     * 
     * @param sentLength
     * @param isCompleted
     */
    public void updateRate(int sentLength, boolean isCompleted) {
        // Adds bytes sent outside flushQueue to the same stats; when isCompleted is true, the
        // accumulated stats are logged.
        throughputStats.add(sentLength);
        if (isCompleted) logger.debug("Upgrade done for {}, {}", _endp.getRemoteAddr(), throughputStats
                .format(false));
    }

    // ===========================================================================
    // ======================== Background Device Upgrade ========================
    // ===========================================================================

}
