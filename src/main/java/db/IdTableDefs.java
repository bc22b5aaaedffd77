package db;

public class IdTableDefs {
}
