/*
 * Runs a background thread that receives UDP datagrams on one port and hands each to onPacket,
 * which subclasses override. It can optionally join multicast groups on the interface of every
 * license manager address. The state moves STOPPED, STARTING, STARTED, STOPPING and back to
 * STOPPED, and each change is fired as a "state" property event. start builds the socket and
 * spawns a ReceiverTask. stop only marks STOPPING and closes the socket, which breaks the blocked
 * receive and ends the loop. One DatagramPacket is reused for every receive, so onPacket must copy
 * anything it keeps.
 */
package app.net;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.obterel.KX.manager.main.ServerMain;

/**
 * 创建多播监听器。
 */
public class MulticastUdpReceiver {

    /**
     * Logs under UdpServer's logger name rather than this class's.
     */
    private static final Logger logger = Logger.getLogger(UdpServer.class.getName());
    /**
     * 64 KiB, enough for any UDP datagram; used both for the default packet buffer and the
     * requested socket receive buffer.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final int MULTICAST_TTL = 16; // number of hops before packets drop
    /**
     * Guarded by this object's monitor. lock is the same object, so synchronized(lock) in the
     * receive loop excludes the synchronized methods.
     */
    private ServiceState state = ServiceState.STOPPED;
    public static final String STATE_PROP = "state";
    /**
     * Set by start and cleared by ReceiverTask after the loop ends; start asserts it is null.
     */
    Thread thread;
    PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private int port;
    /**
     * When null, start skips joinGroups and the socket receives only traffic addressed to its
     * port.
     */
    private List<InetAddress> groups = null;
    private final MulticastUdpReceiver lock = this;
    private MulticastSocket socket;
    /**
     * Null until start creates a 64 KiB packet, unless a constructor supplied one.
     */
    private DatagramPacket packet = null;
    public static final String LAST_EXCEPTION_PROP = "lastException";

    public MulticastUdpReceiver(int port) {
        this.port = port;
    }

    public MulticastUdpReceiver(int port, DatagramPacket packet) {
        this.port = port;
        this.packet = packet;
    }

    public MulticastUdpReceiver(InetAddress group, int port) {
        this(port);
        groups = new ArrayList<InetAddress>();
        groups.add(group);
    }

    public MulticastUdpReceiver(InetAddress[] groups, int port) {
        this(port);
        this.groups = new ArrayList<InetAddress>(Arrays.asList(groups));
    }

    public MulticastUdpReceiver(InetAddress group, int port, DatagramPacket packet) {
        this(port, packet);
        groups = new ArrayList<InetAddress>();
        groups.add(group);
    }

    public MulticastUdpReceiver(InetAddress[] groups, int port, DatagramPacket packet) {
        this(port, packet);
        this.groups = new ArrayList<InetAddress>(Arrays.asList(groups));
    }
    
