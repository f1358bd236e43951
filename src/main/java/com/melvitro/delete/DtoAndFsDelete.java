/*
 * Deletes an archive row and, recursively, every row below it found through foreign keys, and
 * removes the files of instance rows on the way. deleteTree opens one connection for the whole
 * walk. _delete fetches the matching rows and recurses into each child type before deleting the
 * rows themselves, so children always go before their parent. An instance row has its files
 * removed after its children are deleted and before its own row is deleted.
 */
package com.melvitro.delete;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.instance.InstanceDto;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Deletes an archive row with every row below it, and the files of the
 * deleted instances.
 */
public class DtoAndFsDelete {

	private static final Logger log = Logger.getLogger(DtoAndFsDelete.class);

	private ArchiveLogMessage message;
	private DtoCreatorFacArchive archCreaFac = new DtoCreatorFacArchive();

	public DtoAndFsDelete(ArchiveLogMessage message) {
		this.message = message;
	}

	public void deleteTree(DtoBase dto) throws Exception {
		log.info(message + " " + dto.toStringDto(false, false));
		DtoConnect conn = new DtoConnect();
		conn.create(0);
		try {
			// The walk starts at the row's own type and matches field 0 against the row's value 0.
			// The handle is fresh, so return-field limits added elsewhere do not narrow it.
			_delete(conn, archCreaFac.getDtoCreator(dto.getDtoDictIndex()).getNewDtoHandle(), 0, dto.getValue(0));
		} finally {
			conn.remove();
		}
	}

	/**
	 * Builds a one-element filter with a single AND group "field index = value" and returns every
	 * root row it matches.
	 */
	private ArrayList _fetch(DtoConnect conn, DTOBaseHandle handl, int index, Object value) throws Exception {
		Filter f = new Filter();
		f.createFetchResultAndRelation(handl).createANDFilterGroup(f.createFG(new FilterValue(index, "=", value)));
		return new DtoSqlFetcher(conn, f).all();
	}

	/**
	 * Deletes the rows whose field index has the value, the rows below them first.
	 */
	private void _delete(DtoConnect conn, DTOBaseHandle handl, int index, Object value) throws Exception {
		ArrayList rows = _fetch(conn, handl, index, value);
		for (int i = 0; i < rows.size(); i++) {
			DtoBase row = (DtoBase) rows.get(i);
			short[] map = row.getChildsParentsDictMap();
			for (int j = 0; j < map.length; j++) {
				// Types listed as parents are skipped, so the recursion only goes down to children
				// and never climbs back up the tree.
				if (row.isParentDict(map[j])) continue;
				DTOBaseHandle child = archCreaFac.getDtoCreator(map[j]).getNewDtoHandle();
				// The child type's foreign field that points at this row's type gives the column
				// to match, and this row's value 0 is the value it must equal.
				DTOFieldDef fk = child.getForeignField(row.getDtoDictIndex());
				_delete(conn, child, fk.getIndex(), row.getValue(0));
			}
			if (row instanceof InstanceDto) {
				_deleteFiles(conn, (InstanceDto) row);
			}
		}
		// deleteWithPks looks up a handle for each row's dict index; all rows at this level share
		// the type of handl.
		Vector handles = new Vector();
		handles.addElement(handl);
		conn.deleteWithPks(rows, handles);
	}

	private void _deleteFiles(DtoConnect conn, InstanceDto inst) throws Exception {
		// Looks up the rows of dict index 18 whose field 1 equals the instance's series key.
		ArrayList locations = _fetch(conn, archCreaFac.getDtoCreator(18).getNewDtoHandle(), 1, inst.getSeriesPk());
		for (int i = 0; i < locations.size(); i++) {
			File file = ((FileLocationDto) locations.get(i)).toFile(inst);
			// A path that is not a file is skipped. A failed delete only logs a warning, so the
			// database rows are still deleted.
			if (file.isFile() && !file.delete()) {
				log.warn("could not delete " + file);
			}
		}
	}
}
