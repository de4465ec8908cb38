package kd.bos.bec.model;

/**
 * Stand-in for the platform's business event: an event with its id.
 */
public class KDBizEvent {
    private Long eventId;

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }
}