    public static MulticastSocket createMulticastSocket(int port) throws IOException {
        // Created unbound so SO_REUSEADDR can be set before binding, letting other sockets share
        // the port. It is bound to the wildcard address on the given port.
        MulticastSocket socket = new MulticastSocket(null);
        InetSocketAddress socketAddress = new InetSocketAddress(port);
        try {
            socket.setReuseAddress(true);
            socket.bind(socketAddress);
   
            socket.setTimeToLive(MULTICAST_TTL);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        try {
            // Reporting failures are ignored so they never stop socket creation.
            AlarmReporter.getInstance().report("0.0.0.0", "CreateMulticast", "ip_port", socketAddress.toString());
        } catch(Exception ignore) {
            
        }
        return socket;
    }

    public void joinGroups() {
        // Each group is joined on the interface of every licensed address. Each outcome is logged
        // and reported separately, so one failed interface does not stop the others.
        for (InetAddress groupAddress : groups) {
            try {
                InetSocketAddress address = new InetSocketAddress(groupAddress, 9120);
                InetAddress[] addrs = ServerMain.getLicenseManager().getAddresses();
                for (int i = 0; i<addrs.length; i++) {
                    NetworkInterface nwkInterface = NetworkInterface.getByInetAddress(addrs[i]);
                    String result = "Failed";
                    try {
                        socket.joinGroup(address, nwkInterface);
                        result = "Succeeded";
                    } catch (IOException e) {
                        logger.warning("UDPReceiver could not join " + groupAddress.getHostAddress() + " @ " + addrs[i].getHostAddress() + " as a multicast group: " + e.getMessage());
                    }
                    
                    try {
                        AlarmReporter.getInstance().report("0.0.0.0", "JoinGroup", "group_address", groupAddress.getHostAddress(), "ip", addrs[i].getHostAddress(), "result", result);
                    } catch(Exception ignore) {
                    }
                    
                }
                // Logged after the interface loop even if every join failed, and it shows the
                // socket's default interface, not the joined ones.
                logger.info("UDPReceiver joined multicast group " + groupAddress.getHostAddress() + " " + socket.getInterface().getHostAddress() );
            } catch (Exception e) {
                logger.warning("UDPReceiver joined multicast group failed: " + groupAddress.getHostAddress() + " message: " + e.getMessage());
            }
        }
    }

    public void leaveGroups() {
        // Mirrors joinGroups, leaving each group on the interface of every licensed address and
        // reporting each outcome.
        for (InetAddress groupAddress : groups) {
            try {
                InetAddress[] addrs = ServerMain.getLicenseManager().getAddresses();
                for (int i = 0; i<addrs.length; i++) {
                    InetSocketAddress address = new InetSocketAddress(groupAddress, 9120);
                    NetworkInterface nwkInterface = NetworkInterface.getByInetAddress(addrs[i]);
                    
                    String result = "Failed";
                    try {
                        socket.leaveGroup(address, nwkInterface);
                        result = "Succeeded";
                    } catch (IOException e) {
                        logger.warning("UDPReceiver could not leave multicast group:" + groupAddress.getHostAddress() + " @ " + addrs[i].getHostAddress() + " message: " + e.getMessage());
                    }
                    
                    try {
                        AlarmReporter.getInstance().report("0.0.0.0", "LeaveGroup", "group_address", groupAddress.getHostAddress(), "ip", addrs[i].getHostAddress(), "result", result);
                    } catch(Exception ignore) {
                    }
                    
                    
                }
                logger.info("UDPReceiver left multicast group " + groupAddress.getHostAddress());
            } catch (Exception e) {
                logger.warning("UDPReceiver leave multicast group failed:" + groupAddress.getHostAddress() + " message: " + e.getMessage());
            }
        }
    }

    /**
     * Acts only in STOPPED; in any other state the call does nothing. If socket creation or group
     * joining throws, the socket is closed and the method returns with the state still STOPPED;
     * only the printed stack trace shows it.
     */
    public synchronized void start() {
        if (state == ServiceState.STOPPED) {
            assert (thread == null) : thread;
            
            if(packet == null) {
                packet = new DatagramPacket(new byte[BUFFER_SIZE], BUFFER_SIZE);
            }
            
            try {
                socket = createMulticastSocket(getPort());
                logger.info("UDPReceiver established on port " + getPort());
                
                try {
                    // A failure to enlarge the receive buffer is only logged; the socket keeps
                    // whatever size it has.
                    socket.setReceiveBufferSize(BUFFER_SIZE);
                    logger.info("UDPReceiver receive buffer size (bytes): " + socket.getReceiveBufferSize());
                } catch (IOException e) {
                    int wantedSize = packet.getData().length;
                    int actualSize = socket.getReceiveBufferSize();
                    logger.warning(String.format("Could not set receive buffer to %d. It is now at %d. Error: %s",  wantedSize, actualSize, e.getMessage()));
                }
                
                if (groups != null) {
                    joinGroups();
                }
            } catch (Exception e) {
                e.printStackTrace();

                if(socket!=null) {
                    socket.close();
                }
                socket = null;
                return;
            }

            ReceiverTask t = new ReceiverTask(this);
            thread = new Thread(t, getThreadName());
            // STARTING is set here before the thread runs; the thread itself moves the state to
            // STARTED.
            setState(ServiceState.STARTING);
            thread.start();
        }
    }

    public String getThreadName() {
        return getClass().getName();
    }

    /**
     * Acts only in STARTED. Closing the socket makes the thread's blocked receive throw, and the
     * loop then sees STOPPING and ends as a normal close.
     */
    public synchronized void stop() {
        if (isStarted()) {
            setState(ServiceState.STOPPING);
            if(socket!=null)
                socket.close();
        }
    }

    public synchronized ServiceState getState() {
        return state;
    }

    protected synchronized void setState(ServiceState newState) {
        ServiceState oldState = this.state;
        this.state = newState;
        this.firePropertyChangeSafely(STATE_PROP, oldState, newState);
    }

    /**
     * Only when currently STARTED, a ServiceStopListener is registered for state events before
     * stop is called; in other states nothing happens.
     */
    public synchronized void stopWhenStarted() {
        switch (state) {
            case STARTED:
                changeSupport.addPropertyChangeListener(STATE_PROP, new ServiceStopListener(this));
                stop();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the receiver thread. The STOPPING check is repeated before each receive, so a stop
     * request that arrives between datagrams closes the socket without waiting for another
     * datagram. An exception while STOPPING is the normal end; any other exception is logged as
     * unexpected. Either way, finally sets STOPPING and drops the socket, and ReceiverTask then
     * sets STOPPED.
     */
    protected void runReceiveLoop() {
        try {
            setState(ServiceState.STARTED);
            logger.info("UDPReceiver listening @" + getPort() + " ...");
            while (!socket.isClosed()) {
                synchronized (lock) {
                    if (state == ServiceState.STOPPING) {
                        logger.info("Stopping UDPReceiver by request.");
                        socket.close();
                    }
                }
                if (!socket.isClosed()) {
                    // Blocks until a datagram arrives or the socket is closed, filling the shared
                    // packet in place.
                    socket.receive(packet);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("UDPReceiver received datagram: " + packet);
                    }
                    onPacket(packet);
                }
            }
        } catch (Exception e) {
            synchronized (lock) {
                if (state == ServiceState.STOPPING) {
                    socket.close();
                    logger.info("UDPReceiver closed normally.");
                } else {
                    logger.log(Level.WARNING, "UDPReceiver closed unexpectedly: " + e.getMessage(), e);
                }
            }
        } finally {
            setState(ServiceState.STOPPING);
            if(socket!=null)
                socket.close();
            socket = null;
        }
    }

    public synchronized DatagramPacket getPacket() {
        return packet;
    }

    public synchronized void setPacket(DatagramPacket packet) {
        this.packet = packet;
    }

    /**
     * Valid only while a socket exists, that is, from a successful start until the receive loop
     * ends.
     */
    public synchronized int getReceiveBufferSize()
            throws SocketException {
        if (socket == null) {
            throw new SocketException("getReceiveBufferSize() cannot be called when the server is not started.");
        }
        return socket.getReceiveBufferSize();
    }

    public synchronized void setReceiveBufferSize(int size)
            throws SocketException {
        if (socket == null) {
            throw new SocketException("setReceiveBufferSize(..) cannot be called when the server is not started.");
        }
        socket.setReceiveBufferSize(size);
    }

    public synchronized int getPort() {
        return port;
    }

    /**
     * Sends a datagram from the receiving socket, so the peer sees the listening port as the
     * source; fails when the receiver is not started.
     */
    public void send(DatagramPacket datagram) throws IOException {
        MulticastSocket s;
        synchronized (this) {
            s = socket;
        }
        if (s == null) {
            throw new SocketException("UDPReceiver on port " + getPort() + " is not started.");
        }
        s.send(datagram);
    }

    /**
     * Returns a new array, so callers cannot change the group list through it.
     */
    public synchronized InetAddress[] getGroups() {
        return groups == null ? new InetAddress[0] : groups.toArray(new InetAddress[0]);
    }

    /**
     * Always adds the group to the list. It joins the live socket only in STARTED, and then on the
     * socket's default interface rather than per licensed address; otherwise the group is joined
     * at the next start.
     */
    public synchronized void joinGroup(InetAddress group) {
        if (groups == null) {
            groups = new ArrayList<InetAddress>();
        }
        groups.add(group);
        if (isStarted()) {
            try {
                socket.joinGroup(group);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean isStarted() {
        return getState() == ServiceState.STARTED;
    }

    /**
     * Mirrors joinGroup: always removes from the list, and leaves on the live socket only in
     * STARTED.
     */
    public synchronized void leaveGroup(InetAddress group) {
        if (groups != null) {
            groups.remove(group);
        }
        if (isStarted()) {
            try {
                socket.leaveGroup(group);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Called on the receiver thread for each datagram with the shared, reused packet; does nothing
     * in this class.
     */
    protected void onPacket(DatagramPacket packet) {
    }

    /**
     * Listener exceptions are logged instead of propagated, so they cannot abort setState or the
     * receive loop.
     */
    protected synchronized void firePropertyChangeSafely(String propName, Object oldValue, Object newValue) {
        try {
            changeSupport.firePropertyChange(propName, oldValue, newValue);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "A property change listener threw an exception: " + ex.getMessage(), ex);

        }
    }

}
