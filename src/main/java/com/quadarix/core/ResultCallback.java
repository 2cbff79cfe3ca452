/*
 * Callback that receives a TaskState when a task reports its result.
 */
package com.quadarix.core;

interface ResultCallback {

    void onResult(TaskState taskState);
}
