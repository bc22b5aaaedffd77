/*
 * Empty base class that EventsView extends as a Jackson view marker.
 */
package app.daemon;

public class ViewBase
{
}
