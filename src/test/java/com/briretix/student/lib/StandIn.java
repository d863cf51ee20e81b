package com.briretix.student.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briretix.student.lib.activity.Login;
import com.briretix.student.lib.activity.Main;
import com.briretix.student.lib.activity.fragmentContainer;
import com.briretix.student.lib.service.DataService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Base of the tests: starts the server stand-in (stubs/SchoolServer.java) on the port of the app's settings,
 * once per test JVM and before the app starts, and plays the phone's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandIn {
    protected Application app;
    protected AppLike appLike;
    static final File LOG = new File("target/standin.log");

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        appLike = AppLike.getAppLike();
    }

    /** Lets the requests a test started answer within it, so that no reply lands in the next test's start. */
    @After
    public void drainReplies() throws Exception {
        Field client = DataService.class.getDeclaredField("client");
        client.setAccessible(true);
        Dispatcher dispatcher = ((OkHttpClient) client.get(DataService.getService())).dispatcher();
        waitFor(() -> dispatcher.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @BeforeClass
    public static void start() throws Exception {
        Properties settings = new Properties();
        settings.load(StandIn.class.getResourceAsStream("/briretix.properties"));
        int port = URI.create(settings.getProperty("p!.thrift_server")).getPort();
        if (answers(port)) {
            return;
        }
        String java = ProcessHandle.current().info().command().orElse("java");
        Process process = new ProcessBuilder(java, "stubs/SchoolServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long end = System.currentTimeMillis() + 60000;
        while (!answers(port)) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("the stand-in did not start, see " + LOG);
            }
            Thread.sleep(100);
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The last line the stand-in printed that starts with prefix, or null. */
    public static String consoleLine(String prefix) throws IOException {
        List<String> lines = Files.readAllLines(LOG.toPath());
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith(prefix)) {
                return lines.get(i);
            }
        }
        return null;
    }

    /** Runs the main looper until condition holds (replies come on OkHttp's threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until an activity of cls is started and returns its intent. */
    public static Intent started(Class<?> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Whether a toast, plain or MyToast's, has shown text. */
    public static boolean toasted(String text) {
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (toast.getView() instanceof TextView && text.contentEquals(((TextView) toast.getView()).getText())) {
                return true;
            }
        }
        return ShadowToast.showedToast(text);
    }

    /** Starts Login (intent may be null) once the OEM settings have come. */
    public static ActivityController<Login> startLogin(Intent intent) throws InterruptedException {
        ActivityController<Login> login = Robolectric.buildActivity(Login.class, intent).setup();
        waitFor(() -> !AppLike.getAppLike().getOrgId().isEmpty());
        return login;
    }

    public static void logIn(Login login, String name, String pwd) {
        ((EditText) login.findViewById(R.id.et_username)).setText(name);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(pwd);
        login.findViewById(R.id.bt_login).performClick();
    }

    /** Logs in as name (password 123456) with the privacy accepted, opens Main and the page behind its button. */
    public static fragmentContainer openFromMain(String name, int button) throws InterruptedException {
        AppLike.getAppLike().getShared().edit().putBoolean("acceptPrivacy", true).commit();
        logIn(startLogin(null).get(), name, "123456");
        Main main = Robolectric.buildActivity(Main.class, started(Main.class)).setup().get();
        main.findViewById(button).performClick();
        return Robolectric.buildActivity(fragmentContainer.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }
}
