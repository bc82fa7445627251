package com.telrarel.app.drawing_ui;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.telrarel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenScratchTest {
    private void dump(View root, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/screen/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
    @Test
    public void look() throws Exception {
        DrawingActivity a = Robolectric.buildActivity(DrawingActivity.class,
                DrawingActivity.newIntentWithSize(RuntimeEnvironment.getApplication(), new int[]{400, 300})).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = a.getWindow().getDecorView();
        View sheet = a.findViewById(R.id.bottom_sheet);
        System.out.println("sheet top=" + sheet.getTop() + " h=" + sheet.getHeight() + " ty=" + sheet.getTranslationY() + " root h=" + root.getHeight());
        dump(root, "start");
        a.findViewById(R.id.show_hide_bottom_sheet).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("sheet ty=" + sheet.getTranslationY());
        dump(root, "sheet");
        a.findViewById(R.id.hide_bars).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        dump(root, "hidden");
        a.findViewById(R.id.show_bars).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        dump(root, "shown");
        a.findViewById(R.id.hide_show_layers).performClick();
        a.findViewById(R.id.add_layer_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        androidx.recyclerview.widget.RecyclerView rv = a.findViewById(R.id.layers_recycler_view);
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.window).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        dump(root, "window");
        a.findViewById(R.id.menu).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("fragments " + a.getSupportFragmentManager().getFragments());
    }
}
