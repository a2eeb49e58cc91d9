package brabenia.wherami.dataapi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import brabenia.wherami.dataapi.db.table.local.FacTypeLookup;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.db.util.Model;
import brabenia.wherami.dataapi.db.util.ModelUtils;
import brabenia.wherami.dataapi.db.util.ServerModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.DataPath;

/**
 * Keeps one cached instance per database key. Every operation opens the DBManager before using it.
 */
public class DBFacade {
	private static final String TAG = "DBFacade";
	private DBManager dbManager;
	private String currentDB;
	private static String sPrivatePath = "";
	private static DBFacade commonDBFacade;
	private static Context sContext;
	private static HashMap<String, DBConfig> sDbConfigs;
	private static HashMap<String, DBFacade> instances = new HashMap<>();

	public static void initDBs(Context context, List<SiteConfig> siteConfigs) {
		HashMap<String, DBConfig> dbConfigs = new HashMap<String, DBConfig>();
		// Each site gets a config under site.key. If two sites share a key, the later one replaces
		// the earlier.
		for (SiteConfig site : siteConfigs) {
			String dbPath = DataPath.getDBPath(site);
			DBConfig config = new DBConfig(dbPath, site.key);
			dbConfigs.put(site.key, config);
		}
		init(context, dbConfigs);
	}

	/**
	 * Registers the database configurations, keyed by database name.
	 * @param context
	 * @param dbConfigs
	 */
	public static void init(Context context, HashMap<String, DBConfig> dbConfigs) {
		// The application context is stored so that the static field never holds an Activity.
		sContext = context.getApplicationContext();
		sDbConfigs = dbConfigs;
	}

	/**
	 * Throws when init was not called or when the key has no config; get() turns either case into
	 * null.
	 */
	private DBFacade(String dbKeyName, Context context) throws Exception {
		if(null == sDbConfigs) {
			throw new Exception("Please call init function first");
		}
		DBConfig dbConfig = sDbConfigs.get(dbKeyName);
		if (dbConfig == null) {
			throw new Exception("there is no db "+dbKeyName);
		}
		String dbPath = dbConfig.dbPath;
		this.dbManager = new DBManager(context, dbPath);
		this.currentDB = dbKeyName;
	}

