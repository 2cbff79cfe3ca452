/*
 * Lifecycle states of a task, each of which prints as its lowercase label.
 */
package com.quadarix.core;

enum TaskState {
    PENDING("pending"),
    READY("ready"),
    EXECUTING("executing"),
    CANCELLED("cancelled"),
    FINISHED("finished"),
    FAILED("failed");

    private final String label;

    TaskState(String label) {
        this.label = label;
    }

    @Override
    public final String toString() {
        // For example, FAILED prints as "failed".
        return label;
    }
}
