/*
 * Wraps one JDBC connection and turns DTOs plus their handles into INSERT, UPDATE, DELETE and
 * table statements. Every statement goes through prepare, which logs it and binds the values in
 * order, turning dates into timestamps. A caller must call create before any statement and remove
 * afterwards. Each method finds a DTO's handle in the passed vector by dict index and finds the
 * key field by its primary flag. DtoSqlFetcher uses prepare for its queries, so it shares the open
 * connection.
 */
package com.melvitro.dto.base.connect;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A connection to the archive database (JDBC URL from the system property
 * archive.jdbc.url) and the statements that write DTOs and their tables.
 */
public class DtoConnect {

	public static final String URL_PROPERTY = "archive.jdbc.url";
	public static final String DEFAULT_URL = "jdbc:h2:mem:archive;DB_CLOSE_DELAY=-1";

	private static final Logger log = Logger.getLogger(DtoConnect.class);

	/**
	 * Null until create runs and again after remove, so statements outside that span fail.
	 */
	private Connection conn = null;

	public void create() {
		create(0);
	}

	public void create(int mode) {
		try {
			// When the property is unset, it falls back to an in-memory H2 database that is kept
			// alive between connections. A connection failure becomes an unchecked exception that
			// keeps the SQL cause.
			conn = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL));
		} catch (SQLException ex) {
			throw new IllegalStateException("no connection to the archive database: " + ex.getMessage(), ex);
		}
	}

	public void remove() throws SQLException {
		// Closes the connection and forgets it, so a second call does nothing.
		if (conn != null) conn.close();
		conn = null;
	}

	/**
	 * Prepares the statement with its values and logs it.
	 */
	PreparedStatement prepare(String sql, Vector values, int keys) throws SQLException {
		log.info("SQL: " + sql + " " + values);
		// keys tells the driver whether generated keys are to be returned; placeholders are bound
		// 1-based in vector order.
		PreparedStatement ps = conn.prepareStatement(sql, keys);
		for (int i = 0; i < values.size(); i++) {
			Object val = values.elementAt(i);
			// A java.util.Date is bound as a Timestamp, so its time of day is kept rather than
			// truncated to a date.
			if (val instanceof Date) val = new Timestamp(((Date) val).getTime());
			ps.setObject(i + 1, val);
		}
		return ps;
	}

	private void _execute(String sql, Vector values) throws SQLException {
		// The statement is closed in finally even when the update fails.
		PreparedStatement ps = prepare(sql, values, Statement.NO_GENERATED_KEYS);
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	private DTOBaseHandle _handle(DtoBase dto, Vector handles) {
		// Matches by dict index, so the vector needs a handle for every type that occurs; a
		// missing type throws.
		for (int i = 0; i < handles.size(); i++) {
			DTOBaseHandle h = (DTOBaseHandle) handles.elementAt(i);
			if (h.getDtoDictIndex() == dto.getDtoDictIndex()) return h;
		}
		throw new IllegalArgumentException("no handle for " + dto.getClass().getName());
	}

	private DTOFieldDef _primary(DTOBaseHandle h) {
		DTOFieldDef[] fields = h.getFields();
		for (int i = 0; i < fields.length; i++) {
			// The first field flagged primary is the key, and a handle without one throws.
			if (fields[i].isPrimary()) return fields[i];
		}
		throw new IllegalArgumentException(h.getName() + " has no primary key");
	}

	/**
	 * Inserts the DTO; one whose key is null gets a new unique key.
	 */
	public void insert(DtoBase dto, Vector handles) throws SQLException {
		DTOBaseHandle h = _handle(dto, handles);
		DTOFieldDef pk = _primary(h);
		DTOFieldDef[] fields = h.getFields();
		String cols = "";
		String marks = "";
		Vector values = new Vector();
		for (int i = 0; i < fields.length; i++) {
			// Only stored fields are written. A null key is left out so that the identity default
			// fills it. For example, fields PK (null), A and B in table T give INSERT INTO T (A,
			// B) VALUES (?, ?).
			if (!fields[i].isDbField() || (fields[i] == pk && dto.getValue(pk.getIndex()) == null)) continue;
			cols += (values.isEmpty() ? "" : ", ") + fields[i].getDbField();
			marks += (values.isEmpty() ? "?" : ", ?");
			values.addElement(dto.getValue(fields[i].getIndex()));
		}
		PreparedStatement ps = prepare("INSERT INTO " + h.getDbtable() + " (" + cols + ") VALUES (" + marks + ")",
				values, Statement.RETURN_GENERATED_KEYS);
		try {
			ps.executeUpdate();
			// The first generated key is read back into the DTO only when its key was null, so the
			// caller sees the new key.
			if (dto.getValue(pk.getIndex()) == null) {
				ResultSet rs = ps.getGeneratedKeys();
				rs.next();
				dto.setDtoValueFast(pk.getIndex(), rs.getObject(1));
			}
		} finally {
			ps.close();
		}
	}

	/**
	 * Writes the fields that were set on the DTO to the row of its key.
	 */
	public void updateWithPk(DtoBase dto, Vector handles) throws SQLException {
		DTOBaseHandle h = _handle(dto, handles);
		DTOFieldDef pk = _primary(h);
		DTOFieldDef[] fields = h.getFields();
		String set = "";
		Vector values = new Vector();
		for (int i = 0; i < fields.length; i++) {
			// Skips unstored fields, the key and slots never set. A slot that was set to null
			// writes NULL.
			if (!fields[i].isDbField() || fields[i] == pk || !dto.isValueSet(fields[i].getIndex())) continue;
			set += (values.isEmpty() ? "" : ", ") + fields[i].getDbField() + " = ?";
			values.addElement(dto.getValue(fields[i].getIndex()));
		}
		// When no slot was set, no statement runs.
		if (values.isEmpty()) return;
		// The key value is appended last, so it binds the WHERE placeholder after all the SET
		// values.
		values.addElement(dto.getValue(pk.getIndex()));
		_execute("UPDATE " + h.getDbtable() + " SET " + set + " WHERE " + pk.getDbField() + " = ?", values);
	}

	public void updateWithPks(ArrayList list, Vector handles) throws SQLException {
		for (int i = 0; i < list.size(); i++) {
			updateWithPk((DtoBase) list.get(i), handles);
		}
	}

	public void deleteWithPks(ArrayList list, Vector handles) throws SQLException {
		for (int i = 0; i < list.size(); i++) {
			// Runs one DELETE per DTO in list order, each matched by its own key; every DTO needs
			// a handle in the vector.
			DtoBase dto = (DtoBase) list.get(i);
			DTOBaseHandle h = _handle(dto, handles);
			DTOFieldDef pk = _primary(h);
			Vector values = new Vector();
			values.addElement(dto.getValue(pk.getIndex()));
			_execute("DELETE FROM " + h.getDbtable() + " WHERE " + pk.getDbField() + " = ?", values);
		}
	}

	public void createTables(Vector handles) throws SQLException {
		for (int i = 0; i < handles.size(); i++) {
			DTOBaseHandle h = (DTOBaseHandle) handles.elementAt(i);
			DTOFieldDef[] fields = h.getFields();
			String cols = "";
			for (int j = 0; j < fields.length; j++) {
				if (!fields[j].isDbField()) continue;
				// Every stored field becomes a column of the type _sqlType gives it.
				cols += (cols.length() == 0 ? "" : ", ") + fields[j].getDbField() + " " + _sqlType(fields[j]);
			}
			// IF NOT EXISTS leaves an existing table as it is, whatever its columns are.
			_execute("CREATE TABLE IF NOT EXISTS " + h.getDbtable() + " (" + cols + ")", new Vector());
		}
	}

	public void dropTables(Vector handles) throws SQLException {
		for (int i = 0; i < handles.size(); i++) {
			_execute("DROP TABLE IF EXISTS " + ((DTOBaseHandle) handles.elementAt(i)).getDbtable(), new Vector());
		}
	}

	private String _sqlType(DTOFieldDef def) {
		// A key field becomes an identity column whatever its Java type; any type not listed maps
		// to VARCHAR.
		if (def.isPrimary()) return "INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY";
		if (DTOBaseHandle.INTEGER.equals(def.getJtype())) return "INTEGER";
		if (DTOBaseHandle.LONG.equals(def.getJtype())) return "BIGINT";
		if (DTOBaseHandle.DATE.equals(def.getJtype())) return "TIMESTAMP";
		return "VARCHAR";
	}
}
