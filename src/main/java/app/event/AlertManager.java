/*
 * Routes root-logger events to three alert channels, email, syslog and SNMP trap, by attaching
 * each as a named logback appender. Each configure method either builds, names and attaches a new
 * appender, or stops and reuses the one already attached; it then installs a filter, sets the
 * target and starts the appender. The matching remove or clear method detaches the appender by
 * name. Before starting, configureEmail probes the SMTP server with a socket, then a STARTTLS
 * login, then an SSL login, to choose the transport mode. The configure and remove methods are
 * synchronized on the class, so reconfigurations never overlap.
 */
package app.event;

import app.snmp.EventHook;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;

import com.obterel.KX.manager.security.KeyStoreManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;

import org.slf4j.LoggerFactory;

public class AlertManager {
    /**
     * Fetched once in the static block: every appender and filter created here gets this context
     * and is attached to this logger.
     */
    private static final Logger rootLogger;
    private static final LoggerContext loggerContext;

    static {
        rootLogger       = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        loggerContext    = (LoggerContext) LoggerFactory.getILoggerFactory();
    }

    /**
     * Held across calls, so configureEmail reconfigures the same instance instead of building a
     * new one; snmpAppender is only assigned when a new trap appender is created and is nulled on
     * removal.
     */
    private static PendingRequest emailAppender = null;
    private static EventAppender          snmpAppender  = null;
    private static SyslogAppender     syslogAppender = null;

    /**
     * Used both to register appenders and to look them up or detach them, so configure and remove
     * must use the same name.
     */
    public static final String  EMAIL_APPENDER_NAME     = "EMAIL";
    public static final String SYSLOG_APPENDER_NAME     = "SYSLOG";
    public static final String SNMP_TRAP_APPENDER_NAME  = "SNMP_TRAP";

    /**
     * Flushes queued mail but leaves the appender attached and running; does nothing if email was
     * never configured.
     */
    public static void disposeEmail()
    {
        if(emailAppender != null)
            emailAppender.flushPending();
    }

    /**
     * Returns true only when both steps succeed: InetAddress.isReachable answers within 1000 ms,
     * and a TCP connect to the port then completes. An unknown host returns false quietly, while
     * other I/O errors are printed first. The socket is closed in every case.
     */
    public static boolean isHostReachable(String serverHost, int serverPort)
    {
        Socket socket = new Socket();
        try {
            InetAddress address = InetAddress.getByName(serverHost);
            if(address.isReachable(1000)) {
                socket.setSoTimeout(1000);
                socket.connect(new InetSocketAddress(serverHost, serverPort), 1000);
                return true;
            }
        } catch (UnknownHostException e) {
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            try { socket.close(); } catch (IOException e) {}
        }
        return false;
    }

