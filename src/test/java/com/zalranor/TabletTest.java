package com.zalranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.zalranor.database.Article;
import com.zalranor.database.Database;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
public class TabletTest extends AppTest {

    /** The article that the detail pane shows. */
    private long paneArticle(ActivityMain main) {
        idle();
        Fragment pane = main.getSupportFragmentManager().findFragmentById(R.id.article_fragment_container);
        return ((Article) pane.getArguments().getSerializable("ARTICLE")).getId();
    }

    @Test
    public void detailPaneFollowsListControlsAndPush() throws Exception {
        ActivityMain main = startLoaded();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.articles_recyclerview);
        assertEquals(1060, paneArticle(main));

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.entry_article_content).performClick();
        assertEquals(1059, paneArticle(main));
        main.findViewById(R.id.article_next).performClick();
        assertEquals(1058, paneArticle(main));
        main.findViewById(R.id.article_prev).performClick();
        assertEquals(1059, paneArticle(main));

        main.findViewById(R.id.article_fav).performClick();
        Article stored = Database.getInstance(app).getArticleDao().load(1059L);
        assertTrue(stored.getIsFavorit());
        assertTrue(stored.getRead());
        main.findViewById(R.id.article_deal).performClick();
        Intent deal = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, deal.getAction());
        assertEquals(Uri.parse(stored.getMobileAppLink()), deal.getData());

        // A push's ARTICLEID opens that stored article in the pane instead of a phone screen.
        Intent push = new Intent(app, ActivityMain.class).putExtra("ARTICLEID", "1050");
        ActivityMain opened = Robolectric.buildActivity(ActivityMain.class, push).setup().get();
        assertEquals(1050, paneArticle(opened));
        assertEquals(null, shadowOf(opened).getNextStartedActivity());

        // Searched offline, the pane keeps the newest deal (1060), which the rows no longer hold;
        // next steps from it into the rows shown.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LocalJobsTest.clickMenu(main, R.id.action_search);
        main.searchView.setQuery("kaffee", true);
        assertEquals(1060, paneArticle(main));
        main.findViewById(R.id.article_next).performClick();
        assertEquals(1059, paneArticle(main));
    }
}
