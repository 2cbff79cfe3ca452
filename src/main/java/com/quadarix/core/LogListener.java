/*
 * Callback that receives each log message together with its tag.
 */
package com.quadarix.core;

interface LogListener {

    void log(String tag, String message);
}
