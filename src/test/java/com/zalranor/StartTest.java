/*
 * Checks a cold start of the main screen. The deal list is shown first, the first load fills 25
 * rows and stores the device id as USER_ID, and each drawer row swaps in its own fragment.
 */
package com.zalranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void startsWithDrawerDealListAndRegistration() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof FragmentArticles);
        assertNull(((Toolbar) main.findViewById(R.id.toolbar_home)).getTitle());

        runServices();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.articles_recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        // USER_ID must equal the ANDROID_ID that AppTest sets, so the start stored this device's
        // id.
        assertEquals("device-1", app.getSharedPreferences("zalranor", 0).getString("USER_ID", ""));

        int[] rows = {R.id.menu_favorites, R.id.menu_categories, R.id.menu_newsletter, R.id.menu_settings, R.id.menu_articles};
        Class<?>[] fragments = {FragmentFavorites.class, FragmentCategory.class, FragmentNewsletter.class,
                FragmentSettings.class, FragmentArticles.class};
        // Each click is followed by idle so the fragment transaction runs before the check; the
        // last row, articles, brings the list back.
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            idle();
            assertEquals(fragments[i], main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }
    }
}
