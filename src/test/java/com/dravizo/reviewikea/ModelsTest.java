/*
 * Feeds hand-written JSON straight into the model factories and JSONUtil, with no server. It
 * checks the fields read, the entries dropped and the Comparable order of each model.
 */
package com.dravizo.reviewikea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** What the JSON models and JSONUtil keep, drop and skip, and how the models sort. */
public class ModelsTest {

	@Test
	public void jsonUtilKeepsStringValuesAndNeedsObjects() throws Exception {
		// Only string values are kept, so the number under b is dropped; an object with no string
		// at all gives null rather than an empty map.
		assertEquals(Collections.singletonMap("a", "x"), JSONUtil.objectToHashMap(new JSONObject("{\"a\":\"x\",\"b\":2}")));
		assertNull(JSONUtil.objectToHashMap(new JSONObject("{\"b\":2}")));
		// The second object has no string value, so it is skipped, leaving a list of one map.
		ArrayList<HashMap<String, String>> maps = JSONUtil.objectArrayToArrayList(new JSONArray("[{\"a\":\"x\"},{\"b\":2}]"));
		assertEquals(Arrays.asList(Collections.singletonMap("a", "x")), maps);
		// A non-object element such as 3 makes the whole result null instead of being skipped.
		assertNull(JSONUtil.objectArrayToArrayList(new JSONArray("[{\"a\":\"x\"},3]")));
		// A valid array where an object is wanted, or null input, gives null, and so does an
		// object where an array is wanted.
		assertNull(JSONUtil.createJsonObject("[1]"));
		assertNull(JSONUtil.createJsonObject(null));
		assertNull(JSONUtil.createJsonArray("{}"));
		assertEquals(1, JSONUtil.createJsonArray("[1]").length());
	}

	@Test
	public void categoriesDropEntriesWithoutNameOrChildrenAndSortCaseSensitively() throws Exception {
		// Of the five top entries only fruit and zoo have both a name and a children object.
		// Inside fruit, only x and y survive; the empty object, the text value and the blank name
		// are dropped.
		ArrayList<CategoryModel> categories = CategoryModel.createCategoriesFromJson(new JSONObject("{"
				+ "\"fruit\":{\"name\":\"apple\",\"children\":{\"y\":{\"name\":\"Yarn\"},\"x\":{\"name\":\"Axe\"},"
				+ "\"nameless\":{},\"text\":\"t\",\"blank\":{\"name\":\"\"}}},"
				+ "\"zoo\":{\"name\":\"Zebra\",\"children\":{}},\"nameless\":{\"children\":{}},"
				+ "\"childless\":{\"name\":\"N\"},\"text\":\"t\"}"));
		Collections.sort(categories);
		assertEquals(2, categories.size());
		// Sorting is case-sensitive, so capital Z comes before lower-case a.
		assertEquals("Zebra", categories.get(0).name);
		CategoryModel fruit = categories.get(1);
		// slug holds the JSON key and name holds the name field.
		assertEquals(Arrays.asList("fruit", "apple"), Arrays.asList(fruit.slug, fruit.name));
		assertEquals(2, fruit.subCategories.size());
		// Sub-categories are sorted as well, so Axe comes before Yarn.
		assertEquals(Arrays.asList("x", "Axe"), Arrays.asList(fruit.subCategories.get(0).slug, fruit.subCategories.get(0).name));
		assertEquals("Yarn", fruit.subCategories.get(1).name);
	}

	@Test
	public void productsReadTheirFieldsSkipNonObjectsAndSortByName() throws Exception {
		ArrayList<ProductModel> products = ProductModel.createProductsFromJson(new JSONArray("["
				+ "{\"name\":\"B\",\"part_number\":\"10100001\",\"part_number_formatted\":\"101.000.01\",\"avg_rank\":\"many\","
				+ "\"num_reviews\":3,\"good\":2,\"date_created\":\"2026-01-02 03:04:05\"},"
				+ "7,{\"name\":\"A\",\"date_created\":\"soon\"}]"));
		assertEquals(2, products.size());
		ProductModel b = products.get(0);
		// A non-numeric avg_rank reads as 0, while a missing bad stays null; before sorting, B
		// keeps its input position.
		assertEquals(Arrays.asList("10100001", "101.000.01", 0, 3, 2), Arrays.asList(b.partNumber, b.partNumberFormatted, b.avgRank, b.numReviews, b.good));
		assertNull(b.bad);
		// The date is parsed with the pattern yyyy-MM-dd HH:mm:ss in the default zone, and text
		// such as soon gives a null date.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-01-02 03:04:05"), b.lastReview);
		assertNull(products.get(1).lastReview);
		// After sorting by name, A comes before B.
		Collections.sort(products);
		assertEquals("A", products.get(0).name);
	}

	@Test
	public void reviewsKeepTheFormattedNumberCleanProductNamesAndSortByNameDescending() throws Exception {
		ArrayList<ReviewModel> reviews = ReviewModel.createReviewsFromJson(new JSONArray("["
				+ "{\"product_name\":\"Harbor\\tsofa\\n\",\"part_number\":\"10100001\",\"part_number_formatted\":\"101.000.01\","
				+ "\"name\":\"Anna\",\"rank\":\"five\",\"good\":3,\"date_created\":\"2026-01-02 03:04:05\"},"
				+ "{\"name\":\"Bruno\",\"part_number\":\"10100002\",\"date_created\":\"soon\"},\"text\"]"));
		// The plain text element is skipped, leaving the two objects.
		assertEquals(2, reviews.size());
		ReviewModel anna = reviews.get(0);
		// partNumber holds part_number_formatted, not part_number; tab and newline are removed
		// from the product name; rank five reads as 0.
		assertEquals(Arrays.asList("Harborsofa", "101.000.01", 0, 3), Arrays.asList(anna.productName, anna.partNumber, anna.rank, anna.good));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-01-02 03:04:05"), anna.dateCreated);
		ReviewModel bruno = reviews.get(1);
		// Without part_number_formatted the part number is null, even though part_number is
		// present.
		assertNull(bruno.partNumber);
		assertNull(bruno.dateCreated);
		Collections.sort(reviews);
		// Reviews sort by name descending, so the second reviewer moves to the front.
		assertEquals("Bruno", reviews.get(0).name);
	}
}
