package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

/**
 * Stand-in for the platform's business-event plugin interface: the platform hands each event to
 * handleEvent.
 */
public interface IEventServicePlugin {

    Object handleEvent(KDBizEvent event);
}
