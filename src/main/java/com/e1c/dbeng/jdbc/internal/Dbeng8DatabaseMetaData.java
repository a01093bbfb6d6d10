/*
 * Answers JDBC metadata queries for one Dbeng8Connection. Every public method except the two
 * driver version getters first calls checkOpen, which throws once the connection reports closed.
 * Most of them then return a fixed flag, limit or string, or an empty IteratingResultSet laid out
 * by one of the static Column arrays; an array's order sets the zero-based colIdx each accessor
 * switch relies on. getTables, getColumns, getVersionColumns and getIndexInfo hold the connection
 * lock while they walk tables, fields and indexes through Dbeng8Gate with the connection's context
 * handle. They copy the answers into Java lists or sets that anonymous accessors then serve.
 * getTypeInfo instead runs a constant SQL query through a statement of the same connection.
 */
package com.e1c.dbeng.jdbc.internal;

import com._1c.dbeng8.gate.Dbeng8Gate;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Keeps no state but the connection, so each catalog call asks the engine again and reflects the
 * database at the time of the call, not when this object was built.
 */
public class Dbeng8DatabaseMetaData extends AbstractWrapper implements DatabaseMetaData {
	/**
	 * These Column instances are shared between the layouts below (REMARKS, TYPE_NAME and
	 * SPECIFIC_NAME appear in several), so each name is built once. The newStringColumn,
	 * newShortColumn, newIntColumn and newBooleanColumn factories are static methods, so the
	 * static initializers may call them even though they are declared at the end of the class.
	 */
	private static final Column PROCEDURE_CAT = newStringColumn("PROCEDURE_CAT");
	private static final Column PROCEDURE_SCHEM = newStringColumn("PROCEDURE_SCHEM");
	private static final Column PROCEDURE_NAME = newStringColumn("PROCEDURE_NAME");
	private static final Column RESERVED_1 = newStringColumn("RESERVED_1");
	private static final Column RESERVED_2 = newStringColumn("RESERVED_2");
	private static final Column RESERVED_3 = newStringColumn("RESERVED_3");
	private static final Column REMARKS = newStringColumn("REMARKS");
	private static final Column PROCEDURE_TYPE = newShortColumn("PROCEDURE_TYPE");
	private static final Column SPECIFIC_NAME = newStringColumn("SPECIFIC_NAME");
	/**
	 * Each layout array lists its columns in JDBC order. The position of a column in the array is
	 * the colIdx an accessor receives, so inserting or moving an entry shifts every index a switch
	 * statement below depends on.
	 */
	private static final Column[] GET_PROCEDURE_COLS = new Column[] {PROCEDURE_CAT, PROCEDURE_SCHEM,
			PROCEDURE_NAME, RESERVED_1, RESERVED_2, RESERVED_3, REMARKS, PROCEDURE_TYPE, SPECIFIC_NAME};

	private static final Column COLUMN_NAME = newStringColumn("COLUMN_NAME");
	private static final Column COLUMN_TYPE = newShortColumn("COLUMN_TYPE");
	private static final Column DATA_TYPE = newIntColumn("DATA_TYPE");
	private static final Column TYPE_NAME = newStringColumn("TYPE_NAME");
	private static final Column PRECISION = newIntColumn("PRECISION");
	private static final Column LENGTH = newIntColumn("LENGTH");
	private static final Column SCALE = newShortColumn("SCALE");
	private static final Column RADIX = newShortColumn("RADIX");
	private static final Column NULLABLE = newShortColumn("NULLABLE");
	private static final Column COLUMN_DEF = newStringColumn("COLUMN_DEF");
	private static final Column SQL_DATA_TYPE = newIntColumn("SQL_DATA_TYPE");
	private static final Column SQL_DATETIME_SUB = newIntColumn("SQL_DATETIME_SUB");
	private static final Column CHAR_OCTET_LENGTH = newIntColumn("CHAR_OCTET_LENGTH");
	private static final Column ORDINAL_POSITION = newIntColumn("ORDINAL_POSITION");
	private static final Column IS_NULLABLE = newStringColumn("IS_NULLABLE");
	/**
	 * Layout for getProcedureColumns. It is only ever used for an empty result, because the driver
	 * reports no stored procedures.
	 */
	private static final Column[] GET_PROCEDURE_COLUMNS_COLS = new Column[] {PROCEDURE_CAT, PROCEDURE_SCHEM,
			PROCEDURE_NAME, COLUMN_NAME, COLUMN_TYPE, DATA_TYPE, TYPE_NAME, PRECISION, LENGTH, SCALE,
			RADIX, NULLABLE, REMARKS, COLUMN_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB, CHAR_OCTET_LENGTH,
			ORDINAL_POSITION, IS_NULLABLE, SPECIFIC_NAME};

	private static final Column TABLE_CAT = newStringColumn("TABLE_CAT");
	private static final Column TABLE_SCHEM = newStringColumn("TABLE_SCHEM");
	private static final Column TABLE_NAME = newStringColumn("TABLE_NAME");
	private static final Column TABLE_TYPE = newStringColumn("TABLE_TYPE");
	private static final Column TYPE_CAT = newStringColumn("TYPE_CAT");
	private static final Column TYPE_SCHEM = newStringColumn("TYPE_SCHEM");
	private static final Column SELF_REFERENCING_COL_NAME = newStringColumn("SELF_REFERENCING_COL_NAME");
	private static final Column REF_GENERATION = newStringColumn("REF_GENERATION");
	/**
	 * getTables reads TABLE_NAME at index 2 and TABLE_TYPE at index 3 of this array. The other
	 * eight columns fall through to the base accessor.
	 */
	private static final Column[] GET_TABLES_COLS = new Column[] {TABLE_CAT, TABLE_SCHEM,
			TABLE_NAME, TABLE_TYPE, REMARKS, TYPE_CAT, TYPE_SCHEM, TYPE_NAME, SELF_REFERENCING_COL_NAME, REF_GENERATION};

	private static final Column TABLE_CATALOG = newStringColumn("TABLE_CATALOG");
	/**
	 * Shared by both getSchemas overloads. Both always return no rows.
	 */
	private static final Column[] GET_SCHEMAS_COLS = new Column[] {TABLE_SCHEM, TABLE_CATALOG};
	private static final Column[] GET_CATALOGS_COLS = new Column[] {TABLE_CAT};
	private static final Column[] GET_TABLE_TYPES_COLS = new Column[] {TABLE_TYPE};

