/*
 * Runs DtoSqlFetcher against an in-memory H2 database that is filled once per class. The tests
 * check how Filter trees of AND and OR groups, like, ordering, date ranges, joins and return-field
 * limits turn into result rows and object trees. setUp points DtoConnect at the database through a
 * system property, creates the tables of every dictionary handle and inserts rows through row.
 * tearDown drops the tables and clears the property. keys reduces a result list to its joined keys
 * so the assertions stay compact.
 */
package com.melvitro.dto.base.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.FLTsxInstanceList;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DtoSqlFetcherTest {

	/**
	 * Shared by all tests and helpers: fac supplies the creators and handles for each dictionary
	 * number, and conn is the one connection that both the inserts and the fetchers use.
	 */
	private static DtoCreatorFacArchive fac = new DtoCreatorFacArchive();
	private static DtoConnect conn = new DtoConnect();

	private static DTOBaseHandle h(int dict) {
		return fac.getDtoCreator(dict).getNewDtoHandle();
	}

	/**
	 * Takes alternating field index and value pairs, so row(0, 1, "Doe", 2, "John", 6, "P1") sets
	 * fields 1, 2 and 6. An odd count throws ArrayIndexOutOfBoundsException, and an index that is
	 * not an Integer throws ClassCastException.
	 */
	private static void row(int dict, Object... indexValue) throws Exception {
		DtoBase dto = h(dict).getNewDto();
		for (int i = 0; i < indexValue.length; i += 2) {
			dto.setDtoValueFast(((Integer) indexValue[i]).intValue(), indexValue[i + 1]);
		}
		conn.insert(dto, fac.getDtoHandlesAsVec());
	}

	/**
	 * Patients 1 Doe John P1, 2 Roe Jane P2, 3 Dow Jim X3 (no study); study 1 of
	 * patient 1 on 2020-05-17 with series 1 (instances 1, 2 and locations of three
	 * transfer syntaxes), study 2 of patient 2 on 2021-03-01 with series 2 (instance 3).
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		// Set ahead of conn.create() and the table setup, this URL puts the tables in an in-memory
		// H2 database; DB_CLOSE_DELAY=-1 keeps its contents while no connection is open.
		System.setProperty(DtoConnect.URL_PROPERTY, "jdbc:h2:mem:rules;DB_CLOSE_DELAY=-1");
		conn.create();
		conn.createTables(fac.getDtoHandlesAsVec());
		row(0, 1, "Doe", 2, "John", 6, "P1");
		row(0, 1, "Roe", 2, "Jane", 6, "P2");
		row(0, 1, "Dow", 2, "Jim", 6, "X3");
		// The deprecated Date constructor counts years from 1900 and months from 0, so Date(120,
		// 4, 17) is 2020-05-17.
		row(4, 1, 1, 2, "1.1", 3, new Date(120, 4, 17), 13, "CT");
		row(4, 1, 2, 2, "1.2", 3, new Date(121, 2, 1), 13, "MR");
		row(11, 1, 1, 4, "1.1.1");
		row(11, 1, 2, 4, "1.2.1");
		row(18, 1, 1, 2, "/a", 3, "1.2.840.10008.1.2.4.70");
		row(18, 1, 1, 2, "/b", 3, "1.2.840.10008.1.2");
		row(18, 1, 1, 2, "/c", 3, "1.2.840.10008.1.2.5");
		row(19, 1, 1, 2, 2, 19, "1.1.1.2");
		row(19, 1, 1, 2, 1, 19, "1.1.1.1");
		row(19, 1, 2, 2, 1, 19, "1.2.1.1");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		conn.dropTables(fac.getDtoHandlesAsVec());
		conn.remove();
		// Clearing the property keeps the in-memory URL from reaching later test classes in the
		// same JVM.
		System.clearProperty(DtoConnect.URL_PROPERTY);
	}

	/**
	 * Joins the field-0 values without separators, so "12" means row 1 then row 2; this reads
	 * unambiguously only while keys stay single digits.
	 */
	private String keys(Filter f) throws Exception {
		ArrayList list = new DtoSqlFetcher(conn, f).all();
		String keys = "";
		for (int i = 0; i < list.size(); i++) keys += ((DtoBase) list.get(i)).getValue(0);
		return keys;
	}

	@Test
	public void andGroupsAllHoldAndOrGroupsAreAlternatives() throws Exception {
		Filter f = new Filter();
		FilterElement el = f.createFetchResultAndRelation(h(0));
		// The three OR groups are alternatives. Doe matches 1, Roe with Jane matches 2, and Dow
		// with Nobody matches none because 3 is Jim, which gives "12".
		el.createORFilterGroup(new FilterValue(1, "=", "Doe"));
		el.createORFilterGroup(new FilterValue(1, "=", "Roe")).setANDValue(new FilterValue(2, "=", "Jane"));
		el.createORFilterGroup(new FilterValue(1, "=", "Dow")).setANDValue(new FilterValue(2, "=", "Nobody"));
		assertEquals("12", keys(f));
		// An AND group must hold on top of the OR groups: ids like P% keep 1 and 2, and key >= 2
		// then keeps only 2.
		FilterGroup g = f.createFG(new FilterValue(6, "like", "P%"));
		g.setANDValue(new FilterValue(0, ">=", "2"));
		el.createANDFilterGroup(g);
		assertEquals("2", keys(f));
	}

	@Test
	public void likeAndOrderBy() throws Exception {
		Filter f = new Filter();
		FilterElement el = f.createFetchResultAndRelation(h(0));
		el.createANDFilterGroup(f.createFG(new FilterValue(1, "like", "Do%")));
		// Like Do% matches Doe (1) and Dow (3); ordering field 1 with false puts Dow first, so
		// false sorts descending.
		el.createOrderBy(1, false);
		assertEquals("31", keys(f));
	}

	@Test
	public void datesCompareAsDatesThroughAnOnlyRelation() throws Exception {
		Filter f = new Filter();
		f.createFetchResultAndRelation(h(0));
		// The study relation only filters. The range 2020-05-17 to 2020-05-18 keeps patient 1, and
		// no studies are attached to it, hence the null children.
		FilterElement st = f.createOnlyRelationWithoutFetchResult(h(4));
		FilterGroup g = f.createFG(new FilterValue(3, ">=", new Date(120, 4, 17)));
		g.setANDValue(new FilterValue(3, "<=", new Date(120, 4, 18)));
		st.createANDFilterGroup(g);
		ArrayList list = new DtoSqlFetcher(conn, f).all();
		assertEquals(1, list.size());
		assertNull(((DtoBase) list.get(0)).getChildsParents());
	}

	@Test
	public void aLeftJoinKeepsRootsWithoutChildren() throws Exception {
		Filter f = new Filter();
		FilterElement root = f.createFetchResultAndRelation(h(0));
		// A join relation keeps all three patients: patient 1 carries its one study at child index
		// 0, and Dow, who has no study, gets null children. The plain relation below drops Dow and
		// yields "12".
		f.createFetchResultAndRelationJoin(root, h(4));
		ArrayList list = new DtoSqlFetcher(conn, f).all();
		assertEquals(3, list.size());
		assertEquals(1, ((ArrayList) ((DtoBase) list.get(0)).getChildsParents()[0]).size());
		assertNull(((DtoBase) list.get(2)).getChildsParents());
		f = new Filter();
		f.createFetchResultAndRelation(h(0));
		f.createFetchResultAndRelation(h(4));
		assertEquals("12", keys(f));
	}

	@Test
	public void tmpReturnFieldsLimitWhatIsRead() throws Exception {
		DTOBaseHandle st = h(4);
		// Only field 2 is requested, yet fields 0 and 1 still come back as 1 and 1, while fields 3
		// and 13 stay null.
		st.addToTmpReturnFields(2);
		Filter f = new Filter();
		f.createFetchResultAndRelation(st);
		DtoBase dto = new DtoSqlFetcher(conn, f).next();
		assertEquals(Arrays.asList(1, 1, "1.1", null, null),
				Arrays.asList(dto.getValue(0), dto.getValue(1), dto.getValue(2), dto.getValue(3), dto.getValue(13)));
	}

	@Test
	public void rowsOfOneRootBecomeOneTreeWithEachChildOnce() throws Exception {
		Filter f = new Filter();
		f.createFetchResultAndRelation(h(4));
		f.createFetchResultAndRelation(h(11));
		f.createFetchResultAndRelation(h(18));
		f.createFetchResultAndRelation(h(19)).createOrderBy(2, true);
		DtoSqlFetcher fetcher = new DtoSqlFetcher(conn, f);
		StudyDto study = (StudyDto) fetcher.next();
		assertEquals(1, study.getSeries().size());
		SeriesDto series = (SeriesDto) study.getSeries().get(0);
		assertEquals(2, series.getInstances().size());
		assertEquals("1.1.1.1", ((DtoBase) series.getInstances().get(0)).getValue(19));
		// Child slot 2 of the series holds its three file locations, one per transfer syntax.
		assertEquals(3, ((ArrayList) series.getChildsParents()[2]).size());
		// study 2's series has no file location: the inner join leaves it out
		assertNull(fetcher.next());

		ArrayList order = new ArrayList(Arrays.asList("1.2.840.10008.1.2"));
		HashMap map = series.getFLTsxInstanceMap(order, "1.2.840.10008.1.2.4.70", true);
		FLTsxInstanceList list = (FLTsxInstanceList) map.get("1.1.1.2");
		assertEquals("/b /a /c", list.getLocation(0).getDto().getValue(2) + " " + list.getLocation(1).getDto().getValue(2)
				+ " " + list.getLocation(2).getDto().getValue(2));
		list = (FLTsxInstanceList) series.getFLTsxInstanceMap(order, "1.2.840.10008.1.2.4.70", false).get("1.1.1.1");
		assertEquals(2, list.size());
	}
}
