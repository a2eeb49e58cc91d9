/*
 * Maps Model subclasses marked with Table and Column annotations onto SQLite. It builds DROP,
 * INSERT and UPDATE text, fills entities from cursor rows by reflection, and binds entity field
 * values to prepared statements. getColumnFields scans a class once, orders its Column fields with
 * non-pk fields first and pk fields last, and caches that ordering. formInsertSQL and getUpdateSQL
 * emit placeholders in exactly that order and return the same Field array, which
 * executePreparedStatment binds by position, so a statement and its array must be used together.
 * Dates are stored as text in fixed patterns, and the same patterns are used to format and to
 * parse them.
 */
package brabenia.wherami.dataapi.db.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.Pair;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility class for models: reflection over annotated columns,
 * data type conversion and SQL statement forming.
 */
public class ModelUtils {
	
	/**
	 * Pair of model-class to columnFields, where columnFields is the Field[] starting with
	 * non-pk fields and followed by pk fields. The first element of the pair holds
	 * the number of non-pk fields.
	 * 
	 * This is used to speed up further reference of the column fields; entries of
	 * the map are never removed.
	 */
	private static Map<Class<? extends Model>, Pair<Integer, Field[]>> TableColumnFields = new ConcurrentHashMap<Class<? extends Model>,  Pair<Integer, Field[]>>();
	
	
	/**
	 * Reads the Table annotation; a class lacking it makes getAnnotation return null, so calling
	 * name() throws a NullPointerException.
	 */
	public static String getTableName(Class <? extends Model> entityClass) {
		return entityClass.getAnnotation(Table.class).name();
	}
	
	public static String getDropTableSQL(Class <? extends Model> entityClass) {
		// The 35 is only the initial buffer capacity, so longer names still work; for example,
		// table place gives "DROP TABLE IF EXISTS place;".
		return new StringBuilder(35).append("DROP TABLE IF EXISTS ").append(entityClass.getAnnotation(Table.class).name()).append(";").toString();
	}
	
	//////////////////////////////////////////////////////////////
	// Some Data type conversion methods
	//////////////////////////////////////////////////////////////
	