	private static final Column COLUMN_SIZE = newIntColumn("COLUMN_SIZE");
	private static final Column BUFFER_LENGTH = newIntColumn("BUFFER_LENGTH");
	private static final Column DECIMAL_DIGITS = newIntColumn("DECIMAL_DIGITS");
	private static final Column NUM_PREC_RADIX = newIntColumn("NUM_PREC_RADIX");
	private static final Column SCOPE_CATALOG = newStringColumn("SCOPE_CATALOG");
	private static final Column SCOPE_SCHEMA = newStringColumn("SCOPE_SCHEMA");
	private static final Column SCOPE_TABLE = newStringColumn("SCOPE_TABLE");
	private static final Column SOURCE_DATA_TYPE = newShortColumn("SOURCE_DATA_TYPE");
	private static final Column IS_AUTOINCREMENT = newStringColumn("IS_AUTOINCREMENT");
	private static final Column IS_GENERATEDCOLUMN = newStringColumn("IS_GENERATEDCOLUMN");
	/**
	 * Driver-specific column, filled from ColumnInfo.collationMode. It is not one of the standard
	 * getColumns columns.
	 */
	private static final Column DBE8_COLLATION_MODE = newIntColumn("DBE8_COLLATION_MODE");
	/**
	 * The 24 standard columns keep their JDBC positions 0 to 23, and DBE8_COLLATION_MODE is
	 * appended as index 24. Clients that read by position therefore still see the standard
	 * meanings.
	 */
	private static final Column[] GET_COLUMNS_COLS = new Column[] {TABLE_CAT, TABLE_SCHEM, TABLE_NAME,
			COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH, DECIMAL_DIGITS,
			NUM_PREC_RADIX, NULLABLE, REMARKS, COLUMN_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB,
			CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE, SCOPE_CATALOG, SCOPE_SCHEMA,
			SCOPE_TABLE, SOURCE_DATA_TYPE, IS_AUTOINCREMENT, IS_GENERATEDCOLUMN, DBE8_COLLATION_MODE};

	private static final Column GRANTOR = newStringColumn("GRANTOR");
	private static final Column GRANTEE = newStringColumn("GRANTEE");
	private static final Column PRIVILEGE = newStringColumn("PRIVILEGE");
	private static final Column IS_GRANTABLE = newStringColumn("IS_GRANTABLE");
	private static final Column[] GET_COLUMN_PRIVILEGES_COLS = new Column[] {TABLE_CAT, TABLE_SCHEM,
			TABLE_NAME, COLUMN_NAME, GRANTOR, GRANTEE, PRIVILEGE, IS_GRANTABLE};
	private static final Column[] GET_TABLE_PRIVILEGES_COLS = new Column[] {TABLE_CAT, TABLE_SCHEM,
			TABLE_NAME, GRANTOR, GRANTEE, PRIVILEGE, IS_GRANTABLE};

	private static final Column SCOPE = newShortColumn("SCOPE");
	private static final Column PSEUDO_COLUMN = newShortColumn("PSEUDO_COLUMN");
	/**
	 * getVersionColumns fills indexes 1, 2, 3, 4 and 7 of this layout (COLUMN_NAME, DATA_TYPE,
	 * TYPE_NAME, COLUMN_SIZE and PSEUDO_COLUMN). SCOPE, BUFFER_LENGTH and DECIMAL_DIGITS come from
	 * the base accessor.
	 */
	private static final Column[] GET_BEST_ROW_IDENTIFIER_COLS = new Column[] {SCOPE,
			COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH, DECIMAL_DIGITS, PSEUDO_COLUMN};
	private static final Column[] GET_VERSION_COLUMNS_COLS = new Column[] {SCOPE,
			COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH, DECIMAL_DIGITS,
			PSEUDO_COLUMN};

	private static final Column KEY_SEQ = newShortColumn("KEY_SEQ");
	private static final Column PK_NAME = newStringColumn("PK_NAME");
	private static final Column[] GET_PRIMARY_KEYS_COLS = new Column[] {TABLE_CAT, TABLE_SCHEM,
			TABLE_NAME, COLUMN_NAME, KEY_SEQ, PK_NAME};

	private static final Column PKTABLE_CAT = newStringColumn("PKTABLE_CAT");
	private static final Column PKTABLE_SCHEM = newStringColumn("PKTABLE_SCHEM");
	private static final Column PKTABLE_NAME = newStringColumn("PKTABLE_NAME");
	private static final Column PKCOLUMN_NAME = newStringColumn("PKCOLUMN_NAME");
	private static final Column FKTABLE_CAT = newStringColumn("FKTABLE_CAT");
	private static final Column FKTABLE_SCHEM = newStringColumn("FKTABLE_SCHEM");
	private static final Column FKTABLE_NAME = newStringColumn("FKTABLE_NAME");
	private static final Column FKCOLUMN_NAME = newStringColumn("FKCOLUMN_NAME");
	private static final Column UPDATE_RULE = newShortColumn("UPDATE_RULE");
	private static final Column DELETE_RULE = newShortColumn("DELETE_RULE");
	private static final Column FK_NAME = newStringColumn("FK_NAME");
	private static final Column DEFERRABILITY = newShortColumn("DEFERRABILITY");
	/**
	 * The imported, exported and cross-reference layouts hold identical column lists. All three
	 * serve only empty results.
	 */
	private static final Column[] GET_IMPORTED_KEYS_COLS = new Column[] {PKTABLE_CAT, PKTABLE_SCHEM,
			PKTABLE_NAME, PKCOLUMN_NAME, FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, FKCOLUMN_NAME, KEY_SEQ,
			UPDATE_RULE, DELETE_RULE, FK_NAME, PK_NAME, DEFERRABILITY};
	private static final Column[] GET_EXPORTED_KEYS_COLS = new Column[] {PKTABLE_CAT, PKTABLE_SCHEM,
			PKTABLE_NAME, PKCOLUMN_NAME, FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, FKCOLUMN_NAME, KEY_SEQ,
			UPDATE_RULE, DELETE_RULE, FK_NAME, PK_NAME, DEFERRABILITY};
	private static final Column[] GET_CROSS_REFERENCE_COLS = new Column[] {PKTABLE_CAT, PKTABLE_SCHEM,
			PKTABLE_NAME, PKCOLUMN_NAME, FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, FKCOLUMN_NAME, KEY_SEQ,
			UPDATE_RULE, DELETE_RULE, FK_NAME, PK_NAME, DEFERRABILITY};

	private static final Column LITERAL_PREFIX = newStringColumn("LITERAL_PREFIX");
	private static final Column LITERAL_SUFFIX = newStringColumn("LITERAL_SUFFIX");
	private static final Column CASE_SENSITIVE = newStringColumn("CASE_SENSITIVE");
	private static final Column SEARCHABLE = newShortColumn("SEARCHABLE");
	private static final Column UNSIGNED_ATTRIBUTE = newBooleanColumn("UNSIGNED_ATTRIBUTE");
	private static final Column FIXED_PREC_SCALE = newBooleanColumn("FIXED_PREC_SCALE");
	private static final Column AUTO_INCREMENT = newBooleanColumn("AUTO_INCREMENT");
	private static final Column LOCAL_TYPE_NAME = newStringColumn("LOCAL_TYPE_NAME");
	private static final Column MINIMUM_SCALE = newShortColumn("MINIMUM_SCALE");
	private static final Column MAXIMUM_SCALE = newShortColumn("MAXIMUM_SCALE");
	private static final Column[] GET_TYPE_INFO_COLS = new Column[] {TYPE_NAME, DATA_TYPE, PRECISION,
			LITERAL_PREFIX, LITERAL_SUFFIX, NULLABLE, CASE_SENSITIVE, SEARCHABLE, UNSIGNED_ATTRIBUTE,
			FIXED_PREC_SCALE, AUTO_INCREMENT, LOCAL_TYPE_NAME, MINIMUM_SCALE, MAXIMUM_SCALE,
			SQL_DATA_TYPE, SQL_DATETIME_SUB, NUM_PREC_RADIX};

