package com.renvalio.fileguy_lite;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, Android's host here: prints both panes and writes a
 * screenshot of the window to target/screenshot.png. Not part of the test run; the README
 * starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // A device has /storage with its storage in it; this machine may lack it.
        if (!new File("/storage").isDirectory()) {
            new File("/storage/emulated/0").mkdirs();
        }
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().visible().get();
        print(page, R.id.dev_1_label, R.id.dev_1_list);
        print(page, R.id.dev_2_label, R.id.dev_2_list);

        View window = page.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void print(MainPage page, int label, int list) {
        System.out.println(((TextView) page.findViewById(label)).getText());
        ListView rows = page.findViewById(list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            System.out.println("  " + ((TextView) row.findViewById(R.id.item)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.textView1)).getText());
        }
    }
}
