/*
 * Turns a JSON array of product records into ProductModel objects that carry text fields, integer
 * review figures and the time of the last review. createProductsFromJson reads each element on its
 * own. A missing key leaves its field null, an unreadable count becomes 0, and an unreadable date
 * leaves lastReview null. An element that can't be read as an object is skipped. The natural
 * ordering compares names, which ProductsWorkFragment uses for its alphabetical sort.
 */
package com.dravizo.reviewikea;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductModel implements Comparable<ProductModel> {
	
	public String name;
	public String options;
	public String price;
	public String partNumber;
	public String partNumberFormatted;
	public String description;
	public String categoryName;
	public String subCategoryName;
	
	/**
	 * Review figures stay null when their key is absent and become 0 when the key exists but
	 * getInt fails; the comparators in ProductsWorkFragment put null values last.
	 */
	public Integer avgRank;
	public Integer numReviews;
	public Integer good;
	public Integer bad;
	
	/**
	 * Parsed from date_created in the default time zone; null when the key is absent or its text
	 * doesn't match the pattern.
	 */
	public Date lastReview;
	
    public static ArrayList<ProductModel> createProductsFromJson(JSONArray json) {
    	ArrayList<ProductModel> products = new ArrayList<ProductModel>();
    	// take all of the products and make them objects
    	for (int i = 0; i < json.length(); i++) {
    		try {
				// A failed get or cast throws into the outer catch, so only this element is
				// dropped and the loop goes on with the next index.
				JSONObject jsonProduct = (JSONObject)json.get(i);
				if (jsonProduct != null) {
					ProductModel p = new ProductModel();
					
					if (jsonProduct.has("name")) p.name = jsonProduct.getString("name");
					if (jsonProduct.has("options")) p.options = jsonProduct.getString("options");
					if (jsonProduct.has("price")) p.price = jsonProduct.getString("price");
					if (jsonProduct.has("part_number")) p.partNumber = jsonProduct.getString("part_number");
					if (jsonProduct.has("part_number_formatted")) p.partNumberFormatted = jsonProduct.getString("part_number_formatted");
					if (jsonProduct.has("description")) p.description = jsonProduct.getString("description");
					if (jsonProduct.has("category_local")) p.categoryName = jsonProduct.getString("category_local");
					if (jsonProduct.has("sub_category_local")) p.subCategoryName = jsonProduct.getString("sub_category_local");
					
					if (jsonProduct.has("avg_rank")) {
						// The 0 default is kept when the value is present but not numeric; a
						// numeric string such as "12" is coerced by getInt, and a fraction such as
						// 3.7 is truncated to 3.
						int avg_rank = 0;
						try { avg_rank = jsonProduct.getInt("avg_rank"); }
						catch (Exception e) { }
						p.avgRank = avg_rank;
					}
					
					if (jsonProduct.has("num_reviews")) {
						int num_reviews = 0;
						try { num_reviews = jsonProduct.getInt("num_reviews"); }
						catch (Exception e) { }
						p.numReviews = num_reviews;
					}
					
					if (jsonProduct.has("good")) {
						int good = 0;
						try { good = jsonProduct.getInt("good"); }
						catch (Exception e) { }
						p.good = good;
					}
					
					if (jsonProduct.has("bad")) {
						int bad = 0;
						try { bad = jsonProduct.getInt("bad"); }
						catch (Exception e) { }
						p.bad = bad;
					}
					
					// last review
					if (jsonProduct.has("date_created")) {
						try {
						  // The pattern reads year-month-day followed by 24-hour time; parse stops
						  // after a match, so trailing text such as fractional seconds is ignored.
						  SimpleDateFormat parser=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						  p.lastReview = parser.parse(jsonProduct.getString("date_created"));
						} catch (Exception e) {
						}
					}
					
					products.add(p);
				}
			} catch (Exception e) {
				// we'll keep parsing the rest of the list
			}
			
    	}
    	return products;
    }

	@Override
	public int compareTo(ProductModel another) {
		// Uses String.compareTo, so the alphabetical sort is case-sensitive and uppercase letters
		// come before lowercase ones.
		return this.name.compareTo(another.name);
	}
}
