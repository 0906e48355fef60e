/*
 * Drives the app's server-backed screens end to end in Robolectric. AppTest starts the local
 * DealsServer for each test; the test then opens an activity, runs the services it started and
 * polls with waitFor until the asynchronous answers reach the views. post talks to the server
 * directly, so a test can seed quiet hours or push filters before the app loads them, and can read
 * back afterwards what the app saved. rows reads the adapter's list so tests can check ids and
 * their order.
 */
package com.zalranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalranor.adapter.ArticleAdapter;
import com.zalranor.database.Article;
import com.zalranor.database.Database;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs that talk to the backend, run against the stand-in server. */
public class ServerJobsTest extends AppTest {

    /**
     * Copies the adapter's private articleList, read by reflection, so assertions see the rows as
     * the adapter holds them; the copy is a snapshot that later loads don't change.
     */
    private static List<Article> rows(RecyclerView list) throws Exception {
        Field f = ArticleAdapter.class.getDeclaredField("articleList");
        f.setAccessible(true);
        return new ArrayList<>((List<Article>) f.get(list.getAdapter()));
    }

    /**
     * Sends form as the request body to a script under the plugin path of the local server and
     * returns the whole answer as UTF-8 text; setDoOutput makes HttpURLConnection send it as a
     * POST. With action=set it writes server state, and without it it reads that state back.
     */
    private String post(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/"
                + "wp-content/plugins/twopeaches/app/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Opens the article screen with the article itself and an id list holding only its id, and
     * returns the controller so a test can pause or destroy the screen later.
     */
    private ActivityController<ActivityArticle> openArticle(Article article) {
        Intent i = new Intent(app, ActivityArticle.class);
        i.putExtra("ARTICLE", article);
        i.putExtra("ARTICLE_ID_LIST", new ArrayList<>(Arrays.asList("" + article.getId())));
        return Robolectric.buildActivity(ActivityArticle.class, i).setup();
    }

    @Test
    public void dealListLoadsPagesAndRefreshes() throws Exception {
        // The first page has 25 deals, newest first: index 0 is 1060 and index 24 is 1036, since
        // 1060 - 24 = 1036; the same load also stored the 4 categories.
        ActivityMain main = startLoaded();
        assertEquals(4, Database.getInstance(app).getCatDao().count());
        RecyclerView list = (RecyclerView) main.findViewById(R.id.articles_recyclerview);
        assertEquals(1060L, (long) rows(list).get(0).getId());
        assertEquals(1036L, (long) rows(list).get(24).getId());

        // Scrolling far past the end brings the list within the endless listener's threshold, so
        // it requests page 2. Its service must be run before the next 25 arrive, and the list then
        // ends at 1060 - 49 = 1011.
        list.scrollBy(0, 100000);
        runServices();
        waitFor(() -> list.getAdapter().getItemCount() == 50);
        assertEquals(1011L, (long) rows(list).get(49).getId());

        // Back at the top, a refresh replaces both pages with the first page again, so the count
        // drops from 50 to 25.
        list.scrollBy(0, -100000);
        ((FragmentArticles) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
        runServices();
        waitFor(() -> list.getAdapter().getItemCount() == 25);

        // A deal also filed under a category not stored here arrives and is stored with the rest
        // of its page: without Mode, 1001 (Reisen, Mode) is the last of 22.
        Database.getInstance(app).getCatDao().deleteByKey(15L);
        list.scrollBy(0, 100000);
        runServices();
        // 25 rows from the first page plus 22 from the second give 47, so 1001 sits at index 46;
        // its stored category names keep only the category that is still stored.
        waitFor(() -> list.getAdapter().getItemCount() == 47);
        assertEquals(1001L, (long) rows(list).get(46).getId());
        assertEquals("Reisen", Database.getInstance(app).getArticleDao().load(1001L).getCategorieNames());

        // Back on the list after a category change, it starts again at the first page.
        main.findViewById(R.id.menu_categories).performClick();
        idle();
        main.findViewById(R.id.menu_articles).performClick();
        idle();
        runServices();
        // The articles fragment was replaced, so its list is a new view and must be looked up
        // again rather than reusing list.
        RecyclerView shown = (RecyclerView) main.findViewById(R.id.articles_recyclerview);
        waitFor(() -> shown.getAdapter().getItemCount() == 25);
        shown.scrollBy(0, 100000);
        runServices();
        waitFor(() -> shown.getAdapter().getItemCount() == 50);
        main.findViewById(R.id.menu_categories).performClick();
        idle();
        RecyclerView cats = (RecyclerView) main.findViewById(R.id.categories_recyclerview);
        // Flipping the switch on the third category row is the category change; after it the list
        // must not resume at page 2 but reload the first 25, with 1060 on top.
        LocalJobsTest.row(cats, 2).findViewById(R.id.entry_pushfilter_switch).performClick();
        main.findViewById(R.id.menu_articles).performClick();
        idle();
        runServices();
        RecyclerView again = (RecyclerView) main.findViewById(R.id.articles_recyclerview);
        waitFor(() -> again.getAdapter().getItemCount() == 25);
        assertEquals(1060L, (long) rows(again).get(0).getId());
    }

    @Test
    public void toolbarSearchShowsServerMatches() throws Exception {
        ActivityMain main = startLoaded();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar_home);
        // Opens the search the way a tap on the toolbar's search item would; the search view must
        // be open before a query is set.
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        assertTrue(main.searchView.isSearchOpen());
        // Passing true submits the query, which goes to the server; three deals match, and they
        // come back in the order 1060, 1036, 1003.
        main.searchView.setQuery("kopfhörer", true);
        runServices();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.articles_recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList(1060L, 1036L, 1003L),
                Arrays.asList(rows(list).get(0).getId(), rows(list).get(1).getId(), rows(list).get(2).getId()));
    }

