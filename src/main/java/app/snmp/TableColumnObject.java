/*
 * A column object of the alarm, sensor, threshold and timer tables; the writable ones are
 * ReadWriteObjects, checked by the row (ObjectTableRow) on SET.
 */
package app.snmp;

public interface TableColumnObject {
}