	private static final Column NON_UNIQUE = newBooleanColumn("NON_UNIQUE");
	private static final Column INDEX_QUALIFIER = newStringColumn("INDEX_QUALIFIER");
	private static final Column INDEX_NAME = newStringColumn("INDEX_NAME");
	private static final Column TYPE = newShortColumn("TYPE");
	private static final Column ASC_OR_DESC = newStringColumn("ASC_OR_DESC");
	private static final Column CARDINALITY = newIntColumn("CARDINALITY");
	private static final Column PAGES = newIntColumn("PAGES");
	private static final Column FILTER_CONDITION = newStringColumn("FILTER_CONDITION");
	/**
	 * getIndexInfo fills TABLE_NAME (2), NON_UNIQUE (3), INDEX_NAME (5), TYPE (6),
	 * ORDINAL_POSITION (7), COLUMN_NAME (8) and ASC_OR_DESC (9). CARDINALITY, PAGES and
	 * FILTER_CONDITION are left to the base accessor.
	 */
	private static final Column[] GET_INDEX_INFO_COLS = new Column[] {TABLE_CAT, TABLE_SCHEM, TABLE_NAME,
			NON_UNIQUE, INDEX_QUALIFIER, INDEX_NAME, TYPE, ORDINAL_POSITION, COLUMN_NAME, ASC_OR_DESC,
			CARDINALITY, PAGES, FILTER_CONDITION};

	private static final Column CLASS_NAME = newStringColumn("CLASS_NAME");
	private static final Column BASE_TYPE = newShortColumn("BASE_TYPE");
	private static final Column[] GET_UDTS_COLS = new Column[] {TYPE_CAT, TYPE_SCHEM, TYPE_NAME,
			CLASS_NAME, DATA_TYPE, REMARKS, BASE_TYPE};

	private static final Column SUPERTYPE_CAT = newStringColumn("SUPERTYPE_CAT");
	private static final Column SUPERTYPE_SCHEM = newStringColumn("SUPERTYPE_SCHEM");
	private static final Column SUPERTYPE_NAME = newStringColumn("SUPERTYPE_NAME");
	private static final Column[] GET_SUPER_TYPES_COLS = new Column[] {TYPE_CAT, TYPE_SCHEM, TYPE_NAME,
			SUPERTYPE_CAT, SUPERTYPE_SCHEM, SUPERTYPE_NAME};

	private static final Column SUPERTABLE_NAME = newStringColumn("SUPERTABLE_NAME");
	private static final Column[] GET_SUPER_TABLES_COLS = new Column[] {TABLE_CAT, TABLE_SCHEM,
			TABLE_NAME, SUPERTABLE_NAME};

	private static final Column ATTR_NAME = newStringColumn("ATTR_NAME");
	private static final Column ATTR_TYPE_NAME = newStringColumn("ATTR_TYPE_NAME");
	private static final Column ATTR_SIZE = newIntColumn("ATTR_SIZE");
	private static final Column ATTR_DEF = newStringColumn("ATTR_DEF");
	private static final Column[] GET_ATTRIBUTES_COLS = new Column[] {TYPE_CAT, TYPE_SCHEM, TYPE_NAME,
			ATTR_NAME, DATA_TYPE, ATTR_TYPE_NAME, ATTR_SIZE, DECIMAL_DIGITS, NUM_PREC_RADIX, NULLABLE,
			REMARKS, ATTR_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB, CHAR_OCTET_LENGTH, ORDINAL_POSITION,
			IS_NULLABLE, SCOPE_CATALOG, SCOPE_SCHEMA, SCOPE_TABLE, SOURCE_DATA_TYPE};

	private static final Column NAME = newStringColumn("NAME");
	private static final Column MAX_LEN = newIntColumn("MAX_LEN");
	private static final Column DEFAULT_VALUE = newStringColumn("DEFAULT_VALUE");
	private static final Column DESCRIPTION = newStringColumn("DESCRIPTION");
	private static final Column[] GET_CLIENT_INFO_PROPERTIES_COLS = new Column[] {NAME, MAX_LEN,
			DEFAULT_VALUE, DESCRIPTION};

	private static final Column FUNCTION_CAT = newStringColumn("FUNCTION_CAT");
	private static final Column FUNCTION_SCHEM = newStringColumn("FUNCTION_SCHEM");
	private static final Column FUNCTION_NAME = newStringColumn("FUNCTION_NAME");
	private static final Column FUNCTION_TYPE = newShortColumn("FUNCTION_TYPE");
	private static final Column[] GET_FUNCTIONS_COLS = new Column[] {FUNCTION_CAT, FUNCTION_SCHEM,
			FUNCTION_NAME, REMARKS, FUNCTION_TYPE, SPECIFIC_NAME};
	private static final Column[] GET_FUNCTION_COLUMNS_COLS = new Column[] {FUNCTION_CAT,
			FUNCTION_SCHEM, FUNCTION_NAME, COLUMN_NAME, COLUMN_TYPE, DATA_TYPE, TYPE_NAME, PRECISION,
			LENGTH, SCALE, RADIX, NULLABLE, REMARKS, CHAR_OCTET_LENGTH, ORDINAL_POSITION,
			IS_NULLABLE, SPECIFIC_NAME};

	private static final Column COLUMN_USAGE = newStringColumn("COLUMN_USAGE");
	private static final Column[] GET_PSEUDO_COLUMNS_COLS = new Column[] {TABLE_CAT, TABLE_SCHEM,
			TABLE_NAME, COLUMN_NAME, DATA_TYPE, COLUMN_SIZE, DECIMAL_DIGITS, NUM_PREC_RADIX,
			COLUMN_USAGE, REMARKS, CHAR_OCTET_LENGTH, IS_NULLABLE};

	/**
	 * Supplies everything this class needs from the engine: the lock object, the closed state, the
	 * context and database handles passed to Dbeng8Gate, the file name for getURL and the
	 * Connection returned by getConnection.
	 */
	private final Dbeng8Connection connection;

	/**
	 * Stores the connection without checking it. A null argument only fails later, with a
	 * NullPointerException at the first checkOpen.
	 */
	public Dbeng8DatabaseMetaData(Dbeng8Connection connection) {
		this.connection = connection;
	}

	@Override
	public boolean allProceduresAreCallable() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean allTablesAreSelectable() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public String getURL() throws SQLException {
		checkOpen();
		// The URL is rebuilt from the connection's file name rather than stored. For a file name
		// demo.db it reads jdbc:dbeng8:demo.db.
		return "jdbc:dbeng8:" + connection.getFileName();
	}