    @Test
    public void articleWithoutContentIsFetchedAndShown() throws Exception {
        startLoaded();
        Article stored = Database.getInstance(app).getArticleDao().load(1050L);
        String content = stored.getContent();
        // With its stored content cleared, the article screen has to fetch the content from the
        // server instead of reading it from the database.
        stored.setContent(null);
        Database.getInstance(app).getArticleDao().update(stored);

        ActivityArticle activity = openArticle(stored).get();
        runServices();
        WebView web = (WebView) activity.findViewById(R.id.article_webview);
        // The WebView gets the page only after the fetched answer arrives, so the wait is for
        // loadDataWithBaseURL to be called at all; the fetched content must also be written back
        // to the database.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(content));
        assertEquals(content, Database.getInstance(app).getArticleDao().load(1050L).getContent());

        // The same when the deal's category (Haushalt) is not stored here.
        stored.setContent(null);
        Database.getInstance(app).getArticleDao().update(stored);
        Database.getInstance(app).getCatDao().deleteByKey(7L);
        WebView again = (WebView) openArticle(stored).get().findViewById(R.id.article_webview);
        runServices();
        waitFor(() -> shadowOf(again).getLastLoadDataWithBaseURL() != null);
        assertEquals(content, Database.getInstance(app).getArticleDao().load(1050L).getContent());
    }

