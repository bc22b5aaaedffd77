package com.obterel.KX.manager.security;

/**
 * Attribute types of a distinguished name
 */
enum DnAttribute
{
    C,
    S,
    ST,
    L,
    O,
    OU,
    CN,
    E,
    EMAILADDRESS
}
