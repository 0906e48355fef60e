/*
 * Backs the article list in a RecyclerView, keeping three parallel collections: the rows shown,
 * the full loaded set that text filtering restores from, and the ids as strings handed to the
 * article screen. Lists come in through the two addArticles overloads or addArticlesSearch, and
 * updateArticle, removeArticle and filterText then edit them in place. A row tap, like
 * openArticle, either starts ActivityArticle on phones or, on tablets, calls loadTabletDetails,
 * which fills the detail pane and the views given to setTablet. Favorite and read flags are
 * written through the article DAO and announced on the event bus.
 */
package com.zalranor.adapter;

import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalranor.ActivityArticle;
import com.zalranor.ActivityMain;
import com.zalranor.FragmentSingleArticle;
import com.zalranor.R;
import com.zalranor.bus.BusProvider;
import com.zalranor.bus.EventArticleRead;
import com.zalranor.bus.EventFavoritChanged;
import com.zalranor.database.Article;
import com.zalranor.database.Database;
import com.zalranor.style.Style;
import com.zalranor.utils.Settings;
import com.zalranor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Detail-pane views for tablets, null until setTablet stores them.
     */
    private ImageView fav, artNext, artPrev;
    private TextView dealButton;
    private ActionBarActivity ctx;
    private Style style;
    /**
     * articleList is what getItemCount and onBindViewHolder read; unfilteredArticleList holds the
     * last full load that filterText searches.
     */
    private ArrayList<Article> articleList, unfilteredArticleList;
    /**
     * Ids as decimal strings in load order, passed whole as ARTICLE_ID_LIST so the article screen
     * knows the surrounding articles.
     */
    private ArrayList<String> articleIdList;
    private Settings settings;
    private Utils utils;
    /**
     * Read only by filterText, which dereferences it, so setEmptyViewSearch must run before any
     * filtering.
     */
    private View emptyView_search;
    private RecyclerView recyclerView;



    public void openArticle(String articleId){
        try{
            // A probe carrying only the id is enough because positionOfArticle compares ids alone.
            Article a = new Article();
            a.setId(Long.parseLong(articleId));
            int pos = positionOfArticle(a, articleList);
            // The search covers only the shown list, so an article hidden by the current filter
            // counts as not found.
            if( pos == -1 ) utils.showToast("Konnte Artikel nicht finden");
            else {
                if( style.isTablet() ){
                    loadTabletDetails(articleList.get(pos), pos, false);
                }
                else{
                    Intent i = new Intent(ctx, ActivityArticle.class);
                    i.putExtra("ARTICLE_ID_LIST", articleIdList);
                    i.putExtra("ARTICLE", articleList.get(pos));
                    ctx.startActivity(i);
                }
            }
        } catch( Exception e ){}
    }



    public ArticleAdapter(ActionBarActivity ctx){
        this.ctx = ctx;
        style = new Style(ctx);
        settings = new Settings(ctx);
        utils = new Utils(ctx);
        articleList = new ArrayList<Article>();
        unfilteredArticleList = new ArrayList<Article>();
        articleIdList = new ArrayList<String>();
    }



    /**
     * Must be called before any tablet path reaches loadTabletDetails, which dereferences all of
     * these views.
     */
    public void setTablet(RecyclerView recyclerView, TextView dButton, ImageView fav, ImageView artNext, ImageView artPrev){
        dealButton = dButton;
        this.fav = fav;
        this.artNext = artNext;
        this.artPrev = artPrev;
        this.recyclerView = recyclerView;
    }


    /**
     * Replaces all three lists, notifying once after clearing and again after refilling.
     */
    public void addArticles(List<Article> articleList, View emptyView){
        this.articleList.clear();
        unfilteredArticleList.clear();
        articleIdList.clear();
        notifyDataSetChanged();

        this.articleList.addAll(articleList);
        unfilteredArticleList.addAll(articleList);

        // emptyView is shown only when the incoming list has no entries.
        if( articleList.size() > 0 ) emptyView.setVisibility(View.GONE);
        else emptyView.setVisibility(View.VISIBLE);

        for( int i=0; i<articleList.size(); i++ )
            articleIdList.add(""+articleList.get(i).getId());



        notifyDataSetChanged();

        // On tablets the first article opens in the pane at once, which also marks it read through
        // loadTabletDetails.
        if( style.isTablet() && articleList.size()>0 )
            loadTabletDetails(articleList.get(0), 0, false);
    }



    /**
     * Unlike addArticles, unfilteredArticleList is left as it was, so filterText still works on
     * the earlier full load, and filtering with empty text brings that load back instead of these
     * results.
     */
    public void addArticlesSearch(List<Article> articleList, View emptyView){
        this.articleList.clear();
        articleIdList.clear();
        notifyDataSetChanged();

        this.articleList.addAll(articleList);

        if( articleList.size() > 0 ) emptyView.setVisibility(View.GONE);
        else emptyView.setVisibility(View.VISIBLE);

        for( int i=0; i<articleList.size(); i++ )
            articleIdList.add(""+articleList.get(i).getId());


        notifyDataSetChanged();

        if( style.isTablet() && articleList.size()>0 )
            loadTabletDetails(articleList.get(0), 0, false);
    }




    /**
     * Appends without checking duplicates; an id already present is added a second time to all
     * three lists.
     */
    public void addArticles(List<Article> articleList){
        this.articleList.addAll(articleList);
        unfilteredArticleList.addAll(articleList);

        for( int i=0; i<articleList.size(); i++ )
            articleIdList.add(""+articleList.get(i).getId());


        notifyDataSetChanged();
    }



    /**
     * Matches by id and swaps the new object into both lists; only the shown list is notified, and
     * an id found in neither list changes nothing.
     */
    public void updateArticle(Article article){
        int pos = positionOfArticle(article, articleList);
        if( pos>=0 ) {
            articleList.set(pos, article);
            notifyItemChanged(pos);
        }

        pos = positionOfArticle(article, unfilteredArticleList);
        if( pos>=0 ) unfilteredArticleList.set(pos, article);
    }



    /**
     * Removes from the shown list, the unfiltered list and the id list, so neither a later filter
     * nor the article screen brings it back.
     */
    public void removeArticle(Article article){
        int pos = positionOfArticle(article, articleList);

        if( pos>=0 ) {
            articleList.remove(pos);
            notifyItemRemoved(pos);
        }

        pos = positionOfArticle(article, unfilteredArticleList);
        if( pos>=0 ) unfilteredArticleList.remove(pos);
        // The String argument selects List.remove(Object), which drops the first equal id string
        // rather than an index.
        articleIdList.remove(""+article.getId());
    }



    /**
     * Linear scan returning the first index whose id equals the probe's, or -1; equals is used so
     * boxed ids compare by value. Example: ids [7, 9, 9] and probe 9 give 1.
     */
    private int positionOfArticle(Article article, List<Article> articleList){
        for( int i=0; i<articleList.size(); i++ ){
            if( article.getId().equals(articleList.get(i).getId()) )
                return i;
        }
        return -1;
    }






    /**
     * Case-insensitive substring match on title or content over unfilteredArticleList; empty text
     * restores every article. Example: "abc" keeps a title "ABCD". articleIdList is not narrowed,
     * so the article screen still receives every loaded id.
     */
    public void filterText(String text){
        String s = text.toLowerCase();

        articleList.clear();

        if( s.length() > 0 ){
            for( int i=0; i<unfilteredArticleList.size(); i++ ){
                Article a = unfilteredArticleList.get(i);

                if( a.getTitle().toLowerCase().contains(s) || a.getContent().toLowerCase().contains(s) )
                    articleList.add(a);
            }
            if( articleList.size() <= 0 ) emptyView_search.setVisibility(View.VISIBLE);
            else emptyView_search.setVisibility(View.GONE);
            notifyDataSetChanged();
        }
        else {
            emptyView_search.setVisibility(View.GONE);
            articleList.addAll(unfilteredArticleList);

            notifyDataSetChanged();
        }
    }


    public void setEmptyViewSearch(View emptyViewSearch){emptyView_search = emptyViewSearch;}




    /**
     * Fills the pane for one article: favorite icon, arrows, listeners, scroll, fragment, then
     * read state. Arrows follow position in the shown list; with five articles, position 4 hides
     * next, and a single article hides both.
     */
    public void loadTabletDetails(final Article article, final int position, Boolean goToComment){

        if( article.getIsFavorit() )
            fav.setImageResource(R.drawable.icon_fav_green_on);
        else fav.setImageResource(R.drawable.icon_fav_green_off);

        if( position == 0 )
            artPrev.setVisibility(View.GONE);
        else artPrev.setVisibility(View.VISIBLE);


        if( position == articleList.size()-1 )
            artNext.setVisibility(View.GONE);
        else artNext.setVisibility(View.VISIBLE);


        // These listeners capture this article, so next/prev step from its row in the list shown
        // at the time of the tap, which a filter may have changed.
        dealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the article's mobile app link.
                utils.openUrl(article.getMobileAppLink(), true, false);
            }
        });



        // Flips the captured article's flag, updates the tapped icon, persists it and posts
        // EventFavoritChanged.
        fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( article.getIsFavorit() ){
                    article.setIsFavorit(false);
                    ((ImageView) view).setImageResource(R.drawable.icon_fav_green_off);
                }
                else{
                    article.setIsFavorit(true);
                    ((ImageView) view).setImageResource(R.drawable.icon_fav_green_on);
                }

                Database.getInstance(ctx).getArticleDao().update(article);
                BusProvider.getInstance().post(new EventFavoritChanged(article));
            }
        });


        artNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the article has left the shown list, positionOfArticle gives -1, so next
                // computes 0 and loads the first article.
                int pos = positionOfArticle(article, articleList) + 1;
                if( pos < articleList.size() ) loadTabletDetails(articleList.get(pos), pos, false);
            }
        });


        artPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a missing article this gives -2, so nothing loads.
                int pos = positionOfArticle(article, articleList) - 1;
                if( pos >= 0 ) loadTabletDetails(articleList.get(pos), pos, false);
            }
        });


        // Keeps the selected row in view inside the list.
        recyclerView.scrollToPosition(position);


        // Replaces any previous detail fragment; goToComment is passed on to it.
        ctx.getSupportFragmentManager().beginTransaction().replace(R.id.article_fragment_container,
                FragmentSingleArticle.newInstance(article, true, goToComment)).
                commit();

        // The row's bottom color comes from getRead in onBindViewHolder, so it changes when that
        // row is next bound.
        article.setRead(true);
        Database.getInstance(ctx).getArticleDao().update(article);
        BusProvider.getInstance().post(new EventArticleRead(article));
    }








    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The cast needs entry_article to have a RelativeLayout root.
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.entry_article, parent, false);
        ViewHolderReg vh = new ViewHolderReg(v);

        return vh;
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final Article article = articleList.get(position);

        ViewHolderReg viewHolderReg = (ViewHolderReg) holder;

        // Sizes come from Style on every bind, so recycled rows pick up the current values.
        viewHolderReg.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getArticleTitle());
        viewHolderReg.dealButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getArticleTitle());
        viewHolderReg.date.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getArticleDate());
        viewHolderReg.categorieNames.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getArticleCategories());

        // Reset to visible first because holders are reused; a row hidden earlier would otherwise
        // stay hidden.
        viewHolderReg.dealButton.setVisibility(View.VISIBLE);
        if( !settings.getDealButton() ) viewHolderReg.dealButton.setVisibility(View.GONE);


        viewHolderReg.title.setText(article.getTitle());
        viewHolderReg.categorieNames.setText(article.getCategorieNames());
        viewHolderReg.commentCount.setText(""+article.getComment_count());
        viewHolderReg.date.setText(article.getTime());

        if( article.getIsFavorit() )
            viewHolderReg.favorit.setImageResource(R.drawable.icon_fav_white_on);
        else viewHolderReg.favorit.setImageResource(R.drawable.icon_fav_white_off);


        // Read articles get the accent color, unread ones green.
        if( article.getRead() )
            viewHolderReg.bottom.setBackgroundColor(ctx.getResources().getColor(R.color.accent));
        else viewHolderReg.bottom.setBackgroundColor(ctx.getResources().getColor(R.color.green));


        // Thumbnail loads asynchronously with the shared display options from ActivityMain.
        ImageLoader.getInstance().displayImage(article.getThumbnail(), viewHolderReg.image, ActivityMain.options);
    }



    @Override
    public int getItemCount() {
        return articleList.size();
    }



    /**
     * Only one row type exists, so every holder is a ViewHolderReg.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }




    /**
     * Listeners are made once per holder and look up the article through getLayoutPosition at tap
     * time, so a recycled holder always acts on the row it currently shows.
     */
    private class ViewHolderReg extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView title, date, dealButton, categorieNames, commentCount;
        public ImageView image, favorit;
        public LinearLayout content;
        public RelativeLayout bottom, commentContainer;


        private View.OnClickListener favClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Article article = articleList.get(getLayoutPosition());

                if( article.getIsFavorit() ){
                    article.setIsFavorit(false);
                    ((ImageView) v).setImageResource(R.drawable.icon_fav_white_off);
                }
                else{
                    article.setIsFavorit(true);
                    ((ImageView) v).setImageResource(R.drawable.icon_fav_white_on);
                }

                // Same persistence and event as the pane's favorite toggle, with the white icon
                // set.
                Database.getInstance(ctx).getArticleDao().update(article);
                BusProvider.getInstance().post(new EventFavoritChanged(article));
            }
        };



        private View.OnClickListener dealClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Article article = articleList.get(getLayoutPosition());
                utils.openUrl(article.getMobileAppLink(), true, false);
            }
        };



        /**
         * Taps on the comment count open the article with goToComment true, through the pane or
         * the GOTOCOMMENT extra.
         */
        private View.OnClickListener commentClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if( style.isTablet() )
                    loadTabletDetails(articleList.get(getLayoutPosition()), getLayoutPosition(), true);
                else{
                    Intent i = new Intent(ctx, ActivityArticle.class);
                    i.putExtra("ARTICLE_ID_LIST", articleIdList);
                    i.putExtra("ARTICLE", articleList.get(getLayoutPosition()));
                    i.putExtra("GOTOCOMMENT", true);
                    ctx.startActivity(i);
                }
            }
        };



        public ViewHolderReg(RelativeLayout rl) {

            super(rl);

            title = (TextView) rl.findViewById(R.id.entry_article_text);
            date = (TextView) rl.findViewById(R.id.entry_article_date);
            dealButton = (TextView) rl.findViewById(R.id.entry_article_deal);
            categorieNames = (TextView) rl.findViewById(R.id.entry_article_category);
            commentCount = (TextView) rl.findViewById(R.id.entry_article_comment_count);
            image = (ImageView) rl.findViewById(R.id.entry_article_image);
            favorit = (ImageView) rl.findViewById(R.id.entry_article_fav);
            content = (LinearLayout) rl.findViewById(R.id.entry_article_content);
            bottom = (RelativeLayout) rl.findViewById(R.id.entry_article_bottom);
            // Requires the comment count's direct parent to be a RelativeLayout.
            commentContainer = (RelativeLayout) commentCount.getParent();


            // Wraps the button and the content area in ripple layouts with the green tint.
            MaterialRippleLayout.on(dealButton)
                    .rippleOverlay(true)
                    .rippleHover(true)
                    .rippleColor(ctx.getResources().getColor(R.color.green))
                    .rippleAlpha(0.2f)
                    .rippleDuration(150)
                    .create();
            MaterialRippleLayout.on(content)
                    .rippleOverlay(true)
                    .rippleHover(true)
                    .rippleColor(ctx.getResources().getColor(R.color.green))
                    .rippleAlpha(0.2f)
                    .rippleDuration(150)
                    .create();


            favorit.setOnClickListener(favClick);
            dealButton.setOnClickListener(dealClick);
            // Content taps go to the holder's own onClick.
            content.setOnClickListener(this);
            commentContainer.setOnClickListener(commentClick);
        }



        /**
         * Opens the tapped article the same way openArticle does, without jumping to comments.
         */
        @Override
        public void onClick(View v) {
            if( style.isTablet() )
                loadTabletDetails(articleList.get(getLayoutPosition()), getLayoutPosition(), false);
            else{
                Intent i = new Intent(ctx, ActivityArticle.class);
                i.putExtra("ARTICLE_ID_LIST", articleIdList);
                i.putExtra("ARTICLE", articleList.get(getLayoutPosition()));
                ctx.startActivity(i);
            }
        }
    }

}
