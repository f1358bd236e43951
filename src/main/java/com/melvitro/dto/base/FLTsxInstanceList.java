/*
 * Keeps an instance's file-location items in insertion order. getLocation casts each item back and
 * throws for an index outside size.
 */
package com.melvitro.dto.base;

import java.util.ArrayList;

/**
 * The file locations of an instance, in the order they are to be tried.
 */
public class FLTsxInstanceList {

	private ArrayList locations = new ArrayList();

	public void add(FLTsxInstanceListItem item) {
		locations.add(item);
	}

	public int size() {
		return locations.size();
	}

	public FLTsxInstanceListItem getLocation(int index) {
		return (FLTsxInstanceListItem) locations.get(index);
	}
}
