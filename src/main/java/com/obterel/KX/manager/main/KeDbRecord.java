/*
 * Plain mutable holder for one database change record: its kind, name and timestamp, plus table,
 * row, column and payload data, all as public fields.
 */
package com.obterel.KX.manager.main;

import app.db.TableDef;

import java.util.List;

public class KeDbRecord
{
    public TableDef database;
    public int columnCount;
    public int[] columnIndexes;
    public Object[] rowValues;
    public List<Object[]> rows;
    public boolean flagged = false;
    public int kind;
    public String name;
    public String table;
    public String remark = "";
    public String description = "";
    public String extra = "";
    public boolean compressed = false;
    public byte[] payload;
    public boolean locked = false;
    public String note = "";
    public long timestamp;

    public KeDbRecord(int dataBaseKind, String dataBaseName, long dataTimeStamp)
    {
        this.kind = dataBaseKind;
        this.name = dataBaseName;
        this.timestamp = dataTimeStamp;
    }

    /**
     * Shallow copy: the arrays, the row list, the TableDef and the payload are shared with other,
     * not cloned, so changing their contents through one record changes both.
     */
    public void copyFrom(KeDbRecord other)
    {
        this.kind = other.kind;
        this.name = other.name;
        this.flagged = other.flagged;
        this.rows = other.rows;
        this.columnIndexes = other.columnIndexes;
        this.database = other.database;
        this.rowValues = other.rowValues;
        this.columnCount = other.columnCount;
        this.table = other.table;
        this.locked = other.locked;
        this.compressed = other.compressed;
        this.note = other.note;
        this.payload = other.payload;
        this.description = other.description;
        this.extra = other.extra;
        this.remark = other.remark;
        this.timestamp = other.timestamp;
    }
    
    @Override
    public String toString(){
        // Kind 1 prints as KeLogDB and any other value as KeDB; a record named users with kind 0
        // and timestamp 42 gives "users KeDB timestamp=42".
        return this.name + " " + (this.kind==1?"KeLogDB":"KeDB") + " timestamp=" + timestamp;
    }
}
