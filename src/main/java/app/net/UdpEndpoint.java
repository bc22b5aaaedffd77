/*
 * Adapts one received UDP datagram to the AppConnection interface so protocol handlers can reply
 * as if over a connection. handleReceivedPacket parses the datagram into a Packet and drops it if
 * it came from one of this host's own addresses. It then logs it and either triggers a remote
 * scan, ignores it, or hands it to the shared CommandDispatcher and sends any reply through send.
 * Replies always go back to the sender's address and port via the PacketEvent's sendDatagram.
 */
package app.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.main.ServerMain;
import encoding.StringUtils2;
import protocol.CommandDispatcher;

/**
 * Wraps a received datagram so that replies can be sent back to its sender
 * through send(Packet), similar to a TCP connection.
 */
public class UdpEndpoint implements ConnectionEvents {

    private static final Logger logger = Log.getLogger(UdpEndpoint.class);

    /**
     * When above zero, both send and receive debug lines also include the payload as hex.
     */
    public static int sDebugPrintLevel = 0;

    private PacketEvent receiver;
    /**
     * Static, so a single dispatcher instance serves every endpoint.
     */
    private static CommandDispatcher protocol = new CommandDispatcher("UDP");
    private DatagramPacket packet;
    /**
     * Seeded from the list ServerMain creates; the constructor then adds every local address, so
     * datagrams this host sent to itself are ignored.
     */
    private List<String> ignoredHosts = new ArrayList<>(ServerMain.createStringList());

    public UdpEndpoint(PacketEvent receiver) {
        this.receiver = receiver;
        this.packet = this.receiver.getPacket();
        this.ignoredHosts.addAll(Arrays.asList(ServerMain.getAllLocalAddressStrings()));
    }

    @Override
    public void sendWithCallback(ExpiringTask task, Packet message) {
    }

    /**
     * Sends the message to the address and port the datagram came from.
     */
    @Override
    public void send(Packet message) {
        try {
            int cmd = message.getCmd();
            if(!TraceFilter.isTraceIgnored(cmd)) {
                String target = String.format("%s:%d", packet.getAddress().getHostAddress(), packet.getPort());
                if(sDebugPrintLevel > 0) {
                    logger.debug("Sending utp packet: cmd=0x{}  length={} to={} data={}", Integer.toHexString(cmd), message.getLength(), target, StringUtils2.toHex(message.getData()));
                } else {
                    logger.debug("Sending utp packet: cmd=0x{}  length={} to={}", Integer.toHexString(cmd), message.getLength(), target);
                }
            }

            // Logging is skipped for trace-ignored commands, but the datagram is sent regardless.
            byte[] data = message.toBytes();
            DatagramPacket response = new DatagramPacket(data, data.length, packet.getAddress(), packet.getPort());
            receiver.sendDatagram(response);

        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void close() {
        // Nothing to release for a single datagram
    }

    @Override
    public void setConnectedDevice(ConnectedDevice device) {
    }
    
    @Override
    public String getRemoteAddr() {
        return packet.getAddress().getHostAddress();
    }
    
    @Override
    public String getLocalAddr() {
        return ServerMain.getLocalAddress().getHostAddress();
    }

    public void handleReceivedPacket() {
        // Only the first getLength bytes of the buffer belong to this datagram; the backing array
        // can be larger.
        Packet message = new Packet(packet.getData(), 0, packet.getLength());
        String address = packet.getAddress().getHostAddress();
        int port = packet.getPort();
        int localPort = receiver.getUdpServer().getPort();
        
        // The own-address check runs before logging and dispatch, so self-sent datagrams leave no
        // log line.
        if(ignoredHosts.contains(address)) {
            return;
        }
        
        int cmd = message.getCmd();
        if(!TraceFilter.isTraceIgnored(cmd)) {
            if(sDebugPrintLevel > 0) {
                logger.debug("Received udp packet@{}: cmd=0x{} length={} from {} data={}.", localPort, Integer.toHexString(cmd), message.getLength(), address + ":" + port, StringUtils2.toHex(message.getData()));
            } else {
                logger.debug("Received udp packet@{}: cmd=0x{} length={} from {}.", localPort, Integer.toHexString(cmd), message.getLength(), address + ":" + port);
            }
        }
        
        // Commands 258 and 260 never reach the dispatcher and never produce a reply.
        switch(cmd) {
        case 258: // Sender not known yet: scan the remote host
            if(!ServerMain.getConnectionRegistry().hasConnectionFrom(address)) {
                DeviceManager.scanRemote(address);
            }
            break;
        case 260:
            break;
        default: // Dispatch to the protocol handler and send any reply
            Packet response = protocol.dispatch(message, this);
            if(response != null) {
                send(response);
            }
        }
    }

    @Override
    public ConnectedDevice getConnectedDevice() {
        return null;
    }
}
