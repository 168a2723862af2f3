/*
 * Turns a JSON object that maps slugs to objects with a "name" into subcategories sorted by name.
 * Each key becomes the slug. A value that isn't a JSON object, or lacks a non-empty name, is
 * skipped, and the exception from the cast or from getString is swallowed.
 */
package com.dravizo.reviewikea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

public class SubCategoryModel implements Comparable<SubCategoryModel> {
	public String name;
	public String slug;

	public static ArrayList<SubCategoryModel> createSubCategoriesFromJson(JSONObject json) {
		ArrayList<SubCategoryModel> subCategories = new ArrayList<SubCategoryModel>();

		// Go through all of the json data, retrieve the subcategories
		Iterator<String> keys = json.keys();
		while( keys.hasNext() ){
			String key = keys.next();

			try {
				JSONObject jsonSubCategory = (JSONObject)json.get(key);

				if (jsonSubCategory != null) {
					String name = jsonSubCategory.getString("name");

					if (key != null && key.length() > 0
							&& name != null && name.length() > 0) {

						SubCategoryModel s = new SubCategoryModel();
						s.name = name;
						s.slug = key;
						subCategories.add(s);
					}
				}
			} 
			catch (Exception e) {
				// Malformed JSON, or reading went wrong
			}
		}

		// Sort the subcategories by name
		Collections.sort(subCategories);

		return subCategories;
	}
	
	@Override
	public int compareTo(SubCategoryModel another) {
		// Plain case-sensitive String order; entries built by createSubCategoriesFromJson always
		// have a non-empty name.
		return this.name.compareTo(another.name);
	}
}
