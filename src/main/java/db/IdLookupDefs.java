package db;

public class IdLookupDefs {
}
