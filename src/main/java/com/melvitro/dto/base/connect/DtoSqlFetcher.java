/*
 * Turns a Filter into one SELECT with joins, reads the flat result set and rebuilds DTO trees from
 * it. Each element gets the alias T plus its position, and its returned fields become columns in
 * element order. The column of its key is remembered so that next can tell rows apart. next
 * consumes the consecutive rows that share one root key, creates each DTO once per root and
 * attaches it to the DTO of the element it relates to. The statement stays open until the rows run
 * out, and all drains it.
 */
package com.melvitro.dto.base.connect;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs a filter's query and returns its root DTOs one by one, each with
 * the fetched DTOs of the other elements attached to their relations.
 */
public class DtoSqlFetcher {

	/**
	 * The filter's elements: position gives the alias, and element 0 is the root.
	 */
	private Vector elements;
	private Vector[] columns;   // per element: the fields it returns, in column order
	private int[] pkColumn;     // per element: the column of its key, 0 if not returned
	private PreparedStatement ps;
	private ResultSet rs;
	/**
	 * True while rs stands on a row not yet consumed; the constructor's first rs.next sets it.
	 */
	private boolean hasRow;

	public DtoSqlFetcher(DtoConnect conn, Filter filter) throws Exception {
		elements = filter.getElements();
		int n = elements.size();
		columns = new Vector[n];
		pkColumn = new int[n];
		String select = "";
		String from = "";
		String orderRoot = "";
		String orderRest = "";
		Vector joinValues = new Vector();
		Vector whereValues = new Vector();
		String where = "";
		int col = 0;
		for (int i = 0; i < n; i++) {
			FilterElement el = (FilterElement) elements.elementAt(i);
			DTOBaseHandle h = el.getHandle();
			String alias = "T" + i;
			// An element that is not fetched adds no columns and keeps pkColumn 0, so it only
			// joins and narrows.
			columns[i] = el.isFetch() ? h.getReturnFields() : new Vector();
			for (int j = 0; j < columns[i].size(); j++) {
				DTOFieldDef def = (DTOFieldDef) columns[i].elementAt(j);
				select += (col++ == 0 ? "" : ", ") + alias + "." + def.getDbField();
				// col is incremented before this test, so pkColumn holds the 1-based JDBC column.
				// For example, root fields PK and A followed by element 1's PK give 1 and 3.
				if (def.isPrimary()) pkColumn[i] = col;
			}
			if (i == 0) {
				from = h.getDbtable() + " " + alias;
				where = _conditions(el, alias, whereValues);
			} else {
				String cond = _conditions(el, alias, joinValues);
				// Join placeholders come before the WHERE ones in the SQL text, so their values
				// are gathered separately and the WHERE values are appended after the loop.
				from += (el.isLeftJoin() ? " LEFT JOIN " : " INNER JOIN ") + h.getDbtable() + " " + alias
						+ " ON " + _relation(el, alias) + (cond.length() == 0 ? "" : " AND " + cond);
			}
			Vector order = el.getOrderBy();
			for (int j = 0; j < order.size(); j++) {
				Object[] o = (Object[]) order.elementAt(j);
				String by = alias + "." + h.getField(((Integer) o[0]).intValue()).getDbField()
						+ (((Boolean) o[1]).booleanValue() ? " ASC" : " DESC");
				// Root orderings come first, then the root key, then the other elements'
				// orderings. This keeps the rows of one root adjacent while still honoring the
				// requested sort.
				if (i == 0) orderRoot += by + ", ";
				else orderRest += ", " + by;
			}
		}
		// the root's key keeps the rows of one root together
		String orderBy = orderRoot + "T0." + ((FilterElement) elements.elementAt(0)).getHandle().getField(0).getDbField() + orderRest;
		String sql = "SELECT " + select + " FROM " + from + (where.length() == 0 ? "" : " WHERE " + where)
				+ " ORDER BY " + orderBy;
		joinValues.addAll(whereValues);
		ps = conn.prepare(sql, joinValues, Statement.NO_GENERATED_KEYS);
		rs = ps.executeQuery();
		// Positions on the first row, so that next can test hasRow without reading ahead.
		hasRow = rs.next();
	}

	private String _relation(FilterElement el, String alias) {
		FilterElement rel = el.getRelatedTo();
		// Field 0 of each referenced type serves as the column being matched.
		String relAlias = "T" + elements.indexOf(rel);
		DTOBaseHandle h = el.getHandle();
		DTOFieldDef fk = h.getForeignField(rel.getHandle().getDtoDictIndex());
		// The join uses whichever side holds the foreign key: this element's key refers to the
		// related one's field 0, or the related one's key refers to this field 0.
		if (fk != null) {
			return alias + "." + fk.getDbField() + " = " + relAlias + "." + rel.getHandle().getField(0).getDbField();
		}
		fk = rel.getHandle().getForeignField(h.getDtoDictIndex());
		return relAlias + "." + fk.getDbField() + " = " + alias + "." + h.getField(0).getDbField();
	}

