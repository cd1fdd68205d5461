package util;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * Fired at a row when its own remove control is clicked, so that the view holding the row can
 * drop it.
 */
public class RemoveOptionClickedEvent extends Event {
    public static final EventType<RemoveOptionClickedEvent> REMOVE_OPTION_CLICKED = new EventType<>(Event.ANY, "REMOVE_OPTION_CLICKED");

    public RemoveOptionClickedEvent() {
        super(REMOVE_OPTION_CLICKED);
    }
}