    @Test
    public void commentsShowAndANewOneIsPosted() throws Exception {
        startLoaded();
        ActivityController<ActivityArticle> controller = openArticle(Database.getInstance(app).getArticleDao().load(1060L));
        ActivityArticle activity = controller.get();
        idle();
        ViewGroup comments = (ViewGroup) activity.findViewById(R.id.article_comments_container);
        // Comments load only when asked for; the server holds three for deal 1060.
        activity.findViewById(R.id.article_show_comments).performClick();
        waitFor(() -> comments.getChildCount() == 3);

        TextView name = (TextView) activity.findViewById(R.id.article_comment_name);
        TextView email = (TextView) activity.findViewById(R.id.article_comment_email);
        TextView text = (TextView) activity.findViewById(R.id.article_comment_comment);
        View submit = activity.findViewById(R.id.article_comment_submit);
        name.setText("Tom");
        email.setText("tom@example.org");
        text.setText("Super Deal, danke!");
        // Validation runs before any request, so the toast is set right after the click. A
        // three-letter name is rejected first, then an address that isn't an email, and only then
        // is the form sent.
        submit.performClick();
        assertEquals("Dein Name scheint zu kurz...", ShadowToast.getTextOfLatestToast());
        name.setText("Tomas");
        email.setText("tomas");
        submit.performClick();
        assertEquals("Deine Email Adresse ist ungültig...", ShadowToast.getTextOfLatestToast());
        email.setText("tomas@example.org");
        submit.performClick();
        // The cleared name field marks the accepted post.
        waitFor(() -> name.getText().length() == 0);
        assertEquals("Danke für deinen Kommentar!", ShadowToast.getTextOfLatestToast());

        // the article's comments link jumps to the comments and loads them again
        WebView web = (WebView) activity.findViewById(R.id.article_webview);
        // Passing the comments link to the WebView's client, as a tap in the page would, reloads
        // the list, which now ends with the posted comment at index 3.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.scrolltocomments.de/");
        waitFor(() -> comments.getChildCount() == 4);
        TextView last = (TextView) comments.getChildAt(3).findViewById(R.id.comment_comment);
        assertEquals("Super Deal, danke!", last.getText().toString());

        // Leaving while the comments load: their answer arrives without a crash.
        View spinner = activity.findViewById(R.id.progress_comments);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.scrolltocomments.de/");
        controller.pause().stop().destroy();
        // The spinner is looked up before destroy; its turning GONE shows that the late answer was
        // handled after the activity was destroyed.
        waitFor(() -> spinner.getVisibility() == View.GONE);
    }

    @Test
    public void categoryScreenListsOnlyItsDeals() throws Exception {
        Intent i = new Intent(app, ActivityCategory.class);
        i.putExtra("CAT_NAME", "Reisen");
        // On the server, category 12 holds 15 deals, and each row's category names must contain
        // this screen's category.
        i.putExtra("CAT_ID", "12");
        ActivityCategory activity = Robolectric.buildActivity(ActivityCategory.class, i).setup().get();
        assertEquals("Reisen", ((TextView) activity.findViewById(R.id.toolbar_home_title)).getText().toString());
        runServices();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.articles_recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 15);
        for (Article a : rows(list)) {
            assertTrue(a.getCategorieNames(), a.getCategorieNames().contains("Reisen"));
        }

