/*
 * Parses messages out of a pooled Jetty buffer by walking a table of ParserState entries, each
 * holding a state type, a next and an alternate state, and a match tag or match size. Types 1 and
 * 4 scan for a tag, 2 and 3 take a fixed or handler-computed number of bytes, 5 tests for a tag at
 * the read position, 0 starts a message and 6 completes one. Recognised pieces become
 * ParsedSegment offsets into the buffer's own array, with the first segment tracking the message
 * start. ParseHandler receives onStart, the size requests and the finished list. The caller must
 * get and fill the buffer through getBuffer before calling parseAvailable.
 */
package app.net;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.http.Parser;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.Buffers;

public class StateMachineParser implements Parser {

    private ParserState[] states;
    private final Buffers buffers; // source of buffers
    private Buffer buffer;
    private byte[] bufferArray;
    /**
     * Index into states of the current state, starting at 0.
     */
    private int state;
    /**
     * How far into the unread data a tag scan has already gone, so that a later call resumes there
     * instead of rescanning; cleared on entering a scanning state.
     */
    private int tagOffset = 0;
    /**
     * Bytes the current type 2 or 3 state needs before it can record a segment.
     */
    private int matchSize = 0;
    private List<ParsedSegment> segments = null;
    private ParseHandler handler;

    public StateMachineParser(
            ParserState[] states,
            Buffers buffers,
            ParseHandler handler) {

        // The array is copied shallowly, so later changes to the caller's array don't alter this
        // table.
        this.states = states.clone();
        this.segments = new ArrayList<>();
        this.buffers = buffers;
        this.handler = handler;
        this.state = 0;
    }

    /* ---------------------------------------------------------------- */
    ParserState getState(int state) {
        return states[state];
    }

    /* ------------------------------------------------------------ */
    /**
     * Returns the current buffer, obtaining one from the pool if needed.
     */
    public Buffer getBuffer() {
        if (buffer == null) {
            buffer = buffers.getBuffer();
        }
        return buffer;
    }

    public boolean regionMatches(byte[] array_1, byte[] array_2, int offset, int len) {
        // look for the end of the array, comparing them byte by byte
        int index;
        for (index = 0; index < len; index++) {
            // No bounds are checked; callers keep len within array_1 and offset + len within
            // array_2.
            if (array_1[index] != array_2[offset + index]) {
                return false;
            }
        }
        return true;
    }

    private int gotoAlternateState() {
        state = getState(state).nAlternateState;
        return state;
    }

    private int advanceState() {
        state = getState(state).nNextState;
        ParserState currentState = getState(state);
        // Entering a state prepares it: scanning states restart at offset 0, a type 2 state takes
        // its fixed size, and a type 3 state asks the handler, which can derive the size from
        // segments already parsed.
        switch (currentState.nStateType) {
            case 1:
            case 4:
                tagOffset = 0;
                break;
            case 2:
                matchSize = currentState.nMatchSize;
                break;
            case 3:
                matchSize = handler.computeMatchSize(currentState.nMatchSize, segments);
                break;
        }
        return state;
    }

    /* ------------------------------------------------------------ */
    /**
     * @see org.eclipse.jetty.http.Parser#returnBuffers()
     */
    @Override
    public void returnBuffers() {
        // Only an empty buffer goes back to the pool, so unparsed bytes stay with this parser.
        if (buffer != null && buffer.length() == 0) {
            buffers.returnBuffer(buffer);
            buffer = null;
        }
    }

