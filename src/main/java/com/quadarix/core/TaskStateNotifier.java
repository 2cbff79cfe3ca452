/*
 * Keeps a list of result callbacks, ignoring duplicates, and reports each task state to every
 * registered callback in registration order. Subclasses such as DataSetDownloader call
 * dispatchState as their work proceeds.
 */
package com.quadarix.core;

import java.util.ArrayList;

abstract class TaskStateNotifier {

    final ArrayList listeners = new ArrayList();

    final void addListener(ResultCallback listener) {
        if (listeners.contains(listener))
            return;

        listeners.add(listener);
    }

    final void dispatchState(TaskState state) {
        for (Object listener : listeners) {
            ((ResultCallback) listener).onResult(state);
        }
    }

    interface OnFinishCallback {
        void onFinish();
    }

    interface OnStartCallback {
        void onStart();
    }

}
