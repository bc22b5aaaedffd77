/*
 * Empty package-private class with no members or behaviour.
 */
package com.obterel.KX.manager.main;

class Placeholder {
}
