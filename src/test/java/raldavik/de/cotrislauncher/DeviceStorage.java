package raldavik.de.cotrislauncher;

import android.os.Environment;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Lays out shared storage as on a device, for screens that hand files on through the app's FileProvider: the public
 * folders (Documents) inside external storage, where the provider's roots point. Robolectric keeps them apart, and
 * FileProvider keeps the roots of the first test of the JVM.
 */
final class DeviceStorage {
    static void likeOnADevice() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }
}
