/*
 * Starts and stops the device-facing network listeners as one Jetty lifecycle component. These are
 * TCP connectors on the device, SDK and server ports, plus a UDP discovery listener. configure
 * rebuilds the connectors from WebConfig on every doStart, producing either one plain device
 * connector or three SSL connectors. doStart always opens the server SSL port and the UDP
 * listener, but opens the device ports only in standalone mode. shutdownPorts and startPortsSafely
 * cycle just the device ports while the server SSL port and UDP listener stay up. doStop flips the
 * message bus transporter state first, then closes everything and stops the device connectors
 * after the base lifecycle stop.
 */
package app.net;

import java.io.IOException;

import javax.naming.NamingException;

import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.Destroyable;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.ShutdownThread;
import org.eclipse.jetty.util.thread.ThreadPool;

import app.daemon.WebConfig;
import com.obterel.KX.manager.main.ServerMain;

public class PortListenerService extends AbstractLifeCycle implements Destroyable {

    private static final Logger logger = Log.getLogger(PortListenerService.class);
  
    /**
     * Taken from the Jetty server in configure, so awaitTermination has a pool to join only after
     * doStart has run.
     */
    private ThreadPool threadPool;

    private static final int ZERO = 0;

    private Connector devicePortConnector;
    private Connector devicePortSslConnector;
    private Connector sdkSslConnector;
    private Connector serverSslConnector;

    private PacketDispatcher singleThreadConsumer;
    
    private WebConfig settings;
    /**
     * Idle timeout applied to every connector; it stays zero until configure reads it, and
     * connectors are always created after that read so they get the configured value.
     */
    private int idleTime = ZERO;
    private final UdpServer udpServer = new UdpServer();
    
    /**
     * Owns the thread pool used by awaitTermination and is attached to every connector built here.
     */
    private Server jettyServer;

    public PortListenerService(WebConfig settings, Server server) {
        this.settings = settings;
        this.jettyServer = server;
        udpServer.addListener(new DiscoveryPacketListener());
    }
    
    /**
     * Builds the connector but does not start it; binding happens later in startPorts, so a bad
     * port shows up there rather than here.
     */
    private Connector createPlainConnector(int port) {
        Connector connector = new ServerItem();
        connector.setPort(port);
        connector.setMaxIdleTime(idleTime);
        connector.setStatsOn(false);
        ((AbstractConnector) connector).setServer(jettyServer);
        return connector;
    }
    
    /**
     * Every SSL connector is given the same SslContextFactory from settings, so all SSL ports
     * share one SSL configuration.
     */
    private Connector createSslConnector(int port) {
        SslContextFactory ssl = settings.getSslContextFactory();
        Connector sslConnector = new LockTestThreadOne(ssl);
        sslConnector.setPort(port);
        sslConnector.setMaxIdleTime(idleTime);
        sslConnector.setStatsOn(false);
        ((AbstractConnector) sslConnector).setServer(jettyServer);
        return sslConnector;
    }
    
    private void configure() {
        // Defaults that apply when settings is null: port 8088, plain connector, idle time zero.
        int port = 8088;
        boolean sslEnable = false;

        threadPool = jettyServer.getThreadPool();
       
        if(settings != null) {
            port = settings.getDeviceInterfacePort();
            sslEnable = settings.isDeviceInterfaceSSL();
            idleTime = settings.getDeviceNetIdleTime();
            // The UDP port is only configured here; doStart starts it and doStop stops it.
            udpServer.setPort(settings.getUdpListenPort());
        }
        // The dispatcher exists only when this static flag is on, which is why every later start
        // or stop of it checks for null first.
        if(PacketDispatcher.SINGLE_THREAD_CONSUMER_ENABLED) {
            singleThreadConsumer = new PacketDispatcher();
        }
        
        // Exactly one mode is built. With SSL off, only the plain device connector exists and the
        // three SSL fields stay null. With SSL on, connectors are made for the device SSL port,
        // the SDK SSL port and the server SSL listen port, and the plain field stays null.
        if(!sslEnable) {
            devicePortConnector = createPlainConnector(port);
        }
        if(sslEnable) {
            devicePortSslConnector = createSslConnector(settings.getDeviceInterfaceSSLPort());
            sdkSslConnector = createSslConnector(settings.getSdkSSLPort());
            serverSslConnector = createSslConnector(settings.getServerSslListenPort());
        }
    }

