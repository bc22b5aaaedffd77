/*
 * A read-only scalar; ScalarLookupListener copies read() into the agent's object before each GET.
 */
package app.snmp;

public abstract class ReadOnlyHandler extends Scalar {
}
