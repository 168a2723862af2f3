/*
 * Loads the related products for one part number in the background and keeps them across
 * configuration changes. onCreate builds the request parameters from the "partNumber" argument,
 * retains the instance and starts a WorkTask at once. The task posts the parameters and turns the
 * JSON reply into a sorted product list. If an activity is still attached, it then calls
 * onPostExecuteRelatedProducts. isLoading tells a recreated UI whether a result is still pending.
 */
package com.dravizo.reviewikea;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class RelatedProductsWorkFragment extends Fragment {

	public ArrayList<ProductModel> getProducts(){
    	return products;    		
    }
     
    /**
     * Throws when the list is null or the position is out of range.
     */
    public ProductModel getProduct(int position){
    	return products.get(position);
    }
    
    // CALLBACKS
    public interface RelatedProductsCallbacks {
        public void onPostExecuteRelatedProducts();
    }

    // FLAGS
    public boolean isLoading = false;
        
    // ASYNC TASK
    private RelatedProductsCallbacks mCallbacks;
    private WorkTask mTask;
    
    // DATA
    private String partNumber;
    /**
     * Stays null until a reply parses; written on the background thread and read on the UI thread
     * after the task ends.
     */
    private ArrayList<ProductModel> products;
    
	// PARAMS
    private List<NameValuePair> params = new ArrayList<NameValuePair>();
        
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement RelatedProductsCallbacks.
        mCallbacks = (RelatedProductsCallbacks)activity;   
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle b = getArguments();
        // Without a part number, the request goes out with no id parameter.
        if (b!=null && b.containsKey("partNumber"))
        	params.add(new BasicNameValuePair("id", b.getString("partNumber")));

        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        // The request starts as soon as the fragment is created, once per instance.
        mTask = new WorkTask();
        mTask.execute();
   
    }

    @Override
    public void onDetach() {
        super.onDetach();  
        mCallbacks = null;
    }
    
    /**
     * Drops the callback before cancelling, so a result that still arrives reaches nobody;
     * cancel(true) may interrupt the running request.
     */
    public void detach(){
    	mCallbacks = null;
    	if(mTask!=null)
    		mTask.cancel(true);
    }
   
    // ASYNC TASK
    
    private class WorkTask extends AsyncTask<Void, Integer, Void> {
        
    	@Override
    	protected void onPreExecute() {            
            // onPostExecute is not called for a cancelled task, so onCancelled clears this flag.
            isLoading = true;
    	}
                
        @Override
        protected Void doInBackground(Void... ignore) {           		
          
    		params.add(new BasicNameValuePair("api_key", "YOUR_API_KEY"));
    		String response = HttpPostUtil.postData("http://reviewsite.example/api/related-products", params, null);
    		// If the reply is not a JSON array, nothing is assigned and products stays null, which
    		// the UI shows as a failure.
    		JSONArray jsonArray = JSONUtil.createJsonArray(response);
    		if(jsonArray != null){
    			// extract content into arraylist
    			products = ProductModel.createProductsFromJson(jsonArray);
    			// Sorted by ProductModel's own ordering.
    			if(products!=null)
    				Collections.sort(products);
    		}    		
	        return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... percent){
        
        }
        
        @Override
        protected void onCancelled(){
            isLoading = false;
        }
        
        @Override
        protected void onPostExecute(Void ignore) {            
            isLoading = false;
            // No callback while detached; a recreated UI reads the list and isLoading instead.
            if (mCallbacks != null) {
                mCallbacks.onPostExecuteRelatedProducts();
            }           
     
        }
    }
		
}
