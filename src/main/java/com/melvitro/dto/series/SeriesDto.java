/*
 * Series record over SeriesDtoHandle.FIELDS whose related records are read through
 * getChildsParent: instances under 19 and file locations under 18. getFLTsxInstanceMap joins the
 * two. It ranks the series' file locations by transfer syntax once, then gives every instance its
 * own list of those same ranked locations.
 */
package com.melvitro.dto.series;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.FLTsxInstanceList;
import com.melvitro.dto.base.FLTsxInstanceListItem;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;

import java.util.ArrayList;
import java.util.HashMap;

public class SeriesDto extends DtoBase {

	public SeriesDto() {
		super(SeriesDtoHandle.FIELDS);
	}

	public int getDtoDictIndex() {
		return 11;
	}

	/**
	 * Instances come before file locations, so that a tree delete still
	 * finds the instances' files.
	 */
	public short[] getChildsParentsDictMap() {
		return new short[] { 4, 19, 18 };
	}

	public String getSeriesUID() {
		return (String) getValue(4);
	}

	/**
	 * The fetched instances, null if none were fetched.
	 */
	public ArrayList getInstances() {
		return (ArrayList) getChildsParent(19);
	}

	/**
	 * For each fetched instance, keyed by its SOP instance UID, the fetched file
	 * locations of this series: those with a transfer syntax of tsxOrder first and
	 * in that order, then those of tsx, then, if withOthers, the rest.
	 */
	public HashMap getFLTsxInstanceMap(ArrayList tsxOrder, String tsx, boolean withOthers) {
		// Example: tsxOrder [A], tsx B and locations L1(B), L2(C), L3(A) give L3, then L1, then L2
		// only if withOthers. The contains check keeps a syntax that appears twice in order from
		// adding a location twice.
		ArrayList order = new ArrayList(tsxOrder);
		order.add(tsx);
		ArrayList locations = (ArrayList) getChildsParent(18);
		ArrayList sorted = new ArrayList();
		for (int i = 0; i < order.size(); i++) {
			for (int j = 0; locations != null && j < locations.size(); j++) {
				FileLocationDto fl = (FileLocationDto) locations.get(j);
				// equals is called on the order entry, so a null tsx or a null in tsxOrder throws
				// as soon as any location was fetched.
				if (order.get(i).equals(fl.getValue(3)) && !sorted.contains(fl)) sorted.add(fl);
			}
		}
		for (int j = 0; withOthers && locations != null && j < locations.size(); j++) {
			if (!sorted.contains(locations.get(j))) sorted.add(locations.get(j));
		}
		HashMap map = new HashMap();
		ArrayList instances = getInstances();
		for (int i = 0; instances != null && i < instances.size(); i++) {
			FLTsxInstanceList list = new FLTsxInstanceList();
			for (int j = 0; j < sorted.size(); j++) {
				list.add(new FLTsxInstanceListItem((FileLocationDto) sorted.get(j)));
			}
			// Each instance gets fresh list and item objects that wrap the shared locations. A
			// repeated SOP instance UID replaces the earlier entry, and with no instances the map
			// is empty.
			map.put(((InstanceDto) instances.get(i)).getSopInstanceUID(), list);
		}
		return map;
	}
}
