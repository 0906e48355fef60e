/*
 * Shows categories as rows with a name, an image found by category name and a switch bound to the
 * category's active flag. Toggling the switch stores the new flag through the category DAO and
 * posts an EventCategoryChange, while tapping the rest of the row starts ActivityCategory with
 * that category's name and id. addCategories replaces the list and the image map together.
 */
package com.zalranor.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalranor.ActivityCategory;
import com.zalranor.ActivityMain;
import com.zalranor.R;
import com.zalranor.bus.BusProvider;
import com.zalranor.bus.EventCategoryChange;
import com.zalranor.database.Category;
import com.zalranor.database.Database;
import com.zalranor.style.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	private Context ctx;
	private Style style;
	/**
	 * Maps category name to image URI for the row icon; the key is the name, not the id.
	 */
	private HashMap<String, String> catImages;



	
	private ArrayList<Category> catList;

	
	

	public CategoryAdapter(Context ctx){
		this.ctx = ctx;
		style = new Style(ctx);
		catList = new ArrayList<Category>();
		catImages = new HashMap<String, String>();
	}



	



	/**
	 * The list is copied, but the map is kept by reference, so later changes the caller makes to
	 * it appear on the next bind.
	 */
	public void addCategories(List<Category> categoryList, HashMap<String, String> imageList){
		catList.clear();
		catList.addAll(categoryList);
        catImages = imageList;
		
		notifyDataSetChanged();
	}






	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
	    RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
	                               .inflate(R.layout.entry_category, parent, false);
	    ViewHolderReg vh = new ViewHolderReg(v);
	    
	    return vh;
	}
	
	
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
	    
    	Category cat = catList.get(position);
    	
    	ViewHolderReg viewHolderReg = (ViewHolderReg) holder;

        viewHolderReg.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());

    	viewHolderReg.name.setText(cat.getName());
        // Both states are set explicitly because a recycled switch keeps whatever state it last
        // had.
        if( cat.getActive() ) viewHolderReg.switchButton.setChecked(true);
        else viewHolderReg.switchButton.setChecked(false);
    	// Image looked up by the category's name, shown with the grey display options.
    	ImageLoader.getInstance().displayImage(catImages.get(cat.getName()), viewHolderReg.image, ActivityMain.options_grey);
    }






	
	@Override
	public int getItemCount() {
	    return catList.size();
	}





	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	
	
	

	private class ViewHolderReg extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView name;
        public Switch switchButton;
        public ImageView image;
        public RelativeLayout content;


        private View.OnClickListener contentClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Category chosen from the holder's layout position when tapped; its id travels as
                // a string.
                Category cat = catList.get(getLayoutPosition());

                Intent i = new Intent(ctx, ActivityCategory.class);
                i.putExtra("CAT_NAME", cat.getName());
                i.putExtra("CAT_ID", cat.getId()+"");
                ctx.startActivity(i);
            }
        };


		
		public ViewHolderReg(RelativeLayout rl) {
		    
		    super(rl);
		    
		    name = (TextView) rl.findViewById(R.id.entry_pushfilter_name);
            switchButton = (Switch) rl.findViewById(R.id.entry_pushfilter_switch);
            image = (ImageView) rl.findViewById(R.id.entry_pushfilter_image);
            content = (RelativeLayout) rl.findViewById(R.id.entry_pushfilter_content);

            MaterialRippleLayout.on(content)
                    .rippleOverlay(true)
                    .rippleHover(true)
                    .rippleColor(ctx.getResources().getColor(R.color.green))
                    .rippleAlpha(0.2f)
                    .rippleDuration(150)
                    .create();


            switchButton.setOnClickListener(this);
            content.setOnClickListener(contentClick);
		}



        /**
         * A Switch toggles itself before its click listener runs, so isChecked already holds the
         * new state.
         */
        @Override
        public void onClick(View v) { // SWITCH
            Category cat = catList.get(getLayoutPosition());
            Switch sw = (Switch) v;

            if (sw.isChecked()) cat.setActive(true);
            else cat.setActive(false);

            // The event carries no data; listeners must read categories again.
            Database.getInstance(ctx).getCatDao().update(cat);
            BusProvider.getInstance().post(new EventCategoryChange());
        }
    }


}