	/**
	 * All AND groups, and one of the OR groups if there are any.
	 */
	private String _conditions(FilterElement el, String alias, Vector values) {
		String and = "";
		Vector groups = el.getANDGroups();
		for (int i = 0; i < groups.size(); i++) {
			and += (i == 0 ? "" : " AND ") + _group((FilterGroup) groups.elementAt(i), el, alias, values);
		}
		String or = "";
		groups = el.getORGroups();
		for (int i = 0; i < groups.size(); i++) {
			or += (i == 0 ? "(" : " OR ") + _group((FilterGroup) groups.elementAt(i), el, alias, values);
		}
		// For example, AND groups (a) and (b) with OR groups (c) and (d) give (a) AND (b) AND ((c)
		// OR (d)). Values are appended in that same order, so the binding matches the
		// placeholders.
		if (or.length() > 0) or += ")";
		if (and.length() > 0 && or.length() > 0) return and + " AND " + or;
		return and + or;
	}

	private String _group(FilterGroup group, FilterElement el, String alias, Vector values) {
		String s = "(";
		Vector v = group.getValues();
		for (int i = 0; i < v.size(); i++) {
			FilterValue fv = (FilterValue) v.elementAt(i);
			// Only "like" is normalized; any other operator text goes into the SQL as given.
			String op = "like".equalsIgnoreCase(fv.getOp()) ? "LIKE" : fv.getOp();
			// Values inside one group are joined with AND, and each adds one placeholder and one
			// value.
			s += (i == 0 ? "" : " AND ") + alias + "." + el.getHandle().getField(fv.getIndex()).getDbField() + " " + op + " ?";
			values.addElement(fv.getValue());
		}
		return s + ")";
	}

	/**
	 * The next root DTO with the fetched DTOs attached, null at the end.
	 */
	public DtoBase next() throws Exception {
		DtoBase root = null;
		Hashtable[] seen = null;
		while (hasRow) {
			// Reads the root key from its column; the root element is expected to be fetched, so
			// that pkColumn[0] names a real column.
			Object rootPk = rs.getObject(pkColumn[0]);
			// A different root key ends this call without consuming the row, and the next call
			// starts from it.
			if (root != null && !rootPk.equals(root.getValue(0))) break;
			// One map per element, from key to DTO, lets a DTO that repeats across joined rows be
			// built once per root. For example, a parent row joined to two children arrives twice
			// but is read once.
			if (seen == null) {
				seen = new Hashtable[elements.size()];
				for (int i = 0; i < seen.length; i++) seen[i] = new Hashtable();
			}
			DtoBase[] row = new DtoBase[elements.size()];
			for (int i = 0; i < row.length; i++) {
				// Skips elements without columns, and rows where a left join found no match.
				if (pkColumn[i] == 0) continue;
				Object pk = rs.getObject(pkColumn[i]);
				if (pk == null) continue;
				row[i] = (DtoBase) seen[i].get(pk);
				if (row[i] != null) continue;
				row[i] = _read(i);
				seen[i].put(pk, row[i]);
				if (i > 0) {
					// The related element is earlier in the list, so its DTO for this row is
					// already known; it is null after an unmatched left join, and then nothing is
					// attached.
					DtoBase related = row[elements.indexOf(((FilterElement) elements.elementAt(i)).getRelatedTo())];
					if (related != null) related.addChildParent(row[i]);
				}
			}
			if (root == null) root = row[0];
			hasRow = rs.next();
		}
		// The result set and statement are closed only after the last row has been consumed.
		if (!hasRow) {
			rs.close();
			ps.close();
		}
		return root;
	}

	private DtoBase _read(int element) throws Exception {
		DtoBase dto = ((FilterElement) elements.elementAt(element)).getHandle().getNewDto();
		int col = 1;
		// An element's first column is 1 plus the widths of all earlier elements.
		for (int i = 0; i < element; i++) col += columns[i].size();
		for (int j = 0; j < columns[element].size(); j++) {
			Object val = rs.getObject(col + j);
			// Driver date values such as Timestamp are copied into plain Date objects.
			if (val instanceof Date) val = new Date(((Date) val).getTime());
			dto.setDtoValueFast(((DTOFieldDef) columns[element].elementAt(j)).getIndex(), val);
		}
		return dto;
	}

	/**
	 * The remaining root DTOs.
	 */
	public ArrayList all() throws Exception {
		ArrayList list = new ArrayList();
		// Calls next until it returns null, collecting the roots in result order.
		for (DtoBase dto = next(); dto != null; dto = next()) {
			list.add(dto);
		}
		return list;
	}
}
