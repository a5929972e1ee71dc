package jalvotor.sateiapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jalvotor.sateiapp.presentation.main.MainActivity;
import jalvotor.sateiapp.presentation.main.MainFragment;

/** The app started as the launcher does, and its page: calls `_jsInterface` as the page's JavaScript would. */
public class MainScreen {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();

    public Object call(String name, Object... args) throws Exception {
        Object js = shadowOf(MainFragment.webView).getJavascriptInterface("_jsInterface");
        for (Method method : js.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(js, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static String lastUrl() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(MainFragment.webView).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds (AsyncTasks work on real threads), for at most 15 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in 15 s");
        }
    }
}
