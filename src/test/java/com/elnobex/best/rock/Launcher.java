/*
 * Launches the app's launcher activity under Robolectric with native graphics, and carries the
 * app's files across runs. Files kept in target/app-files are copied into the app's files
 * directory before launch and copied back afterwards. It then prints the playlist status and every
 * track row, lays the window out at display size and saves it as a PNG.
 */
package com.elnobex.best.rock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app in its host, Robolectric: the launcher activity with the services it starts.
 * The app's files are kept in target/app-files between starts, as a device keeps them, and the
 * screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Copies only the plain files directly under from, replacing files of the same name, and skips
     * subdirectories. When from is missing, listFiles returns null, so nothing is copied, but to
     * is still created.
     */
    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        File[] files = from.listFiles(File::isFile);
        for (File file : files != null ? files : new File[0]) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        File kept = new File("target/app-files");
        copy(kept, host.app.getFilesDir());
        Audio271328 screen = host.launch();
        // Copying back after launch keeps whatever the launch wrote, such as a saved playlist, for
        // the next run.
        copy(host.app.getFilesDir(), kept);

        System.out.println("Playlist: " + Audio271328_PlaylistManager.getStatus(host.app));
        ListView list = screen.findViewById(R.id.tracks);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        View decor = screen.getWindow().getDecorView();
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        // The decor view is measured exactly at display size and laid out before drawing, so the
        // window fills a bitmap of the same size.
        decor.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
