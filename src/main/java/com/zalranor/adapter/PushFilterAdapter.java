/*
 * Lists categories with a switch that marks each one as wanted or unwanted for push notifications.
 * Switched-off categories are kept only in an in-memory list, not saved here; the caller reads the
 * result through getDeactiveList. A switch is on exactly when its category is absent from that
 * list.
 */
package com.zalranor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zalranor.R;
import com.zalranor.database.Category;
import com.zalranor.style.Style;

import java.util.ArrayList;
import java.util.List;

public class PushFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	private Context ctx;
	private Style style;
	
	
	private ArrayList<Category> pushFilterList;
	/**
	 * Membership tests and removals use Category.equals.
	 */
	private ArrayList<Category> pushFilterListDeactive;

	
	

	public PushFilterAdapter(Context ctx){
		this.ctx = ctx;
		style = new Style(ctx);
		pushFilterList = new ArrayList<Category>();
		pushFilterListDeactive = new ArrayList<Category>();
	}



	



	/**
	 * Both lists are copied into the adapter's own lists.
	 */
	public void addPushFilters(List<Category> filterList, ArrayList<Category> filterListDeactive){
		pushFilterList.clear();
		pushFilterListDeactive.clear();
		
		pushFilterList.addAll(filterList);
		pushFilterListDeactive.addAll(filterListDeactive);
		
		notifyDataSetChanged();
	}






    /**
     * Returns the live internal list, so it reflects later toggles and any change the caller makes
     * also changes what the rows show.
     */
    public ArrayList<Category> getDeactiveList(){return pushFilterListDeactive;}



	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
	    RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
	                               .inflate(R.layout.entry_pushfilter, parent, false);
	    ViewHolderReg vh = new ViewHolderReg(v);
	    
	    return vh;
	}
	
	
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
	    
    	Category cat = pushFilterList.get(position);
    	
    	ViewHolderReg viewHolderReg = (ViewHolderReg) holder;

        viewHolderReg.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());

    	viewHolderReg.name.setText(cat.getName());
    	// Checked state comes from the deactivated list, set both ways for recycled rows.
    	if( pushFilterListDeactive.contains(cat) ) viewHolderReg.switchButton.setChecked(false);
    	else viewHolderReg.switchButton.setChecked(true);
    }






	
	@Override
	public int getItemCount() {
	    return pushFilterList.size();
	}





	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	
	
	

	private class ViewHolderReg extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView name;
        public Switch switchButton;


		
		public ViewHolderReg(RelativeLayout rl) {
		    
		    super(rl);
		    
		    name = (TextView) rl.findViewById(R.id.entry_pushfilter_name);
		    switchButton = (Switch) rl.findViewById(R.id.entry_pushfilter_switch);
		    
		    switchButton.setOnClickListener(this);
		}



		@Override
		public void onClick(View v) { // SWITCH
			Switch sw = (Switch) v;
			// Turning a switch on drops the category's first equal entry; turning it off appends
			// it again.
			if( sw.isChecked() ) pushFilterListDeactive.remove(pushFilterList.get(getLayoutPosition()));
			else pushFilterListDeactive.add(pushFilterList.get(getLayoutPosition()));
		}
    }


}
