/*
 * The contract for volume events: a numeric type, plus dispatch to the matching listener callback.
 */
package com.drabenix.server.os.volume;

public interface VolumeEvent {
    int getEventType();
    void fireEvent(VolumeEventListener listener);
}