    @Override
    public void reset() {

        // free buffered content
        segments.clear();

        // Marks the read index and begins a new list with a zero-size first segment there, which
        // stands for the whole message; needs buffer and bufferArray already set.
        buffer.mark();
        segments.add(new ParsedSegment(this, bufferArray, buffer.getIndex(), 0));
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public boolean parseAvailable() {
        // Refreshed on every call; every segment made below points into this array.
        bufferArray = buffer.array();
        // buffer must be primed with some data
        while (true) {
            // Loops until a state needs more data (returning false) or a message ends with the
            // buffer drained (returning true); every other path moves to some state and goes round
            // again.
            ParserState currentState = getState(state);

            switch (currentState.nStateType) {
                case 1:
                case 4: {
                    // check for our match tag
                    if (buffer.length() < currentState.nTagSize) {
                        // Fewer unread bytes than the tag: wait for more data. At the start of a
                        // message the buffer is compacted first, else a tag cut at the buffer's
                        // end leaves no room to receive its rest.
                        if (state == 1) {
                            buffer.compact();
                            segments.get(0).set(buffer.getIndex(), 0);
                        }
                        return false;
                    }
                    int length;
                    int i = buffer.getIndex() + tagOffset;
                    boolean tagFound = false;

                    // For a one-byte tag, length stops at the tag byte itself; for longer tags it
                    // ends just past the tag. With "\r\n" at unread positions 3 and 4, length
                    // becomes 5.
                    if (currentState.nTagSize == 1) {
                        // look for a single byte in the buffer
                        for (length = tagOffset; length < buffer.length(); length++) {
                            if (bufferArray[i++] == currentState.szMatchTag[0]) {
                                // tag found, but more data may also be required on the front edge
                                tagFound = true;
                                break;
                            }
                        }
                    } else {
                        // look for an array
                        for (length = tagOffset; length < (buffer.length() - currentState.nTagSize) + 1; length++) {
                            // The loop bound keeps the compared region inside the unread data:
                            // with 10 unread bytes and a 2-byte tag, start positions 0 through 8
                            // are tried.
                            if (regionMatches(currentState.szMatchTag, bufferArray, i, currentState.nTagSize)) {
                                // tag found, but more data may also be required on the front edge
                                tagFound = true;
                                // adjust the index and length
                                i += currentState.nTagSize;
                                length += currentState.nTagSize;
                                break;
                            }
                            i++;
                        }
                    }

                    // check to see if the entire buffer was scanned w/o a match
                    if (tagFound) {
                        // found the pattern
                        if (state == 4) {
                            // mark the segment, and then skip over the tag
                            segments.add(new ParsedSegment(this, bufferArray, buffer.getIndex(), length));
                            // This branch tests the state index, not the state type. At index 4,
                            // the bytes from the read index through length become a segment before
                            // being consumed.
                            buffer.skip(length);
                        } else if ((buffer.markIndex() + 1) == buffer.getIndex()) {
                            // the segment is large enough just skip
                            buffer.skip(length);
                            // When the read index is one past the mark, the scanned bytes are
                            // discarded and the buffer compacted, so the first segment moves to
                            // the new read index with size 0; otherwise nothing is consumed here.
                            buffer.compact();
                            segments.get(0).set(buffer.getIndex(), 0);
                        }

                        advanceState(); // and lets advance already!
                        continue;
                    } else if (state == 1) {
                        // pattern not found! buffer the entire segment, and hang out for a while
                        buffer.skip(length);
                        // At state index 1, a failed scan discards everything scanned, compacts
                        // the buffer so it has room to receive more, and restarts the message.
                        buffer.compact(); // make sure we can recv in the buffer
                        reset(); // discard so far
                        return false; // wait for more data
                    } else {
                        // Note the current offset (so it can be adjusted as more data arrives)
                        tagOffset = length;
                        // Other states remember in tagOffset where scanning stopped and keep the
                        // data, so the next call continues from there.
                        return false;
                    }
                }

                case 2:
                case 3: {

                    // Once matchSize bytes are available they are recorded and consumed; a
                    // matchSize of 0 gives an empty segment at once.
                    if (matchSize <= buffer.length()) {
                        // create the segment but always copy data
                        segments.add(new ParsedSegment(this, bufferArray, buffer.getIndex(), matchSize));
                        buffer.skip(matchSize);
                        advanceState();
                    } else {
                        return false;   // not enough data to fulfill the request
                    }
                    break;
                }
                case 5: {
                    // Look for the (2nd) match key
                    if ((buffer.length()) < currentState.nTagSize) {
                        return false;
                    }

                    // check for the tag where we are
                    if (regionMatches(currentState.szMatchTag, bufferArray, buffer.getIndex(), currentState.nTagSize)) {
                        // alternate state found, so go there
                        gotoAlternateState();
                    } else {
                        // advance...!
                        buffer.skip(currentState.nTagSize);
                        // Only a mismatch consumes the tag-sized bytes; a match moves to the
                        // alternate state without consuming anything, so that state sees the same
                        // bytes.
                        advanceState();
                    }

                    // repeat!
                    break;
                }
                case 0:
                    // execute actions and move on
                    reset();
                    handler.onStart();
                    advanceState();
                    continue;
                case 6:
                    // The first segment's size is set to the current read index, then the handler
                    // receives every segment of the message.
                    segments.get(0).setSize(buffer.getIndex());
                    handler.onComplete(segments);
                    advanceState();
                    // With data left over, the loop goes on to the next state, which can start
                    // another message from the same buffer; only a drained buffer returns true.
                    if (buffer.length() == 0) {
                        reset();
                        // return true to the application
                        // to take action on the now resolved segments
                        return true;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean isMoreInBuffer() {
        return false;
    }

    @Override
    public boolean isIdle() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public void setPersistent(boolean isPersistent) {
    }

}
