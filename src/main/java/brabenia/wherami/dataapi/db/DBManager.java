/*
 * Wraps one app SQLite database and maps annotated Model classes to tables, rows and queries.
 * Table and column names come from the Table and Column annotations, read through ModelUtils, so
 * callers pass Java field names and this class turns them into column names. The SQLiteDatabase
 * handle lives in the db field, which is set by open() and cleared by close(); all methods except
 * isTableExist use that field, so open() must be called before them. onCreate and onUpgrade do
 * nothing; the schema is built by preProcess, which creates or widens tables, derives the pureName
 * column and fills the FacTypeLookup table in one transaction.
 */
package brabenia.wherami.dataapi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.Pair;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import brabenia.wherami.dataapi.db.table.local.FacTypeLookup;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.Model;
import brabenia.wherami.dataapi.db.util.ModelUtils;
import brabenia.wherami.dataapi.db.util.Table;

import org.json.JSONArray;
import org.json.JSONException;

public class DBManager extends SQLiteOpenHelper
{
    public static final int mMaxVariableNumInWhere = 500;

	private static final int DB_VERSION = 3;
    public interface Transaction {
        void execute() throws Exception;
    }

    /**
     * Marks the transaction successful only when execute returns normally; if it throws,
     * endTransaction in the finally block rolls back everything done inside and the exception
     * reaches the caller. Needs db to be open.
     */
    public void executeInTransaction(Transaction transaction) throws Exception {
        db.beginTransaction();
        try {
            transaction.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

	//////////////////////////////////////////////////////

	private SQLiteDatabase db;
	private Context context;
	
	public DBManager(Context context, String dbName)
	{
		// The version is handed to SQLiteOpenHelper, but onCreate and onUpgrade are empty, so a
		// version change alters no schema by itself.
		super(context, dbName, null, DB_VERSION);
		this.context = context;
		Log.e("brabenia_db", "use " + dbName);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	///////////////////////////////////////////////////////
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}


	/**
	 * Tries to create each model's table from its annotated fields; on failure it assumes the
	 * table exists and adds any columns it lacks instead. Fields at index pair.first and after are
	 * taken as key columns. Example: three fields a, b, c with pair.first == 2 and createBySelf
	 * true give "create table T(a X,b Y,c Z not null,primary key(c))", where X, Y and Z are the
	 * DataType names.
	 */
	public void validateTables() {
		for (Class<? extends Model> model : Model._siteDBModels) {
			Table table = model.getAnnotation(Table.class);
			Pair<Integer, Field[]> pair = null;
			try {
				try {
					pair = ModelUtils.getColumnFields(model);
				} catch (Exception e){
					Log.e("brabenia_db", Log.getStackTraceString(e));
					// A model whose fields can't be read is logged and skipped, so later models
					// are still processed.
					continue;
				}
				StringBuilder sql = new StringBuilder();
				sql.append("create table " + table.name() + "(");
				StringBuilder key = null;
				if (table.createBySelf()) {
					key = new StringBuilder();
					key.append(",primary key(");
				}
				for (int i = 0; i < pair.second.length; ++i) {
					Field field = pair.second[i];
					if (i > 0) {
						sql.append(',');
					}
					Column column = field.getAnnotation(Column.class);
					sql.append(String.format("%s %s", column.name(), column.type().name()));
					// Key columns get "not null" and enter the primary key only for tables marked
					// createBySelf; for other tables they are plain columns.
					if (i >= pair.first && table.createBySelf()) {
						sql.append(" not null");
						if (i > pair.first) {
							key.append(',');
						}
						key.append(column.name());
					}
				}
				if (table.createBySelf()){
					sql.append(key.append(')').toString());
				}
				String _sql = sql.append(')').toString();
				Log.e("brabenia_db", _sql);
				db.execSQL(_sql);
			}
			catch (SQLException e) {
				// table already exists: add any missing columns instead
				addColumIfNotExist(db, table, model);
			}
		}
	}

	/**
	 * Copies name into pureName with every occurrence of the double-quoted text removed. The Java
	 * escapes make that text two backslashes followed by a newline, and SQLite applies no
	 * backslash escapes inside it. Needs the pureName column, which validateTables adds if
	 * missing.
	 */
	public void mapFacNameToPureName() {
		String tableName = Facility.class.getAnnotation(Table.class).name();
		String name = null;
		try {
			name = Facility.class.getDeclaredField("name").getAnnotation(Column.class).name();
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException("Field not exist in Facility: name");
		}
        String pureName = null;
        try {
            pureName = Facility.class.getDeclaredField("pureName").getAnnotation(Column.class).name();
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("Field not exist in Facility: pureName");
        }

        String query = String.format("update %s set %s = replace(%s, \"\\\\\n\", \"\")", tableName,
                pureName, name);
        db.execSQL(query);
	}
	
	/**
	 * Reads each facility's id and its typeIds text as a JSON array of ints and writes one
	 * FacTypeLookup row per pair. Example: facility 7 with "[1,4]" yields rows (7,1) and (7,4).
	 */
	public void createFacTypeLookupTable() throws Exception {
		String facIdCol = ModelUtils.getColumnName(Facility.class, "id");
		String typeIdsCol = ModelUtils.getColumnName(Facility.class, "typeIds");
		Cursor cursor = db.query(Facility.class.getAnnotation(Table.class).name(), new String[]{facIdCol, typeIdsCol}, null, null, null, null, null);
		List<FacTypeLookup> facTypeLookups = new ArrayList<FacTypeLookup>();
		try {
		while (cursor.moveToNext()) {
			int facId = cursor.getInt(0);
			String typeIds = cursor.getString(1);
			try {
				// Rows for one facility are collected separately and added only after the whole
				// array parses, so malformed JSON drops that facility entirely instead of leaving
				// part of its rows.
				List<FacTypeLookup> subFacLookups = new ArrayList<FacTypeLookup>();
				JSONArray array = new JSONArray(typeIds);
				for (int i = 0; i < array.length(); ++i){
					FacTypeLookup lookup = new FacTypeLookup();
					lookup.setFacId(facId);
					lookup.setTypeId(array.getInt(i));
					subFacLookups.add(lookup);
				}
				facTypeLookups.addAll(subFacLookups);
			} catch (JSONException e){
				Log.e("brabenia_db", Log.getStackTraceString(e));
			}
		}
		} finally {
			cursor.close();
		}
		// continueOnError is false, so the first failed insert throws and, inside preProcess,
		// rolls back the whole transaction.
		bulkInsert(facTypeLookups, FacTypeLookup.class, false);
	}

    public void preProcess() throws Exception {
        executeInTransaction(new Transaction() {
            @Override
            public void execute() throws Exception {
                // Order matters: tables and columns must exist before the pureName update and the
                // lookup inserts run.
                validateTables();
                mapFacNameToPureName();
                createFacTypeLookupTable();
            }
        });
    }

	////////////////////////////////////////////////////////////////
	// 打開DB ( 打開 關閉 ) 		
	public DBManager open()
	{
		// Opens the database only once; repeated calls reuse the same handle until close().
		if (db == null) db = getReadableDatabase();
		return this;
	}
	
	@Override
	public void close()
	{
		if (db != null) 
		{
			db.close();
			// Clearing the field lets a later open() obtain a fresh handle.
			db = null;
		}
	}

	////////////////////////////////////////////////////////////////
	// 基本方法 (增刪改)
	
	// 新增一筆資料
	public long insert(Model model) 
	{
		ContentValues values = model.toContentValues();
		// Returns the new row id, or -1 on failure as SQLiteDatabase.insert reports.
		return db.insert(model.tableName(), null, values);
	}

	// 改一筆資料
	public int update(Model model)
	{
		ContentValues values = model.toContentValues();
		// The key fields (index pair.first onward) form the where clause. Example: key fields a
		// and b give "a=? and b=?", with each value bound through toString, so a null key value
		// throws NullPointerException. All columns, keys included, are written from
		// toContentValues.
		Pair<Integer, Field[]> pair = ModelUtils.getColumnFields(model.getClass());
		StringBuilder condition = new StringBuilder();
		String[] args = new String[pair.second.length - pair.first];
		for (int i = pair.first; i < pair.second.length; ++i){
			if (i > pair.first){
				condition.append(" and ");
			}
			Field field = pair.second[i];
			Column column = field.getAnnotation(Column.class);
			condition.append(column.name());
			condition.append("=?");
			try {
				args[i - pair.first] = pair.second[i].get(model).toString();
			} catch (IllegalAccessException e) {
				Log.e("brabenia_db", "Column field not accessible: " + pair.second[i]);
				throw new IllegalStateException(e);
			}
		}
		return db.update(model.tableName(), values, condition.toString(), args);
	}
	
	// 刪除一筆資料(以model為條件)
	public int delete(Model model)
	{
		// Matches the row by the same key-field equality as update.
		Pair<Integer, Field[]> pair = ModelUtils.getColumnFields(model.getClass());
		StringBuilder condition = new StringBuilder();
		String[] args = new String[pair.second.length - pair.first];
		for (int i = pair.first; i < pair.second.length; ++i){
			if (i > pair.first){
				condition.append(" and ");
			}
			Field field = pair.second[i];
			Column column = field.getAnnotation(Column.class);
			condition.append(column.name());
			condition.append("=?");
			try {
				args[i - pair.first] = pair.second[i].get(model).toString();
			} catch (IllegalAccessException e) {
				Log.e("brabenia_db", "Column field not accessible: " + pair.second[i]);
				throw new IllegalStateException(e);
			}
		}
		return db.delete(model.tableName(), condition.toString(), args);
	}
	
	// 刪除資料 (以指定欄位為條件)
	public int deleteByField(Class<? extends Model> model, String fieldName, String[] vals)
	{
		// Deletes rows whose column is in vals. Example: three values give "col in (?,?,?)".
		String columName = ModelUtils.getColumnName(model, fieldName);
		StringBuilder condition = new StringBuilder();
		condition.append(columName);
		condition.append(" in (");
		for (int i = 0; i < vals.length; ++i){
			if (i > 0) condition.append(",");
			condition.append("?");
		}
		condition.append(")");
		return db.delete(model.getAnnotation(Table.class).name(), condition.toString(), vals);
	}

	/**
	 * Deletes rows matching any of the given value tuples; each tuple is an AND of equalities over
	 * fieldNames. Example: names a, b and vals [[1,2],[3]] with checkLength false give "(a=? and
	 * b=?)" with args [1,2]; the short row is skipped. With checkLength true, a row of the wrong
	 * length throws before any delete. Longer rows use only their first names.length values.
	 */
	public int deleteByFields(Class<? extends Model> model, String[] fieldNames, String[][] vals, boolean checkLength) throws Exception
	{
        String[] names = new String[fieldNames.length];
        for (int i = 0; i < fieldNames.length; ++i) {
            names[i] = ModelUtils.getColumnName(model, fieldNames[i]);
        }
		List<String> whereArgs = new ArrayList<String>();
		StringBuilder condition = new StringBuilder();
		for (int i = 0; i < vals.length; ++i) {
            if (checkLength){
                if (vals[i].length != names.length) {
                    throw new Exception("Length of Row " + i + " is not " + names.length);
                }
            }
			if (vals[i].length < names.length) {
				continue;
			}
			if (condition.length() > 0) {
				condition.append(" or ");
			}
            condition.append("(");
            for (int j = 0; j < names.length; ++j){
                whereArgs.add(vals[i][j]);
                if (j > 0) {
                    condition.append(" and ");
                }
                condition.append(names[j]);
                condition.append("=?");
            }
            condition.append(")");
		}
		// An empty where clause would delete every row, so when rows were given but all were
		// skipped this returns 0 without touching the table.
		if (condition.length() == 0 && vals.length > 0) {
			return 0;
		}
		return db.delete(model.getAnnotation(Table.class).name(), condition.toString(), whereArgs.toArray(new String[whereArgs.size()]));
	}
	
	public int deleteAll(Class<? extends Model> model)
	{
		return db.delete(model.getAnnotation(Table.class).name(), null, null);
	}

	////////////////////////////////////////////////////////////////
	// 查詢
	public <T extends Model> List<T> findByIds(Class<T> type, String[] vals){
		Pair<Integer, Field[]> pair = ModelUtils.getColumnFields(type);
		// Treats the last column field as the id field and looks it up by its Java field name.
		return findByOneField(type, pair.second[pair.second.length - 1].getName(), vals);
	}
	
	public <T extends Model> List<T> findByOneField(Class<T> type, String fieldName, String[] vals){
		// An empty vals array is rejected, so no "in ()" clause is ever built here.
		if (vals.length == 0){
			throw new IllegalStateException("Model that is been finding without values: " + type);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		boolean first = true;
		String condition;
		for (int i = 0; i < vals.length; ++i) {
			if (first) {
				first = false;
			}
			else {
				sb.append(",");
			}
			sb.append("?");
		}
		sb.append(")");
		condition = ModelUtils.getColumnName(type, fieldName) + " in " + sb.toString();
		return queryModel(false, type, null, condition, vals);
	}
	
	// 查詢整個Table的資料 (可依指定欄位排序)
	public <T extends Model> List<T> findAllByTable(Class<T> model)
	{
		return findAllByTable(model, null);
	}
	
	public <T extends Model> List<T> findAllByTable(Class<T> model, String orderFieldName)
	{
		try{
            String orderBy = null;
            if(orderFieldName != null) {
                orderBy = ModelUtils.getColumnName(model, orderFieldName);
            }
			// orderFieldName is a Java field name and is mapped to its column name; an
			// SQLiteException, for example a missing table, yields an empty list.
			Cursor cursor = db.query(model.getAnnotation(Table.class).name(), null, null, null, null, null, orderBy);
			List<T> list = ModelUtils.cursorToArray(cursor, model);
			cursor.close();
			return list;			
		} catch(SQLiteException e){
			e.printStackTrace();
			return new ArrayList<T>();
		}
	}

	/**
	 * Returns an open cursor that the caller must close. displays and order are field names mapped
	 * to column names; a null displays selects all columns. The "in" filter applies only when
	 * fieldName and a non-empty vals are both given; otherwise the whole table is returned.
	 */
	public Cursor getCursorByOneField(Class<? extends Model> model, String[] displays,
		String fieldName, String[] vals, String order){
		String[] disps = null;
		if (displays != null){
			disps = new String[displays.length];
			int i = 0;
			for (String disp : displays){
				disps[i++] = ModelUtils.getColumnName(model, disp);
			}
		}
		String orderBy = null;
		if (order != null) {
			orderBy = ModelUtils.getColumnName(model, order);
		}

		if (fieldName != null && vals != null && vals.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < vals.length; ++i) {
				if (i > 0) sb.append(",");
				sb.append("?");
			}
			return db.query(ModelUtils.getTableName(model), disps,
					String.format("%s in (%s)", ModelUtils.getColumnName(model, fieldName), sb.toString()),
					vals, null, null, orderBy);
		}
		return db.query(model.getAnnotation(Table.class).name(), disps, null, null, null, null, orderBy);
	}
	
	public List<Model> findAllByTableWithSkip(Class<? extends Model> model, String orderBy, int skip, int take)
	{
		// orderBy here is passed as raw SQL, not mapped from a field name; ModelUtils applies skip
		// and take while reading the cursor.
		Cursor cursor = db.query(model.getAnnotation(Table.class).name(), null, null, null, null, null, orderBy);
		List<Model> list = ModelUtils.cursorToArrayWithSkip(cursor, model, skip, take);
		cursor.close();
		return list;
	}
	
	// 查詢資料 (以指定欄位的值為條件)
	public Set<Model> findByOneField(Object value, Class<? extends Model> model,  String fieldName)
	{
		// Results go into a HashSet, so whether equal records collapse depends on Model's equals
		// and hashCode. The value is bound as its toString text.
		Set<Model> ret = new HashSet<Model>();
		
		String[] columns = null;
		
		String selection = ModelUtils.getColumnName(model, fieldName) + " = ?";
		String[] selectionArgs = {value.toString()};
		String groupBy = null;
		String having = null;
		String orderBy = null;
		
		Cursor cursor = db.query(model.getAnnotation(Table.class).name(), columns, selection, selectionArgs, groupBy, having, orderBy);
		
		Model record = null;
		if (cursor.moveToFirst())
		for (;!cursor.isAfterLast(); cursor.moveToNext())
		{
			try {
				// A record that can't be created is logged and skipped rather than aborting the
				// query.
				record = model.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				record = null;
			}
			
			if (record != null)
			{
				record.setFieldsByCursor(cursor);
				ret.add(record);
			}
		}
		cursor.close();
		
		return ret;
	}
	
	//////////////////////////////////////////////////
	
	// 使用SQLiteQueryBuilder 查詢
	public Cursor query(SQLiteQueryBuilder qb, String selection, String[] selectionArgs)
	{
		return query(qb, null, selection, selectionArgs);
	}

	// 使用SQLiteQueryBuilder 查詢
	public Cursor query(SQLiteQueryBuilder qb, Map<String,String> projectionMap, String selection, String[] selectionArgs)
	{
		String[] projection = null;
		if (projectionMap != null && projectionMap.size() > 0)
		{
			Set<String> set = projectionMap.keySet();
			projection = set.toArray(new String[set.size()]);
			qb.setProjectionMap(projectionMap);
		}

		return qb.query(db, projection, selection, selectionArgs, null, null, null);
	}
	
	// 使用條件查詢並轉成model
	public <T extends Model> List<T> queryModel(boolean distinct, Class<T> model, String[] columns, String condition, String[] args)
	{
		
		List<T> list = new ArrayList<T>();
		
		
		// condition and args go straight to SQLite, so condition must use column names, not field
		// names.
		Cursor cursor = db.query(distinct, model.getAnnotation(Table.class).name(), columns, condition, args, null, null, null, null);
		
		T record = null;
		if (cursor.moveToFirst())
		for (;!cursor.isAfterLast(); cursor.moveToNext())
		{
			try {
				record = model.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				record = null;
			}
			
			if (record != null)
			{
				record.setFieldsByCursor(cursor);
				list.add(record);
			}
		}
		cursor.close();
		
		return list;
	}
	
	/**
	 * Uses getReadableDatabase directly rather than db, so it works before open(). Any exception,
	 * including a missing table name, gives false.
	 */
	public boolean isTableExist(Class<? extends Model> model) {
		String tName = ModelUtils.getTableName(model);
		if (tName == null) {
			return false;
		}
		try {
			Cursor c = getReadableDatabase()
					.rawQuery(
							"select count(*) as c from Sqlite_master  where type ='table' and name =? ",
							new String[]{tName.trim()});
			try {
			if (c.moveToNext()) {
				int count = c.getInt(0);
				if (count > 0) {
					return true;
				}
			}
			} finally {
				c.close();
			}

		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * 
	 * 使用statement批次insert (等同於 REPLACE)
	 * 
	 * @param records
	 * @param model
	 * @param continueOnError
	 * 				false => throw on error，true => continue on error
	 */
	public long bulkInsertOrReplace(List<? extends Model> records, Class<? extends Model> model,
			boolean continueOnError) throws Exception {
		long count = 0;
		if (records != null && records.size() > 0) {
			Pair<String, Field[]> pair = ModelUtils.getInsertOrReplaceSQL(model);
			SQLiteStatement stat = db.compileStatement(pair.first);
			try {
			for (Model record : records) {
				try {
					ModelUtils.executePreparedStatment(stat, pair.second, record);
					++count;
				} catch (Exception e) {
					if (!continueOnError) {
						throw e;
					}
				}
			}
			} finally {
				stat.close();
			}
		}
		
		return count;
	}
	
	/**
	 * 
	 * 使用statement批次insert (等同於 INSERT)
	 * 
	 * @param records
	 * @param model
	 * @param continueOnError
	 * 				false => throw on error，true => continue on error
	 */
	public long bulkInsert(List<? extends Model> records, Class<? extends Model> model,
			boolean continueOnError) throws Exception {
		long count = 0;
		if (records != null && records.size() > 0) {
			Pair<String, Field[]> pair = ModelUtils.getInsertSQL(model);

			Log.e("brabenia_dataupdater_update_detail", "wew" + pair.first);
			
			// stat is closed in finally even when an error is rethrown.
			SQLiteStatement stat = db.compileStatement(pair.first);

			try {
			for (Model record : records) {
				try {
					ModelUtils.executePreparedStatment(stat, pair.second, record);
					++count;
				} catch (Exception e) {
					if (!continueOnError) {
						throw e;
					}
				}
			}
			} finally {
				stat.close();
			}
		}
		
		return count;
	}

    /**
     * Same loop as bulkInsert, but with the UPDATE statement built by ModelUtils; pair.second
     * gives the field order in which values are bound.
     */
    public long bulkUpdate(List<? extends Model> records, Class<? extends Model> model,
                           boolean continueOnError) throws Exception {
        long count = 0;
        if (records != null && records.size() > 0) {
            Pair<String, Field[]> pair = ModelUtils.getUpdateSQL(model);

            Log.e("brabenia_dataupdater_update_detail", "wew2" + pair.first);

            SQLiteStatement stat = db.compileStatement(pair.first);

            try {
            for (Model record : records) {
                try {
                    ModelUtils.executePreparedStatment(stat, pair.second, record);
                    ++count;
                } catch (Exception e) {
                    if (!continueOnError) {
                        throw e;
                    }
                }
            }
            } finally {
                stat.close();
            }
        }

        return count;
    }

	/////////////////////// Others for Wherami /////////////////////////
    public <T extends Model> List<T> findByFieldNameFuzzy(Class<T> model, String colName,
                                                          Object keyword) {
        // colName is a field name and is replaced by its column name. Example: keyword "ab" binds
        // "%ab%"; a % or _ inside the keyword still acts as a LIKE wildcard.
        colName = ModelUtils.getColumnName(model, colName);
        String selection = colName + " like ? ";
        String[] selectionArgs = { "%" + keyword.toString() + "%" };
        Cursor cursor = db.query(model.getAnnotation(Table.class).name(), null, selection,
                selectionArgs, null, null, null);
        List<T> list = ModelUtils.cursorToArray(cursor, model);
        cursor.close();
        return list;
    }

	/**
	 * Compares names case-insensitively under Locale.US, matching SQLite's case-insensitive column
	 * names. getDeclaredFields sees only fields declared on the model class itself, not inherited
	 * ones. Columns are only added, never removed or retyped.
	 */
	public void addColumIfNotExist(SQLiteDatabase db, Table table, Class<? extends Model> model) {
		String[] columnNames = getColumnNames(db, model);
		String[] columnName_lower = new String[columnNames.length];
		for (int i = 0; i < columnName_lower.length; i++) {
			columnName_lower[i] = columnNames[i].toLowerCase(Locale.US);
		}
		Field[] fields = model.getDeclaredFields();
		// 掃描Annotation
		for (Field column : fields) {
			Column dbColumn = column.getAnnotation(Column.class); // 是否為DB的Column
			if (dbColumn != null) {
				boolean isExist = false;
				for (String columnName : columnName_lower) {
					if (columnName.equals(dbColumn.name().toLowerCase(Locale.US))) {
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					Log.e("brabenia_db", "add column: " + dbColumn.name() + " in table: "
							+ table.name());
					addColumn(db, dbColumn.name(), dbColumn.type(), table.name());
				}
			}
		}
	}

	private void addColumn(SQLiteDatabase db, String columnName, Column.DataType dataType, String tableName) {
		// Added columns carry only the type name, without the "not null" or key settings that
		// create table applies.
		String alterTable = String.format("ALTER TABLE %s ADD %s %s",
				tableName, columnName, dataType.name());
		Log.e("brabenia_db", alterTable);
		db.execSQL(alterTable);
	}
	
	public String[] getColumnNames(SQLiteDatabase db, Class<? extends Model> model) {
		// Queries the whole table only to read the cursor's column names; the finally block closes
		// the cursor even if reading them fails.
		Cursor cursor = db.query(model.getAnnotation(Table.class).name(), null, null, null, null, null, null);
		try {
			return cursor.getColumnNames();
		} finally {
			cursor.close();
		}
	}
	

}
