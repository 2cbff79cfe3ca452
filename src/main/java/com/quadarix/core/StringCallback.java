/*
 * Callback receiving a string result together with an error.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

interface StringCallback
{
    void onResult(String value, MIError error);
}
