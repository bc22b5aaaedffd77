/*
 * Jetty server that builds its whole setup when it starts. doStart calls configure, which creates
 * the thread pool, the web application context, the session and security handlers and then the
 * connectors, before Jetty's own start runs. An HTTPS connector is required. An HTTP connector is
 * added only for a positive HTTP port and sends secure redirects to the HTTPS port. Both connector
 * types create CustomHttpConnection, so request parsing goes through UploadProgressHttpParser.
 */
package com.obterel.KX.manager.webserver;

import app.daemon.WebConfig;

import com.obterel.KX.manager.main.ServiceLocator;
import com.obterel.KX.manager.security.AuthenticatorFactory;
import com.obterel.KX.manager.session.SessionScopeHandler;

import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.SessionManager;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;

public class EmbeddedWebServer extends Server {
    private static final int IDLE_TIMEOUT_MS = 60000;
    private static final Logger LOG = Log.getLogger(EmbeddedWebServer.class);
    private WebConfig config;
    private Connector httpConnector = null;
    private Connector httpsConnector = null;
    private LoginService loginService;
    private SessionManager sessionManager;
    private WebAppContextFactory webAppFactory = null;

    public EmbeddedWebServer(WebConfig serverConfig, SessionManager sessionManager2, LoginService loginService2) {
        this.config = serverConfig;
        this.sessionManager = sessionManager2;
        this.loginService = loginService2;
    }

    public void configure() {
        QueuedThreadPool threadPool = new QueuedThreadPool(this.config.getMaxThreads());
        threadPool.setName("Server Thread Pool");
        // An HTTP port of -1 sets the minimum to 4 threads; any other value, even 0, sets it to 6.
        if (this.config.getHttpPort() == -1) {
            threadPool.setMinThreads(4);
        } else {
            threadPool.setMinThreads(6);
        }
        setThreadPool(threadPool);
        this.webAppFactory = new WebAppContextFactory(this.config);
        WebAppContext context = this.webAppFactory.createWebAppContext();
        // Without a session manager or a login service, the context keeps its default session
        // handler and login service. The AuthenticatorFactory is installed either way.
        if (this.sessionManager != null) {
            context.setSessionHandler(new SessionScopeHandler(this.sessionManager));
        }
        SecurityHandler sh = context.getSecurityHandler();
        sh.setAuthenticatorFactory(new AuthenticatorFactory());
        if (this.loginService != null) {
            sh.setLoginService(this.loginService);
            sh.setRealmName(this.loginService.getName());
        }
        setHandler(context);
        if (this.config.getHttpPort() > 0) {
            configureHttpConnector();
            LOG.debug("HTTP Port: {}", new Object[]{Integer.valueOf(this.config.getHttpPort())});
        }
        // This check comes after the HTTP connector may already have been added, so an HTTPS port
        // of 0 or less stops the start with that connector still registered.
        if (this.config.getHttpsPort() <= 0) {
            throw new IllegalStateException("HTTPs port is invalid.");
        }
        configureHttpsConnector();
        LOG.debug("HTTPS Port: {}", new Object[]{Integer.valueOf(this.config.getHttpsPort())});
    }

    public void configureHttpConnector() {
        // The previous connector is removed first, so that running configure again does not stack
        // a second connector on the same port.
        if (this.httpConnector != null) {
            removeConnector(this.httpConnector);
        }
        this.httpConnector = newConnector(false);
    }

    public void configureHttpsConnector() {
        if (this.httpsConnector != null) {
            removeConnector(this.httpsConnector);
        }
        this.httpsConnector = newConnector(true);
    }

    public Connector newConnector(boolean isSsl) {
        return buildConnector(isSsl);
    }

    /**
     * buildConnector itself calls addConnector, so callers must not add the returned connector
     * again.
     */
    public Connector buildConnector(boolean isSsl) {
        int port;
        SelectChannelConnector connector;
        if (isSsl) {
            port = this.config.getHttpsPort();
            SslContextFactory factory = this.config.getSslContextFactory();
            connector = new SslHttpConnector(factory);
        } else {
            port = this.config.getHttpPort();
            int securePort = this.config.getHttpsPort();
            connector = new PlainHttpConnector();
            // The plain connector is given the HTTPS port and the https scheme as its confidential
            // and integral targets, which Jetty uses when a data constraint needs a secure
            // channel.
            connector.setConfidentialPort(securePort);
            connector.setIntegralPort(securePort);
            connector.setIntegralScheme("https");
            connector.setConfidentialScheme("https");
        }
        connector.setPort(port);
        // Idle connections time out after 60 seconds, and statistics collection is off.
        connector.setMaxIdleTime(IDLE_TIMEOUT_MS);
        connector.setStatsOn(false);
        addConnector(connector);
        return connector;
    }

    protected void doStart() throws Exception {
        // configure runs before super.doStart, so that Jetty starts the handler and connectors it
        // has just created.
        configure();
        super.doStart();
        for (Connector c : getConnectors()) {
            if (c.isStarted()) {
                LOG.info("Listening on http port {}", new Object[]{Integer.valueOf(c.getPort())});
            }
        }
        // The session listener is registered only after the server and the context have started.
        ServiceLocator.registerSessionListener();
        this.webAppFactory.getWebAppContext();
        System.out.println(((WebAppContext) getHandler()).getBaseResource().toString());
    }

    protected void doStop() throws Exception {
        super.doStop();
        for (Connector c : getConnectors()) {
            if (!c.isStarted()) {
                LOG.info("Stop the connector listening on http port {}", new Object[]{Integer.valueOf(c.getPort())});
            }
        }
    }
}
