/*
 * Hosts the app's main screen: a navigation drawer whose seven rows either swap a fragment into
 * the content frame or start an email or page-opening action, plus a toolbar menu for search and
 * for marking every article read. onCreate sets up shared image-loading options, binds views,
 * wraps each row in a ripple and points all rows at one click listener. menu_click uses the menu
 * items that onCreateOptionsMenu stores, so drawer taps depend on the options menu having been
 * created. The activity stays on the event bus from onCreate to onDestroy so that font-size events
 * re-apply text sizes.
 */
package com.zalranor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zalranor.api.Api;
import com.zalranor.bus.BusProvider;
import com.zalranor.bus.EventAllArticleRead;
import com.zalranor.bus.EventFontSize;
import com.zalranor.database.Article;
import com.zalranor.database.Database;
import com.zalranor.push.RegistrationIntentService;
import com.zalranor.style.Style;
import com.zalranor.utils.Utils;
import com.splunk.mint.Mint;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ActivityMain extends ActionBarActivity {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private Style style;
    private Utils utils;
    private Api api;
    private TextView headlineTxt, articlesTxt, favoritesTxt, categoriesTxt, tippTxt, newsletterTxt, likeTxt, settingsTxt, title;
    private RelativeLayout articles, favorites, categories, tipp, newsletter, like, settings;
    private ImageView menuTriangleA, menuTriangleB, menuTriangleC, menuTriangleD, menuTriangleE, menuTriangleF, menuTriangleG;
    private Toolbar toolbar;
    public MaterialSearchView searchView;
    private MenuItem searchItem, allRead;
    private ProgressBarCircularIndeterminate progress;
    /**
     * Display settings for list images, static so other classes can read them without a reference
     * to this activity; both are rebuilt on every onCreate.
     */
    public static DisplayImageOptions options;
    public static DisplayImageOptions options_grey;

    /**
     * Built once in onCreate and reused by menu_click, so returning to a section shows the same
     * fragment object instead of a new one.
     */
    private FragmentArticles fragmentArticles;
    private FragmentFavorites fragmentFavorites;
    private FragmentCategory fragmentCategory;
    private FragmentNewsletter fragmentNewsletter;
    private FragmentSettings fragmentSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

        // From here until the unregister call in onDestroy, onFontSize receives each EventFontSize
        // that is posted.
        BusProvider.getInstance().register(this);

        // Starts RegistrationIntentService on every onCreate, including recreation after a
        // configuration change.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);

        // Sets up the global ImageLoader with seven download threads served first-in first-out and
        // an LRU memory cache of 2 * 1024 * 1024 = 2,097,152 bytes; denying multiple sizes keeps
        // only one decoded size of each image in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(7)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .build();

        // init has to run before any ImageLoader display call, so it comes before any fragment is
        // committed below.
        ImageLoader.getInstance().init(config);
        // The loading drawable is shown while loading, on failure and for an empty URI; images are
        // cached on disk but not in memory and are decoded with power-of-two downsampling in
        // RGB_565, which uses 2 bytes per pixel instead of 4 for ARGB_8888.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .resetViewBeforeLoading(false)
                .cacheOnDisk(true)
                .cacheInMemory(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Same settings as options except for the grey placeholder.
        options_grey = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loading_grey)
                .showImageOnFail(R.drawable.loading_grey)
                .showImageForEmptyUri(R.drawable.loading_grey)
                .resetViewBeforeLoading(false)
                .cacheOnDisk(true)
                .cacheInMemory(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        style = new Style(this);
        utils = new Utils(this);
        api = new Api(this);

        // The custom title view inside the toolbar takes the place of the action bar title, which
        // is hidden.
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        if (toolbar != null) {
            title = (TextView) toolbar.findViewById(R.id.toolbar_home_title);

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // One string resource serves as both the open and the close description; passing the
        // toolbar lets the toggle draw the drawer icon in it and react to taps on it.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Lets the toggle follow drawer slides so that its icon animates with the drawer.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        articles = (RelativeLayout) findViewById(R.id.menu_articles);
        favorites = (RelativeLayout) findViewById(R.id.menu_favorites);
        categories = (RelativeLayout) findViewById(R.id.menu_categories);
        tipp = (RelativeLayout) findViewById(R.id.menu_tipp);
        newsletter = (RelativeLayout) findViewById(R.id.menu_newsletter);
        like = (RelativeLayout) findViewById(R.id.menu_like);
        settings = (RelativeLayout) findViewById(R.id.menu_settings);

        menuTriangleA = (ImageView) findViewById(R.id.trianglea);
        menuTriangleB = (ImageView) findViewById(R.id.triangleb);
        menuTriangleC = (ImageView) findViewById(R.id.trianglec);
        menuTriangleD = (ImageView) findViewById(R.id.triangled);
        menuTriangleE = (ImageView) findViewById(R.id.trianglee);
        menuTriangleF = (ImageView) findViewById(R.id.trianglef);
        menuTriangleG = (ImageView) findViewById(R.id.triangleg);

        headlineTxt = (TextView) findViewById(R.id.menu_a);
        articlesTxt = (TextView) findViewById(R.id.menu_b);
        favoritesTxt = (TextView) findViewById(R.id.menu_c);
        categoriesTxt = (TextView) findViewById(R.id.menu_d);
        tippTxt = (TextView) findViewById(R.id.menu_e);
        newsletterTxt = (TextView) findViewById(R.id.menu_f);
        likeTxt = (TextView) findViewById(R.id.menu_g);
        settingsTxt = (TextView) findViewById(R.id.menu_h);

        // Each row gets the same ripple: white at 0.2 alpha, 150 ms, drawn over the row's content.
        MaterialRippleLayout.on(articles)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.white))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        MaterialRippleLayout.on(favorites)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.white))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        MaterialRippleLayout.on(categories)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.white))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        MaterialRippleLayout.on(tipp)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.white))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        MaterialRippleLayout.on(newsletter)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.white))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        MaterialRippleLayout.on(like)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.white))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        MaterialRippleLayout.on(settings)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.white))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        // One shared listener tells the rows apart by comparing the clicked view with the fields
        // above.
        articles.setOnClickListener(menu_click);
        favorites.setOnClickListener(menu_click);
        categories.setOnClickListener(menu_click);
        tipp.setOnClickListener(menu_click);
        newsletter.setOnClickListener(menu_click);
        like.setOnClickListener(menu_click);
        settings.setOnClickListener(menu_click);

        // The article list starts with an empty id and false as its second argument, while
        // menu_click passes true whenever it has to build a new one.
        fragmentArticles = FragmentArticles.newInstance("", false);
        fragmentNewsletter = new FragmentNewsletter();
        fragmentSettings = new FragmentSettings();
        fragmentFavorites = new FragmentFavorites();
        fragmentCategory = new FragmentCategory();

        // Applies the Style sizes once at start; onFontSize repeats this later.
        setTextSizes();

        // On recreation the fragment manager restores the fragment that was shown, so nothing is
        // replaced here and the restored fragment keeps its state.
        if (savedInstanceState == null) {
            // on first time display view for first nav item
            if (getIntent().hasExtra("ARTICLEID")) {
                // When the launching intent carries ARTICLEID, the first article fragment is built
                // with that id instead of an empty one.
                String articleId = getIntent().getExtras().getString("ARTICLEID");
                fragmentArticles = FragmentArticles.newInstance(articleId, false);
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentArticles).commit();
            // Swapped for a plain instance right after the commit, so a later tap on the articles
            // row does not reopen the article from the intent.
            fragmentArticles = FragmentArticles.newInstance("", false);
        }
    }

    /**
     * Handles all seven drawer rows. searchItem and allRead are assigned in onCreateOptionsMenu,
     * so this relies on the menu already existing. Every path, including the two that only start
     * an action, ends by closing the drawer.
     */
    private View.OnClickListener menu_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == articles) {
                // The article list shows both search and mark-all-read, favorites shows only
                // search, and the other fragment rows hide both.
                searchItem.setVisible(true);
                allRead.setVisible(true);
                triangleHit(v);
                // A new instance, with true as its second argument, is built when the kept one has
                // no searchView yet.
                if (fragmentArticles == null || fragmentArticles.searchView == null)
                    fragmentArticles = FragmentArticles.newInstance("", true);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentArticles).commit();
            }

            if (v == favorites) {
                searchItem.setVisible(true);
                allRead.setVisible(false);
                triangleHit(v);
                if (fragmentFavorites == null)
                    fragmentFavorites = new FragmentFavorites();
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentFavorites).commit();
            }

            if (v == categories) {
                searchItem.setVisible(false);
                allRead.setVisible(false);
                triangleHit(v);
                if (fragmentCategory == null)
                    fragmentCategory = new FragmentCategory();
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentCategory).commit();
            }

            if (v == tipp) {
                // Opens an email whose body is blank lines for the user's text, followed by the
                // Android release, manufacturer plus product, push user id and app version. The
                // fragment and the row marker stay as they are.
                utils.sendEmail("tipp@app.example", "App-Tipp", "\n\n\n\n\n\n---\n" + "Android " + Build.VERSION.RELEASE + "\n\nModel: " + Build.MANUFACTURER + Build.PRODUCT + "\n\nPush-ID: " + api.getUserId() + "\n\nApp v. " + utils.getAppVersion());
            }

            if (v == newsletter) {
                searchItem.setVisible(false);
                allRead.setVisible(false);
                triangleHit(v);
                if (fragmentNewsletter == null)
                    fragmentNewsletter = new FragmentNewsletter();
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentNewsletter).commit();
            }

            if (v == like) {
                // Opens a page through Utils and likewise leaves the fragment and the row marker
                // unchanged.
                utils.openFacebook("YOUR_FACEBOOK_PAGE_ID", "https://www.facebook.com/examplepage");
            }

            if (v == settings) {
                searchItem.setVisible(false);
                allRead.setVisible(false);
                triangleHit(v);
                if (fragmentSettings == null)
                    fragmentSettings = new FragmentSettings();
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentSettings).commit();
            }

            mDrawerLayout.closeDrawers();
        }
    };

    /**
     * Marks the chosen row by hiding all seven markers and then showing the row's first child.
     * Each row layout must therefore keep its triangle ImageView at index 0, or the cast fails.
     */
    private void triangleHit(View v) {
        hideAllTriangle();
        ImageView triangle = (ImageView) ((RelativeLayout) v).getChildAt(0);
        triangle.setVisibility(View.VISIBLE);
    }

    private void hideAllTriangle() {
        menuTriangleA.setVisibility(View.GONE);
        menuTriangleB.setVisibility(View.GONE);
        menuTriangleC.setVisibility(View.GONE);
        menuTriangleD.setVisibility(View.GONE);
        menuTriangleE.setVisibility(View.GONE);
        menuTriangleF.setVisibility(View.GONE);
        menuTriangleG.setVisibility(View.GONE);
    }

    /**
     * Sizes are given in scaled pixels, so the system font scale still applies on top of the Style
     * values; the title and the headline have their own sizes, and all rows share one.
     */
    private void setTextSizes() {
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getToolbarTitleSize());
        headlineTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuHeadlineSize());
        articlesTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        favoritesTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        categoriesTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        tippTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        newsletterTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        likeTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        settingsTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
    }

    /**
     * The event's content is not read; sizes are simply reloaded from Style.
     */
    @Subscribe
    public void onFontSize(EventFontSize event) {
        setTextSizes();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so that the mark-all-read branch reports the item as handled.
        boolean handled = true;

        if (item == allRead) {
            AlertDialog.Builder alert = new AlertDialog.Builder(ActivityMain.this);
            alert.setTitle("Alle gelesen");
            alert.setMessage("Möchtest du alle Artikel als gelesen markieren?");

            alert.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Loads every article, read or not, sets read on each one and writes them all
                    // back in one transaction with updateInTx; EventAllArticleRead then lets
                    // subscribers refresh. With no articles the loop does nothing.
                    List<Article> aList = Database.getInstance(ActivityMain.this).getArticleDao().loadAll();
                    for (int i = 0; i < aList.size(); i++) {
                        aList.get(i).setRead(true);
                    }

                    Database.getInstance(ActivityMain.this).getArticleDao().updateInTx(aList);
                    BusProvider.getInstance().post(new EventAllArticleRead());
                    dialog.cancel();
                }
            });
            alert.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alert.show();
        } else {
            // The drawer toggle gets the first claim and consumes taps on the drawer icon; any
            // other item falls through to the default handling.
            handled = mDrawerToggle.onOptionsItemSelected(item);

            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // allRead and searchItem stay null until this runs. Handing the search item to the search
        // view lets a tap on it open the search bar.
        getMenuInflater().inflate(R.menu.menu, menu);

        allRead = menu.findItem(R.id.action_all_read);
        searchItem = menu.findItem(R.id.action_search);
        searchView.setMenuItem(searchItem);

        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle icon in line with the drawer's open or closed state once the restored
        // layout state is in place.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration on so the toggle can refresh its icon.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then an open search, and only after that leaves
        // through the default behavior.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        } else if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else
            super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so the bus stops delivering events to this
        // destroyed activity.
        BusProvider.getInstance().unregister(this);
    }
}
