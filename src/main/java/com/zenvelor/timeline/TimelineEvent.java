/*
 * Keeps timeline events in a LinkedList sorted by timestamp and hands them out as an external
 * clock passes them. insertEvent places each event at its sorted position, and pollEvent removes
 * the head only once it is due.
 */
package com.zenvelor.timeline;

import java.util.LinkedList;

public class TimelineEvent {
    public String id;
    public int operation;
    public long timestamp;

    @Override
    public String toString() {
        return super.toString() + ", id = " + id + ", operation = " + operation +
                ", timestamp = " + timestamp;
    }

    public static void insertEvent(
            TimelineEvent timelineEvent,
            LinkedList<TimelineEvent> eventLinkedList) {
        // A null list is ignored.
        if (eventLinkedList == null) {
            return;
        }
        if (eventLinkedList.size() == 0) {
            eventLinkedList.add(timelineEvent);
        } else {
            // Among equal timestamps a new event goes after earlier ones, e.g. inserting 10, 5, 10
            // yields 5, 10, 10 with the second 10 last.
            for (int i = 0; i < eventLinkedList.size(); i++) {
                TimelineEvent e = eventLinkedList.get(i);
                if (timelineEvent.timestamp < e.timestamp) {
                    eventLinkedList.add(i, timelineEvent);
                    return;
                } else if (timelineEvent.timestamp == e.timestamp) {
                    // At equal timestamps, operation 2 goes before operation 1
                    if (timelineEvent.operation == 2 &&
                            e.operation == 1) {
                        eventLinkedList.add(i, timelineEvent);
                        return;
                    }
                }
            }
            eventLinkedList.add(timelineEvent);
        }
    }

    public static TimelineEvent pollEvent(
            long externalControlDuration,
            LinkedList<TimelineEvent> eventLinkedList
    ) {
        if (eventLinkedList != null && eventLinkedList.size() > 0) {
            TimelineEvent peek = eventLinkedList.getFirst();
            // At most one event per call; callers repeat until null to drain everything due.
            if (peek != null && externalControlDuration >= peek.timestamp) {
                return eventLinkedList.removeFirst();
            }
        }
        return null;
    }

}
