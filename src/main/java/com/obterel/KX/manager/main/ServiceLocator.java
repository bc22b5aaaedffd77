/*
 * The name under which sessions and the web server reach ServerMain's static services.
 */
package com.obterel.KX.manager.main;

public abstract class ServiceLocator extends ServerMain {
}
