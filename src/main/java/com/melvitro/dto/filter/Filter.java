/*
 * Builds the ordered element list that DtoSqlFetcher turns into one SELECT. Element 0 becomes the
 * FROM table, and each later element joins an earlier one. Inner-joined elements find their
 * partner from foreign keys, while a left join names its partner. Conditions and ordering are
 * added afterwards on the returned elements.
 */
package com.melvitro.dto.filter;

import com.melvitro.dto.base.DTOBaseHandle;

import java.util.Vector;

/**
 * The DTO types to fetch, how they relate and their conditions; the first
 * element is the root of what a fetch returns.
 */
public class Filter {

	private Vector elements = new Vector();

	/**
	 * Rows of this type are returned, inner-joined to the nearest earlier
	 * element whose type is its parent or child.
	 */
	public FilterElement createFetchResultAndRelation(DTOBaseHandle handle) {
		// For the first element the relation is null, which makes it the root.
		return _add(new FilterElement(handle, _related(handle), false, true));
	}

	/**
	 * Rows of this type are returned, left-outer-joined to the given element.
	 */
	public FilterElement createFetchResultAndRelationJoin(FilterElement element, DTOBaseHandle handle) {
		// The given element should already be in this filter, since the fetcher finds its alias by
		// position.
		return _add(new FilterElement(handle, element, true, true));
	}

	/**
	 * This type is inner-joined only to narrow the result; its rows are not returned.
	 */
	public FilterElement createOnlyRelationWithoutFetchResult(DTOBaseHandle handle) {
		// Such an element gets no columns, so the fetcher never builds DTOs for it.
		return _add(new FilterElement(handle, _related(handle), false, false));
	}

	public FilterGroup createFG(FilterValue value) {
		return new FilterGroup(value);
	}

	public Vector getElements() {
		return elements;
	}

	private FilterElement _add(FilterElement el) {
		elements.addElement(el);
		return el;
	}

	private FilterElement _related(DTOBaseHandle handle) {
		// An empty filter means the new element is the root and relates to nothing.
		if (elements.isEmpty()) return null;
		// Walks backwards, so the latest related element wins. For example, when A and B both
		// relate to C, C joins B. An unrelated type throws.
		for (int i = elements.size() - 1; i >= 0; i--) {
			DTOBaseHandle other = ((FilterElement) elements.elementAt(i)).getHandle();
			if (handle.getForeignField(other.getDtoDictIndex()) != null
					|| other.getForeignField(handle.getDtoDictIndex()) != null) {
				return (FilterElement) elements.elementAt(i);
			}
		}
		throw new IllegalArgumentException(handle.getName() + " has no relation to the filter's elements");
	}
}