	@Override
	public String getUserName() throws SQLException {
		checkOpen();
		// Returns null because the connection exposes no user name here. JDBC allows null when the
		// name is not known.
		return null;
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean nullsAreSortedHigh() throws SQLException {
		checkOpen();
		return false;
	}

	/**
	 * This is the only one of the four null-ordering flags that returns true: nulls sort as lower
	 * than any value, so they come first in ascending order and last in descending order.
	 */
	@Override
	public boolean nullsAreSortedLow() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean nullsAreSortedAtStart() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public String getDatabaseProductName() throws SQLException {
		checkOpen();
		return "Dbeng8";
	}

	@Override
	public String getDatabaseProductVersion() throws SQLException {
		checkOpen();
		// Comes from the same gate string that getDatabaseMajorVersion and getDatabaseMinorVersion
		// split on dots.
		return Dbeng8Gate.getV8Version();
	}

	@Override
	public String getDriverName() throws SQLException {
		checkOpen();
		return "Dbeng8 JDBC Driver";
	}

	/**
	 * Must stay in step with getDriverMajorVersion and getDriverMinorVersion, which return the
	 * first two parts of this string, 0 and 1.
	 */
	@Override
	public String getDriverVersion() throws SQLException {
		checkOpen();
		return "0.1.1";
	}

	/**
	 * Does not call checkOpen, because the interface method declares no SQLException. It answers
	 * even on a closed connection.
	 */
	@Override
	public int getDriverMajorVersion() {
		return 0;
	}

	@Override
	public int getDriverMinorVersion() {
		return 1;
	}

	@Override
	public boolean usesLocalFiles() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean usesLocalFilePerTable() throws SQLException {
		checkOpen();
		return false;
	}

	/**
	 * Unquoted identifiers are stored in the case they were written in, so only the mixed-case
	 * pair of the unquoted flags is true.
	 */
	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException {
		checkOpen();
		return true;
	}

	/**
	 * All four quoted-identifier flags are false, which agrees with getIdentifierQuoteString
	 * reporting that there is no quoting character.
	 */
	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public String getIdentifierQuoteString() throws SQLException {
		checkOpen();
		// In JDBC, a single space here means identifier quoting is not supported.
		return " ";
	}

	@Override
	public String getSQLKeywords() throws SQLException {
		checkOpen();
		// Empty lists mean the driver reports no keywords or functions beyond the standard ones.
		// This does not say the engine rejects functions.
		return "";
	}

	@Override
	public String getNumericFunctions() throws SQLException {
		checkOpen();
		return "";
	}

	@Override
	public String getStringFunctions() throws SQLException {
		checkOpen();
		return "";
	}

	@Override
	public String getSystemFunctions() throws SQLException {
		checkOpen();
		return "";
	}

	@Override
	public String getTimeDateFunctions() throws SQLException {
		checkOpen();
		return "";
	}

	/**
	 * With no escape string, callers cannot escape _ or % in catalog patterns. Patterns reach the
	 * gate unchanged.
	 */
	@Override
	public String getSearchStringEscape() throws SQLException {
		checkOpen();
		return "";
	}

	@Override
	public String getExtraNameCharacters() throws SQLException {
		checkOpen();
		return "";
	}

	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsColumnAliasing() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsConvert() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsTableCorrelationNames() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsOrderByUnrelated() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsGroupBy() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsGroupByUnrelated() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsLikeEscapeClause() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsMultipleResultSets() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsMultipleTransactions() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsNonNullableColumns() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsANSI92FullSQL() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsOuterJoins() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsFullOuterJoins() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public String getSchemaTerm() throws SQLException {
		checkOpen();
		return "";
	}

	@Override
	public String getProcedureTerm() throws SQLException {
		checkOpen();
		return "";
	}

	@Override
	public String getCatalogTerm() throws SQLException {
		checkOpen();
		return "database";
	}

	@Override
	public boolean isCatalogAtStart() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public String getCatalogSeparator() throws SQLException {
		checkOpen();
		return "";
	}

	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsPositionedDelete() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsPositionedUpdate() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsSelectForUpdate() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsStoredProcedures() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsSubqueriesInExists() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsSubqueriesInIns() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsUnion() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsUnionAll() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		checkOpen();
		return true;
	}

	/**
	 * In JDBC, a zero from these limit getters means no limit or an unknown one. getMaxIndexLength
	 * is the only limit here that returns a non-zero value.
	 */
	@Override
	public int getMaxBinaryLiteralLength() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getMaxCharLiteralLength() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getMaxColumnNameLength() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getMaxColumnsInGroupBy() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getMaxColumnsInIndex() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getMaxColumnsInOrderBy() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getMaxColumnsInSelect() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getMaxColumnsInTable() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getMaxConnections() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getMaxCursorNameLength() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getMaxIndexLength() throws SQLException {
		checkOpen();
		return 1920;
	}

	@Override
	public int getMaxSchemaNameLength() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getMaxProcedureNameLength() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getMaxCatalogNameLength() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getMaxRowSize() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public int getMaxStatementLength() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getMaxStatements() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getMaxTableNameLength() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getMaxTablesInSelect() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getMaxUserNameLength() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public int getDefaultTransactionIsolation() throws SQLException {
		// SERIALIZABLE is both the default and, through supportsTransactionIsolationLevel, the
		// only level reported as supported.
		checkOpen();
		return Connection.TRANSACTION_SERIALIZABLE;
	}

	@Override
	public boolean supportsTransactions() throws SQLException {
		checkOpen();
		return true;
	}

