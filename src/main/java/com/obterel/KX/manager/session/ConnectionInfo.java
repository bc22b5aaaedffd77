package com.obterel.KX.manager.session;

public class ConnectionInfo {
}
