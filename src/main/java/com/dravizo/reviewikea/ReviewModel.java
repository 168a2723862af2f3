package com.dravizo.reviewikea;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sorted in descending name order. compareTo throws NullPointerException if either name is null.
 */
public class ReviewModel implements Comparable<ReviewModel>{
	
	// DATA
	public String productName;
	public String partNumber;
	public String name;
	public String review;
	public String title;
	public Date dateCreated;
	public int good;
	public int bad;
	public int rank;
	
	public ReviewModel() {
		
	}
	
	/**
	 * Builds one model per JSON object. Elements that fail to read are skipped silently, and
	 * absent keys leave null or 0.
	 */
	public static ArrayList<ReviewModel> createReviewsFromJson(JSONArray json){
		ArrayList<ReviewModel> reviews = new ArrayList<ReviewModel>();		
		for (int i = 0; i < json.length(); i++) {
			try {
				JSONObject jsonProduct = (JSONObject)json.get(i);
				if (jsonProduct != null) {
					ReviewModel m = new ReviewModel();
					if (jsonProduct.has("product_name")){
						String name = jsonProduct.getString("product_name");
						if (name != null)
							name = name.replace("\t", "").replace("\n", "");					
						m.productName = name;
					}						
					if (jsonProduct.has("part_number_formatted"))
						m.partNumber = jsonProduct.getString("part_number_formatted");
					if (jsonProduct.has("name"))
						m.name = jsonProduct.getString("name");
					if (jsonProduct.has("review"))
						m.review = jsonProduct.getString("review");
					if (jsonProduct.has("title"))
						m.title = jsonProduct.getString("title");
					if (jsonProduct.has("good")) {
						// A value that is not an integer becomes 0 rather than failing the review.
						int good = 0;
						try {
							good = jsonProduct.getInt("good");
						} catch (Exception e) {}
						m.good = good;
					}
					if (jsonProduct.has("bad")) {
						int bad = 0;
						try {
							bad = jsonProduct.getInt("bad");
						} catch (Exception e) {}
						m.bad = bad;
					}
					if (jsonProduct.has("rank")) {
						int rank = 0;
						try {
							rank = jsonProduct.getInt("rank");
						} catch (Exception e) {}
						m.rank = rank;
					}
					if (jsonProduct.has("date_created")) {
						try {
							// Parsed in the device's default time zone. An unparsable date leaves
							// dateCreated null.
							SimpleDateFormat parser=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							m.dateCreated = parser.parse(jsonProduct.getString("date_created"));
						}catch(Exception e){}
					}					
					reviews.add(m);
				}
			} catch (Exception e) {}
		}
		return reviews;		
	}

	@Override
	public int compareTo(ReviewModel another) {
		return another.name.compareTo(this.name);
	}
	
}
