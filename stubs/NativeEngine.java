/*
 * Stand-in for the app's native engine, which is not rebuilt here. It reads one bridge call a line
 * from the file named by -Dengine.calls ("Class.method value"), calls the public static
 * com.welrovo.artemis.<Class>.<method>(NativeActivity, String) by name as JNI does, lets the main
 * looper run and polls News.is_requesting as its frame loop does, and prints each line with the
 * string it got back. Start: mvn -q test -Dtest=NativeEngine -Dengine.calls=FILE
 */
import android.app.NativeActivity;
import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeEngine {
  private static final String BRIDGE = "com.welrovo.artemis.";

  private static String call(NativeActivity activity, String name, String value) throws Exception {
    int dot = name.lastIndexOf('.');
    Method method = Class.forName(BRIDGE + name.substring(0, dot))
        .getMethod(name.substring(dot + 1), NativeActivity.class, String.class);
    return (String) method.invoke(null, activity, value);
  }

  @Test
  public void run() throws Exception {
    // Built but not created: onCreate would load the native library.
    NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).get();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("engine.calls")))) {
      if (line.isEmpty()) {
        continue;
      }
      int space = line.indexOf(' ');
      String name = (space < 0) ? line : line.substring(0, space);
      String value = (space < 0) ? "" : line.substring(space + 1);
      String result = call(activity, name, value);
      for (int i = 0; i < 200 && "1".equals(call(activity, "News.is_requesting", "")); i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
      }
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println(line + " -> " + result);
    }
  }
}
