/*
 * The "SYSLOG" alert appender: logback's UDP syslog appender (RFC 3164 lines to the configured
 * host and port), whose filters AlertManager replaces on every reconfiguration.
 */
package app.event;

public class SyslogAppender extends ch.qos.logback.classic.net.SyslogAppender {
}
