/*
 * Base class that copies a row between an object's annotated fields and Android's ContentValues
 * and Cursor by reflection. The static block runs once, when the class loads, and checks the fixed
 * set of site database models: each must carry @Table with requireUpToDate false and a table name
 * unique regardless of case, or loading fails with IllegalStateException. toContentValues writes
 * the non-null column fields out for storage. setFieldsByCursor reads them back, and hands each
 * TEXT column that has sign names to one of four bracketed-list parsers, which fill the named
 * fields.
 */
package brabenia.wherami.dataapi.db.util;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import brabenia.wherami.dataapi.db.table.local.FacTypeLookup;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Beacon;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Connector;
import brabenia.wherami.dataapi.db.table.server.Edge;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Img;
import brabenia.wherami.dataapi.db.table.server.Pano;
import brabenia.wherami.dataapi.db.table.server.Ref;
import brabenia.wherami.dataapi.db.table.server.Region;
import brabenia.wherami.dataapi.db.table.server.Site;
import brabenia.wherami.dataapi.db.table.server.Type;

public abstract class Model {
	/**
	 * Registry of the model classes checked at load time; the set is public and mutable, so later
	 * additions skip that check.
	 */
	public static Set<Class<? extends Model>> _siteDBModels;
	static{
		_siteDBModels = new HashSet<Class<? extends Model>>();
		_siteDBModels.add(Site.class);
		_siteDBModels.add(Area.class);
		_siteDBModels.add(Building.class);
		_siteDBModels.add(Connector.class);
		_siteDBModels.add(Edge.class);
		_siteDBModels.add(Facility.class);
		_siteDBModels.add(Img.class);
		_siteDBModels.add(Pano.class);
		_siteDBModels.add(Ref.class);
		_siteDBModels.add(Region.class);
		_siteDBModels.add(Type.class);
        _siteDBModels.add(Beacon.class);
        _siteDBModels.add(FacTypeLookup.class);
		
		//To make sure the table names are not duplicated
		Set<String>tableNameSet = new HashSet<String>();
		for(Class<? extends Model> clz : _siteDBModels){
			Table table = clz.getAnnotation(Table.class);
			// A class without @Table, or one marked requireUpToDate, is rejected here.
			if(table == null || table.requireUpToDate()){
				throw new IllegalStateException("Class not a valid Table Model: "+clz);
			}
			// Lower-casing with a fixed locale means "Area" and "area" count as duplicates on any
			// device.
			String name = table.name().toLowerCase(Locale.US);
			if(!tableNameSet.add(name)){
				throw new IllegalStateException("Class with duplicated name: "+clz);
			}
		}
	}
	
	public String tableName(){
		Class<?> clz = getClass();
		Table table = clz.getAnnotation(Table.class);
		return table.name();
	}
	
