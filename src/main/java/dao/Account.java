package dao;

public class Account {
}
