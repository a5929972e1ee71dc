package jalvotor.sateiapp;

import android.view.View;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The host's part: a device targeting SDK 25 gives Toast.makeText a view, Robolectric gives none. */
@Implements(Toast.class)
public class ToastWithView extends ShadowToast {
    @Implementation
    protected View getView() {
        return new View(RuntimeEnvironment.getApplication());
    }
}
