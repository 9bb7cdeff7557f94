package com.elvalio.itelmobiledialer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubs.StandIns;

/**
 * The README's start command: the stand-ins on loopback, then RootActivity under Robolectric with
 * the demo account stored, until the main tabs show or 60 s pass; prints the screen's texts and
 * saves target/start/screen.png. Not a test (surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        StandIns standIns = StandIns.start();
        System.out.print(standIns.describe());
        try {
            AppHost host = new AppHost()
                    .pointAt("provisioning_server", "127.0.0.1:" + standIns.portOf("provisioning"))
                    .pointAt("username", "1001").pointAt("password", "1234");
            RootActivity root = host.launch(RootActivity.class, new Intent(Intent.ACTION_MAIN));
            // Reads back the last permission request RootActivity made while launching;
            // checkSelfPermission then shows how AppHost answered each entry.
            for (String asked : org.robolectric.Shadows.shadowOf(root).getLastRequestedPermission().requestedPermissions) {
                boolean allowed = root.checkSelfPermission(asked) == android.content.pm.PackageManager.PERMISSION_GRANTED;
                System.out.println("asked for " + asked + ": " + (allowed ? "allowed" : "denied"));
            }
            // waitFor gives null when 60 s pass without a non-null value, so tabs is null while
            // the splash still shows or when no tab host is found.
            Object tabs = host.waitFor(() -> RootActivity.isSplashShowing ? null : root.findViewById(android.R.id.tabhost), 60000);
            if (tabs != null) {
                android.widget.TabHost tabHost = root.findViewById(android.R.id.tabhost);
                // Opens the already current tab through AppHost.showTab, the same way the tests
                // open a tab.
                host.showTab(root, tabHost.getCurrentTab());
            }
            // Lets 3 s more of posted work run so the screen settles before its texts and picture
            // are taken.
            host.run(3000);
            View window = root.getWindow().getDecorView();
            System.out.println(tabs == null ? "the main tabs did not show within 60 s" : "the main tabs show");
            List<String> texts = AppHost.visibleTexts(window);
            System.out.println("screen: " + String.join(" | ", texts));
            File dir = new File("target/start");
            dir.mkdirs();
            // Bitmap.createBitmap rejects a zero width or height, so a window that was never laid
            // out still yields a 1x1 picture instead of an exception.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                    Bitmap.Config.ARGB_8888);
            // With the NATIVE graphics mode, drawing fills the bitmap with rendered pixels.
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + new File(dir, "screen.png").getAbsolutePath());
        } finally {
            standIns.stop();
        }
    }
}
