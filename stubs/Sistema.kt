// Stand-in: lo que el sistema Android hace al crear el proceso de la app y Robolectric no hace:
// el almacén de llaves y la pila HTTP del dispositivo (AlmacenLlavesAndroid, RedAndroid) y los
// proveedores del manifiesto: el FileProvider y el InitializationProvider, que arranca WorkManager y
// ProcessLifecycleOwner. Robolectric reutiliza las clases entre pruebas, así que antes se limpian
// los estáticos que dejó el proceso anterior (también la fábrica de ViewModels, que guarda la
// Application de entonces).
package stubs

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleDispatcher
import androidx.startup.InitializationProvider
import java.util.concurrent.atomic.AtomicBoolean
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
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quadarix.atiende.androidx-startup")
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildContentProvider(FileProvider::class.java).create(
            app.packageManager.getProviderInfo(ComponentName(app, FileProvider::class.java), PackageManager.GET_META_DATA))
    }
}
