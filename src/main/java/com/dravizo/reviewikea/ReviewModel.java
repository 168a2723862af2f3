/*
 * Builds review objects from a JSON array and orders them by reviewer name. Each element is read
 * key by key. Absent keys keep Java defaults, numeric fields that won't read as int become 0, and
 * an unparseable date stays null.
 */
package com.dravizo.reviewikea;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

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
	 * Returns a list, possibly empty; an element that is not a JSON object throws inside the try
	 * and is skipped.
	 */
	public static ArrayList<ReviewModel> createReviewsFromJson(JSONArray json){
		ArrayList<ReviewModel> reviews = new ArrayList<ReviewModel>();		
		for (int i = 0; i < json.length(); i++) {
			try {
				JSONObject jsonReview = (JSONObject)json.get(i);
				if (jsonReview != null) {
					ReviewModel m = new ReviewModel();
					if (jsonReview.has("product_name")){
						String name = jsonReview.getString("product_name");
						if (name != null)
							name = name.replace("\t", "").replace("\n", "");					
						m.productName = name;
					}						
					// partNumber takes the formatted form of the number.
					if (jsonReview.has("part_number_formatted"))
						m.partNumber = jsonReview.getString("part_number_formatted");
					if (jsonReview.has("name"))
						m.name = jsonReview.getString("name");
					if (jsonReview.has("review"))
						m.review = jsonReview.getString("review");
					if (jsonReview.has("title"))
						m.title = jsonReview.getString("title");
					if (jsonReview.has("good")) {
						int good = 0;
						try {
							good = jsonReview.getInt("good");
						} catch (Exception e) {}
						m.good = good;
					}
					if (jsonReview.has("bad")) {
						int bad = 0;
						try {
							bad = jsonReview.getInt("bad");
						} catch (Exception e) {}
						m.bad = bad;
					}
					if (jsonReview.has("rank")) {
						int rank = 0;
						try {
							rank = jsonReview.getInt("rank");
						} catch (Exception e) {}
						m.rank = rank;
					}
					if (jsonReview.has("date_created")) {
						try {
							// Parsed in the default time zone; a value in any other pattern leaves
							// dateCreated null.
							SimpleDateFormat parser=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							m.dateCreated = parser.parse(jsonReview.getString("date_created"));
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
		// The operands are swapped, so sorting gives descending names: "Zoe" comes before "Anna".
		return another.name.compareTo(this.name);
	}
	
}
