package com.obterel.KX.manager.security;

public class SecurityContext {
}
