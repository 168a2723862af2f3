/*
 * Holds a category's display name, slug and subcategories, and builds a list of them from a JSON
 * object keyed by slug whose values carry a "name" and an optional "children" object. Categories
 * sort by name.
 */
package com.dravizo.reviewikea;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class CategoryModel implements Comparable<CategoryModel> {
	
	
	public String name;
	public String slug;
	public ArrayList<SubCategoryModel> subCategories;
	
	
	/**
	 * An entry that is not an object or lacks "name" is skipped by the outer catch. An entry
	 * without a usable "children" object is dropped because subCategories stays null, so
	 * {"a":{"name":"A"}} yields an empty list.
	 */
	public static ArrayList<CategoryModel> createCategoriesFromJson(JSONObject json) {
		ArrayList<CategoryModel> categories = new ArrayList<CategoryModel>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				JSONObject jsonCategory = (JSONObject) json.get(key);
				if (jsonCategory != null) {
					CategoryModel c = new CategoryModel();
					c.name = jsonCategory.getString("name");
					c.slug = key;
					
					// Sometimes there is no children so we make sure by
					// executing this alone
					try {
						JSONObject children = (JSONObject) jsonCategory.get("children");
						if (children != null) {
							c.subCategories = SubCategoryModel.createSubCategoriesFromJson(children);
						}
					} catch (Exception e) {
							// No Children
					}
					
					if (c.subCategories != null) {
						categories.add(c);
					}
				}
			} catch (Exception e) {
				//NoOp
			}
		}
		return categories;
	}
	
	
	@Override
	public int compareTo(CategoryModel another) {
		// Case-sensitive, so "Zebra" sorts before "apple".
		return this.name.compareTo(another.name);
	}
}
