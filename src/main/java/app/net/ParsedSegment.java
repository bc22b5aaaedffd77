/*
 * Records a begin offset and a size within a byte array shared with the parser, without copying;
 * set and setSize adjust them after compaction or completion.
 */
package app.net;

public class ParsedSegment {
    
    public byte[] _buf;
    public int _begin;
    public int _size;
    final StateMachineParser parser;

    public ParsedSegment(StateMachineParser machineParser, byte[] buf, int begin, int size) {
        parser = machineParser;
        _buf = buf;
        set(begin, size);
    }

    public void set(int begin, int size) {
        _begin = begin;
        _size = size;
    }

    public void setSize(int size) {
        _size = size;
    }
}
