/*
 * One entry of the StateMachineParser table: its id, the next state, the type (0 start, 1 and 4
 * scan for a tag, 2 fixed size, 3 computed size, 5 tag test, 6 complete), the tag to scan for and
 * its size, the fixed size, and the state to go to when a type 5 tag matches. The id only names the
 * entry (it is its index), and hint, the size field's width, is not needed: the computed size
 * state asks the ParseHandler.
 */
package app.net;

public class ParserState {
	final int nNextState;
	final int nStateType;
	final byte[] szMatchTag;
	final int nTagSize;
	final int nMatchSize;
	final int nAlternateState;

	public ParserState(int id, int next, int type, byte[] tag, int tagSize, int matchSize, int hint, int alternate) {
		this.nNextState = next;
		this.nStateType = type;
		this.szMatchTag = tag;
		this.nTagSize = tagSize;
		this.nMatchSize = matchSize;
		this.nAlternateState = alternate;
	}
}
