/*
 * Plain mutable holder for one database change record: its database type, SQL text and timestamp,
 * plus table, row, column and payload data, all as public fields.
 */
package com.obterel.KX.manager.main;

import app.db.TableDef;

import java.util.List;

public class KeDbRecord
{
    public TableDef table;
    public int operation;
    public int[] paramTypes;
    public Object[] params;
    public List<Object[]> batchRows;
    public boolean clearTable = false;
    public int dbType;
    public String sql;
    public String tableName;
    public String columnName = "";
    public String whereClause = "";
    public String preparedSql = "";
    public boolean updateBytes = false;
    public byte[] bytesValue;
    public boolean updateClob = false;
    public String clobValue = "";
    public long timestamp;

    public KeDbRecord(int dataBaseKind, String dataBaseName, long dataTimeStamp)
    {
        this.dbType = dataBaseKind;
        this.sql = dataBaseName;
        this.timestamp = dataTimeStamp;
    }

    /**
     * Shallow copy: the arrays, the row list, the TableDef and the byte payload are shared with other,
     * not cloned, so changing their contents through one record changes both.
     */
    public void copyFrom(KeDbRecord other)
    {
        this.dbType = other.dbType;
        this.sql = other.sql;
        this.clearTable = other.clearTable;
        this.batchRows = other.batchRows;
        this.paramTypes = other.paramTypes;
        this.table = other.table;
        this.params = other.params;
        this.operation = other.operation;
        this.tableName = other.tableName;
        this.updateClob = other.updateClob;
        this.updateBytes = other.updateBytes;
        this.clobValue = other.clobValue;
        this.bytesValue = other.bytesValue;
        this.whereClause = other.whereClause;
        this.preparedSql = other.preparedSql;
        this.columnName = other.columnName;
        this.timestamp = other.timestamp;
    }
    
    @Override
    public String toString(){
        // dbType 1 prints as KeLogDB and any other value as KeDB; a record with sql users, dbType 0
        // and timestamp 42 gives "users KeDB timestamp=42".
        return this.sql + " " + (this.dbType==1?"KeLogDB":"KeDB") + " timestamp=" + timestamp;
    }
}
