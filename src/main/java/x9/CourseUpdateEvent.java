package x9;

/**
 * Posted when a course's data changed, so screens showing that course reload it.
 */
public class CourseUpdateEvent {

    private final int course;
    private final int type;
    private final boolean reload;

    public CourseUpdateEvent(int course, int type, boolean reload) {
        this.course = course;
        this.type = type;
        this.reload = reload;
    }

}
