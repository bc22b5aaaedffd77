/*
 * Orders hashed adapter ids as plain strings by casting both arguments to String and using
 * compareTo; other element types throw ClassCastException.
 */
package com.obterel.KX.manager.main;

import java.util.Comparator;

class HashComparator implements Comparator
{
    HashComparator(LicenseManager licensemanager)
    {
        owner = licensemanager;
    }

    public int compareStrings(String s, String s1)
    {
        return s.compareTo(s1);
    }

    @Override
    public int compare(Object obj, Object obj1)
    {
        return compareStrings((String) obj, (String) obj1);
    }

    final LicenseManager owner;
}
