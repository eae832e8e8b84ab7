/*
 * Checks that a SideBarCellView built from the sidebar_cell layout measures one 60 dp row high and
 * turns a relative path into a full HTTPS URL on the game host.
 */
package jp.melvoza.game.android.ahg.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SideBarCellViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aCellIsOneRowHighInTheSideBar() {
        // Built as SideBarView builds its cells.
        SideBarCellView cell = (SideBarCellView) Util.getViewInXML(R.layout.sidebar_cell, 0, context);
        cell.setCellType(SideBarCellView.SideBarCellType.CELL_TYPE_USER);
        // The width is fixed at 240 and the height limited to at most 800, so the cell picks its
        // own height: 60 dp times density, for example 120 px at density 2.0.
        cell.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));

        assertEquals(Math.round(60 * context.getResources().getDisplayMetrics().density), cell.getMeasuredHeight());
    }

    @Test
    public void aMenuCellOpensItsPageOverHttps() {
        SideBarCellView cell = (SideBarCellView) Util.getViewInXML(R.layout.sidebar_cell, 0, context);
        // A path starting with '/' gets the scheme and game host put in front of it.
        cell.setUrl("/event/3");

        assertEquals("https://game.poti.example/event/3", cell.getUrl());
    }
}