	/**
	 * Synchronized so two threads cannot create two instances for one key. A failed creation is
	 * not cached and returns null, so a later call tries again.
	 */
	public synchronized static DBFacade get(String dbKeyName) {
		if(instances.containsKey(dbKeyName)) {
			return instances.get(dbKeyName);
		}
		DBFacade instance = null;
		try {
			instance = new DBFacade(dbKeyName, sContext);
			instances.put(dbKeyName, instance);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}

	public static DBFacade getCommon() {
		return commonDBFacade;
	}

	public String getCurrentDB() {
		return currentDB;
	}
	
	public void insertOrUpdate(Model model) {
		// An update that touches 0 rows means no matching row exists, so the model is inserted
		// instead.
		long ret = update(model);
		if (ret == 0) {
			insert(model);
		}
	}
	
	public void preProcessDB() throws Exception {
		dbManager.open().preProcess();
	}
	
	/**
	 * Insert a Model object into table
	 * 
	 * @param model
	 *            the Model object to be inserted
	 * @return row ID of the newly inserted row
	 */
	public long insert(final Model model) {
		return dbManager.open().insert(model);
	}

	/**
	 * Execute the query and return the cursor for all records.<br />
	 * Note: The cursor may demand a long time to finish, so it should not call
	 * on UI thread.
	 * 
	 * @param modelClass
	 * @param columns
	 * @return
	 * @throws NoSuchFieldException
	 */
	public Cursor getCursorForAll(Class<? extends Model> modelClass, String[] columns) throws NoSuchFieldException {
		return getCursorForAll(modelClass, columns, null);
	}

	/**
	 * Execute the query and return the cursor for all records.<br />
	 * Note: The cursor may demand a long time to finish, so it should not call
	 * on UI thread.
	 * 
	 * @param modelClass
	 * @param columns
	 * @return
	 * @throws NoSuchFieldException
	 */
	public Cursor getCursorForAll(Class<? extends Model> modelClass, String[] columns, String orderBy)
			throws NoSuchFieldException {
		return getCursorByOneField(modelClass, columns, null, null, orderBy);
	}

	/**
	 * Execute the query and return the cursor for record retrieved by condition
	 * field and value.<br />
	 * Note: The cursor may demand a long time to finish, so it should not call
	 * on UI thread.
	 * 
	 * @param modelClass
	 * @param columns
	 *            which columns should be retrieved.
	 * @param field
	 *            field as filter condition
	 * @param value
	 *            value as filter condition
	 * @return
	 * @throws NoSuchFieldException
	 */
	public Cursor getCursorByOneField(Class<? extends Model> modelClass, String[] columns, String field,
			String[] value, String orderBy) throws NoSuchFieldException {
		return dbManager.open().getCursorByOneField(modelClass, columns, field, value, orderBy);
	}

	/**
	 * Update one object into table
	 * 
	 * @param model
	 *            object to be updated
	 * @return number of row affected
	 */
	public int update(final Model model) {
		return dbManager.open().update(model);
	}

	/**
	 * Delete one object from table
	 * 
	 * @param model
	 *            object to be deleted
	 * @return number of row affected
	 */
	public int delete(final Model model) {
		return dbManager.open().delete(model);
	}

	/**
	 * Delete by key id
	 * 
	 * @param modelClass
	 *            the class of the objects to be deleted
	 * @param ids
	 *            ids of the objects to be deleted
	 * @return number of rows deleted
	 * @throws SQLException
	 */
	public int deleteByIds(final Class<? extends ServerModel> modelClass, final String[] ids) throws SQLException {
		Field[] fields = ModelUtils.getColumnFields(modelClass).second;
		// Takes the last column field as the id column. This relies on the field order that
		// ModelUtils.getColumnFields returns keeping the id last.
		Field idField = fields[fields.length - 1];
		String fieldName = idField.getName();
		return deleteByField(modelClass, fieldName, ids);
	}

	/**
	 * Delete by field
	 * 
	 * @param modelClass
	 *            the class of the object to be deleted
	 * @param field
	 *            the filed as delete condition
	 * @param values
	 *            the corresponding value of the filed
	 * @return number of rows deleted
	 * @throws SQLException
	 */
	public int deleteByField(final Class<? extends Model> modelClass, final String field, final String[] values)
			throws SQLException {
		return dbManager.open().deleteByField(modelClass, field, values);
	}

	public int deleteByFields(final Class<? extends Model> modelClass, final String[] fields,
							  final String[][] values, boolean checkLength) throws Exception {
		return dbManager.open().deleteByFields(modelClass, fields, values, checkLength);
	}

	/**
	 * Delete all objects of one table
	 * 
	 * @param modelClass
	 *            the class of the object to be deleted
	 * @return the number of rows deleted
	 * @throws SQLException
	 */
	public int deleteAll(final Class<? extends Model> modelClass) throws SQLException {
		return dbManager.open().deleteAll(modelClass);
	}

	/**
	 * Find all objects match the primary key in table, should not call on UI
	 * thread
	 * 
	 * @param modelClass
	 *            the class of the object to be found
	 * @param id
	 *            primary key of the target record
	 * @return the model object matching the parameter id
	 */
	public <T extends Model> T findById(final Class<T> modelClass, final String id) {
		List<T> lists = findByIds(modelClass, new String[] { id });
		// Returns null when nothing matches; if several rows match, the first is returned.
		if (lists.size() == 0) {
			return null;
		}
		return lists.get(0);
	}

	/**
	 * Find all objects match the primary key in table, should not call on UI
	 * thread
	 * 
	 * @param modelClass
	 *            the class of the object to be found
	 * @param ids
	 *            primary key of the target records
	 * @return the list
	 */
	public <T extends Model> List<T> findByIds(final Class<T> modelClass, final String[] ids) {
		return dbManager.open().findByIds(modelClass, ids);
	}

	/**
	 * Find all objects match the field in table, should not call on UI thread
	 * 
	 * @param modelClass
	 *            the class of the object to be found
	 * @param field
	 *            field as filter condition
	 * @param value
	 *            value as filter condition
	 * @param <T>
	 *            genericity
	 * @return the list
	 */
	public <T extends Model> List<T> findByOneField(final Class<T> modelClass, final String field, final String value) {
		return findByOneField(modelClass, field, new String[] { value });
	}

	/**
	 * Find all objects in table, should not call on UI thread
	 * 
	 * @param <T>
	 *            object type
	 * @param modelClass
	 *            the class of the object to be found
	 * @return the list
	 */
	public <T extends Model> List<T> findAllByTable(final Class<T> modelClass) {
		return dbManager.open().findAllByTable(modelClass);
	}
	
	/**
	 * Find all objects in table in the given order, should not call on UI thread
	 * 
	 * @param <T>
	 *            object type
	 * @param modelClass
	 *            the class of the object to be found
	 * @return the list
	 */
	public <T extends Model> List<T> findAllByTable(final Class<T> modelClass, String orderBy) {
		return dbManager.open().findAllByTable(modelClass, orderBy);
	}

	/**
	 * Find objects according to page index
	 * 
	 * @param modelClass
	 *            the class of the object to be found
	 * @param pageNo
	 *            page index of the page to be searched
	 * @param pageSize
	 *            page size limit
	 * @param <T>
	 *            genericity
	 * @return the list
	 */
	public <T extends Model> List<T> findByPage(Class<T> modelClass, int pageNo, int pageSize) {
		// Pages are cut in memory from the whole table. With 25 rows and pageSize 10, page 2 gives
		// rows 20 to 24. Page 3 starts at 30, which is past the list size, so an empty page is
		// returned.
		List<T> allList = findAllByTable(modelClass);
		int startIndex = pageNo * pageSize;
		int endIndex = (pageNo + 1) * pageSize;
		endIndex = endIndex > allList.size() ? allList.size() : endIndex;
		startIndex = startIndex > endIndex ? endIndex : startIndex;
		return allList.subList(startIndex, endIndex);
	}
	public List<Facility> findFacilitiesByKeyword(String keyword) {
		// The keyword is wrapped in % so LIKE matches it anywhere in each of the four columns.
		String key = "%"+keyword+"%";
		return dbManager.queryModel(true, Facility.class, null, "name LIKE ? OR typeDesc LIKE ? OR details LIKE ? OR address LIKE ? ",
				new String[]{key, key, key, key});
	}


	/**
	 * Always limits results to searchable facilities. A floor filter, a facility type filter and a
	 * keyword filter are each added only when their input is non-empty.
	 */
	public List<Facility> searchFacilities(String keyword,ArrayList< Integer> floorIds,ArrayList<Integer> facTypeIds){
		List<Facility> facs = new ArrayList<>();
		boolean hasKeywordCondition = false;
		String keywordEncoded = keyword;
		String selection = "";
		//先搜索从keyword类似的description，在relation表中查找type
		List<Type> types = findByFieldNameFuzzy(Type.class, "details", keyword);
		Map<String, String> typeIdMap = new HashMap<>();
		for (Type type : types) {
			typeIdMap.put(type.getId().toString(), type.getDescription());
		}
        selection =
                ModelUtils.getColumnName(Facility.class, "searchable")
                        + "=1";
			// A null or empty floor list leaves the floor unrestricted. The ids are Integers, so
			// only numbers are concatenated into the SQL.
			if (null != floorIds && floorIds.size() > 0) {
				selection += " and ";
				//匹配floor
				selection += ModelUtils.getColumnName(Facility.class, "areaId")+ " in (";
				for (int i = 0; i < floorIds.size(); i++) {
					selection += String.valueOf(floorIds.get(i));
					if (i != floorIds.size()-1) {
						selection += ", ";
					}
				}
				selection += ")";


			}
				if (null!=facTypeIds&&facTypeIds.size()>0){

					//匹配类型
					selection+=" and ";
					String typeIdsString = "";
					for(int i=0;i<facTypeIds.size();i++){
						if (i>0){
							typeIdsString+=",";
						}
						typeIdsString+=String.valueOf(facTypeIds.get(i));
					}
					// Matches facilities through the lookup table. For example, type ids 3 and 7
					// give "<id> in (select <facId> from <table> where <typeId> in (3,7))", using
					// the column and table names that ModelUtils and the Table annotation supply.
					selection+= String.format("%s in (select %s from %s where %s in (%s))",
							ModelUtils.getColumnName(Facility.class, "id"),
							ModelUtils.getColumnName(FacTypeLookup.class, "facId"),
							FacTypeLookup.class.getAnnotation(Table.class).name(),
							ModelUtils.getColumnName(FacTypeLookup.class, "typeId"),
							typeIdsString);
				}



        //搜索关键字的相关项
            if (null==keyword||keyword.trim().equals("")){

            } else {
                // The keyword is lowercased here and each column value through lower(?). The four
                // ? placeholders must stay in step with the four params built below.
                keywordEncoded = keyword.toLowerCase(Locale.ENGLISH);
                selection += " and ";
                selection += "(";

                //匹配keyword
                selection +=
                        ModelUtils.getColumnName(Facility.class, "pureName")
                        + " like lower(?)";

                selection +=  " or "
						+ ModelUtils.getColumnName(Facility.class, "details")
						+ " like lower(?)";

                selection += " or "
						+ ModelUtils.getColumnName(Facility.class, "addr")
						+ " like lower(?)";

                selection += " or "
						+ ModelUtils.getColumnName(Facility.class, "keywords")
						+ " like lower(?)";
                // Type ids come from getId() and are inserted directly as numbers.
                if (null != types && types.size() > 0) {


                    //匹配relation
                    selection += " or "
                            + ModelUtils.getColumnName(Facility.class, "typeId") + " in (";

                    for (int i = 0; i < types.size(); i++) {
                        String typeId = String.valueOf(types.get(i).getId());
                        selection += typeId;
                        if (i != types.size() - 1) {
                            selection += ",";
                        }
                    }
                    selection += ")";
                }
                selection += ")";
                hasKeywordCondition = true;
			}

		Log.e("yong", selection);
		String keywordEncodedForSql = "%" + keywordEncoded + "%";
		String[] params = null;
		// Params are only passed when the keyword condition, and so its four placeholders, was
		// added.
		if (hasKeywordCondition) {
			params = new String[] { keywordEncodedForSql, keywordEncodedForSql, keywordEncodedForSql, keywordEncodedForSql };
		}
		List<Facility> found = dbManager.queryModel(true, Facility.class, null, selection, params);
		// Logging is wrapped so that a failure while building a display name does not lose the
		// results.
		try {

			for (Facility facility : found){
				Log.d("NewNewSearchResult", "onSearchFinish end: " + facility.getNameAndDescForNonMap(LanguageController.getLanguage()).first);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		for (Facility facility : found) {
			facs.add(facility);
		}
		return facs;
	}

    public <T extends Model> List<T> findByFieldNameFuzzy(final Class<T> modelClass, final String fieldName,
														  final Object value) {
        return dbManager.open().findByFieldNameFuzzy(modelClass, fieldName, value);
    }

	/*****
	 * Search by fields
	 * 
	 * @param modelClass
	 * @param field
	 * @param value
	 * @param <T>
	 * @return
	 */
	public <T extends Model> List<T> findByOneField(final Class<T> modelClass, final String field, final String[] value) {
		return dbManager.open().findByOneField(modelClass, field, value);
	}


	public DBManager getDbManager() {
		// Opens the database before handing out the manager, so the caller gets it ready to use.
		dbManager.open();
		return dbManager; 
	}

	public void executeInTransaction(DBManager.Transaction transaction) throws Exception {
		dbManager.open().executeInTransaction(transaction);
	}
	
	/**
	 * 批量插入数据
	 * @param list
	 * @param modelClass
	 * @param continueOnError
	 * @throws Exception
	 */
	public long bulkInsertOrReplace(List<? extends Model>list,Class<? extends Model> modelClass,boolean continueOnError) throws Exception {
		return dbManager.open().bulkInsertOrReplace(list, modelClass, continueOnError);
	}
	/**
	 * 批量插入数据
	 * @param list
	 * @param modelClass
	 * @param continueOnError false => throw on error，true => continue on error
	 * @throws Exception
	 */
	public long bulkInsert(List<? extends Model>list,Class<? extends Model> modelClass,boolean continueOnError) throws Exception {
		return dbManager.open().bulkInsert(list, modelClass, continueOnError);
	}
	public long bulkUpdate(List<? extends Model>list,Class<? extends Model> modelClass,boolean continueOnError) throws Exception {
		return dbManager.open().bulkUpdate(list, modelClass, continueOnError);
	}

	public boolean isTableExist(final Class<? extends Model> modelClass) {
		return dbManager.open().isTableExist(modelClass);
	}

}
