/*
 * Displays a swipeable series of articles, one FragmentSingleArticle per page. onCreate reads the
 * tapped article and a list of article ids from the intent, then loads those articles from the
 * database, newest first. setAll then builds the toolbar, buttons and pager. The article field
 * follows the position the pager last reported, so the favorite, share and deal buttons act on
 * that page. Read and favorite changes are written through ArticleDao and announced on the
 * BusProvider bus, where this activity stays registered from onCreate to onDestroy.
 */
package com.zalranor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.zalranor.bus.BusProvider;
import com.zalranor.bus.EventArticleRead;
import com.zalranor.bus.EventFavoritChanged;
import com.zalranor.database.Article;
import com.zalranor.database.ArticleDao;
import com.zalranor.database.Database;
import com.zalranor.style.Style;
import com.zalranor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityArticle extends ActionBarActivity {

    // Types
    private Boolean goToComment = false;

    /**
     * Index of the tapped article within articleList. It stays 0 if that article's id is not among
     * the loaded ones.
     */
    private int startPos = 0;

    // UI
    private Toolbar toolbar;
    private TextView title;
    private ImageView share, fav, prev, next;
    private ProgressBarCircularIndeterminate progress;
    private TextView dealButton;
    private ViewPager viewPager;

    // Objects
    private Article article;
    private List<Article> articleList = new ArrayList<>();
    private ArrayList<String> articleIdList = new ArrayList<>();

    // Adapter
    private ScreenSlidePagerAdapter mAdapter;

    // Utils
    private Utils utils;
    private Style style;

    // MAP
    private HashMap<String, FragmentSingleArticle> fragList = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        // Registered here and unregistered in onDestroy, so bus events reach this activity for its
        // whole lifetime.
        BusProvider.getInstance().register(this);
        // init Utils classes
        utils = new Utils(this);
        style = new Style(this);

        progress = (ProgressBarCircularIndeterminate) findViewById(R.id.progress);

        // get Values from intent
        article = (Article) getIntent().getExtras().getSerializable("ARTICLE");
        articleIdList = getIntent().getStringArrayListExtra("ARTICLE_ID_LIST");
        // Page order is the order of this query, newest date first, not the order of the id list
        // from the intent. Ids with no stored article produce no page.
        articleList = Database.getInstance(this).getArticleDao().queryBuilder().where(ArticleDao.Properties.Id.in(articleIdList)).orderDesc(ArticleDao.Properties.Date).build().list();

        // maybe we have to start the Article in CommentMode
        if (getIntent().hasExtra("GOTOCOMMENT")) {
            // Read only when the extra is present, so comment mode stays off by default.
            goToComment = getIntent().getBooleanExtra("GOTOCOMMENT", false);
        }

        setAll();
    }


    private void setAll() {


        // Actionbar
        toolbar = (Toolbar) findViewById(R.id.toolbar_back);
        if (toolbar != null) {
            title = (TextView) toolbar.findViewById(R.id.toolbar_back_title);
            share = (ImageView) toolbar.findViewById(R.id.toolbar_back_share);
            share.setVisibility(View.VISIBLE);

            title.setText(article.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getToolbarTitleSize());

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // UI
        fav = (ImageView) findViewById(R.id.article_fav);
        next = (ImageView) findViewById(R.id.article_next);
        prev = (ImageView) findViewById(R.id.article_prev);
        dealButton = (TextView) findViewById(R.id.article_deal);
        viewPager = (ViewPager) findViewById(R.id.article_viewpager);

        // Keeps up to ten pages on each side of the current one alive, so their fragments are not
        // destroyed while swiping nearby.
        viewPager.setOffscreenPageLimit(10);

        // search pos
        for (int i = 0; i < articleList.size(); i++) {
            if (articleList.get(i).getId().equals(article.getId())) {
                startPos = i;
            }
        }

        // Created after startPos is known, because getItem reads startPos to decide which page
        // gets goToComment.
        mAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // This callback fires repeatedly while a page is being dragged, not once per
                // settled page, so the icon updates, the read update and the event below can run
                // many times for one swipe.
                if (articleList != null && articleIdList.size() > position) {

                    article = articleList.get(position);
                    if (article.getIsFavorit()) {
                        fav.setImageResource(R.drawable.icon_fav_green_on);
                    } else {
                        fav.setImageResource(R.drawable.icon_fav_green_off);
                    }

                    // Orientierungspfeile
                    if (position == 0) {
                        prev.setVisibility(View.GONE);
                    } else {
                        prev.setVisibility(View.VISIBLE);
                    }
                    if (position == articleList.size() - 1) {
                        next.setVisibility(View.GONE);
                    } else {
                        next.setVisibility(View.VISIBLE);
                    }
                    title.setText(article.getTitle());

                    // Als gelesen kennzeichnen
                    article.setRead(true);
                    Database.getInstance(ActivityArticle.this).getArticleDao().update(article);
                    BusProvider.getInstance().post(new EventArticleRead(article));
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPager clamps the index to the valid range, and the arrows are already hidden
                // at the two ends.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        });

        fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the flag on the article last reported by the pager and swaps the icon on
                // the tapped view. It then persists the change and posts it on the bus.
                if (article.getIsFavorit()) {
                    article.setIsFavorit(false);
                    ((ImageView) v).setImageResource(R.drawable.icon_fav_green_off);
                } else {
                    article.setIsFavorit(true);
                    ((ImageView) v).setImageResource(R.drawable.icon_fav_green_on);
                }
                Database.getInstance(ActivityArticle.this).getArticleDao().update(article);
                BusProvider.getInstance().post(new EventFavoritChanged(article));
            }
        });

        MaterialRippleLayout.on(share).rippleOverlay(true).rippleHover(true).rippleColor(getResources().getColor(R.color.white)).rippleAlpha(0.2f).rippleDuration(150).create();
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text is the title, a blank line, then the article's guid.
                utils.shareText("DEALS.EXAMPLE - Der Schnäppchenblog", article.getTitle() + "\n\n" + article.getGuid());
            }
        });


        MaterialRippleLayout.on(dealButton).rippleOverlay(true).rippleHover(true).rippleColor(getResources().getColor(R.color.green)).rippleAlpha(0.2f).rippleDuration(150).create();
        dealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the article field, so the link opened is the one for the page last reported
                // by the pager.
                utils.openUrl(article.getMobileAppLink(), true, false);
            }
        });


        // The adapter is attached only after all listeners exist. setCurrentItem must follow
        // setAdapter so that the pager knows the page count when it jumps to startPos.
        viewPager.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(startPos);
    }

    @Override
    public void onBackPressed() {

        // Backpress for Webview
        if (mAdapter != null && viewPager != null) {

            // instantiateItem returns the pager's fragment for this position, also one restored
            // after recreation, so back first walks that page's WebView history.
            FragmentSingleArticle fsa = ((FragmentSingleArticle) mAdapter.instantiateItem(viewPager, viewPager.getCurrentItem()));

            // NULL SAVE
            if (fsa != null && fsa.webView != null) {
                // Back first steps through the current page's web history. Only when no history is
                // left does the activity close normally.
                if (fsa.webView.canGoBack()) {
                    fsa.webView.goBack();
                } else {
                    super.onBackPressed();
                }
            } else {
                // Without a fragment or WebView to step back in, the activity closes directly.
                finish();
            }

        } else {
            finish();
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so the bus no longer delivers events to this
        // destroyed activity.
        BusProvider.getInstance().unregister(this);
    }

    /*
     * Adapter
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter calls this only when it needs a new fragment for a
            // position. The map lookup returns one built earlier, so each position is created at
            // most once for each activity instance.
            FragmentSingleArticle fsa;

            if (fragList.containsKey("" + position)) {
                fsa = fragList.get("" + position);
            } else {
                if (position == startPos) {
                    fsa = FragmentSingleArticle.newInstance(articleList.get(position), false, goToComment);
                } else {
                    fsa = FragmentSingleArticle.newInstance(articleList.get(position), false, false);
                }
                fragList.put("" + position, fsa);
            }
            return fsa;

        }

        @Override
        public int getCount() {
            // One page per loaded article, so an empty query result leaves the pager empty.
            return articleList.size();
        }

    }


}
