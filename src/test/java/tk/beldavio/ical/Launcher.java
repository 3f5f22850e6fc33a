/*
 * Starts StartActivity through the test base's launch, then prints and pictures what the first
 * screen shows. The activity's window is printed and drawn first, and each dialog that is still
 * showing is then printed and drawn centred over it. A half-dark veil goes between the two layers
 * whenever any dialog was shown. The finished bitmap is written as a PNG.
 */
package tk.beldavio.ical;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): launches StartActivity as the phone's launcher does, prints what the
 * first screen shows and writes a picture of it to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher extends AppTestBase {

    @Test
    public void showsTheFirstScreen() throws Exception {
        StartActivity activity = launch().get();

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getLocalClassName() + ": " + currentFragment(activity).getClass().getSimpleName());
        printTexts(screen, "  ");
        // The bitmap takes the decor view's laid-out size, so the picture matches the configured
        // 360x640dp screen at xhdpi.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);

        // Alpha 128 of 255 darkens the screen by about half. The check counts every dialog ever
        // shown, not only those still showing.
        canvas.drawColor(Color.argb(ShadowDialog.getShownDialogs().isEmpty() ? 0 : 128, 0, 0, 0));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                System.out.println("== dialog");
                printTexts(window, "  ");
                // Saving and restoring keeps one dialog's translation from shifting the next.
                canvas.save();
                // A 600-pixel-wide dialog on a 720-pixel screen is moved right by (720-600)/2 =
                // 60.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }

        // Without a basedir property the path is taken from the working directory.
        File png = new File(System.getProperty("basedir", "."), "target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getCanonicalPath());
    }

    private static void printTexts(View view, String indent) {
        // isShown also requires every ancestor to be visible, so a hidden group's whole subtree is
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
