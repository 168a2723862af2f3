/*
 * Plain holder pairing a name with a list of reviews.
 */
package com.dravizo.reviewikea;

import java.util.ArrayList;

public class ReviewContainer {
	
	public String name;
	public ArrayList<ReviewModel> reviews; 
	
}
