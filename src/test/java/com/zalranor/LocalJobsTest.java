/*
 * Exercises features of the app that run on stored data, from AppTest's loaded state in which
 * startLoaded has put articles 1036-1060 into the database. Most tests then clear the active
 * network and drive views directly through clicks, explicit layout passes, toolbar menu actions,
 * dialogs and replayed activity intents. The small static helpers find lists, lay out rows and
 * read text or strip colours; PushTest reuses list. Expected titles are read back through the same
 * Database singleton the app uses, so assertions follow the stored rows rather than literal
 * strings.
 */
package com.zalranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.app.DialogFragment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Switch;
import android.view.View;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.zalranor.database.Article;
import com.zalranor.database.ArticleDao;
import com.zalranor.database.Database;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs that need no backend once the app has stored its first page: offline list, drawer links. */
public class LocalJobsTest extends AppTest {

    /**
     * Clearing the active network info makes ConnectivityManager report no connection, while the
     * test server keeps running. Only code that asks for connectivity sees the device as offline.
     */
    private void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * The method is package-visible and static so that other tests, such as PushTest, can reach
     * the article list of any activity.
     */
    static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.articles_recyclerview);
    }

    /** Lays the list out and gives the row view at pos. */
    static View row(RecyclerView list, int pos) {
        // Measuring and laying out at a fixed 480x800 px makes the RecyclerView bind the rows that
        // fit. A position outside that area has no view holder, and reading its itemView would
        // throw a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The row's bottom strip is a plain colour; the tests read it to tell unread rows (green) from
     * read rows (accent).
     */
    static int strip(View row) {
        return ((ColorDrawable) row.findViewById(R.id.entry_article_bottom).getBackground()).getColor();
    }

    /**
     * The item is looked up in the toolbar's own menu, so the test needs the toolbar to have
     * inflated it.
     */
    static MenuItem menuItem(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar_home)).getMenu().findItem(id);
    }

    /** Taps a toolbar action as the user does: its own click listener first, then the activity. */
    static void clickMenu(Activity a, int id) {
        // performIdentifierAction returns false when nothing handled the id, so the assertion also
        // catches a missing or unhandled action.
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar_home)).getMenu().performIdentifierAction(id, 0));
    }

    /**
     * Database.getInstance returns the instance bound to the application context, the same one the
     * app uses, so these reads see what the app wrote.
     */
    private ArticleDao dao() {
        return Database.getInstance(app).getArticleDao();
    }

    /**
     * The title comes from the stored row, so it throws a NullPointerException if that id was
     * never stored.
     */
    private String title(long id) {
        return dao().load(id).getTitle();
    }

    /**
     * startLoaded first stores 25 articles. A second ActivityMain built after going offline must
     * show all of them from storage, highest id first: 1060 at row 0 and 1059 at row 1.
     */
    @Test
    public void offlineListShowsStoredArticlesNewestFirstAndSearchFilters() throws Exception {
        startLoaded();
        offline();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        RecyclerView list = list(main);
        assertEquals(25, list.getAdapter().getItemCount());
        assertEquals(title(1060), text(row(list, 0), R.id.entry_article_text));
        assertEquals(title(1059), text(row(list, 1), R.id.entry_article_text));

        clickMenu(main, R.id.action_search);
        // Passing submit=true applies the filter. Two stored articles match, and they keep the
        // newest-first order, 1060 before 1036.
        main.searchView.setQuery("kopfhörer", true);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(title(1060), text(row(list, 0), R.id.entry_article_text));
        assertEquals(title(1036), text(row(list, 1), R.id.entry_article_text));
    }

    /**
     * Covers both empty views: article_empty_search for a search without hits, and article_empty
     * for a list whose categories are all switched off.
     */
    @Test
    public void offlineListShowsItsEmptyTextsForNoMatchAndNoActiveCategory() throws Exception {
        ActivityMain main = startLoaded();
        offline();
        clickMenu(main, R.id.action_search);
        main.searchView.setQuery("zzz", true);
        assertEquals(0, list(main).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.article_empty_search).getVisibility());
        // The search action is tapped again before the query is cleared; an empty query, even
        // unsubmitted, must hide the no-hit text.
        clickMenu(main, R.id.action_search);
        main.searchView.setQuery("", false);
        assertEquals(View.GONE, main.findViewById(R.id.article_empty_search).getVisibility());

        main.findViewById(R.id.menu_categories).performClick();
        idle();
        RecyclerView cats = (RecyclerView) main.findViewById(R.id.categories_recyclerview);
        // Each of the four category switches is toggled once; the empty list that follows shows
        // that none is left active.
        for (int i = 0; i < 4; i++) row(cats, i).findViewById(R.id.entry_pushfilter_switch).performClick();
        main.findViewById(R.id.menu_articles).performClick();
        idle();
        assertEquals(0, list(main).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.article_empty).getVisibility());
    }

    /**
     * Row 1 is article 1059. Opening it must mark it read, and the article screen must show it,
     * render its HTML, toggle its favourite flag, share it, open its deal, page to 1058 and back,
     * and keep web history after a configuration change.
     */
    @Test
    public void articleScreenOpensAtTappedRowMarksReadStepsFavsSharesAndRenders() throws Exception {
        ActivityMain main = startLoaded();
        RecyclerView list = list(main);
        int green = app.getResources().getColor(R.color.green);
        int accent = app.getResources().getColor(R.color.accent);
        // Before it is opened, the row still carries the unread colour.
        assertEquals(green, strip(row(list, 1)));
        row(list, 1).findViewById(R.id.entry_article_content).performClick();
        // The row tap must start ActivityArticle with the ids of all 25 listed articles, which the
        // pager uses to step between them.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(25, intent.getStringArrayListExtra("ARTICLE_ID_LIST").size());

        // Robolectric only records started activities, so the captured intent is replayed here to
        // build the article screen.
        ActivityController<ActivityArticle> controller = Robolectric.buildActivity(ActivityArticle.class, intent).setup();
        ActivityArticle screen = controller.get();
        idle();
        Article a = dao().load(1059L);
        TextView title = (TextView) screen.findViewById(R.id.toolbar_back_title);
        assertEquals(a.getTitle(), title.getText().toString());
        assertTrue(a.getRead());
        // The row in the still-running main activity now shows the read colour, so the list
        // reflects the change without the test reopening it.
        assertEquals(accent, strip(row(list, 1)));

        final WebView page = webView(screen, 1059L);
        // The page's HTML arrives through loadDataWithBaseURL only after looper work, so waitFor
        // idles until the web view has received it.
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>" + a.getTitle() + "</h1>"));
        // The byline is built as "von " + author + " am " + time, with the stored values inserted
        // unchanged.
        assertTrue(html.contains("von " + a.getAuthorName() + " am " + a.getTime()));
        assertTrue(html.contains(a.getContent()));

        // The fav button toggles: the first tap stores true and the second stores false, and each
        // value is read back from the database.
        screen.findViewById(R.id.article_fav).performClick();
        assertTrue(dao().load(1059L).getIsFavorit());
        screen.findViewById(R.id.article_fav).performClick();
        assertFalse(dao().load(1059L).getIsFavorit());

        screen.findViewById(R.id.toolbar_back_share).performClick();
        // Sharing goes through a chooser. The real send intent sits in its EXTRA_INTENT, and its
        // text is the title, a blank line and the guid.
        Intent sent = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getTitle() + "\n\n" + a.getGuid(), sent.getStringExtra(Intent.EXTRA_TEXT));
        screen.findViewById(R.id.article_deal).performClick();
        // The deal button opens an intent whose data is the article's mobile app link as stored.
        assertEquals(a.getMobileAppLink(), shadowOf(screen).getNextStartedActivity().getDataString());

        ViewPager pager = (ViewPager) screen.findViewById(R.id.article_viewpager);
        screen.findViewById(R.id.article_next).performClick();
        // settle runs the page animation to its end, so the page change completes before the
        // toolbar title is read.
        settle(pager);
        assertEquals(title(1058), title.getText().toString());
        // Paging onto 1058 marks that article read as well, not only the one first tapped.
        assertTrue(dao().load(1058L).getRead());
        screen.findViewById(R.id.article_prev).performClick();
        settle(pager);
        assertEquals(a.getTitle(), title.getText().toString());

        // Turned, the screen's back first walks the restored page's web history.
        controller.recreate();
        idle();
        // Recreation builds new fragments, so the web view is looked up again in the new activity
        // instance.
        WebView restored = webView(controller.get(), 1059L);
        // Faking available history means back must call goBack exactly once and keep the screen
        // open instead of finishing.
        shadowOf(restored).setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(restored).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
    }

    private static WebView webView(ActivityArticle screen, long articleId) {
        // The fragment manager's list is searched for the single-article fragment whose ARTICLE
        // argument has this id; null comes back when the pager has made no such fragment.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentSingleArticle
                    && ((Article) f.getArguments().getSerializable("ARTICLE")).getId() == articleId) {
                return ((FragmentSingleArticle) f).webView;
            }
        }
        return null;
    }

    /** Runs the frames of the pager's page animation, which Robolectric does not draw. */
    private void settle(ViewPager pager) {
        // 60 frames of 16 ms give 960 ms of looper time, and computeScroll moves the pager's
        // scroller on after each frame.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    /**
     * Rows 0 and 2 are faved (1060 and 1058). The favourites page must list just those, newest
     * first, narrow to 1058 for "berlin", and drop a row the moment it is unfaved there.
     */
    @Test
    public void favouritesListOnlyFavouritesFiltersAndDropsUnfaved() throws Exception {
        ActivityMain main = startLoaded();
        RecyclerView list = list(main);
        row(list, 0).findViewById(R.id.entry_article_fav).performClick();
        row(list, 2).findViewById(R.id.entry_article_fav).performClick();

        main.findViewById(R.id.menu_favorites).performClick();
        idle();
        RecyclerView favs = list(main);
        assertEquals(2, favs.getAdapter().getItemCount());
        assertEquals(title(1060), text(row(favs, 0), R.id.entry_article_text));
        assertEquals(title(1058), text(row(favs, 1), R.id.entry_article_text));

        clickMenu(main, R.id.action_search);
        // Of the two favourites, only 1058 matches "berlin".
        main.searchView.setQuery("berlin", true);
        assertEquals(1, favs.getAdapter().getItemCount());
        assertEquals(title(1058), text(row(favs, 0), R.id.entry_article_text));

        // Unfaving inside the favourites list removes the row at once and clears the stored flag.
        row(favs, 0).findViewById(R.id.entry_article_fav).performClick();
        assertEquals(0, favs.getAdapter().getItemCount());
        assertFalse(dao().load(1058L).getIsFavorit());

        // Searching again shows the unfaved article is gone from the filtered source, not just
        // hidden by the old result.
        clickMenu(main, R.id.action_search);
        main.searchView.setQuery("berlin", true);
        assertEquals(0, favs.getAdapter().getItemCount());
    }

    @Test
    public void categorySwitchStoresActiveAndOfflineListDropsItsArticles() throws Exception {
        ActivityMain main = startLoaded();
        main.findViewById(R.id.menu_categories).performClick();
        idle();
        RecyclerView cats = (RecyclerView) main.findViewById(R.id.categories_recyclerview);
        // Four categories are stored; row 2 is Reisen, whose row id is 12.
        assertEquals(4, cats.getAdapter().getItemCount());
        View reisen = row(cats, 2);
        assertEquals("Reisen", text(reisen, R.id.entry_pushfilter_name));
        Switch sw = (Switch) reisen.findViewById(R.id.entry_pushfilter_switch);
        assertTrue(sw.isChecked());
        // The switch click writes active=false straight to the Category row, with no save step in
        // between.
        sw.performClick();
        assertFalse(Database.getInstance(app).getCatDao().load(12L).getActive());

        // Tapping the row's content area, rather than its switch, opens ActivityCategory for that
        // category.
        reisen.findViewById(R.id.entry_pushfilter_content).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityCategory category = Robolectric.buildActivity(ActivityCategory.class, intent).setup().get();
        assertEquals("Reisen", text(category.getWindow().getDecorView(), R.id.toolbar_home_title));

        offline();
        // Pulled to refresh offline, the category screen shows its stored deals and stops the spinner.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) category.findViewById(R.id.swipe_refresh_layout);
        // The spinner is turned on and onRefresh is called directly on the fragment; offline, the
        // refresh must end with the spinner turned off.
        swipe.setRefreshing(true);
        ((FragmentArticlesForCategory) category.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
        assertFalse(swipe.isRefreshing());
        // Reopening the articles page rebuilds the list from storage, now without the deals of the
        // inactive category.
        main.findViewById(R.id.menu_articles).performClick();
        idle();
        // 1036-1060 hold six Reisen deals; 1045 is also filed under Mode and stays.
        assertEquals(20, list(main).getAdapter().getItemCount());
    }

    /**
     * Article 1060 starts unread with a green strip. After confirming, every stored article must
     * be read, and row 0 must show the accent colour.
     */
    @Test
    public void markAllReadAsksThenMarksEveryArticle() throws Exception {
        ActivityMain main = startLoaded();
        RecyclerView list = list(main);
        assertEquals(app.getResources().getColor(R.color.green), strip(row(list, 0)));
        // The action goes straight to onOptionsItemSelected, which must only show a confirmation
        // dialog at first.
        main.onOptionsItemSelected(menuItem(main, R.id.action_all_read));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is marked while the dialog is still open.
        assertFalse(dao().load(1060L).getRead());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        for (Article a : dao().loadAll()) assertTrue(a.getRead());
        assertEquals(app.getResources().getColor(R.color.accent), strip(row(list, 0)));
    }

    /**
     * Pressing the negative button must leave every stored article unread.
     */
    @Test
    public void markAllReadDeclinedChangesNothing() throws Exception {
        ActivityMain main = startLoaded();
        main.onOptionsItemSelected(menuItem(main, R.id.action_all_read));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        for (Article a : dao().loadAll()) assertFalse(a.getRead());
    }

    @Test
    public void settingsFontSizeSwitchesAndTimePickers() throws Exception {
        ActivityMain main = startLoaded();
        // Deal buttons in list rows stay hidden until the deal-button setting is switched on.
        assertEquals(View.GONE, row(list(main), 0).findViewById(R.id.entry_article_deal).getVisibility());
        main.findViewById(R.id.menu_settings).performClick();
        idle();
        TextView drawerRow = (TextView) main.findViewById(R.id.menu_b);
        TextView settingsRow = (TextView) main.findViewById(R.id.settings_b_a);
        // The sizes are clicked small, big, then mid. Each stores a TEXT_SIZE step (-2, 2, 0) and
        // sets the drawer and settings rows to 18 plus that step in getTextSize pixels, so small
        // gives 16.
        int[] ids = {R.id.settings_font_small, R.id.settings_font_big, R.id.settings_font_mid};
        int[] steps = {-2, 2, 0};
        for (int i = 0; i < 3; i++) {
            main.findViewById(ids[i]).performClick();
            // A default of 9 is none of the steps, so a missing preference fails the check.
            assertEquals(steps[i], app.getSharedPreferences("zalranor", 0).getInt("TEXT_SIZE", 9));
            assertEquals(18 + steps[i], drawerRow.getTextSize(), 0.01);
            assertEquals(18 + steps[i], settingsRow.getTextSize(), 0.01);
        }

        View quiet = main.findViewById(R.id.settings_push_container);
        // The push options container is visible while push messages are on. The push switch hides
        // it on the first click and shows it on the second.
        assertEquals(View.VISIBLE, quiet.getVisibility());
        main.findViewById(R.id.settings_pushnachrichten).performClick();
        assertEquals(View.GONE, quiet.getVisibility());
        main.findViewById(R.id.settings_pushnachrichten).performClick();
        assertEquals(View.VISIBLE, quiet.getVisibility());

        // Times are shown zero-padded as HH:mm, so 7 and 5 give 07:05 and 23 and 45 give 23:45.
        pickTime(main, R.id.settings_von, 7, 5);
        assertEquals("07:05", text(main.getWindow().getDecorView(), R.id.settings_von_txt));
        pickTime(main, R.id.settings_bis, 23, 45);
        assertEquals("23:45", text(main.getWindow().getDecorView(), R.id.settings_bis_txt));

        // The deal-button setting is switched on, and the articles page is reopened so its rows
        // are bound again with the new setting.
        main.findViewById(R.id.settings_dealbutton).performClick();
        main.findViewById(R.id.menu_articles).performClick();
        idle();
        assertEquals(View.VISIBLE, row(list(main), 0).findViewById(R.id.entry_article_deal).getVisibility());
    }

    /**
     * Opens the time dialog from the settings row and finds it by its "Datepickerdialog" tag in
     * the platform fragment manager. It then sets the picker directly and confirms with OK, idling
     * the looper so the chosen time reaches the settings text.
     */
    private void pickTime(Activity a, int row, int hour, int minute) {
        a.findViewById(row).performClick();
        idle();
        View dialog = ((DialogFragment) a.getFragmentManager().findFragmentByTag("Datepickerdialog")).getView();
        ((RadialPickerLayout) dialog.findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(hour, minute);
        dialog.findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        idle();
    }

    @Test
    public void settingsLinksRateRecommendAndWebsite() throws Exception {
        // No startLoaded here, since these drawer and settings rows need no stored articles.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.menu_settings).performClick();
        idle();
        // Rate opens the app's store page by package id, recommend shares text containing the site
        // link through a chooser, and the site row opens the site with ACTION_VIEW.
        main.findViewById(R.id.settings_rate).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.zalranor",
                shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.settings_recommend).performClick();
        Intent sent = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.bargainly.example"));
        main.findViewById(R.id.settings_zalranor).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.bargainly.example", web.getDataString());
    }

    @Test
    public void aboutScreenFromSettingsOpensLogoLinkAndBackArrowCloses() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.menu_settings).performClick();
        idle();
        main.findViewById(R.id.settings_ueber).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, intent).setup().get();
        // The logo opens the maker's site as intent data.
        about.findViewById(R.id.about_appsoluts).performClick();
        assertEquals("http://www.appmaker.example", shadowOf(about).getNextStartedActivity().getDataString());

        Toolbar bar = (Toolbar) about.findViewById(R.id.toolbar_back);
        // The toolbar's navigation icon has no id of its own, so the ImageButton child is found by
        // type; clicking it must finish the screen.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        assertTrue(about.isFinishing());
    }

    @Test
    public void drawerTipRowMailsDeviceLinesAndLikeRowOpensFacebook() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The tip row opens a mail draft whose body lists the platform release, manufacturer plus
        // product, the ANDROID_ID set in AppTest and an "App v. " line.
        main.findViewById(R.id.menu_tipp).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:tipp@app.example", mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("Android " + Build.VERSION.RELEASE));
        assertTrue(body.contains("Model: " + Build.MANUFACTURER + Build.PRODUCT));
        assertTrue(body.contains("device-1"));
        assertTrue(body.contains("App v. "));

        main.findViewById(R.id.menu_like).performClick();
        // The like row must open the page's web address as intent data.
        assertEquals("https://www.facebook.com/examplepage", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
