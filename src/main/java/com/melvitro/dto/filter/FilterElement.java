/*
 * Carries one type's join settings, AND groups, OR groups and ordering, which DtoSqlFetcher reads
 * through the getters. Only Filter creates elements, and it fixes relatedTo and the join flags at
 * creation.
 */
package com.melvitro.dto.filter;

import com.melvitro.dto.base.DTOBaseHandle;

import java.util.Vector;

/**
 * One DTO type of a filter: how it joins the earlier element it relates to,
 * whether its rows are returned, its conditions and its order.
 */
public class FilterElement {

	private DTOBaseHandle handle;
	/**
	 * An earlier element, or null for the root; the fetcher attaches this element's DTOs to that
	 * element's DTOs.
	 */
	private FilterElement relatedTo;
	/**
	 * Set only by Filter's explicit join; then the related row is still returned when no row of
	 * this type matches.
	 */
	private boolean leftJoin;
	/**
	 * When false, the element contributes no columns and only joins and narrows.
	 */
	private boolean fetch;
	private Vector andGroups = new Vector();
	private Vector orGroups = new Vector();
	private Vector orderBy = new Vector();

	FilterElement(DTOBaseHandle handle, FilterElement relatedTo, boolean leftJoin, boolean fetch) {
		this.handle = handle;
		this.relatedTo = relatedTo;
		this.leftJoin = leftJoin;
		this.fetch = fetch;
	}

	/**
	 * The group must hold.
	 */
	public void createANDFilterGroup(FilterGroup group) {
		// All AND groups are combined with each other and with the OR block.
		andGroups.addElement(group);
	}

	/**
	 * A new group, an alternative to the other OR groups of this element.
	 */
	public FilterGroup createORFilterGroup(FilterValue value) {
		// Creates the group itself and returns it, unlike the AND method, which takes a group that
		// is already built.
		FilterGroup group = new FilterGroup(value);
		orGroups.addElement(group);
		return group;
	}

	public void createOrderBy(int index, boolean ascending) {
		// The root's order entries sort before the root key; other elements' entries sort after
		// it.
		orderBy.addElement(new Object[] { Integer.valueOf(index), Boolean.valueOf(ascending) });
	}

	public DTOBaseHandle getHandle() {
		return handle;
	}

	public FilterElement getRelatedTo() {
		return relatedTo;
	}

	public boolean isLeftJoin() {
		return leftJoin;
	}

	public boolean isFetch() {
		return fetch;
	}

	public Vector getANDGroups() {
		return andGroups;
	}

	public Vector getORGroups() {
		return orGroups;
	}

	/**
	 * Pairs of field index (Integer) and ascending (Boolean).
	 */
	public Vector getOrderBy() {
		return orderBy;
	}
}