	@Override
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		checkOpen();
		// Compares with the Connection constant, so any other level, including TRANSACTION_NONE,
		// returns false.
		return level == Connection.TRANSACTION_SERIALIZABLE;
	}

	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		// Transactions cover data manipulation only. dataDefinitionCausesTransactionCommit and
		// dataDefinitionIgnoredInTransactions are both false, so these flags say nothing about
		// what DDL inside a transaction does.
		checkOpen();
		return true;
	}

	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
			throws SQLException {
		// Ignores its arguments and returns a result with no rows and the JDBC procedure layout.
		// The other empty catalog methods in this class follow the same pattern.
		checkOpen();
		return new IteratingResultSet<Object>(GET_PROCEDURE_COLS, Collections.emptyIterator(), IColumnAccessor.NULL);
	}

	@Override
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
			String columnNamePattern) throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_PROCEDURE_COLUMNS_COLS, Collections.emptyIterator(),
				IColumnAccessor.NULL);
	}

	@Override
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
			throws SQLException {
		// The lock covers the closed check, the table lookup and every name read. All gate calls
		// that use the context handle therefore run in one locked block, and the returned result
		// set holds only copied strings.
		synchronized (getConnectionLock()) {
			checkOpen();
			long[] table8s = getTablesInternal(catalog, schemaPattern, tableNamePattern, types);
			// Returns early when nothing matches. A catalog or schema argument, or a types array
			// with no recognized names, ends up here.
			if (table8s.length == 0)
				return new IteratingResultSet<Object>(GET_TABLES_COLS, Collections.emptyIterator(),
						IColumnAccessor.NULL);
			List<String> tableNames = new ArrayList<String>(table8s.length);
			// Table names are read eagerly into the list, so reading the result later makes no
			// further gate calls.
			for (long table8 : table8s)
				tableNames.add(Dbeng8Gate.table8_getName(getContext(), table8));
			// Index 2 is the name itself. Index 3 classifies by the leading '#': a table named
			// #tmp reports LOCAL TEMPORARY and one named Orders reports TABLE.
			return new IteratingResultSet<String>(GET_TABLES_COLS, tableNames, new BasicColumnAccessor<String>() {
				@Override
				public String getString(String elem, int colIdx) {
					switch (colIdx) {
					case 2:
						return elem;
					case 3:
						return elem.startsWith("#") ? "LOCAL TEMPORARY" : "TABLE";
					default:
						return super.getString(elem, colIdx);
					}
				}
			});
		}
	}

	@Override
	public ResultSet getSchemas() throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_SCHEMAS_COLS, Collections.emptyIterator(), IColumnAccessor.NULL);
	}

	@Override
	public ResultSet getCatalogs() throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_CATALOGS_COLS, Collections.emptyIterator(), IColumnAccessor.NULL);
	}

	@Override
	public ResultSet getTableTypes() throws SQLException {
		checkOpen();
		// Lists exactly the two type names that getTablesInternal recognizes and that getTables
		// can report. Adding a type means changing all three places.
		return new IteratingResultSet<String>(GET_TABLE_TYPES_COLS, Arrays.asList("TABLE", "LOCAL TEMPORARY"),
				new BasicColumnAccessor<String>() {
					@Override
					public String getString(String elem, int colIdx) {
						if (colIdx == 0)
							return elem; // TABLE_TYPE
						return super.getString(elem, colIdx);
					}
				});
	}

	@Override
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException {
		// Holds the lock for the same reason as getTables. Passing null types to getTablesInternal
		// includes both persistent and temporary tables.
		synchronized (getConnectionLock()) {
			checkOpen();
			long[] table8s = getTablesInternal(catalog, schemaPattern, tableNamePattern, null);
			if (table8s.length == 0)
				return new IteratingResultSet<Object>(GET_COLUMNS_COLS, Collections.emptyIterator(),
						IColumnAccessor.NULL);
			List<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();
			long context = getContext();
			for (long table8 : table8s) {
				String tableName = null;
				// columnNamePattern is handed to the gate unchanged. A null or non-matching
				// pattern is interpreted there, not here.
				long[] field8s = Dbeng8Gate.table8_getFields(context, table8, columnNamePattern);
				for (long field8 : field8s) {
					// The table name is fetched only once a table has at least one matching field.
					// Tables with no matching fields cost no name lookup and add no rows.
					if (tableName == null)
						tableName = Dbeng8Gate.table8_getName(context, table8);
					// Rows come out in the order the gate returns tables and then fields. There is
					// no extra sort.
					columnInfos.add(createColumnInfo(tableName, field8));
				}
			}
			return new IteratingResultSet<ColumnInfo>(GET_COLUMNS_COLS, columnInfos,
					new BasicColumnAccessor<ColumnInfo>() {
				@Override
				public String getString(ColumnInfo elem, int colIdx) {
					// String columns come from the ColumnInfo snapshot. IS_NULLABLE maps the
					// boolean to YES or NO, and both generation flags are always NO.
					switch (colIdx) {
					case 2:
						return elem.tableName;
					case 3:
						return elem.columnName;
					case 5:
						return elem.type.getTypeName();
					case 17:
						return elem.isNullable();
					case 22: // IS_AUTOINCREMENT
					case 23: // IS_GENERATEDCOLUMN
						return "NO";
					}
					return super.getString(elem, colIdx);
				}
				@Override
				public BigDecimal getBigDecimal(ColumnInfo elem, int colIdx) {
					// Numeric columns are served as BigDecimal. DATA_TYPE (4) and SQL_DATA_TYPE
					// (13) both carry the type's SQL code. For a NUMERIC field of length 15 and
					// scale 2, the result is COLUMN_SIZE 15, DECIMAL_DIGITS 2 and NUM_PREC_RADIX
					// 10.
					switch (colIdx) {
					case 4:
						return BigDecimal.valueOf(elem.type.getSqlType());
					case 6:
						return elem.columnSize();
					case 8:
						return elem.decimalDigits();
					case 9:
						return elem.numPrecRadix();
					case 10:
						return elem.nullable();
					case 13:
						return BigDecimal.valueOf(elem.type.getSqlType());
					case 14:
						return elem.sqlDatetimeSub();
					case 15:
						return elem.charOctetLength();
					case 16:
						return elem.ordinalPosition();
					case 24:
						// collationMode is read only for character and text types. For any other
						// type it keeps the int default, so this column reports 0.
						return BigDecimal.valueOf(elem.collationMode);
					}
					return super.getBigDecimal(elem, colIdx);
				}
			});
		}
	}

	@Override
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
			throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_COLUMN_PRIVILEGES_COLS, Collections.emptyIterator(),
				IColumnAccessor.NULL);
	}

	@Override
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
			throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_TABLE_PRIVILEGES_COLS, Collections.emptyIterator(),
				IColumnAccessor.NULL);
	}

	@Override
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
			throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_BEST_ROW_IDENTIFIER_COLS, Collections.emptyIterator(),
				IColumnAccessor.NULL);
	}

	@Override
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
		synchronized (getConnectionLock()) {
			checkOpen();
			// Looks up one table by exact name, not by pattern. 0L stands for no table, including
			// the case where a catalog or schema was given.
			long table8 = getTableByNameInternal(catalog, schema, table);
			if (table8 == 0L)
				return new IteratingResultSet<Object>(GET_VERSION_COLUMNS_COLS, Collections.emptyIterator(),
						IColumnAccessor.NULL);
			// Each row version field of the table becomes one row, named in the gate's order.
			long[] field8s = Dbeng8Gate.table8_getRowVersionFields(getContext(), table8);
			List<String> names = new ArrayList<String>(field8s.length);
			for (long field8 : field8s)
				names.add(Dbeng8Gate.field8_getName(getContext(), field8));
			return new IteratingResultSet<String>(GET_VERSION_COLUMNS_COLS, names, new BasicColumnAccessor<String>() {
				@Override
				public String getString(String elem, int colIdx) {
					switch (colIdx) {
					case 1:
						return elem;
					case 3:
						return DbType.ROW_VERSION.getTypeName();
					}
					return super.getString(elem, colIdx);
				}
				@Override
				public BigDecimal getBigDecimal(String elem, int colIdx) {
					switch (colIdx) {
					case 2:
						return BigDecimal.valueOf(DbType.ROW_VERSION.getSqlType());
					case 4:
						// 19 is the same size that ColumnInfo.columnSize gives ROW_VERSION and
						// that getTypeInfo lists as the rowversion PRECISION.
						return BigDecimal.valueOf(19L);
					case 7:
						// Row version fields are real table fields.
						return BigDecimal.valueOf(DatabaseMetaData.versionColumnNotPseudo);
					}
					return super.getBigDecimal(elem, colIdx);
				}
			});
		}
	}

	@Override
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_PRIMARY_KEYS_COLS, Collections.emptyIterator(), IColumnAccessor.NULL);
	}

	@Override
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_IMPORTED_KEYS_COLS, Collections.emptyIterator(),
				IColumnAccessor.NULL);
	}

	@Override
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_EXPORTED_KEYS_COLS, Collections.emptyIterator(),
				IColumnAccessor.NULL);
	}

	@Override
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
			String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_CROSS_REFERENCE_COLS, Collections.emptyIterator(),
				IColumnAccessor.NULL);
	}

	@Override
	public ResultSet getTypeInfo() throws SQLException {
		synchronized (getConnectionLock()) {
			checkOpen();
			// Builds the type rows as constant selects joined by union all, with columns aliased
			// to the JDBC names so callers can find them by name. tn feeds both TYPE_NAME and
			// LOCAL_TYPE_NAME, and dt feeds both DATA_TYPE and SQL_DATA_TYPE. Ordering by
			// DATA_TYPE follows java.sql.Types codes, so ntext (-16) comes first and datetime (93)
			// comes last.
			String sql = "select tn as TYPE_NAME, dt as DATA_TYPE, prec as PRECISION, pfx as LITERAL_PREFIX, sfx as LITERAL_SUFFIX, prms as CREATE_PARAMS, nulls as NULLABLE, cs as CASE_SENSITIVE, srch as SEARCHABLE, unsgn as UNSIGNED_ATTRIBUTE, fpscl as FIXED_PREC_SCALE, aincr as AUTO_INCREMENT, tn as LOCAL_TYPE_NAME, minscl as MINIMUM_SCALE, maxscl as MAXIMUM_SCALE, dt as SQL_DATA_TYPE, sdts as SQL_DATETIME_SUB, rdx as NUM_PREC_RADIX from (select N'numeric' as tn, 3 as dt, 2147483647 as prec, null as pfx, null as sfx, N'precision,scale' as prms, 1 as nulls, false as cs, 2 as srch, false as unsgn, false as fpscl, false as aincr, 0 as minscl, 32767 as maxscl, null as sdts, 10 as rdx union all select N'char' as tn, 1 as dt, 2147483647 as prec, N'''' as pfx, N'''' as sfx, N'length' as prms, 1 as nulls, true as cs, 3 as srch, null as unsgn, false as fpscl, false as aincr, null as minscl, null as maxscl, null as sdts, null as rdx union all select N'nchar' as tn, -15 as dt, 2147483647 as prec, N'N''' as pfx, N'''' as sfx, N'length' as prms, 1 as nulls, true as cs, 3 as srch, null as unsgn, false as fpscl, false as aincr, null as minscl, null as maxscl, null as sdts, null as rdx union all select N'binary' as tn, -2 as dt, 2147483647 as prec, N'0x' as pfx, null as sfx, N'length' as prms, 1 as nulls, false as cs, 2 as srch, null as unsgn, false as fpscl, false as aincr, null as minscl, null as maxscl, null as sdts, null as rdx union all select N'varchar' as tn, 12 as dt, 2147483647 as prec, N'''' as pfx, N'''' as sfx, N'length' as prms, 1 as nulls, true as cs, 3 as srch, null as unsgn, false as fpscl, false as aincr, null as minscl, null as maxscl, null as sdts, null as rdx union all select N'nvarchar' as tn, -9 as dt, 2147483647 as prec, N'N''' as pfx, N'''' as sfx, N'length' as prms, 1 as nulls, true as cs, 3 as srch, null as unsgn, false as fpscl, false as aincr, null as minscl, null as maxscl, null as sdts, null as rdx union all select N'varbinary' as tn, -3 as dt, 2147483647 as prec, N'0x' as pfx, null as sfx, N'length' as prms, 1 as nulls, false as cs, 2 as srch, null as unsgn, false as fpscl, false as aincr, null as minscl, null as maxscl, null as sdts, null as rdx union all select N'text' as tn, -1 as dt, 2147483647 as prec, N'''' as pfx, N'''' as sfx, null as prms, 1 as nulls, true as cs, 1 as srch, null as unsgn, false as fpscl, false as aincr, null as minscl, null as maxscl, null as sdts, null as rdx union all select N'ntext' as tn, -16 as dt, 2147483647 as prec, N'N''' as pfx, N'''' as sfx, null as prms, 1 as nulls, true as cs, 1 as srch, null as unsgn, false as fpscl, false as aincr, null as minscl, null as maxscl, null as sdts, null as rdx union all select N'image' as tn, -4 as dt, 2147483647 as prec, N'0x' as pfx, null as sfx, null as prms, 1 as nulls, false as cs, 0 as srch, null as unsgn, false as fpscl, false as aincr, null as minscl, null as maxscl, null as sdts, null as rdx union all select N'logical' as tn, 16 as dt, null as prec, null as pfx, null as sfx, null as prms, 1 as nulls, false as cs, 2 as srch, null as unsgn, false as fpscl, false as aincr, null as minscl, null as maxscl, null as sdts, null as rdx union all select N'date' as tn, 91 as dt, 10 as prec, N'''' as pfx, N'''' as sfx, null as prms, 1 as nulls, false as cs, 2 as srch, null as unsgn, false as fpscl, false as aincr, null as minscl, null as maxscl, 1 as sdts, null as rdx union all select N'datetime' as tn, 93 as dt, 19 as prec, N'''' as pfx, N'''' as sfx, null as prms, 1 as nulls, false as cs, 2 as srch, null as unsgn, false as fpscl, false as aincr, null as minscl, null as maxscl, 3 as sdts, null as rdx union all select N'rowversion' as tn, -5 as dt, 19 as prec, null as pfx, null as sfx, null as prms, 0 as nulls, false as cs, 2 as srch, null as unsgn, false as fpscl, false as aincr, null as minscl, null as maxscl, null as sdts, null as rdx) T order by DATA_TYPE";
			// The query runs through the connection's own statement while this thread holds the
			// connection lock. Java monitors are reentrant, so statement code that takes the same
			// lock on this thread does not block.
			// The statement closes with its result set.
			Statement statement = connection.createStatement();
			statement.closeOnCompletion();
			return statement.executeQuery(sql);
		}
	}

	@Override
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
			throws SQLException {
		// Holds the lock across the table lookup and the whole walk of indexes and fields. The set
		// it builds is fully copied before the result set is returned.
		synchronized (getConnectionLock()) {
			checkOpen();
			long table8 = getTableByNameInternal(catalog, schema, table);
			if (table8 == 0L)
				return new IteratingResultSet<Object>(GET_INDEX_INFO_COLS, Collections.emptyIterator(),
						IColumnAccessor.NULL);
			// The TreeSet sorts rows with IndexColumnInfoComparator. It also drops any row that
			// compares equal to one already present: same uniqueness, index names equal ignoring
			// case, and same ordinal.
			TreeSet<IndexColumnInfo> infos = new TreeSet<IndexColumnInfo>(new IndexColumnInfoComparator());
			long context = getContext();
			String tableName = Dbeng8Gate.table8_getName(context, table8);
			// Indexes are visited by position from 0 to idxCount - 1. A count of 0 leaves the set
			// empty, and the result then has no rows.
			int idxCount = Dbeng8Gate.table8_getIndexCount(context, table8);
			for (int i = 0; i < idxCount; i++) {
				long index8 = Dbeng8Gate.table8_getIndex(context, table8, i);
				String indexName = Dbeng8Gate.index8_getName(context, index8);
				int fldCount = Dbeng8Gate.index8_getFieldCount(context, index8);
				boolean indexUnique = Dbeng8Gate.index8_isUnique(context, index8);
				// When the caller asks for unique indexes only, a non-unique index is skipped
				// before its fields are read.
				if (unique && !indexUnique)
					continue;
				for (int j = 0; j < fldCount; j++) {
					long field8 = Dbeng8Gate.index8_getField(context, index8, j);
					// j + 1 turns the gate's zero-based field position into the one-based
					// ORDINAL_POSITION. The second field of an index reports 2.
					infos.add(new IndexColumnInfo(tableName, indexName, indexUnique,
							Dbeng8Gate.field8_getName(context, field8), j + 1));
				}
			}
			return new IteratingResultSet<IndexColumnInfo>(GET_INDEX_INFO_COLS, infos,
					new BasicColumnAccessor<IndexColumnInfo>() {
				@Override
				public String getString(IndexColumnInfo elem, int colIdx) {
					switch (colIdx) {
					case 2:
						return elem.tableName;
					case 5:
						return elem.indexName;
					case 8:
						return elem.columnName;
					case 9:
						// Every index column is reported as ascending. No gate call reads a sort
						// direction.
						return "A";
					}
					return super.getString(elem, colIdx);
				}
				@Override
				public Boolean getBoolean(IndexColumnInfo elem, int colIdx) {
					switch (colIdx) {
					case 3:
						// The column is NON_UNIQUE, so the stored unique flag is inverted: a
						// unique index reports false.
						return !elem.unique;
					}
					return super.getBoolean(elem, colIdx);
				}
				@Override
				public BigDecimal getBigDecimal(IndexColumnInfo elem, int colIdx) {
					switch (colIdx) {
					case 6:
						// Every index is reported as an ordinary index, never as clustered,
						// hashed or statistic.
						return BigDecimal.valueOf(DatabaseMetaData.tableIndexOther);
					case 7:
						return BigDecimal.valueOf(elem.ordinal);
					}
					return super.getBigDecimal(elem, colIdx);
				}
			});
		}
	}

	@Override
	public boolean supportsResultSetType(int type) throws SQLException {
		checkOpen();
		// Only forward-only result sets are supported, and with supportsResultSetConcurrency only
		// together with read-only concurrency.
		return type == ResultSet.TYPE_FORWARD_ONLY;
	}

	@Override
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		checkOpen();
		return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
	}

	@Override
	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean ownDeletesAreVisible(int type) throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean ownInsertsAreVisible(int type) throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean othersDeletesAreVisible(int type) throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean othersInsertsAreVisible(int type) throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean updatesAreDetected(int type) throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean deletesAreDetected(int type) throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean insertsAreDetected(int type) throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsBatchUpdates() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
			throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_UDTS_COLS, Collections.emptyIterator(), IColumnAccessor.NULL);
	}

	@Override
	public Connection getConnection() throws SQLException {
		checkOpen();
		// Returns whatever the wrapped connection returns from its own getConnection, not this
		// wrapper's field itself.
		return connection.getConnection();
	}

	@Override
	public boolean supportsSavepoints() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsNamedParameters() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsMultipleOpenResults() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_SUPER_TYPES_COLS, Collections.emptyIterator(), IColumnAccessor.NULL);
	}

	@Override
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern)
			throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_SUPER_TABLES_COLS, Collections.emptyIterator(), IColumnAccessor.NULL);
	}

	@Override
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
			String attributeNamePattern) throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_ATTRIBUTES_COLS, Collections.emptyIterator(), IColumnAccessor.NULL);
	}

	@Override
	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		checkOpen();
		// Only HOLD_CURSORS_OVER_COMMIT is accepted. This agrees with getResultSetHoldability and
		// with the open-cursors-across-commit flags.
		return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		checkOpen();
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	@Override
	public int getDatabaseMajorVersion() throws SQLException {
		checkOpen();
		// Splits the gate's version string on dots and parses the first part, so a string of the
		// form A.B.C gives A. A non-numeric first part throws NumberFormatException.
		String[] parts = Dbeng8Gate.getV8Version().split("\\.");
		return Integer.parseInt(parts[0]);
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException {
		checkOpen();
		// Takes the second dot-separated part. A version string with no dot leaves one element,
		// and parts[1] then throws ArrayIndexOutOfBoundsException.
		String[] parts = Dbeng8Gate.getV8Version().split("\\.");
		return Integer.parseInt(parts[1]);
	}

	@Override
	public int getJDBCMajorVersion() throws SQLException {
		checkOpen();
		return 4;
	}

	@Override
	public int getJDBCMinorVersion() throws SQLException {
		checkOpen();
		return 1;
	}

	@Override
	public int getSQLStateType() throws SQLException {
		checkOpen();
		// sqlStateSQL, inherited from DatabaseMetaData, says SQLSTATE values follow the SQL
		// standard rather than X/Open.
		return sqlStateSQL;
	}

	@Override
	public boolean locatorsUpdateCopy() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean supportsStatementPooling() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		checkOpen();
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	@Override
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_SCHEMAS_COLS, Collections.emptyIterator(), IColumnAccessor.NULL);
	}

	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public ResultSet getClientInfoProperties() throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_CLIENT_INFO_PROPERTIES_COLS, Collections.emptyIterator(),
				IColumnAccessor.NULL);
	}

	@Override
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
			throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_FUNCTIONS_COLS, Collections.emptyIterator(), IColumnAccessor.NULL);
	}

	@Override
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
			String columnNamePattern) throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_FUNCTION_COLUMNS_COLS, Collections.emptyIterator(),
				IColumnAccessor.NULL);
	}

	@Override
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException {
		checkOpen();
		return new IteratingResultSet<Object>(GET_PSEUDO_COLUMNS_COLS, Collections.emptyIterator(),
				IColumnAccessor.NULL);
	}

	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		checkOpen();
		return false;
	}

	/**
	 * Every synchronized block in this class locks the connection's object, so metadata calls
	 * serialize with any other code that takes that same lock.
	 */
	private Object getConnectionLock() {
		return connection.getConnectionLock();
	}

	/**
	 * Depends only on connection.isClosed. A connection that closes after this check is not
	 * detected until the next call.
	 */
	private void checkOpen() throws SQLException {
		if (connection.isClosed())
			throw new SQLException("Database connection closed.");
	}

	private static Column newStringColumn(String name) {
		// String result columns use NVARCHAR with 1024 where the numeric factories pass 10 or 5.
		// Every factory passes true, 0 and CASE_INSENSITIVE for the remaining arguments.
		return new Column(name, DbType.NVARCHAR, true, 1024, 0, DbCollationMode.CASE_INSENSITIVE);
	}
	
	private static Column newBooleanColumn(String name) {
		return new Column(name, DbType.LOGICAL, true, 0, 0, DbCollationMode.CASE_INSENSITIVE);
	}
	
	private static Column newIntColumn(String name) {
		return new Column(name, DbType.NUMERIC, true, 10, 0, DbCollationMode.CASE_INSENSITIVE);
	}

	private static Column newShortColumn(String name) {
		return new Column(name, DbType.NUMERIC, true, 5, 0, DbCollationMode.CASE_INSENSITIVE);
	}

	private long getContext() {
		return connection.getContext();
	}

	private long getDatabase8() {
		return connection.getDatabase8();
	}

	private long[] getTablesInternal(String catalog, String schemaPattern, String tableNamePattern, String[] types)
			throws SQLException {
		// Catalogs and schemas are not supported, and getCatalogs and getSchemas return no rows. A
		// non-empty catalog or schema therefore matches nothing, while null and "" both mean no
		// restriction.
		if ((catalog != null && !"".equals(catalog)) || (schemaPattern != null && !"".equals(schemaPattern)))
			return new long[0];
		// Turns types into two flags. null selects both kinds. Only the exact strings TABLE and
		// LOCAL TEMPORARY count, so an empty array, or one holding only other names, passes false
		// for both.
		boolean persistent = false;
		boolean temporary = false;
		if (types == null) {
			persistent = true;
			temporary = true;
		} else {
			for (String type : types) {
				if ("TABLE".equals(type))
					persistent = true;
				else if ("LOCAL TEMPORARY".equals(type))
					temporary = true;
			}
		}
		// The name pattern goes to the gate unchanged, including null. The result is an array of
		// table handles, which may be empty.
		return Dbeng8Gate.database8_getTables(getContext(), getDatabase8(), tableNamePattern, persistent, temporary);
	}

	private long getTableByNameInternal(String catalog, String schema, String table) {
		// Applies the same rule as getTablesInternal: a non-empty catalog or schema means no
		// table, signalled by 0L, which both callers test.
		if ((catalog != null && !"".equals(catalog)) || (schema != null && !"".equals(schema)))
			return 0L;
		return Dbeng8Gate.database8_getTableByName(getContext(), getDatabase8(), table);
	}

	/**
	 * Copies one field's properties into a ColumnInfo while the caller holds the connection lock.
	 * The snapshot later serves getColumns rows without further gate calls.
	 */
	private ColumnInfo createColumnInfo(String tableName, long field8) {
		long context = getContext();
		ColumnInfo info = new ColumnInfo();
		info.tableName = tableName;
		info.columnName = Dbeng8Gate.field8_getName(context, field8);
		info.type = DbType.fromValue(Dbeng8Gate.field8_getType(context, field8));
		info.nullable = Dbeng8Gate.field8_isNullable(context, field8);
		// The gate position is zero-based, while ORDINAL_POSITION starts at 1, so a field at
		// position 0 reports 1.
		info.ordinal = Dbeng8Gate.field8_getPosition(context, field8) + 1;
		// Only the type-specific values each type needs are read. NUMERIC reads length and scale,
		// the character types read collation and then fall through to length, the binary types
		// read length, and TEXT and NTEXT read collation only. Any other type keeps the int
		// defaults of 0.
		switch (info.type) {
		case NUMERIC:
			info.length = Dbeng8Gate.field8_getLength(context, field8);
			info.scale = Dbeng8Gate.field8_getScale(context, field8);
			break;
		case CHAR:
		case NCHAR:
		case VARCHAR:
		case NVARCHAR:
			info.collationMode = Dbeng8Gate.field8_getCollationMode(context, field8);
			/* FALL THROUGH */
		case BINARY:
		case VARBINARY:
			info.length = Dbeng8Gate.field8_getLength(context, field8);
			break;
		case TEXT:
		case NTEXT:
			info.collationMode = Dbeng8Gate.field8_getCollationMode(context, field8);
			break;
		default:
			break;
		}
		return info;
	}

	/**
	 * A plain holder filled by createColumnInfo. Its helper methods convert the stored values into
	 * the BigDecimal or string forms the getColumns accessor returns for the JDBC columns.
	 */
	private static class ColumnInfo {
		String tableName;
		String columnName;
		DbType type;
		boolean nullable;
		int length;
		int scale;
		int ordinal;
		int collationMode;

		String isNullable() {
			return nullable ? "YES" : "NO";
		}

		BigDecimal nullable() {
			// Maps the boolean to the JDBC codes columnNullable or columnNoNulls. The code is
			// never columnNullableUnknown.
			return BigDecimal.valueOf(nullable ? DatabaseMetaData.columnNullable : DatabaseMetaData.columnNoNulls);
		}

		BigDecimal columnSize() {
			// Sized types report their stored length. For example, VARCHAR of length 100 gives
			// 100. Unbounded and fixed types report constants: DATE 10, DATE_TIME and ROW_VERSION
			// 19, LOGICAL 0.
			switch (type) {
			case NUMERIC:
			case CHAR:
			case NCHAR:
			case VARCHAR:
			case NVARCHAR:
			case BINARY:
			case VARBINARY:
				return BigDecimal.valueOf(length);
			case TEXT:
			case IMAGE:
				return BigDecimal.valueOf(Integer.MAX_VALUE);
			case NTEXT:
				// NTEXT reports half of Integer.MAX_VALUE, which is 1073741823, while
				// charOctetLength still reports Integer.MAX_VALUE for it.
				return BigDecimal.valueOf(Integer.MAX_VALUE / 2);
			case DATE:
				return BigDecimal.valueOf(10L);
			case DATE_TIME:
				return BigDecimal.valueOf(19L);
			case LOGICAL:
				return BigDecimal.valueOf(0L);
			case ROW_VERSION:
				return BigDecimal.valueOf(19L);
			default:
				// A field whose type has no case here makes getColumns fail with an AssertionError
				// when this column is read. A new DbType therefore needs a case in this switch.
				throw new AssertionError();
			}
		}

		BigDecimal decimalDigits() {
			// Scale is only meaningful for NUMERIC. Other types return null, which the result set
			// exposes as SQL NULL for DECIMAL_DIGITS.
			if (type == DbType.NUMERIC)
				return BigDecimal.valueOf(scale);
			return null;
		}

		BigDecimal numPrecRadix() {
			if (type == DbType.NUMERIC)
				return BigDecimal.valueOf(10);
			return null;
		}

		BigDecimal charOctetLength() {
			// Octet length counts two bytes per character for NCHAR and NVARCHAR, so NVARCHAR of
			// length 50 reports 100. Single-byte character and binary types report their length as
			// is.
			switch (type) {
			case CHAR:
			case VARCHAR:
			case BINARY:
			case VARBINARY:
				return BigDecimal.valueOf(length);
			case NCHAR:
			case NVARCHAR:
				return BigDecimal.valueOf(length * 2);
			case TEXT:
			case NTEXT:
			case IMAGE:
				return BigDecimal.valueOf(Integer.MAX_VALUE);
			default:
				return null;
			}
		}

		BigDecimal sqlDatetimeSub() {
			// These subcodes match the sdts values that getTypeInfo lists for date and datetime.
			// Any other type returns null.
			switch (type) {
			case DATE:
				return BigDecimal.valueOf(1L);
			case DATE_TIME:
				return BigDecimal.valueOf(3L);
			default:
				return null;
			}
		}

		BigDecimal ordinalPosition() {
			return BigDecimal.valueOf(ordinal);
		}
	}

	/**
	 * One row of getIndexInfo: a single field's place in a single index. The unique flag is stored
	 * per row so that the comparator can put unique indexes first.
	 */
	private static class IndexColumnInfo {
		String tableName;
		String indexName;
		boolean unique;
		String columnName;
		// Starting from 1.
		int ordinal;

		public IndexColumnInfo(String tableName, String indexName, boolean unique, String columnName, int ordinal) {
			this.tableName = tableName;
			this.indexName = indexName;
			this.unique = unique;
			this.columnName = columnName;
			this.ordinal = ordinal;
		}
	}

	/**
	 * Orders index rows by uniqueness first, then index name ignoring case, then ordinal. This
	 * gives the NON_UNIQUE, INDEX_NAME, ORDINAL_POSITION order that JDBC expects, since TYPE is
	 * the same for every row.
	 */
	private static class IndexColumnInfoComparator implements Comparator<IndexColumnInfo> {
		@Override
		public int compare(IndexColumnInfo o1, IndexColumnInfo o2) {
			// Returns 0 at once when both references point to the same row object.
			if (o1 == o2)
				return 0;
			// Unique rows sort before non-unique ones. Because NON_UNIQUE is the inverted flag,
			// false values come first.
			if (o1.unique != o2.unique)
				return o1.unique ? -1 : 1;
			// Because names compare ignoring case, indexes named IX and ix interleave by ordinal,
			// and rows with equal ordinals are dropped by the TreeSet.
			int c = o1.indexName.compareToIgnoreCase(o2.indexName);
			if (c != 0)
				return c;
			// Subtracting is safe from overflow here, because ordinals come from j + 1 and are
			// always small positive values.
			return o1.ordinal - o2.ordinal;
		}
	}
}