        View noMatch = activity.findViewById(R.id.article_empty_search);
        LocalJobsTest.clickMenu(activity, R.id.action_search);
        // A submitted query with no match in the category empties the list and shows the
        // empty-search view.
        activity.searchView.setQuery("Kaffeevollautomat", true);
        runServices();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, noMatch.getVisibility());
        LocalJobsTest.clickMenu(activity, R.id.action_search);
        // An empty query, even unsubmitted, brings back all 15 rows and hides the empty view
        // again.
        activity.searchView.setQuery("", false);
        runServices();
        waitFor(() -> list.getAdapter().getItemCount() == 15);
        assertEquals(View.GONE, noMatch.getVisibility());
    }

    @Test
    public void newsletterSignUpAnswers() throws Exception {
        ActivityMain main = startLoaded();
        main.findViewById(R.id.menu_newsletter).performClick();
        idle();
        TextView email = (TextView) main.findViewById(R.id.newsletter_email);
        View send = main.findViewById(R.id.newsletter_send);

        email.setText("leser@example.org");
        // A first sign-up clears the field and shows the success toast.
        send.performClick();
        waitFor(() -> email.getText().length() == 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Du wurdest erfolgreich"));

        email.setText("leser@example.org");
        // The same address a second time gets the server's already-registered answer, and the
        // field keeps the address.
        send.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("bereits"));
        assertEquals("leser@example.org", email.getText().toString());

        email.setText("leser.example.org");
        send.performClick();
        // A malformed address is refused on the device: the toast is already there right after the
        // click, with no wait for the server.
        assertEquals("Du musst eine gültige Email Adresse eingeben", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsLoadAndSaveQuietHoursAndSound() throws Exception {
        // Seeds the quiet hours on the server for device-1, the ANDROID_ID set in AppTest, before
        // the app starts, so the settings screen must show these values rather than its defaults.
        post("nighttimes.php?action=set", "appId=2&device=device-1&nighttime_on=1&snipzsound=0"
                + "&nighttime_from=23:15&nighttime_til=06:45");
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        idle();
        main.findViewById(R.id.menu_settings).performClick();
        idle();
        TextView von = (TextView) main.findViewById(R.id.settings_von_txt);
        waitFor(() -> von.getText().toString().equals("23:15"));
        assertEquals("06:45", ((TextView) main.findViewById(R.id.settings_bis_txt)).getText().toString());
        assertTrue(((Switch) main.findViewById(R.id.settings_nachtruhe)).isChecked());
        Switch sound = (Switch) main.findViewById(R.id.settings_sound);
        assertFalse(sound.isChecked());
        // The sound flag loaded from the server is also kept in the local Settings.
        assertFalse(new com.zalranor.utils.Settings(app).getPushSound());

        sound.performClick();
        // Pausing the screen is what saves: the wait polls the server until snipzsound reads 1.
        controller.pause();
        waitFor(() -> new JSONObject(post("nighttimes.php", "appId=2&device=device-1")).getJSONObject("data")
                .getJSONObject("nighttimes").getInt("snipzsound") == 1);
        assertTrue(new com.zalranor.utils.Settings(app).getPushSound());

        // With the server down nothing loads, and a pause neither stores nor sends the screen's
        // defaults (sound off).
        server.stop();
        ActivityController<ActivityMain> failed = Robolectric.buildActivity(ActivityMain.class).setup();
        failed.get().findViewById(R.id.menu_settings).performClick();
        idle();
        // The earlier part left sound on locally; that it stays true shows the failed screen's
        // pause wrote nothing.
        failed.pause();
        assertTrue(new com.zalranor.utils.Settings(app).getPushSound());
    }

    @Test
    public void pushFilterShowsAndSendsDeactivatedCategories() throws Exception {
        // Category 7 is deactivated on the server before the app starts.
        post("pushfilter.php?action=set", "appId=2&device=device-1&filteredCategories=7");
        startLoaded();
        ActivityController<ActivityPushFilter> controller = Robolectric.buildActivity(ActivityPushFilter.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.pushfilter_recyclerview);
        // Waiting for the holder at position 3 makes sure all four rows are bound before their
        // switches are read.
        waitFor(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(3) != null);
        // sorted by name: Haushalt (7), Mode, Reisen (12), Technik
        Switch haushalt = (Switch) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.entry_pushfilter_switch);
        Switch reisen = (Switch) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.entry_pushfilter_switch);
        // A filtered category shows unchecked and an active one checked.
        assertFalse(haushalt.isChecked());
        assertTrue(reisen.isChecked());

        // Unchecking Reisen and then leaving sends 7 and 12 together as the filtered list.
        reisen.performClick();
        controller.pause().stop().destroy();
        waitFor(() -> new JSONObject(post("pushfilter.php", "appId=2&device=device-1")).getJSONObject("data")
                .getJSONObject("filteredCategories").getString("filteredCategories").equals("7,12"));

        // Left before the filters have loaded, the screen sends nothing and the server keeps them.
        Robolectric.buildActivity(ActivityPushFilter.class).create().destroy();
        // The sleep gives any send started by destroy time to reach the server, and idle delivers
        // its answer; the server's list must still read 7,12.
        Thread.sleep(300);
        idle();
        assertEquals("7,12", new JSONObject(post("pushfilter.php", "appId=2&device=device-1")).getJSONObject("data")
                .getJSONObject("filteredCategories").getString("filteredCategories"));
    }
}
