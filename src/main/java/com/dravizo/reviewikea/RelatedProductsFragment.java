/*
 * Shows a list of products related to one part number, using three views: a loading view, a
 * failure view with a reload button, and the result list. The product data comes from a retained
 * RelatedProductsWorkFragment, which is found or added under the tag "related_products_work". This
 * fragment reads that list through getProducts and getProduct, and switches views when
 * loadingFinished is called. Each row's thumbnail is fetched by its own BitmapWorkerTask and kept
 * in an in-memory LruCache keyed by image URL. An AsyncDrawable placed in the ImageView ties the
 * view to its current task, so recycled rows don't show stale images. Tapping a row hands a bundle
 * with the product's part number and title to the host activity through ParentCallback.
 */
package com.dravizo.reviewikea;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class RelatedProductsFragment extends Fragment {
	
	// VIEW ELEMENTS
	private RelativeLayout main;
	/**
	 * Only one of loading, failed and main is meant to be visible at a time; the three show
	 * methods below set that.
	 */
	private RelativeLayout loading;
	private LinearLayout failed;	
	private ListView listView;
	private ListAdapter adapter;
	private Button reloadProductsButton;

	// ASYNC TASK
	private RelatedProductsWorkFragment mWorkFragment;
	
	// BITMAP CACHING
    private LruCache<String, Bitmap> mMemoryCache;
	
	// DATA
	private Bundle bundle;	
	/**
	 * Part number whose related products are shown; it is set in onActivityCreated and passed to
	 * each new work fragment.
	 */
	private String partNumber = null;
	
	// CALLBACKS
	private ParentCallback parentCallback;
	
	// IMAGE TASKS
	private ArrayList<BitmapWorkerTask> tasks = new ArrayList<BitmapWorkerTask>();
	
	// DATA
	private Bitmap placeholder = null; 
	
	/**
	 * The host activity must implement this; onAttach enforces it with a cast.
	 */
	public interface ParentCallback {
		
		public void onRelatedItemSelected(Bundle bundle);
		
	}
    
	/**
	 * Cancels the data load and every thumbnail download still in tasks. Detaching the work
	 * fragment first clears its callback and cancels its task, so no result reaches the activity
	 * after removal.
	 */
	public void cleanUp(){
		
		// TASK
		if(mWorkFragment!=null) {
			mWorkFragment.detach();
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(mWorkFragment).commit();
		}
		
		// OTHER TASKS
		if(tasks!=null) {
			for (BitmapWorkerTask task : tasks) {
				task.cancel(true);
			}
		}
		
	}
	
    /**
     * Restarts the load from scratch. Any work fragment under the shared tag is detached, which
     * cancels its task, and then removed. A fresh one with the same part number is then added and
     * starts its own request in onCreate. The loading view stays up until loadingFinished switches
     * it.
     */
    public void reloadWorkFragmentData(){
    	
    	showLoadingView();
    	
        FragmentManager fm = getFragmentManager();
        if(fm!=null) {
            mWorkFragment = (RelatedProductsWorkFragment)fm.findFragmentByTag("related_products_work");
        }
        else {
            mWorkFragment = null;
        }
        if(mWorkFragment!=null) {
        	mWorkFragment.detach();
        	fm.beginTransaction().remove(mWorkFragment).commit();
        	mWorkFragment = null;
        }
        Bundle b = new Bundle();
        b.putString("partNumber", partNumber);
        mWorkFragment = new RelatedProductsWorkFragment();
        mWorkFragment.setArguments(b);
        // Reusing the same tag lets onActivityCreated find this instance again after a
        // configuration change.
        fm.beginTransaction().add(mWorkFragment, "related_products_work").commit();
    	
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){	
		View v = inflater.inflate(R.layout.related_products_fragment, container, false);
		reloadProductsButton = (Button)v.findViewById(R.id.reload_related);
		reloadProductsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reloadWorkFragmentData();
			}
		});
		main = (RelativeLayout)v.findViewById(R.id.main_layout);
		loading = (RelativeLayout)v.findViewById(R.id.loading);
		failed = (LinearLayout)v.findViewById(R.id.failed);
		listView = (ListView)v.findViewById(R.id.list);
		// A row position maps straight to the work fragment's product list, the same list the
		// adapter counts.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(
					AdapterView<?> parent, View view,
					int position, long id) {
				ProductModel p = mWorkFragment.getProduct(position);
				Bundle b = new Bundle();
				b.putString("partNumber", p.partNumber);
				// The title joins name and formatted number: a product named Lamp numbered
				// 123.456.78 gives "Lamp | 123.456.78".
				b.putString("title", p.name + " | " + p.partNumberFormatted);
			    parentCallback.onRelatedItemSelected(b);		                
			}
			
		});
        // init bitmap cache
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 6;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                        // Sizes are in kilobytes to match the budget: 800 row bytes times 200 rows
                        // is 160000 bytes, or 156 KB after integer division.
                        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
        };
	    return v;				
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
	    super.onActivityCreated(savedInstanceState);
	    // Saved state is read after the arguments, so it wins when both hold a part number.
	    if(getArguments()!=null && getArguments().containsKey("partNumber"))
	       	partNumber = getArguments().getString("partNumber");
	    if(savedInstanceState!=null && savedInstanceState.containsKey("partNumber"))
	    	partNumber = savedInstanceState.getString("partNumber");
	    Bundle b = new Bundle();
	    b.putString("partNumber", partNumber);
	    FragmentManager fm = getFragmentManager();
	    // A work fragment found under the tag survives from before a configuration change and may
	    // already hold results.
	    mWorkFragment = (RelatedProductsWorkFragment)fm.findFragmentByTag("related_products_work");	    
	    if(mWorkFragment == null){
	        mWorkFragment = new RelatedProductsWorkFragment();
	        mWorkFragment.setArguments(b);
	        fm.beginTransaction().add(mWorkFragment, "related_products_work").commit();
	    }
	    else {
	    	// While it is still loading, the views are left as they are; only a finished load is
	    	// rendered here.
	    	if(!mWorkFragment.isLoading){
	    		// A null or empty list counts as failure, as in loadingFinished.
	    		if(mWorkFragment.getProducts()==null || mWorkFragment.getProducts().size()==0){
	    			showFailedView();
	    		}	    			
	    		else{
  	    		    // A new adapter is needed because the ListView was inflated anew in
  	    		    // onCreateView.
  	    		    adapter = new ListAdapter();
	                listView.setAdapter(adapter);
	                showActivityView();	                    		    			
	    		}	   	    		    		
	    	}
	    }		    
	}
		
	@Override
	public void onAttach(Activity activity){
	    super.onAttach(activity);
		try {
			// The cast fails at attach time instead of at the first row click.
			parentCallback = (ParentCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ParentCallback, RelatedProductsFragment");
		}	        	    
	}	
	
	@Override
	public void onDetach(){
		super.onDetach();
		// Cleared so nothing is called on an activity that has gone.
		parentCallback = null;		
	}
	
	/**
	 * Renders the outcome of a finished load. A null or empty product list shows the failure view;
	 * otherwise the list is shown. An existing adapter already reads through the work fragment, so
	 * it only needs notifying; the first time, an adapter is created and set.
	 */
	public void loadingFinished(){
   	    if(mWorkFragment.getProducts()==null || mWorkFragment.getProducts().size()==0)
   		    showFailedView();
   	    else{
   		    if(adapter == null){
   			    adapter = new ListAdapter();
   			    listView.setAdapter(adapter);
   		    }
   		    else
   		    	adapter.notifyDataSetChanged();
   	    	showActivityView();   		    
   	    }   	
	}
	
	public void showLoadingView(){
		loading.setVisibility(View.VISIBLE);
		main.setVisibility(View.GONE);
		failed.setVisibility(View.GONE);   				
	}
	
	public void showFailedView(){
		loading.setVisibility(View.GONE);
		main.setVisibility(View.GONE);
		failed.setVisibility(View.VISIBLE);   				
	}
	
	public void showActivityView(){
		loading.setVisibility(View.GONE);
		main.setVisibility(View.VISIBLE);
		failed.setVisibility(View.GONE);   				
	}
    
	/**
	 * Count and items are read live from mWorkFragment rather than from the list handed to the
	 * superclass, so after notifyDataSetChanged the adapter follows whichever work fragment is
	 * current.
	 */
	class ListAdapter extends ArrayAdapter<ProductModel> {
    	
		ListAdapter() {    		
			super(RelatedProductsFragment.this.getActivity(), R.layout.related_product_item, mWorkFragment.getProducts());			
	    }

		@Override
	    public int getCount() {
	    	// No list yet means zero rows, so the ListView stays empty.
	    	return mWorkFragment.getProducts()==null ? 0 : mWorkFragment.getProducts().size();
	    }
	      
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	       	
	        View row = convertView;
	      	            
	    	ProductModel product = mWorkFragment.getProduct(position);	    	
	    	
	    	// New rows get a holder and a background that is white normally and amber while
	    	// pressed; recycled rows keep both.
	    	if (row == null) {	    		
	    		LayoutInflater inflater = getActivity().getLayoutInflater();	    			    		
	    		row = inflater.inflate(R.layout.related_product_item, parent, false);
	    		RelatedProductsViewHolder holder = new RelatedProductsViewHolder(row);	    		
	    		StateListDrawable states = new StateListDrawable();
	    		// The negated attribute matches the not-pressed state; the next entry matches the
	    		// pressed state.
	    		states.addState(new int[] {-android.R.attr.state_pressed}, new ColorDrawable(Color.rgb(255, 255, 255)));
	    		states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.rgb(238, 194, 0)));
	    		row.setBackgroundDrawable(states);	    		
	    		row.setTag(holder);	    		  	    		
	    	}	    	
	    	RelatedProductsViewHolder holder = (RelatedProductsViewHolder) row.getTag();	    		    	
	    	
	    	// SET ELEMENTS
	    	holder.name.setText(product.name);
	        holder.number.setText(product.partNumberFormatted);  
	        // intValue drops any fraction, so the bar shows whole steps only.
	        holder.rate_bar.setRating(product.avgRank.intValue());
	        
	        // The full image URL is also the cache key and the value compared in
	        // cancelPotentialWork.
	        String src = "http://reviewsite.example/product-review-thumbs/" + product.partNumber + ".jpg";   	        	        	        	    	        	           		    		
	    	Bitmap bitmap = getBitmapFromMemCache(src);	    	
			// There are three cases. A cached bitmap is shown at once. A view already loading this
			// same URL is left alone. Otherwise any older task on the view is cancelled and a new
			// download starts.
			if(bitmap != null) {
				// CACHED BITMAP
				holder.image.setImageBitmap(bitmap);	   			
			} else if (RelatedProductsFragment.cancelPotentialWork(src, holder.image)) {
	    			// NOT CACHED, DOWNLOAD BITMAP	
	    			BitmapWorkerTask task = new BitmapWorkerTask(holder.image);
	    			// The drawable carries the task, so later getView calls and onPostExecute can
	    			// tell which download owns this ImageView.
	    			AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), placeholder, task);
	    			holder.image.setImageDrawable(asyncDrawable);	    			
	    			// A task leaves the list when it finishes. cleanUp cancels the rest.
	    			tasks.add(task);
	    			task.execute(src);

	    		}
	    	
	        return row;	        
	     }	    
	      
    }
	
	/////////////////////////// ASYNC TASK ////////////////////////////////

	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
	    	
		/**
		 * Set only once doInBackground starts, so a queued task still has null here and
		 * cancelPotentialWork cancels it even for the same URL.
		 */
		private String src = null;
	    private final WeakReference<ImageView> imageViewReference;
	
	    public BitmapWorkerTask(ImageView imageView) {
	    	// Use a WeakReference to ensure the ImageView can be garbage collected
	        imageViewReference = new WeakReference<ImageView>(imageView);
	        }
	
	        // Decode image in background.
	        @Override
	        protected Bitmap doInBackground(String... params) {
	            
		        	src = params[0];
	        	    Bitmap myBitmap = null;
				    HttpURLConnection connection = null;
				    try {
				        URL url = new URL(src);
				        connection = (HttpURLConnection) url.openConnection();
				        connection.setDoInput(true);
				        connection.connect();
				        InputStream input = connection.getInputStream();
				        // Any network or decode error is swallowed and yields null, which means
				        // the view keeps its placeholder.
				        myBitmap = BitmapFactory.decodeStream(input);
				    } catch (Exception e) {

	        	    } finally {
				        if (connection != null) connection.disconnect();
	        	    }
	        
	        	// A cancelled task neither caches nor returns its bitmap; null keys or bitmaps are
	        	// ignored by addBitmapToMemoryCache.
	        	if(isCancelled())
	        		myBitmap = null;
	        	else
	        		addBitmapToMemoryCache(src, myBitmap);
	        	return myBitmap;
	    	}
	
	        // Once complete, see if ImageView is still around and set image.
	        @Override
	        protected void onPostExecute(Bitmap bitmap) {
	        	// The task leaves the list first, whatever its outcome.
	        	tasks.remove(this);
	
        		if(isCancelled()) 
	        		bitmap = null;
	        	
	        	if (imageViewReference != null && bitmap != null) {
	        		
		            final ImageView imageView = imageViewReference.get();
		            final BitmapWorkerTask bitmapWorkerTask =
		                getBitmapWorkerTask(imageView);
		            // Only the task still attached to the view may set the image; a recycled row
		            // that moved on to another product holds a different task.
		            if (this == bitmapWorkerTask && imageView != null) {
		               imageView.setImageBitmap(bitmap);
		            }
		        }
	        }
		}
	
		/**
		 * Returns the task behind the view's AsyncDrawable, or null when the view shows some other
		 * drawable or the task has been collected.
		 */
		private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
			if (imageView != null) {
	        		final Drawable drawable = imageView.getDrawable();
	        		if (drawable instanceof AsyncDrawable) {
	        			final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
	        			return asyncDrawable.getBitmapWorkerTask();
		            }
		        }
	        	return null;
	    }
		
		/**
		 * Returns false when the view is already loading the same URL (compared ignoring case),
		 * which tells getView not to start another download. Returns true when there is no task,
		 * or when the task is for a different URL; that task is cancelled.
		 */
		public static boolean cancelPotentialWork(String src, ImageView imageView) {
	        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

	        boolean result = true;
	        
	        if (bitmapWorkerTask != null) {
	            final String bitmapData = bitmapWorkerTask.src;
	            if (bitmapData != null && bitmapData.equalsIgnoreCase(src)) {	                
	                result = false;
	            } else {
	                // A different image is loading into this view, cancel it.
	                bitmapWorkerTask.cancel(true);
	            }
	        }
	        return result;
	    }
		
		/**
		 * Shows the placeholder bitmap while holding a weak link to the task that will replace it,
		 * so the drawable alone does not keep the task alive.
		 */
		static class AsyncDrawable extends BitmapDrawable {
		    private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;
	
		    public AsyncDrawable(Resources res, Bitmap bitmap,
		            BitmapWorkerTask bitmapWorkerTask) {
		    	super(res, bitmap);
		        bitmapWorkerTaskReference =
		            new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		    }
		
		    public BitmapWorkerTask getBitmapWorkerTask() {
		        return bitmapWorkerTaskReference.get();
		    }
		  }

	  	/**
	  	 * The first bitmap stored for a key is kept, later ones for the same key are dropped, and
	  	 * nulls are never stored.
	  	 */
	  	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
              if (key!=null && bitmap!=null && getBitmapFromMemCache(key) == null) {            	    
                      mMemoryCache.put(key, bitmap);
              }
	  	}
	
	  	public Bitmap getBitmapFromMemCache(String key) {
              return mMemoryCache.get(key);
	  	}


    /////////////////////////// VIEW HOLDER ///////////////////////////////////////
	private class RelatedProductsViewHolder {
	        
		TextView name;
		TextView number;
		ImageView image;
		RatingBar rate_bar = null;
		
	    /**
	     * Lookups run once per inflated row; getView then reaches these views through the row's
	     * tag.
	     */
	    RelatedProductsViewHolder(View v) {
	    	
				name = (TextView) v.findViewById(R.id.name);
				number = (TextView) v.findViewById(R.id.number);
				image = (ImageView) v.findViewById(R.id.image);	    			    	
		        rate_bar = (RatingBar)v.findViewById(R.id.ratingBar);			
		}
	
	}

}
