package events;

/**
 * Posted on the EventBus to tell other screens that something of the given type changed.
 */
public class EventMessage {

    private final int type;

    public EventMessage(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
