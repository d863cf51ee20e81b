package com.briretix.student.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The README's start: opens the manifest's launcher against the stand-in and writes target/login.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartAppTest extends StandIn {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        assertTrue(app instanceof AppLike);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        waitFor(() -> !appLike.getOrgId().isEmpty());

        for (int id : new int[]{R.id.et_username, R.id.et_pwd, R.id.bt_login, R.id.forget, R.id.bt_regist, R.id.tv_visitor}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals("版本号：1.0.0", ((TextView) activity.findViewById(R.id.tv_info_version)).getText().toString());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/login.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
