/*
 * Shows a grid of products whose download is handed to a retained ProductsWorkFragment, found or
 * added under a tag built from the category arguments. onActivityCreated either reuses a finished
 * work fragment and shows its results at once, or adds a new one. In the second case it waits for
 * loadingFinished or loadingFailed to switch between the loading, failed and grid views.
 * GridAdapter reads products straight from the work fragment and fetches each cell's thumbnail
 * through BitmapWorkerTask, cached in an LruCache keyed by URL. AsyncDrawable links each ImageView
 * to its pending task, so recycled cells cancel stale downloads, and cleanUp cancels all tasks and
 * removes the work fragment.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ProductsFragment extends Fragment {
	// retained fragment that runs the product query
	private ProductsWorkFragment mWorkFragment;
	/**
	 * Tag under which the work fragment is registered with the FragmentManager; it is saved in
	 * onSaveInstanceState so a recreated fragment finds the retained one.
	 */
	private String fragmentTag;

	// views found on fragment
	// dummyView is returned by the adapter when the fragment is not added
	private View dummyView;
	private TextView noProductsFound;
	private Button reloadProductsButton;
	private GridView gridView;
	private GridAdapter gridAdapter;
	private RelativeLayout main;
	private RelativeLayout loading;
	private LinearLayout  failed;
	private TextView footerText;
	
	// arguments used to create (or recreate) the work fragment
	private Bundle arguments;
	
	/**
	 * Thumbnails keyed by their download URL and sized in kilobytes; it is built in onCreateView,
	 * so each new view starts with an empty cache.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Downloads started by getView; onPostExecute removes finished ones and cleanUp cancels
	 * whatever remains.
	 */
	private ArrayList<BitmapWorkerTask> tasks = new ArrayList<BitmapWorkerTask>();
	/**
	 * Shown by each AsyncDrawable while its thumbnail downloads; stays null if the fragment was
	 * not added when the view was built.
	 */
	private Bitmap placeholder = null;
	
	// Interface with parent
	private ParentCallback parentCallback;
	/**
	 * Implemented by the host activity, which receives the selected product's part number and
	 * display title.
	 */
	interface ParentCallback { void onProductItemSelected(Bundle args); }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// This makes sure that the container activity has implemented the callback. If not, it throws an exception.
		try { parentCallback = (ParentCallback)activity; }
		catch (ClassCastException e) { throw new ClassCastException(activity.toString() + " must implement ParentCallback"); }	
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	// detaches and removes the work fragment and cancels pending image downloads
	public void cleanUp() {
		// Detaching first drops the work fragment's callback and cancels its task, so no result is
		// delivered after removal.
		if (mWorkFragment != null) {
			mWorkFragment.detach();
			getFragmentManager().beginTransaction().remove(mWorkFragment).commit();
		}
		
		if (tasks != null) {
			for (BitmapWorkerTask task : tasks) {
				// A cancelled task skips the memory cache in doInBackground, and AsyncTask won't
				// call its onPostExecute, so its image is never set.
				task.cancel(true);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.products_fragment, container, false);
		dummyView = new View(getActivity());

		noProductsFound = (TextView)v.findViewById(R.id.no_products_found);
		
		reloadProductsButton = (Button)v.findViewById(R.id.reload_products);
		reloadProductsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	reloadWorkFragmentData();
            }
        });
		
		gridView = (GridView)v.findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes the same list that GridAdapter counts, so grid cells and
                // products line up one to one.
                ProductModel p = mWorkFragment.getProduct(position);
                
                Bundle args = new Bundle();
				args.putString("partNumber", p.partNumber);
				String title = p.name + " | " + p.partNumberFormatted;
				// Tabs and newlines carried over from the JSON text are removed so the title reads
				// as one line.
				title = title.replace("\t", "");
				title = title.replace("\n", "");
				args.putString("title", title);
				
				parentCallback.onProductItemSelected(args);
            }
        });
        
        main = (RelativeLayout)v.findViewById(R.id.main_layout);
        loading = (RelativeLayout)v.findViewById(R.id.loading);
        failed = (LinearLayout)v.findViewById(R.id.failed);
        footerText = (TextView)v.findViewById(R.id.footer_text);
        
        // Maximum memory available to the VM, in kilobytes.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/6th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 6;

        // Worked example: a 64 MB heap gives maxMemory 65536 KB and cacheSize 10922 KB. A 200x200
        // ARGB_8888 thumbnail is 800 bytes per row times 200 rows / 1024 = 156 KB, so about 70
        // thumbnails fit before the least recently used are evicted. Bitmaps under 1 KB count as
        // 0.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than number
                    // of items.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };
		
        // needed for when we reach the gridAdapter.
        // getActivity() may be null; if, for example, the fragment is not currently added to an activity
		if (isAdded()) {
			  // Decoded once per view creation and shared by every AsyncDrawable in the grid.
			  placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.loading_blank_placeholder);
		}
		
        return v;
	}
	
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// A null key or bitmap is ignored, so a failed download leaves no entry and a later
		// getView tries again; an existing entry is never replaced.
		if (key == null) return;
		if (bitmap == null) return;
	    if (getBitmapFromMemCache(key) == null) {
	        mMemoryCache.put(key, bitmap);
	    }
	}

	public Bitmap getBitmapFromMemCache(String key) {
	    return mMemoryCache.get(key);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Both values let onActivityCreated rebuild the same tag and query arguments after
		// recreation.
		outState.putString("fragmentTag", fragmentTag);
		outState.putBundle("work_bundle", arguments);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// get arguments for query
		arguments = this.getArguments();
		// Saved arguments take priority over the fragment's own, because the default branch below
		// may have replaced them with the most-reviewed query.
		if (savedInstanceState != null && savedInstanceState.containsKey("work_bundle")) {
			arguments = savedInstanceState.getBundle("work_bundle");
		}
		
		// create fragmentTag
        if (arguments != null && arguments.containsKey("category") && arguments.containsKey("subCategory")) {
        	// Example: category "A" and subCategory "B" give the tag "ABwork", so each category
        	// pair gets its own work fragment.
        	fragmentTag = arguments.getString("category") + arguments.getString("subCategory") + "work";
		} else {
			fragmentTag = "product_work";
		}
        
        // override the fragmentTag if the Activity was saved
        // if the activity was saved, we don't reload anything
        // because the WorkFragment is retained
        if (savedInstanceState != null) {
        	// After recreation the saved tag replaces the derived one, so the lookup below finds
        	// the retained work fragment instead of starting a new query.
        	fragmentTag = savedInstanceState.getString("fragmentTag");
        }

		// get the WorkFragment
		FragmentManager fm = getFragmentManager();
		// A fragment that is found but still loading matches neither branch below; the view then
		// waits for loadingFinished or loadingFailed.
		mWorkFragment = (ProductsWorkFragment)fm.findFragmentByTag(fragmentTag);
		
		// if there is no work fragment, we start a new task.
		if (mWorkFragment == null) {
	        // With a url, the footer is set only when both names are present and non-null; the
	        // work fragment reads the same bundle for its query.
	        if (arguments != null && arguments.containsKey("url")) {
				// show the category and subcategory names from the arguments in the footer
				if (arguments.containsKey("categoryName") && arguments.containsKey("subCategoryName")) {
					String categoryName = arguments.getString("categoryName");
					String subCategoryName = arguments.getString("subCategoryName");
					if (categoryName != null && subCategoryName != null) {
						footerText.setText(categoryName + " | " + subCategoryName);
					}
				}
	        	
			} else {
				// no url given: default to the most reviewed products
				arguments = new Bundle();
				// Without a url the fragment falls back to the most-reviewed list with compKey 1,
				// which ProductsWorkFragment sorts by review count.
				arguments.putString("url", "http://www.catalog.example/api/most-reviewed");
				arguments.putInt("compKey", 1);
				arguments.putString("categoryName", "Top Reviews");
				arguments.putString("subCategoryName", "Most Reviewed");
				footerText.setText("Top Reviews | Most Reviewed");
			}

			mWorkFragment = new ProductsWorkFragment();
			mWorkFragment.setArguments(arguments);
			// commit runs later on the main thread, so the work fragment's onCreate and its task
			// start after this method returns.
			fm.beginTransaction().add(mWorkFragment, fragmentTag).commit();
		} else if (!mWorkFragment.isLoading) {
			// the loading finished or we are retaining this fragment
			// we finished the product task.  we'll show the products now.
			footerText.setText(mWorkFragment.getCategoryTitle());
			// A null list means the request or parse failed; an empty list goes to
			// showActivityView, which shows the no-products message.
			if (mWorkFragment.getProducts() == null) {
				showFailedView();
			} else {
				gridAdapter = new GridAdapter();
		        gridView.setAdapter(gridAdapter);
				showActivityView();
			}
		}
	}
	
	/**
	 * Called when the work fragment finishes. The first load creates the adapter, and later loads
	 * only notify it, because GridAdapter reads counts straight from mWorkFragment.
	 */
	public void loadingFinished() {
		// we finished the product task.  we'll show the products now.
		if (mWorkFragment.getProducts() == null) {
			showFailedView();
		} else {
			// we have products now.  set them.
			if (gridAdapter == null) {
				// we create the gridAdapter now
				gridAdapter = new GridAdapter();
		        gridView.setAdapter(gridAdapter);
			} else {
				gridAdapter.notifyDataSetChanged();
			}
			showActivityView();
		}
	}
	
	public void loadingFailed() {
		
		// there was an error loading the products
		showFailedView();
	}

	/**
	 * Shows the loading view, removes any work fragment under the same tag and adds a fresh one
	 * with the same arguments and tag, so onActivityCreated's lookup still finds it.
	 */
	public void reloadWorkFragmentData() {
		showLoadingView();
		
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			mWorkFragment = (ProductsWorkFragment)fm.findFragmentByTag(fragmentTag);
		} else {
			mWorkFragment = null;
		}
		
		if (mWorkFragment != null) {
			// Detaching before removal keeps the old task's result from reaching the callback.
			mWorkFragment.detach();
			fm.beginTransaction().remove(mWorkFragment).commit();
			mWorkFragment = null;
		}
		
		mWorkFragment = new ProductsWorkFragment();
		mWorkFragment.setArguments(arguments);
		
		fm.beginTransaction().add(mWorkFragment, fragmentTag).commit();
	}
	
	public void showLoadingView() {
		loading.setVisibility(View.VISIBLE);
		main.setVisibility(View.GONE);
		failed.setVisibility(View.GONE);
	}
	
	public void showFailedView() {
		loading.setVisibility(View.GONE);
		main.setVisibility(View.GONE);
		failed.setVisibility(View.VISIBLE);
	}
	
	public void showActivityView() {
		loading.setVisibility(View.GONE);
		main.setVisibility(View.VISIBLE);
		failed.setVisibility(View.GONE);
		
		// show information that we couldn't find any products if we couldn't find any
		if (mWorkFragment.getProducts() != null && mWorkFragment.getProducts().size() == 0) {
			// An empty but non-null list replaces the grid with the no-products message.
			noProductsFound.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
		}
	}

	class GridAdapter extends BaseAdapter {
		public int getCount() {
			// The count is read from the work fragment on every call, so notifyDataSetChanged
			// picks up a replaced list without a new adapter.
			return mWorkFragment.getProducts() == null ? 0 : mWorkFragment.getProducts().size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// When the fragment isn't added, getActivity and getResources can't be used, so a
			// shared blank view is returned instead.
			if (!isAdded()) {
				view = dummyView;
			} else {
				view = convertView;

				if (view == null) {
					LayoutInflater inflater = getActivity().getLayoutInflater();
					view = inflater.inflate(R.layout.grid_cell, null);

					// White when not pressed and gold while pressed; a negative attribute id in a
					// state set means that state must be absent.
					StateListDrawable states = new StateListDrawable();    
					states.addState(new int[] {-android.R.attr.state_pressed}, new ColorDrawable(Color.rgb(255, 255, 255)));		// white            
					states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.rgb(238, 194, 0)));					// gold
					view.setBackgroundDrawable(states);

					ViewHolder holder = new ViewHolder(view); // creates ViewHolder and finds views
					view.setTag(holder); // sets it to view
				}

				// Recycled views carry their ViewHolder as the tag, so findViewById runs only when
				// a cell is first inflated.
				ViewHolder holder = (ViewHolder)view.getTag();

				// product for this cell
				ProductModel product = mWorkFragment.getProduct(position);	// null if not

				if (mWorkFragment != null) {
					holder.cell_label.setText(product.name);
					holder.cell_number.setText(product.partNumberFormatted);
					// Whole stars only, because avgRank was read with getInt.
					holder.rate_bar.setRating(product.avgRank.intValue());
					
					if (isAdded()) {
						// Built from the raw part number; the same string is the cache key and the
						// value compared by cancelPotentialWork.
						String src = "http://catalog.example/product-review-thumbs/" + product.partNumber + ".jpg";
						
						Bitmap bitmap = getBitmapFromMemCache(src);
						if (bitmap != null) {
							holder.cell_image.setImageBitmap(bitmap);
						} else if (ProductsFragment.cancelPotentialWork(src, holder.cell_image)) {
							BitmapWorkerTask task = new BitmapWorkerTask(holder.cell_image);
							// Shows the placeholder while keeping a weak link to the task, which
							// onPostExecute checks so a reused cell isn't given the wrong image.
							final AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), placeholder, task);
							holder.cell_image.setImageDrawable(asyncDrawable);
							tasks.add(task);
							task.execute(src);
						}
					}
				}
			}

			return view;
		}
	}
	
	/**
	 * Caches the cell's child views so getView doesn't search the layout on every bind.
	 */
	class ViewHolder {
		ImageView cell_image = null;
		TextView cell_label = null;
		TextView cell_number = null;
		RatingBar rate_bar = null;

		ViewHolder(View base) {
			cell_image = (ImageView)base.findViewById(R.id.cell_image);
			cell_label = (TextView)base.findViewById(R.id.cell_label);
			cell_number = (TextView)base.findViewById(R.id.cell_number);
			rate_bar = (RatingBar)base.findViewById(R.id.ratingBar);
		}
	}
	
	/**
	 * Downloads one thumbnail on a background thread, caches it, and sets it only if the target
	 * ImageView still points to this task.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
	    private final WeakReference<ImageView> imageViewReference;
	    private String src = null;

	    public BitmapWorkerTask(ImageView imageView) {
	        // Use a WeakReference to ensure the ImageView can be garbage collected
	        imageViewReference = new WeakReference<ImageView>(imageView);
	    }
	    
	    // Decode image in background.
	    @Override
	    protected Bitmap doInBackground(String... params) {
	    	// Kept so cancelPotentialWork can compare it with a new request; until this line runs
	    	// it is null, and any new request for the same view cancels this task.
	    	src = params[0];
	    	Bitmap myBitmap = null;
	    	
	    	HttpURLConnection connection = null;
	    	try {
	            URL url = new URL(src);
	            connection = (HttpURLConnection) url.openConnection();
	            connection.setDoInput(true);
	            connection.connect();
	            InputStream input = connection.getInputStream();
	            // decodeStream returns null for data that isn't an image; a network error also
	            // leaves the result null.
	            myBitmap = BitmapFactory.decodeStream(input);
	    	} catch (Exception e) {
	            // the myBitmap should remain null
	    	} finally {
	    		if (connection != null) connection.disconnect();
	    	}
	    	
	        // Caching happens here on the background thread, before onPostExecute; a cancelled
	        // task discards its bitmap.
	        if (!isCancelled()) ProductsFragment.this.addBitmapToMemoryCache(src, myBitmap);
	    	else myBitmap = null;
	    	
	    	return myBitmap;
	    }

	    // Once complete, see if ImageView is still around and set bitmap.
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	    	// Finished tasks leave the list that cleanUp cancels.
	    	tasks.remove(this);
	    	if (isCancelled()) {
	            bitmap = null;
	        }
	    	
	        if (imageViewReference != null && bitmap != null) {
	            final ImageView imageView = imageViewReference.get();
	            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
	            // If the cell was recycled, its drawable now links to another task or a plain
	            // bitmap, so this result is dropped for the view but stays in the cache.
	            if (this == bitmapWorkerTask && imageView != null) {
	                imageView.setImageBitmap(bitmap);
	            }
	        }
	    }
	}
	
	/**
	 * The weak reference lets a finished task be collected while its drawable is still on screen.
	 */
	static class AsyncDrawable extends BitmapDrawable {
	    private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

	    public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
	        super(res, bitmap);
	        bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
	    }

	    public BitmapWorkerTask getBitmapWorkerTask() {
	        return bitmapWorkerTaskReference.get();
	    }
	}
	
	/**
	 * Returns null when the view holds a plain bitmap or the task has already been collected.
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
	 * Example: a recycled cell with a pending task for part A is asked for part B, so A is
	 * cancelled and the method returns true; asked for A again, it returns false. The URL
	 * comparison ignores case.
	 */
	public static boolean cancelPotentialWork(String src, ImageView imageView) {
	    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

	    if (bitmapWorkerTask != null) {
	        final String bitmapData = bitmapWorkerTask.src;
	        // If bitmapData is not yet set or it differs from the new data
	        if (bitmapData == null || !bitmapData.equalsIgnoreCase(src)) {
	            // Cancel previous task
	            bitmapWorkerTask.cancel(true);
	        } else {
	            // The same work is already in progress
	            return false;
	        }
	    }
	    // No task associated with the ImageView, or an existing task was
	    // cancelled
	    return true;
	}
}
