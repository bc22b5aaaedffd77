package com.obterel.KX.manager.session;

public class SessionRecord {
}