    /**
     * Builds a throwaway JavaMail session using implicit SSL (SSL socket factory, no fallback to
     * plain) with 1500 ms timeouts. It succeeds only if connect and close both finish without an
     * exception. Any failure, including in the setup, yields false.
     */
    private static boolean trySslConnection (String host, final int port, String username, String password)
    {
        Session    session;
        Transport transport;
        boolean    result = false;
        try {
            Properties props = new Properties();
            // This sets a JVM-wide system property, not a session property, so it changes DNS
            // caching for the whole process.
            System.setProperty("sun.net.inetaddr.ttl", "0");
            props.put("mail.smtp.host", host);
            props.put("mail.smtp.port", ""+port);
            props.put("mail.smtp.auth", "true");

            // trust the server host
            SslTrustHelper.trustHost(host, port, KeyStoreManager.getKeyStorePath(), KeyStoreManager.getKeyStorePassword());
            props.setProperty("mail.smtp.ssl.enable" , "true");
            props.setProperty("mail.smtp.socketFactory.port"      , ""+port);
            props.setProperty("mail.smtp.socketFactory.class"     , "javax.net.ssl.SSLSocketFactory");
            props.setProperty("mail.smtp.socketFactory.fallback", "false");

            // shorter timeouts
            props.setProperty("mail.smtp.connectiontimeout", "1500");
            props.setProperty("mail.smtp.timeout", "1500");

            // An empty username gives a session without an authenticator, but the name and
            // password are still passed to connect. configureEmail always passes non-null strings,
            // defaulting to "".
            if(username.length() < 1) {
                session = Session.getInstance(props);
            } else {
                session = Session.getInstance(props, new PlainAuthenticator(username, password));
            }
            session.setDebug(true);
            try {
                transport = session.getTransport();
                transport.connect(host, username, password);
                transport.close();
                result = true;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same probe as trySslConnection, except that the connection starts in plain text and is
     * upgraded with STARTTLS, and the server identity is checked. No SSL socket factory class is
     * set here.
     */
    private static boolean tryStartTlsConnection (String host, final int port, String username, String password)
    {
        Session    session;
        Transport transport;
        boolean    result = false;
        try {
            Properties props = new Properties();
            System.setProperty("sun.net.inetaddr.ttl", "0");
            props.put("mail.smtp.host", host);
            props.put("mail.smtp.port", ""+port);
            props.put("mail.smtp.auth", "true");

            props.setProperty("mail.smtp.socketFactory.port", "" + port);
            props.put("mail.smtp.ssl.checkserveridentity", "true");
            props.put("mail.smtp.ssl.socketFactory.port", ""+port);
            props.put("mail.smtp.starttls.enable","true");
            props.setProperty("mail.smtp.socketFactory.fallback", "false");

            // shorter timeouts
            props.setProperty("mail.smtp.connectiontimeout", "1500");
            props.setProperty("mail.smtp.timeout", "1500");

            if(username.length() < 1) {
                session = Session.getInstance(props);
            } else {
                session = Session.getInstance(props, new StartTlsAuthenticator(username, password));
            }
            session.setDebug(true);
            try {
                transport = session.getTransport();
                transport.connect(host, username, password);
                transport.close();
                result = true;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Run after the target server or credentials change; the appender is started only at the very
     * end, once all settings are in place.
     */
    public static synchronized void configureEmail(String senderName, String serverHost,
                                                   int serverPort, String fromAddr,
                                                   String distroListString,
                                                   String username, String password)
    {
        // Default to empty strings so the connection probes never receive null credentials.
        String user_name = "",user_passwd = "";
        // First call: set the subject pattern and body layout, attach to the root logger, then
        // initialize.
        if(emailAppender == null){
            emailAppender = new PendingRequest();
            emailAppender.setName(EMAIL_APPENDER_NAME);

            emailAppender.setContext(loggerContext);
            emailAppender.setSubject("%-5level - %m");
            PatternLayout layout = new PatternLayout();
            layout.setPattern("%d{yyyy.MM.dd HH:mm:ss} %-5level - %message%n");
            layout.setContext(loggerContext);
            layout.start();
            emailAppender.setLayout(layout);
            rootLogger.addAppender(emailAppender);

            emailAppender.initialize();
        }else{
            // Later calls: stop the kept instance. If the root logger's EMAIL slot is empty or
            // holds another instance, swap the kept one back in; after clearEmail it will have
            // been detached.
            emailAppender.stop();
            PendingRequest repository =
                    (PendingRequest)rootLogger.getAppender(EMAIL_APPENDER_NAME);

            if (repository != emailAppender) {
                if (repository != null)
                    rootLogger.detachAppender(EMAIL_APPENDER_NAME);
                rootLogger.addAppender(emailAppender);
            }
        }

        LevelFilter emailFilter = new LevelFilter();
        emailFilter.setContext(loggerContext);
        emailFilter.setThreshold("INFO");
        emailFilter.start();

        emailAppender.addFilter(emailFilter);
        emailAppender.setSMTPHost(serverHost);
        emailAppender.setSmtpPort(serverPort);
        emailAppender.setFrom(fromAddr);
        // Cleared first so that a reconfiguration replaces the recipients rather than adding to
        // them. For example, "a@x;b@y;" splits into two recipients, because split drops trailing
        // empty strings.
        emailAppender.getToList().clear();

        String[] tos = distroListString.split(";");
        for (String to : tos)
            emailAppender.addTo(to);

        // A missing or empty username or password is set to null on the appender, and the local
        // copy stays "".
        if(username != null && !username.isEmpty()){
            emailAppender.setUsername(username);
            user_name = username;
        }else{
            emailAppender.setUsername(null);
        }

        if(password != null && !password.isEmpty()){
            emailAppender.setPassword(password);
            user_passwd = password;
        }else{
            emailAppender.setPassword(null);
        }

        // prefer STARTTLS, fall back to SSL when the server is reachable
        if (isHostReachable(serverHost, serverPort)) {
            // STARTTLS is tried first; if it succeeds, SSL is switched off. If only SSL succeeds,
            // only the SSL flag is set. If the host is unreachable or both probes fail, neither
            // flag is touched, so earlier values stay in place.
            if (tryStartTlsConnection(serverHost, serverPort, user_name, user_passwd)) {
                emailAppender.setSTARTTLS(true);
                emailAppender.setSSL(false);
            } else if (trySslConnection(serverHost, serverPort, user_name, user_passwd)) {
                emailAppender.setSSL(true);
            }
        }

        emailAppender.start();
    }

    /**
     * Flushes, shuts down, stops and detaches the appender, but keeps the static reference, so the
     * next configureEmail takes the reuse branch and re-attaches it.
     */
    public static synchronized void clearEmail()
    {
        if(emailAppender != null) {
            emailAppender.flushPending();
            emailAppender.shutdown();
            emailAppender.stop();
        }
        rootLogger.detachAppender(EMAIL_APPENDER_NAME);
    }

    public static boolean hasPendingEmails()
    {
        return (emailAppender == null) ? false : (emailAppender.getPendingCount() > 0);
    }

    /**
     * Looks up the attached appender by name rather than using the field. A new appender gets
     * facility USER; an existing one is stopped and its filters are cleared, so exactly one
     * MarkerFilter is left. Note that facilityName becomes the filter's marker, not the appender's
     * facility.
     */
    public static synchronized void configureSyslog(String facilityName,
                                                    String serverHost, int serverPort)
    {
        syslogAppender = (SyslogAppender) rootLogger.getAppender(SYSLOG_APPENDER_NAME);
        if(syslogAppender == null)
        {
            syslogAppender = new SyslogAppender();
            syslogAppender.setFacility("USER");
            syslogAppender.setSuffixPattern("%logger{0} - %msg");
            syslogAppender.setName(SYSLOG_APPENDER_NAME);

            syslogAppender.setContext(loggerContext);
            rootLogger.addAppender(syslogAppender);
        }
        else
        {
            if (syslogAppender.isStarted())
                syslogAppender.stop();
            syslogAppender.clearAllFilters();
        }

        MarkerFilter filter = new MarkerFilter();
        filter.setContext(loggerContext);
        filter.setMarker(facilityName);
        filter.start();
        syslogAppender.addFilter(filter);

        syslogAppender.setPort(serverPort);
        syslogAppender.setSyslogHost(serverHost);
        syslogAppender.start();
    }

    /**
     * Only detaches the appender by name, so the next configureSyslog lookup finds none and builds
     * a fresh appender.
     */
    public static synchronized void removeSyslog()
    {
        rootLogger.detachAppender(SYSLOG_APPENDER_NAME);
    }

    /**
     * Same create-or-reuse pattern as syslog: an existing appender is stopped and its filters are
     * cleared, then it gets an INFO-threshold marker filter. The event hook is handed over with
     * dispatch before start.
     */
    public static synchronized void configureSnmpTrap(EventHook eventReporter)
    {
        EventAppender appender = (EventAppender) rootLogger.getAppender(SNMP_TRAP_APPENDER_NAME);

        if(appender == null) {
            appender = new EventAppender();
            appender.setName(SNMP_TRAP_APPENDER_NAME);
            appender.setContext(loggerContext);
            snmpAppender = appender;
            rootLogger.addAppender(appender);
        } else {
            if (appender.isStarted())
                appender.stop();
            appender.clearAllFilters();
        }

        MarkerLevelFilter filter = new MarkerLevelFilter();
        filter.setContext(loggerContext);
        filter.setThreshold("INFO");
        filter.start();
        appender.addFilter(filter);

        appender.dispatch(eventReporter);
        appender.start();
    }

    public static synchronized void removeSnmpTrap()
    {
        rootLogger.detachAppender(SNMP_TRAP_APPENDER_NAME);
        snmpAppender = null;
    }
}
