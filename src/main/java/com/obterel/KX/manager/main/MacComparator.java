/*
 * Raw Comparator that casts both arguments to String and orders them by String.compareTo; a
 * non-String element makes the sort throw ClassCastException.
 */
package com.obterel.KX.manager.main;

import java.util.Comparator;

class MacComparator implements Comparator {

    MacComparator(LicenseManager licensemanager) {
        owner = licensemanager;
    }

    public int compareStrings(String s, String s1) {
        return s.compareTo(s1);
    }

    @Override
    public  int compare(Object obj, Object obj1) {
        return compareStrings((String) obj, (String) obj1);
    }

    final LicenseManager owner;
}
