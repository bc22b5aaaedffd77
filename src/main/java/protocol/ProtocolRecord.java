/*
 * Marker for objects that a PacketBuilder fills from the fields of a packet.
 */
package protocol;

public interface ProtocolRecord {
}
