/*
 * Empty marker class that JsonView uses to select EventConfig's Events property.
 */
package app.daemon;

public class EventsView extends ViewBase
{
}
