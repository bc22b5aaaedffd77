/*
 * Body of a request that changes the redundancy status of this manager.
 */
package com.obterel.KX.manager.webservice;

public class RedundancyRequest {
}
