// Stand-in: lo que el sistema Android hace al crear el proceso de la app y Robolectric no hace:
// el almacén de llaves y la pila HTTP del dispositivo (AlmacenLlavesAndroid, RedAndroid) y los
// proveedores del manifiesto: el FileProvider y el InitializationProvider, que arranca WorkManager y
// ProcessLifecycleOwner. Robolectric reutiliza las clases entre pruebas, así que antes se limpian
// los estáticos que dejó el proceso anterior (también la fábrica de ViewModels, que guarda la
// Application de entonces). Robolectric también vacía la cola del looper principal entre pruebas:
// si el despachador de Compose tenía una vuelta pedida, se le vuelve a pedir, o se quedaría
// esperándola y ninguna prueba siguiente llegaría a reposo.
package stubs

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Handler
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleDispatcher
import androidx.startup.InitializationProvider
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

object Sistema {
    fun iniciarProceso() {
        AlmacenLlavesAndroid.registrar()
        RedAndroid.instalar()
        for ((clase, campo) in listOf("androidx.startup.AppInitializer" to "sInstance",
            "androidx.work.impl.WorkManagerImpl" to "sDelegatedInstance", "androidx.work.impl.WorkManagerImpl" to "sDefaultInstance",
            "androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory" to "_instance"))
            Class.forName(clase).getDeclaredField(campo).apply { isAccessible = true }.set(null, null)
        (LifecycleDispatcher::class.java.getDeclaredField("initialized").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun campo(n: String) = AndroidUiDispatcher::class.java.getDeclaredField(n).apply { isAccessible = true }.get(ui)
        if (campo("scheduledTrampolineDispatch") == true) (campo("handler") as Handler).post(campo("dispatchCallback") as Runnable)
        if (campo("scheduledFrameDispatch") == true) ui.choreographer.postFrameCallback(campo("dispatchCallback") as Choreographer.FrameCallback)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quadarix.atiende.androidx-startup")
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildContentProvider(FileProvider::class.java).create(
            app.packageManager.getProviderInfo(ComponentName(app, FileProvider::class.java), PackageManager.GET_META_DATA))
    }
}