    public static String datetimeToString(Date d) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe. The
        // output is zero-padded with a 24-hour clock, in the same pattern stringToDatetime parses.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(d);
    }
    
    public static String dateToString(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(d);
    }
    
    /**
     * On text that does not match the pattern, the ParseException is printed and null is returned,
     * so fillEntityWithCursor stores null into the date field.
     */
    public static Date stringToDatetime(String s) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            return format.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Date-only counterpart of stringToDatetime; the result has its time of day at midnight.
     */
    public static Date stringToDate(String s) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            return format.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    
	//////////////////////////////////////////////////////////////
	// Some Reflection Over Model with no columnFields cached
	//////////////////////////////////////////////////////////////
	
    public static <T extends Model> List<T> cursorToArray(Cursor cursor, Class<T> EntityClass) {
        // A null cursor gives null, but a cursor with no rows gives an empty list, since
        // moveToFirst returns false. Each row gets a new instance from the no-arg constructor,
        // filled by setFieldsByCursor while the cursor sits on that row.
        if (cursor == null) return null;
        
        T temp = null;
        List<T> list = new ArrayList<T>();
        if (cursor.moveToFirst()) {
            do {
                try {
                    temp = EntityClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                temp.setFieldsByCursor(cursor);
                list.add(temp);
            } while (cursor.moveToNext());
        }
        return list;
    }
    
    /**
     * Walks every row but converts only a window of positions; for example, f=2 and t=5 converts
     * rows 2, 3 and 4 and returns at most three entries, and f>=t returns an empty list.
     */
    public static List<Model> cursorToArrayWithSkip(Cursor cursor, Class<? extends Model> EntityClass, int f, int t) {
        if (cursor == null) return null;
        
        Model temp = null;
        List<Model> list = new ArrayList<Model>();
        // The index starts at -1 because it is pre-incremented before the range test, so the first
        // row counts as 0.
        int i=-1;
        if (cursor.moveToFirst()) {
            do {
            	// only rows with index in [f, t) are converted
            	if (++i>=f && i<t) {
                    try {
                        temp = EntityClass.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (temp != null)
                    	temp.setFieldsByCursor(cursor);
                    list.add(temp);
            	}
            } while (cursor.moveToNext());
        }
        return list;
    }
        
	/**
	 * getDeclaredField searches only fields declared on entityClass itself, not its superclasses.
	 * A field present without Column and a missing field both end in IllegalStateException.
	 */
	public static Field getColumnField(Class<? extends Model> entityClass, String fieldName) {
		try {
			Field field = entityClass.getDeclaredField(fieldName);
			if (field.isAnnotationPresent(Column.class))
				return field;
			else {
				throw new IllegalStateException("Field not a Column: " + field);
			}
		} catch (NoSuchFieldException e) {}
		
		// Reached only when the NoSuchFieldException above was swallowed by the empty catch.
		throw new IllegalStateException("Field: " + fieldName + " is not existed in " + entityClass);
	}
	
	/**
	 * Returns the annotation's column name, which can differ from the Java field name; the failure
	 * cases mirror getColumnField.
	 */
	public static String getColumnName(Class<? extends Model> entityClass, String fieldName) {
		try {
			Field field = entityClass.getDeclaredField(fieldName);
			Column c = field.getAnnotation(Column.class);
			if (c != null)
				return c.name();
			else {
				throw new IllegalStateException("Field not a valid column: " + fieldName);
			}
		} catch (NoSuchFieldException e) {}
		
		throw new IllegalStateException("Field not found: " + fieldName + " in Model: " + entityClass);
	}
	
	//////////////////////////////////////////////////////////////
	// Some Reflection Over Model with columnFields cached
	//////////////////////////////////////////////////////////////

	
	public static Pair<Integer, Field[]> getColumnFields(Class<? extends Model> entityClass) {
		// Cached classes return here without any reflection; each entry is built at most once per
		// class and then shared.
		Pair<Integer, Field[]> valuePair = TableColumnFields.get(entityClass);
		if (valuePair == null) {
			List<Field> regulars = new ArrayList<Field>();
			List<Field> pks = new ArrayList<Field>();
			
			// Only declared fields are scanned, so Column fields inherited from a superclass are
			// not part of the result.
			Field[] fields = entityClass.getDeclaredFields();
			if (fields.length>0) {
				Set<String> namelist = new HashSet<String>();
				for (Field field: fields) {
					Column column = field.getAnnotation(Column.class);
					if (column!=null) {
						// Guard for duplicate column in one Model sub-class
						if (!namelist.add(column.name().toLowerCase(Locale.US))) {
							// Names are lowercased with Locale.US before the set check, so "Name"
							// and "NAME" collide, matching SQLite's case-insensitive identifiers.
							throw new IllegalStateException("Duplicate column: " + column.name() + " in Model: " + entityClass);
						}
						// Made accessible here so that the later field.get in
						// executePreparedStatment works on private fields.
						field.setAccessible(true);
						(column.pk() ? pks : regulars).add(field);
					}
				}
			}
			// At least one pk is required, because getUpdateSQL builds its WHERE clause from the
			// pk fields.
			if (pks.size()==0) {
				throw new IllegalStateException("Model without pk: " + entityClass);
			}
			if (entityClass.isAssignableFrom(ServerModel.class) && pks.size()!=1) {
				throw new IllegalStateException("UpdateModel with more than one pk: " + entityClass);
			}
			
			// Regular fields come first, then pks; for example, fields id (pk), name and age give
			// [name, age, id] with first=2. This lets UPDATE's SET placeholders precede its WHERE
			// placeholders.
			List<Field> totalFields = new ArrayList<Field>();
			totalFields.addAll(regulars);
			totalFields.addAll(pks);
			Field[] array = new Field[totalFields.size()];
			totalFields.toArray(array);
			Pair<Integer, Field[]> temp = new Pair<Integer, Field[]>(regulars.size(), array);
			
			// Two threads may both build a pair. Re-reading under the lock keeps the first stored
			// pair, so every caller gets the same Field array instance.
			synchronized(ModelUtils.class) {
				
				valuePair = TableColumnFields.get(entityClass);
				if (valuePair == null) {
					TableColumnFields.put(entityClass, temp);
					valuePair = temp;
				}
			}
		}
		
		return valuePair;
	}
	
	/**
	 * Fill the fields of an entity with the current row's value from the cursor
	 * 
	 * @param e	The entity to be filled
	 * @param c
	 */
	public static void fillEntityWithCursor(Model e, Cursor c) {
		// Returns silently for a null entity, a null cursor, or a cursor not positioned on a row.
		if (e==null || c==null || c.isBeforeFirst() || c.isAfterLast())
			return;
		
		Class<? extends Model> entityClass = e.getClass();
		Field[] fields = entityClass.getDeclaredFields();
		for (Field field : fields) {
			if (field.isAnnotationPresent(Column.class)) {
				Column column = field.getAnnotation(Column.class);
				
				// getColumnIndex gives -1 for a column absent from the result set. Any exception
				// while reading or setting a field is caught below, so that field keeps its prior
				// value and the loop moves on to the next field.
				int columnIndex = c.getColumnIndex(column.name());
				Column.DataType dataType = column.type();
				
				// Needed because this path does not go through getColumnFields, which would have
				// set accessibility already.
				field.setAccessible(true);
				try {
					String temp = null;
					switch (dataType) {
					case TEXT:
						temp = c.getString(columnIndex);
						if (temp!=null) {
							// Turns the two-character sequence backslash-n into a real newline;
							// for example, stored a\nb becomes two lines.
							temp = temp.replace("\\n", "\n");
						}
						field.set(e, temp);
						// sign names other fields of the entity that receive the elements of a
						// bracketed list held in this text.
						String[] signFields = field.getAnnotation(Column.class).sign();
						
						// Null or empty text stops here, with the TEXT field itself already set.
						if (c.getString(columnIndex)==null || c.getString(columnIndex).equals("")){
							break;
						}
						//长度不为零的数组才进行解析
						if (signFields.length>0){
							// The declared type of the first sign field selects the parser, so int
							// or Integer chooses the int parser. Any other type parses nothing.
							Field firstField = e.getClass().getDeclaredField(signFields[0]);
							if (firstField.getType().equals(Integer.class)||firstField.getType().equals(int.class)){
								parseIntArrayAndSignFields(c.getString(columnIndex),e,field);
							}
							else if (firstField.getType().equals(Float.class)||firstField.getType().equals(float.class)){
								parseFloatArrayAndSignFields(c.getString(columnIndex), e, field);
							}
							else if (firstField.getType().equals(Double.class)||firstField.getType().equals(double.class)){
								parseDoubleArrayAndsignFields(c.getString(columnIndex), e, field);
							}
						}
						break;
					case INTEGER:
						field.set(e, c.getInt(columnIndex));
						break;
					case BIGINT:
						field.set(e, c.getLong(columnIndex));
						break;
					case REAL:
					case DOUBLE:
						field.set(e, c.getDouble(columnIndex));
						break;
					case FLOAT:
						field.set(e, c.getFloat(columnIndex));
						break;
					case BOOLEAN:
						// Any nonzero value becomes true; for example, 2 gives true and 0 gives
						// false.
						field.set(e, c.getInt(columnIndex)==0?false:true);
						break;
					case DATETIME:
						// Unparseable text leaves null in the field, via stringToDatetime.
						field.set(e, stringToDatetime(c.getString(columnIndex)));
						break;
					case DATE:
						field.set(e, stringToDate(c.getString(columnIndex)));
						break;
					default:
						break;
					}
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
		}
	}
    
	/**
	 * Strips the first and last characters, splits on commas, trims and parses each piece, then
	 * assigns element i to the field named by sign[i]. For example, "[1.5, 2]" with sign
	 * {"lat","lng"} sets lat=1.5 and lng=2.0. A NumberFormatException is not caught here; it
	 * propagates to fillEntityWithCursor's catch.
	 */
	private static void parseDoubleArrayAndsignFields(String arrays,Model entity,Field arrayField) {
		if (arrays==null || arrays.length()<2)
			return; 
		arrays = arrays.substring(1, arrays.length()-1);//去掉左右中括号
    	String[] data = arrays.split(",");
    	Double[] value = new Double[data.length];
    	for (int i=0;i<value.length;i++)
    		value[i]=Double.parseDouble(data[i].trim());
    	String[] signFields = arrayField.getAnnotation(Column.class).sign();
    	for (int i=0;i<signFields.length;i++){
    		try {
				java.lang.reflect.Field signField = entity.getClass().getDeclaredField(signFields[i]);
				signField.setAccessible(true);
				signField.set(entity, value[i]);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
    	}
	}
	/**
	 * Integer variant; for example, "[3, 4]" yields 3 and 4. "[]" leaves one empty piece after
	 * split, so parseInt throws, and the caller's catch handles it.
	 */
	private static void parseIntArrayAndSignFields(String arrays,Model entity,Field arrayField) {
		if (arrays==null || arrays.length()<2)
			return; 
		arrays = arrays.substring(1, arrays.length()-1);//去掉中括号
    	String[] data = arrays.split(",");
    	Integer[] value = new Integer[data.length];
    	for (int i=0;i<value.length;i++)
    		value[i]=Integer.parseInt(data[i].trim());
    	
    	String[] signFields = arrayField.getAnnotation(Column.class).sign();
    	for (int i=0;i<signFields.length;i++){
    		try {
    			java.lang.reflect.Field signField = entity.getClass().getDeclaredField(signFields[i]);
				signField.setAccessible(true);
				signField.set(entity, value[i]);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
    	}

	}
	/**
	 * Float variant; for example, "[0.5,1]" yields 0.5f and 1.0f for the first two sign fields.
	 */
	private static void parseFloatArrayAndSignFields(String arrays,Model entity,Field arrayField) {
		if (arrays==null || arrays.length()<2)
			return; 
		arrays = arrays.substring(1, arrays.length()-1);//去掉左右中括号
    	String[] data = arrays.split(",");
    	Float[] value = new Float[data.length];
    	for (int i=0;i<value.length;i++)
    		value[i]=Float.parseFloat(data[i].trim());
    	String[] signFields = arrayField.getAnnotation(Column.class).sign();
    	for (int i=0;i<signFields.length;i++){
    		try {
    			java.lang.reflect.Field signField = entity.getClass().getDeclaredField(signFields[i]);
				signField.setAccessible(true);
				signField.set(entity, value[i]);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
    	}
	}
	
	//////////////////////////////////////////////////////////////
	// Some form sql methods
	//////////////////////////////////////////////////////////////		
	
	public static Pair<String, Field[]> getInsertOrReplaceSQL(Class<? extends Model> entityClass) {
		// With REPLACE, a key clash in SQLite deletes the existing row and inserts the new one
		// instead of failing.
		return formInsertSQL("REPLACE", entityClass);
	}
    
	/**
	 * A null op gives a plain INSERT. For example, table place with name and pk id under "REPLACE"
	 * gives "INSERT OR REPLACE INTO place(name,id) VALUES(?,?)", and the returned array lists
	 * fields in placeholder order.
	 */
	public static Pair<String, Field[]> formInsertSQL(String op, Class<? extends Model> entityClass) {
		Field[] columnFields = getColumnFields(entityClass).second;
		
		StringBuilder columns = new StringBuilder();
		StringBuilder values = new StringBuilder();
		
		// The flag puts commas only between entries, never before the first one.
		boolean first = true;
		for (Field column : columnFields) {
			if (first) {
				first = false;
			}
			else {
				columns.append(',');
				values.append(',');
			}
			
			columns.append(column.getAnnotation(Column.class).name());
			values.append('?');
		}
		
		// op is inserted verbatim into the SQL text.
		String format = op==null ? "INSERT INTO %s(%s) VALUES(%s)" : ("INSERT OR " + op + " INTO %s(%s) VALUES(%s)");
		String sql = String.format(format, entityClass.getAnnotation(Table.class).name(), columns.toString(), values.toString());
		return new Pair<String, Field[]>(sql, columnFields);
	}
    
	/**
	 * Without a conflict clause, SQLite's default abort applies, so a key clash makes execution
	 * fail.
	 */
	public static Pair<String, Field[]> getInsertSQL(Class<? extends Model> entityClass) {
		return formInsertSQL(null, entityClass);
	}
    
    /**
     * For example, fields name and age plus pk id in table place give "UPDATE place SET
     * name=?,age=? WHERE id=?". Binding the returned array in order fills the SET values and then
     * the pk values.
     */
    public static Pair<String, Field[]> getUpdateSQL(Class<? extends Model> entityClass) {
    	Pair<Integer, Field[]> pair = getColumnFields(entityClass);
    	
    	StringBuilder updatePart = new StringBuilder();
    	StringBuilder wherePart = new StringBuilder();
    	
    	boolean firstSetColumn = true;
    	boolean firstWhereColumn = true;
    	
    	for (int idx = 0; idx<pair.second.length; idx++) {
    		Field field = pair.second[idx];
    		
    		Column c = field.getAnnotation(Column.class);
    		// pair.first counts the non-pk fields, so indexes below it go to SET and the rest go
    		// to WHERE, joined by AND.
    		if (idx<pair.first) {
	    		if (firstSetColumn)
	    			firstSetColumn = false;
	    		else
	    			updatePart.append(",");
	    		
	    		updatePart.append(String.format("%s=?", c.name()));
    		}
    		else {
    			if (firstWhereColumn)
    				firstWhereColumn = false;
    			else
    				wherePart.append(" AND ");
    			
    			wherePart.append(String.format("%s=?", c.name()));
    		}
    	}
    	
    	String sql = String.format("UPDATE %s SET %s WHERE %s", entityClass.getAnnotation(Table.class).name(), updatePart.toString(), wherePart.toString());
    	return new Pair<String, Field[]>(sql, pair.second);
    }
    
    /**
     * Binds each value to placeholder c+1 because SQLite parameters are 1-based, then executes.
     * fields must be the array returned with the SQL the statement was compiled from. Clearing
     * first ensures no value from a previous run stays bound.
     */
    public static void executePreparedStatment(SQLiteStatement statement, Field[] fields, Model entity) {
		statement.clearBindings();
		StringBuilder bindParam = new StringBuilder();
		
		// The flag is never reset within a call, so only fields after details in array order are
		// overridden. With [details, parentId] the override applies; with [parentId, details] it
		// does not.
		boolean isEventLocation = false;
		
		for (int c=0; c<fields.length; c++) {
			Object value = null;
			Field field = fields[c];
			try {
				// If the read fails, value stays null and SQL NULL is bound for this placeholder.
				value = field.get(entity);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			// once details mention "Event Location", later parentId is bound as -1 and displayLogo as 1
			if (field.getName().contains("details") && value != null && String.valueOf(value).contains("Event Location")){
				 isEventLocation = true;
			}
			if (isEventLocation == true && field.getName().contains("parentId")){
				value = -1;
				bindParam.append(field.getName() + ": " + (value==null ? "null" : -1) + " || ");
			}else if (isEventLocation == true && field.getName().contains("displayLogo")){
				value = 1;
				bindParam.append(field.getName() + ": " + (value==null ? "null" : 1) + " || ");

			}else {
				bindParam.append(field.getName() + ": " + (value==null ? "null" : value) + " || ");
			}

			// A null value binds NULL whatever the column's declared type.
			if (value==null) {
				statement.bindNull(c+1);
			}
			else {
				Column.DataType dataType = field.getAnnotation(Column.class).type();
				switch (dataType) {
				case INTEGER:
					// The casts assume the field's Java type matches the Column type; a mismatch
					// throws ClassCastException out of this method before execute runs.
					statement.bindLong(c+1, (Integer)value);
					break;
				case BIGINT:
					statement.bindLong(c+1, (Long)value);
					break;
				case REAL:
				case DOUBLE:
					statement.bindDouble(c+1, (Double)value);
					break;
				case FLOAT:
					// The float is widened to double, since SQLite stores both as REAL.
					statement.bindDouble(c+1, (Float)value);
					break;
				case BOOLEAN:
					// Booleans are stored as 1 or 0, which fillEntityWithCursor reads back as
					// nonzero meaning true.
					statement.bindLong(c+1, ((Boolean)value).booleanValue()?1:0);
					break;
				case TEXT:
					statement.bindString(c+1, (String)value);
					break;
				case DATETIME:
					// Dates are bound as text in the same patterns the cursor side parses.
					statement.bindString(c+1, datetimeToString((Date)value));
					break;
				case DATE:
					statement.bindString(c+1, dateToString((Date)value));
					break;
				default:
					break;
				}
			}
		}
		// Logs every bound field name and value at error level before execution.
		Log.e("brabenia_dataupdater_update_detail", "wew1" + bindParam.toString());
		
		// execute() runs the statement without returning rows or a row id.
		statement.execute();
    }
}