    /**
     * Close the device ports and stop the single thread consumer.
     */
    private void closePorts() throws IOException {
        // Each close is null-guarded because which connectors exist depends on the SSL choice made
        // in configure.
        if(devicePortConnector!=null) {
            devicePortConnector.close();
            logger.info("Close listening device port {} without ssl", devicePortConnector.getPort());
        }
       
        if(devicePortSslConnector!=null) {
            devicePortSslConnector.close();
            logger.info("Close listening device port {} with ssl", devicePortSslConnector.getPort());
        }
        
        if(sdkSslConnector!=null) {
            sdkSslConnector.close();
            logger.info("Close listening device port2 {} with ssl", sdkSslConnector.getPort());
        }
        
        // Runs after the device connectors are closed; any exception from it is printed and
        // swallowed so the consumer shutdown below still runs.
        try {
            ServerMain.getConnectionRegistry().removeConnectionsByPort(devicePortSslConnector.getPort(), sdkSslConnector.getPort());
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        // Consumer stop failures are swallowed so closing the ports never fails because of the
        // dispatcher.
        if(singleThreadConsumer!=null && singleThreadConsumer.isRunning()) {
            try {
                singleThreadConsumer.stop();
                logger.info("Stop the single thread consumer");
            } catch(Exception e) {

            }
        }
    }

    /**
     * Stop the device port connectors and the single thread consumer.
     */
    private void stopPorts() throws Exception {
        // Connectors already stopped are skipped, so calling this after a previous stop does not
        // stop them again.
        if(devicePortConnector!=null && !devicePortConnector.isStopped()) {
            devicePortConnector.stop();
            logger.info("Stop the connector listening on device port {}", devicePortConnector.getPort());
        }

        if(devicePortSslConnector!=null && !devicePortSslConnector.isStopped()) {
            devicePortSslConnector.stop();
            logger.info("Stop the connector listening on device port {} with ssl", devicePortSslConnector.getPort());
        }
        
        if(sdkSslConnector!=null && !sdkSslConnector.isStopped()) {
            sdkSslConnector.stop();
            logger.info("Stop the connector listening on device port {} with ssl", sdkSslConnector.getPort());
        }
        
        if(singleThreadConsumer!=null && singleThreadConsumer.isRunning()) {
            try {
                singleThreadConsumer.stop();
                logger.info("Stop the single thread consumer");
            } catch(Exception e) {

            }
        }

    }

    /**
     * Start listening on ports.
     */
    private void startPorts() {
        // The consumer is started before the connectors, so it is already running when they begin
        // accepting connections.
        if(singleThreadConsumer!=null && singleThreadConsumer.isStopped()) {
            try {
                singleThreadConsumer.start();
                logger.info("Starting the single thread consumer");
            } catch(Exception e) {

            }
        }
        
        // Each connector is started on its own; a failure on one port is only logged and the
        // remaining ports are still tried.
        if(devicePortConnector!=null && !devicePortConnector.isStarted()) {
            try {
                devicePortConnector.start();
                logger.info("Listening on device port {} without ssl", devicePortConnector.getPort());
            } catch(Exception e) {
                logger.info("Error when listening on device port {} without ssl", devicePortConnector.getPort());
            }
        }
        if(devicePortSslConnector!=null && !devicePortSslConnector.isStarted()) {
            try {
                devicePortSslConnector.start();
                logger.info("Listening on device port {} with ssl", devicePortSslConnector.getPort());
            } catch(Exception e) {
                logger.info("Error when listening on device port {} with ssl", devicePortSslConnector.getPort());
            }
        }
        if(sdkSslConnector!=null && !sdkSslConnector.isStarted()) {
            try {
                sdkSslConnector.start();
                logger.info("Listening on device port {} with ssl", sdkSslConnector.getPort());
            } catch(Exception e) {
                logger.info("Error when listening on device port {} with ssl", sdkSslConnector.getPort());
            }
        }
    }

    /**
     * Close and then stop the device ports, rethrowing any collected failure.
     */
    public void shutdownPorts() throws Exception {
        // Failures from both phases are collected so a failing close does not prevent the stop.
        // The 100 ms sleep separates closing the listening sockets from stopping the connectors.
        MultiException exception = new MultiException();
            try {
                closePorts();
            }
            catch (Throwable ex) {
                exception.add(ex);
            }
            Thread.sleep(100);
            try {
                stopPorts();
            }
            catch (Throwable ex) {
                exception.add(ex);
            }
        exception.ifExceptionThrow();
    }

    /**
     * Start ports, rethrowing any collected failure.
     */
    public void startPortsSafely() {
        // startPorts already catches its own start errors, so this collector sees only failures
        // that escape those handlers.
        final MultiException exception = new MultiException();

        try {
            startPorts();
        }
        catch (Throwable ex) {
            exception.add(ex);
        }

        exception.ifExceptionThrowRuntime();
    }
    
    /**
     * Stops serving devices: the device ports close while the server SSL port and UDP stay up.
     */
    public void stopServices() {
        try {
            shutdownPorts();
        } catch (Exception e) {
            logger.warn("Stopping the device ports failed: {}", e.toString());
        }
    }

    /**
     * Applies changed service settings by cycling the device ports; in standalone mode they are
     * opened again.
     */
    public void apply() {
        stopServices();
        if (ServerMain.getSelfManager().isStandalone())
            startPortsSafely();
    }

    /**
     * Unlike stopPorts, this stops without first checking isStopped.
     */
    private void stopServerSslPort() throws Exception {
        if(serverSslConnector!=null) {
            serverSslConnector.stop();
            logger.info("Stop the connector listening on server port {} with ssl", serverSslConnector.getPort());
        }
    }
    
    private void closeServerSslPort() throws IOException {
        if(serverSslConnector!=null) {
            serverSslConnector.close();
            logger.info("Close listening server port {} with ssl", serverSslConnector.getPort());
        }
    }
    
    private void startServerSslPort() {
        if(serverSslConnector!=null) {
            try {
                serverSslConnector.start();
                logger.info("Listening on server port {} with ssl", serverSslConnector.getPort());
            } catch(Exception e) {
                logger.info("Error when listening on server port {} with ssl", serverSslConnector.getPort());
            }
        }
    }

    @Override
    protected void doStart() throws Exception {
        // configure runs on every start, so connectors are rebuilt from the current settings each
        // time. Registering with ShutdownThread has Jetty stop this component when the JVM shuts
        // down.
        configure();
        ShutdownThread.register(this);

        MultiException exception = new MultiException();
        
        try {
            // Order matters here. The transporter state is set false and a 100 ms pause follows
            // before any port opens. Device ports open only in standalone mode. The server group
            // then starts its heart beat and the peer managers that are not running (its settings
            // were loaded by reinitialize at server start). A throw at any step skips
            // the remaining steps and is rethrown after collection.
            ServerMain.getMessageBus().setBlockingMode(false, "Transporter.doStart()");
            Thread.sleep(100);
            if(ServerMain.getSelfManager().isStandalone())
                startPorts();
            startServerSslPort();
            
            udpServer.start();
            
            ServerMain.getServerGroup().setupHeartBeat();
            ServerMain.getServerGroup().stopAllManagers();
        }
        catch (Throwable ex) {
            exception.add(ex);
        }

        exception.ifExceptionThrow();
    }

    @Override
    protected void doStop() throws Exception {
        MultiException exception = new MultiException();

        try {
            // Mirrors doStart: the transporter state is set true and a 100 ms wait follows before
            // anything is closed.
            ServerMain.getMessageBus().setBlockingMode(true, "Transporter.doStart()");
            
            Thread.sleep(100);
            
            // The server SSL port is closed and then stopped, then the device ports are closed and
            // UDP stops. All of this shares one try block, so a failure skips every later step in
            // the block.
            closeServerSslPort();
            stopServerSslPort();
            closePorts();
            udpServer.stop();
        }
        catch (Throwable ex) {
            exception.add(ex);
        }
        
        // Device connectors are stopped only after super.doStop, each phase collecting its own
        // failures. Deregistration happens only when nothing was collected, because
        // ifExceptionThrow throws before reaching it.
        Thread.sleep(100);
        try {
            super.doStop();
        }
        catch (Throwable ex) {
            exception.add(ex);
        }

        try {
            stopPorts();
        }
        catch (Throwable ex) {
            exception.add(ex);
        }
       
        exception.ifExceptionThrow();
        ShutdownThread.deregister(this);
    }
    
    @Override
    public String toString() {
        // Class name plus hex identity hash, for example app.net.PortListenerService@1b6d3586.
        return getClass().getName() + "@" + Integer.toHexString(hashCode());
    }

    @Override
    public void destroy() {
    }

    /**
     * Blocks until the Jetty thread pool obtained in configure terminates.
     */
    public void awaitTermination() throws InterruptedException {
        threadPool.join();
    }
}
