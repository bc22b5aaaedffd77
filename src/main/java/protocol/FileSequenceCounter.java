/*
 * Counter of the receiving side of a file transfer (command 0x408): ReceiveFileCommand and
 * FilePacketReceiver read the sequence words and the total length prefix with it, in the layout
 * SequenceCounter and ChunkedSequenceCounter write.
 */
package protocol;

public class FileSequenceCounter extends SequenceCounter {
}
