package events;

/**
 * Posted on the EventBus when a profile or sign-in step changes. The type says what happened; the
 * value or the email says more for the types that carry one.
 */
public class ProfileEvent {

    private final int type;
    private final int value;
    private final String email;

    public ProfileEvent(int type) {
        this(type, 0, null);
    }

    public ProfileEvent(int type, int value) {
        this(type, value, null);
    }

    public ProfileEvent(int type, String email) {
        this(type, 0, email);
    }

    private ProfileEvent(int type, int value, String email) {
        this.type = type;
        this.value = value;
        this.email = email;
    }

    public int getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    public String getEmail() {
        return email;
    }
}
