package com.telrarel.app.colorpicker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;
import com.telrarel.app.R;
import com.telrarel.app.SBViewPager;
import com.telrarel.app.views.OldNewColorView;
import com.telrarel.app.colorpicker.custom_palette.PaletteEditorActivity;
import com.telrarel.app.colorpicker.custom_palette.PaletteStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class ColorScratchTest {
    @Test
    public void scratch() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.setTheme(R.style.AppTheme);
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        EditText e = new EditText(a); e.setId(R.id.color_edit_text); c.addView(e);
        OldNewColorView o = new OldNewColorView(a); o.setId(R.id.old_new_color_view); c.addView(o, 40, 40);
        TabLayout t = new TabLayout(a); t.setId(R.id.tab_layout); c.addView(t);
        SBViewPager p = new SBViewPager(a); p.setId(R.id.view_pager); c.addView(p, 600, 600);
        a.setContentView(c);
        ColorManagerView m = new ColorManagerView(c, false, 0xff000000);
        List<Integer> sel = new ArrayList<>();
        m.setColorChangedListener(sel::add);
        shadowOf(Looper.getMainLooper()).idle();
        ColorView bv = c.findViewById(R.id.bv);
        bv.performClick();
        View s0 = c.findViewWithTag("0");
        System.out.println("tabs " + t.getTabCount() + " " + t.getTabAt(0).getText() + " s0 " + ((ColorView) s0).getColor() + " vis " + s0.getVisibility() + " sel " + sel + " bv " + Integer.toHexString(bv.getColor()));
        e.setText("336699");
        System.out.println("sel " + sel + " new " + Integer.toHexString(m.getSelectedColor()));
        PaletteEditorActivity ed = Robolectric.buildActivity(PaletteEditorActivity.class).setup().get();
        ((ColorPickerView) ed.findViewById(R.id.color_picker)).setColor(0xff112233);
        ed.findViewById(R.id.add_color).performClick();
        System.out.println("custom " + PaletteStore.customPaletteStore(a).loadColors() + " kids " + ((ViewGroup) ed.findViewById(R.id.palette_colors)).getChildCount());
        ((ViewGroup) ed.findViewById(R.id.palette_colors)).getChildAt(0).performClick();
        System.out.println("custom " + PaletteStore.customPaletteStore(a).loadColors());
    }
}
