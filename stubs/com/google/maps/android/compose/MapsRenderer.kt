// Stand-in for the maps renderer that Google Play services provides to play-services-maps (loaded
// by MapsInitializer when a real map starts), which can't run here: only its bitmap descriptor
// factory, which play-services-maps' real BitmapDescriptorFactory hands its calls to. A descriptor
// just holds what it was made from (a hue, a bitmap, a name); nothing is drawn.
package com.google.maps.android.compose

import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zzi
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.PinConfig

internal object MapsRenderer : zzi {

    /**
     * Gives BitmapDescriptorFactory this factory, as the renderer does when a map starts.
     */
    fun start() = BitmapDescriptorFactory.zza(this)

    override fun asBinder(): IBinder = Binder()

    /** The default marker. */
    override fun zzd(): IObjectWrapper = ObjectWrapper.wrap("default")

    /** The default marker in a hue. */
    override fun zze(hue: Float): IObjectWrapper = ObjectWrapper.wrap(hue)

    /** From an asset. */
    override fun zzf(name: String): IObjectWrapper = ObjectWrapper.wrap(name)

    /** From a bitmap. */
    override fun zzg(bitmap: Bitmap): IObjectWrapper = ObjectWrapper.wrap(bitmap)

    /** From a file. */
    override fun zzh(name: String): IObjectWrapper = ObjectWrapper.wrap(name)

    /** From a path. */
    override fun zzi(path: String): IObjectWrapper = ObjectWrapper.wrap(path)

    /** From a pin configuration. */
    override fun zzj(pin: PinConfig): IObjectWrapper = ObjectWrapper.wrap(pin)

    /** From a resource. */
    override fun zzk(id: Int): IObjectWrapper = ObjectWrapper.wrap(id)
}
