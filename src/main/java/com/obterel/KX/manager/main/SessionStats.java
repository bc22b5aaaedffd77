/*
 * Session counts per session kind, reported in the overview's sessions section.
 */
package com.obterel.KX.manager.main;

public class SessionStats implements CountsMarker
{
	public int web;
	public int osd;
	public int cli;
	public int txi;
}
