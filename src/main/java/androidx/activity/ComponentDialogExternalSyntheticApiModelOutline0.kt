/*
 * Static wrappers over platform APIs: every member but noOp passes its arguments unchanged to one
 * camera2 constructor or to one property of a dialog or configuration, adding no checks or state.
 */
package androidx.activity

import android.content.res.Configuration
import android.hardware.camera2.params.InputConfiguration
import android.hardware.camera2.params.OutputConfiguration
import android.util.Size
import android.window.OnBackInvokedDispatcher

object ComponentDialogExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun createInputConfiguration(reqWidth: Int, reqHeight: Int, reqFormat: Int): InputConfiguration {
        return InputConfiguration(reqWidth, reqHeight, reqFormat)
    }

    @JvmStatic
    fun <T> createOutputConfiguration(size: Size, klass: Class<T>): OutputConfiguration {
        return OutputConfiguration(size, klass)
    }

    @JvmStatic
    fun getDialogBackDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher {
        return dialog.onBackInvokedDispatcher
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun setColorMode(configuration: Configuration, colorModeValue: Int) {
        // Mutates the caller's Configuration in place and returns nothing, so the caller sees the
        // new color mode.
        configuration.colorMode = colorModeValue
    }
}
