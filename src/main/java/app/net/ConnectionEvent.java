/*
 * What happened to a connection, as told to its bound device: bound (CONNECT), closed
 * (DISCONNECT), silent past the idle time (LOST), talking again after LOST (BACK), replaced by a
 * new socket of the same device (NEWSOCKET).
 */
package app.net;

public enum ConnectionEvent {
	CONNECT, DISCONNECT, LOST, BACK, NEWSOCKET
}
