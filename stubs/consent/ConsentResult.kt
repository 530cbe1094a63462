// Stand-in for the system's screen-capture consent screen, which Robolectric lacks: the result
// Intent carries a Binder with a local IMediaProjection that answers every call with null/false.
package consent

import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import java.lang.reflect.Proxy

object ConsentResult {
    fun resultData(): Intent {
        val projection = Proxy.newProxyInstance(
            IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)
        ) { _, method, _ -> if (method.returnType == Boolean::class.javaPrimitiveType) false else null }
        val binder = Binder()
        binder.attachInterface(projection as IMediaProjection, "android.media.projection.IMediaProjection")
        return Intent().putExtras(Bundle().apply {
            putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder)
        })
    }
}
