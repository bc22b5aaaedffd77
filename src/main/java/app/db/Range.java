/*
 * Holds an integer start and end; the one-argument constructor sets end to -1.
 */
package app.db;

public class Range {

    public int start;
    public int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public Range(int start) {
        this.start = start;
        this.end = -1;
    }

    int getEnd() {
        return this.end;
    }
}