	public ContentValues toContentValues(){
		ContentValues val = new ContentValues();
		Class<?> clz = getClass();
		// getDeclaredFields returns only the runtime class's own fields, so annotated fields
		// inherited from a superclass are not written.
		Field fields[] = clz.getDeclaredFields();
		for (Field f : fields) {
			Column column = f.getAnnotation(Column.class);
			if (column == null) {
				continue;
			}
			
			Object o = null;
			try {
				f.setAccessible(true);
				o = f.get(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Null fields, and fields whose read failed above, are left out of the values entirely
			// rather than written as null.
			if(o == null)continue;
			
			if (f.getAnnotation(Column.class).type() == Column.DataType.BOOLEAN) {
				// Booleans are stored as 1 or 0, dates as the text setFieldsByCursor parses, and
				// every other type as its toString text.
				val.put(column.name(), (Boolean)o?1:0);
			}else if (column.type() == Column.DataType.DATETIME) {
				val.put(column.name(), ModelUtils.datetimeToString((Date)o));
			}else if (column.type() == Column.DataType.DATE) {
				val.put(column.name(), ModelUtils.dateToString((Date)o));
			}else{
				val.put(column.name(), o.toString());
			}
		}
		return val;
	}
	
	public void setFieldsByCursor(Cursor cr) {
		Class<? extends Model> clz = this.getClass();
		// The field list comes from ModelUtils.getColumnFields, unlike toContentValues, which
		// scans declared fields itself.
		Field fields[] = ModelUtils.getColumnFields(clz).second;
		for (Field f : fields) {
			Column column = f.getAnnotation(Column.class);
			int columnIdx = cr.getColumnIndex(column.name());
			// A column missing from the cursor leaves its field unchanged, so a partial query only
			// updates what it selected.
			if(columnIdx<0)continue;
			
			Column.DataType dt = column.type();
			f.setAccessible(true);
			try {
				switch (dt) {
				case BIGINT:
					f.set(this, cr.getLong(columnIdx));
					break;
				case BOOLEAN:
					// Any non-zero integer reads back as true, matching the 1 or 0 written by
					// toContentValues.
					f.set(this, cr.getInt(columnIdx) == 0 ? false : true);
					break;
				case DATE:
					f.set(this, ModelUtils.stringToDate(cr.getString(columnIdx)));
					break;
				case DATETIME:
					f.set(this, ModelUtils.stringToDatetime(cr.getString(columnIdx)));
					break;
				// DOUBLE and REAL share one read path.
				case DOUBLE:
				case REAL:
					f.set(this, cr.getDouble(columnIdx));
					break;
				case FLOAT:
					f.set(this, cr.getFloat(columnIdx));
					break;
				case INTEGER:
					f.set(this, cr.getInt(columnIdx));
					break;
				case TEXT:
					String str = cr.getString(columnIdx);
					if (str != null){
						// Turns the two-character sequence backslash-n stored in the text into a
						// real line break.
						str = str.replace("\\n", "\n");
					}
					f.set(this, str);
					
					String[] signNames = f.getAnnotation(Column.class).sign();
					// Sign parsing runs only for non-empty text other than "[]" on columns with
					// sign names; the type of the first sign field picks the parser.
					if(cr.getString(columnIdx) != null 
							&& !cr.getString(columnIdx).equals("")
							&& !cr.getString(columnIdx).equals("[]")
							&& signNames.length > 0){
						// For example, with sign {"mX","mY"} as float fields and text "[1.5,
						// 2.0]", mX becomes 1.5 and mY becomes 2.0.
						Field signField = this.getClass().getDeclaredField(signNames[0]);
						if(signField.getType().equals(Integer.class) || signField.getType().equals(int.class)){
							parseIntArrayAndSignFields(cr.getString(columnIdx), this, f);
							
						}else if(signField.getType().equals(Float.class) || signField.getType().equals(float.class)){
							parseFloatArrayAndSignFields(cr.getString(columnIdx), this, f);
							
						}else if(signField.getType().equals(Double.class) || signField.getType().equals(double.class)){
							parseDoubleArrayAndsignFields(cr.getString(columnIdx), this, f);
							
						}else if(signField.getType().equals(Float[].class) || signField.getType().equals(float[].class)){
							parseFloatArrayAndSignField(cr.getString(columnIdx), this, f);
							
						}
					}
					break;
				default:
					break;
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				// A sign name that matches no declared field of the runtime class is treated as a
				// broken model definition and stops the read.
				throw new IllegalStateException("Thre first index of "+f.getAnnotation(Column.class).sign()+" is not a valid field in Model: "+this.getClass());
			}
		}
	}
	
	/**
	 * Strips the first and last characters, splits on commas and parses each trimmed token; text
	 * shorter than two characters is ignored.
	 */
	private void parseDoubleArrayAndsignFields(String str, Model me, Field f){
		if(str == null || str.length() < 2){
			return;
		}
		String[] tokens = str.substring(1, str.length()-1).split(",");
		Double[] values = new Double[tokens.length];
		for(int i=0;i<values.length;i++){
			values[i] = Double.parseDouble(tokens[i].trim());
		}
		
		String[] signNames = f.getAnnotation(Column.class).sign();
		// Values are assigned by position, so each sign name needs a token at its index; a missing
		// token or a failed parse is not caught here.
		for(int i=0;i<signNames.length;i++){
			try{
				Field signField = me.getClass().getDeclaredField(signNames[i]);
				signField.setAccessible(true);
				signField.set(me, values[i]);
			}catch(NoSuchFieldException e){
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same bracketed-list scheme as the double parser, with each token parsed as an Integer.
	 */
	private void parseIntArrayAndSignFields(String str, Model me, Field f){
		if(str == null || str.length() < 2){
			return;
		}
		String[] tokens = str.substring(1, str.length()-1).split(",");
		Integer[] values = new Integer[tokens.length];
		for(int i=0;i<values.length;i++){
			values[i] = Integer.parseInt(tokens[i].trim());
		}
		
		String[] signNames = f.getAnnotation(Column.class).sign();
		for(int i=0;i<signNames.length;i++){
			try{
				Field signField = me.getClass().getDeclaredField(signNames[i]);
				signField.setAccessible(true);
				signField.set(me, values[i]);
			}catch(NoSuchFieldException e){
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same bracketed-list scheme, with each token parsed as a Float and assigned by position.
	 */
	private void parseFloatArrayAndSignFields(String str, Model me, Field f){
		if(str == null || str.length() < 2){
			return;
		}
		String[] tokens = str.substring(1, str.length()-1).split(",");
		Float[] values = new Float[tokens.length];
		for(int i=0;i<values.length;i++){
			values[i] = Float.parseFloat(tokens[i].trim());
		}
		
		String[] signNames = f.getAnnotation(Column.class).sign();
		for(int i=0;i<signNames.length;i++){
			try{
				Field signField = me.getClass().getDeclaredField(signNames[i]);
				signField.setAccessible(true);
				signField.set(me, values[i]);
			}catch(NoSuchFieldException e){
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Unlike the three parsers above, this one puts the whole parsed array into the first sign
	 * field alone.
	 */
	private void parseFloatArrayAndSignField(String str, Model me, Field f){
		if(str == null || str.length() < 2){
			return;
		}
		String[] tokens = str.substring(1, str.length()-1).split(",");
		float[] values = new float[tokens.length];
		for(int i=0;i<values.length;i++){
			values[i] = Float.parseFloat(tokens[i].trim());
		}
		
		String[] signNames = f.getAnnotation(Column.class).sign();
		try{
			Field signField = me.getClass().getDeclaredField(signNames[0]);
			signField.setAccessible(true);
			// A Float[] field cannot take a float[] value, so the values are boxed one by one
			// first.
			if(signField.getType().equals(Float[].class)){
				Float[] boxed = new Float[values.length];
				for(int i=0;i<values.length;i++){
					boxed[i] = values[i];
				}
				signField.set(me, boxed);
			}else{
				signField.set(me, values);
			}
		}catch(NoSuchFieldException e){
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
