/*
 * Receives the device properties from an asynchronous read, or null.
 */
package com.obterel.KX.manager.messages.commands;

import app.manager.facade.QueryParams;

public abstract interface PropertiesCallback
{
  public abstract void onProperties(QueryParams params);
}
