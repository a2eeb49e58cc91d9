/*
 * Maps between JSON text and model objects by reflection: a class must carry @JsonParsable, and
 * each field it declares that is marked @Json is read from, or written under, that annotation's
 * key. Parsing runs parseObject → fromJsonObject → inflateFieldsFromJO for each field, which picks
 * a conversion by the field's declared type and recurses into fromJsonObject or fromJsonArray for
 * nested models, lists and arrays. Serialising runs toJSON → getObjectString for each field and
 * builds the text by hand, using toJsonArray for collections. String fields whose @Json sign names
 * other fields carry bracketed number lists, which the private parse helpers split into those
 * other fields.
 */
package brabenia.wherami.dataapi.json;

import android.annotation.SuppressLint;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import brabenia.wherami.dataapi.db.util.Column;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * provider json operations
 *
 */
public class JsonParser {

	/**
	 * @param jsonString the json string 
	 * @param modelClass the class of object 
	 * @return	model the object 
	 * @throws Exception
	 */
	public static <T> T parseObject(String jsonString, Class<T> modelClass) throws Exception{
		// Malformed text throws JSONException here, before any reflection runs; text holding a
		// JSON array instead of an object fails the same way.
		JSONObject o = new JSONObject(jsonString);
		return fromJsonObject(o, modelClass);
	}
	
	/**
	 * @param jsonString the json string 
	 * @param arrayType the class of object 
	 * @param componentType the class of object in the list or array
	 * @return	return a list or array, or <code>null</code>
	 * @throws Exception
	 */
	public static <T,E> T parseArray(String jsonString, Class<T> arrayType, Class<E> componentType) throws Exception{
		// The text must be a JSON array; arrayType selects a List class or an array class, and
		// fromJsonArray builds and fills that container.
		JSONArray jArray = new JSONArray(jsonString);
		return fromJsonArray(jArray, arrayType, componentType);
	}
	
	public static <T> T fromJsonObject(JSONObject jsonObj, Class<T> modelClass)
			throws Exception {

		// An unannotated class yields null rather than an exception, so callers must null-check
		// the result.
		if (!modelClass.isAnnotationPresent(JsonParsable.class)) {
			return null;
		}
		if (jsonObj == null)
			return null;

		T newObject = modelClass.newInstance();
		Field[] fields = modelClass.getDeclaredFields();
		for (Field field : fields) {
			Json ann = field.getAnnotation(Json.class);
			if (ann != null) {
				// Lets private fields be written; without it, field.set throws
				// IllegalAccessException for them.
				field.setAccessible(true);
				if (jsonObj.has(ann.key()))
					inflateFieldsFromJO(newObject, jsonObj, field, ann.key());
			}
		}
		return newObject;
	}

	/**
	 * @function object to json string(Recursive) 
	 * 
	 * @param obj 
	 * @return
	 */
	public static <T> String toJSON(T obj) throws Exception {
		// Null input gives null, which callers treat as "omit": toJsonArray drops the element, and
		// the object loop below drops the key.
		if (obj == null)
			return null;
		
		StringBuilder sb = new StringBuilder();
		Class<?> modelClass = obj.getClass();

		if (modelClass.isAnnotationPresent(JsonParsable.class)) {
			sb.append("{");
			// Tracks whether a comma is needed. It flips only after a field is actually written,
			// so skipped null fields never leave a stray comma; for example, fields a=1, b=null,
			// c=2 give {"a":1,"c":2}.
			boolean first = true;

			for (Field field : modelClass.getDeclaredFields()) {
				if (field.isAnnotationPresent(Json.class)) {
					Json ann = field.getAnnotation(Json.class);
					field.setAccessible(true);

					String value = getObjectString(obj, field);
					if (value == null)
						continue;

					if (!first)
						sb.append(",");
					sb.append("\"");
					sb.append(ann.key());
					sb.append("\":");
					sb.append(value);
					first = false;
				}
			}
			sb.append("}");
			return sb.toString();
		}
		
		// A plain string is wrapped in quotes with only double quotes escaped, so a"b becomes
		// "a\"b".
		if(modelClass.equals(String.class)){
			String str = (String)obj;
			return "\"" + str.replace("\"", "\\\"") + "\"";
		}
		
		// Any other value, such as a number or a Boolean, is written bare through toString, so 3.5
		// stays 3.5 and true stays true.
		return obj.toString();
	}

	private static String getObjectString(Object obj, Field field)throws Exception {
		Class<?> clazz = obj.getClass();
		StringBuilder sb = new StringBuilder();

		if (clazz.isAnnotationPresent(JsonParsable.class)) {
			String value = toJSON(field.get(obj));
			if (value == null)
				return null;
			sb.append(value);
		} 
		else if (List.class.isAssignableFrom(clazz)) {
			ParameterizedType pType = (ParameterizedType) field.getGenericType();
			Class<?> component = (Class<?>)pType.getActualTypeArguments()[0];
			String value = toJsonArray(field.get(obj), List.class, component);
			if (value == null)
				return null;
			sb.append(value);
		} 
		else if (clazz.isArray()) {
			field.get(obj);
			String value = toJsonArray(obj, Array.class, clazz.getComponentType());
			if (value == null)
				return null;
			sb.append(value);
		} 
		else if (clazz.equals(Timestamp.class)) {
			Timestamp value = (Timestamp) field.get(obj);
			if (value == null)
				return null;
			sb.append(value.getTime());
		}
		else if (clazz.equals(Date.class)) {
			Json ann = field.getAnnotation(Json.class);
			String str = ann.dateFormate();
			SimpleDateFormat format = null;
			if (str != null)
				format = new SimpleDateFormat(str);
			else
				format = new SimpleDateFormat();

			Date d = (Date) field.get(obj);
			if (d == null)
				return null;
			sb.append(format.format(d));
		} 
		else if (clazz.equals(String.class)) {

			Object oString = field.get(obj);

			if (oString != null) {
				String s = (String) oString;
				if (!s.equals("")) {
					String ret = s.replace("\"", "\\\"");
					sb.append("\"").append(ret).append("\"");
					return sb.toString();
				}
			}
			
			Json ann = field.getAnnotation(Json.class);
			String[] signs = ann.sign();
			if (signs.length > 0) {
				String str = "[";
				for (int i = 0; i < signs.length; i++) {
					String sign = signs[i];
					Field objField = obj.getClass().getDeclaredField(sign);
					Object value = objField.get(obj);
					if (value == null)
						return null;

					str = str + value.toString();
					if (i == signs.length - 1) {
						str = str + "]";
						sb.append("\"").append(str).append("\"");
						return sb.toString();
					}

					str = str + ",";
				}
			}
			return null;
		} 
		else {
			field.get(obj);
			sb.append(obj.toString());
		}

		return sb.toString();
	}

	@SuppressLint("SimpleDateFormat")
	private static void inflateFieldsFromJO(Object obj, JSONObject jsonObj,
			Field field, String key) throws Exception {
		// The conversion is chosen by the field's declared type; a type that matches no branch,
		// such as a class without @JsonParsable, is left unset without any error.
		Class<?> cls = field.getType();
		if (cls.equals(long.class) || cls.equals(Long.class)) {
			field.set(obj, jsonObj.getLong(key));
		} 
		else if (cls.equals(String.class)) {
			String value = jsonObj.getString(key);
			// The literal text "null" is stored as Java null; the raw text, including any
			// bracketed list, is stored before sign handling begins.
			field.set(obj, value != null && value.equals("null") ? null : value);

			if (value != null && !value.equals("")) {
				Json ann = field.getAnnotation(Json.class);
				String[] signs = ann.sign();
				if (signs.length > 0) {
					String sign = signs[0];
					Field fSign = obj.getClass().getDeclaredField(sign);
					// The type of the first named sign field picks the element type for the whole
					// list; for example, an int sign field means "[3, 4]" is parsed as integers.
					Class<?> signClass = fSign.getType();

					// 按标识字段的类型解析[x,x,x,x,x...]格式的值
					if (signClass.equals(Integer.class)
							|| signClass.equals(int.class)) {
						parseIntArrayAndSignFields(jsonObj.getString(key), obj, field);
					} 
					else if (signClass.equals(Float.class)
							|| signClass.equals(float.class)) {
						parseFloatArrayAndSignFields(jsonObj.getString(key), obj, field);
					} 
					else if (signClass.equals(Double.class)
							|| signClass.equals(double.class)) {
						parseDoubleArrayAndsignFields(jsonObj.getString(key), obj, field);
					} 
					else if (signClass.equals(Float[].class)
							|| signClass.equals(float[].class)) {
						// 映射到float[]类
						parseFloatArrayAndSignField(jsonObj.getString(key), obj, field);
					}
				}
			}
		} 
		else if (cls.equals(double.class) || cls.equals(Double.class)) {
			field.set(obj, jsonObj.getDouble(key));
		} 
		else if (cls.equals(boolean.class) || cls.equals(Boolean.class)) {
			// "1" counts as true; any other value goes to getBoolean, so a JSON true or "true"
			// also sets true.
			field.set(
					obj,
					jsonObj.getString(key).equals("1")
							|| jsonObj.getBoolean(key));
		} 
		else if (cls.equals(int.class) || cls.equals(Integer.class)) {
			field.set(obj, jsonObj.getInt(key));
		} 
		else if (cls.equals(float.class) || cls.equals(Float.class)) {
			// Read as a double and narrowed, so any precision beyond float is lost.
			field.set(obj, (float) jsonObj.getDouble(key));
		} 
		else if (cls.equals(short.class) || cls.equals(Short.class)) {
			// The narrowing cast wraps out-of-range values; for example, 40000 becomes -25536.
			field.set(obj, (short) jsonObj.getInt(key));
		} 
		else if (cls.equals(Timestamp.class)) {
			// The JSON number is taken as epoch milliseconds.
			long value = jsonObj.getLong(key);
			field.set(obj, new Timestamp(value));
		} 
		else if (cls.equals(Date.class)) {
			String value = jsonObj.getString(key);
			Json ann = field.getAnnotation(Json.class);
			String str = ann.dateFormate();
			SimpleDateFormat format = null;
			if (str != null)
				format = new SimpleDateFormat(str);
			else
				format = new SimpleDateFormat();
			// Text that does not match the pattern throws ParseException, which aborts the whole
			// object.
			Date date = format.parse(value);
			field.set(obj, date);
		} 
		else if (List.class.isAssignableFrom(cls)) {
			// The element class comes from the field's generic signature, so the field must name a
			// class argument, as in List<Foo>; a raw List fails this cast. The declared field type
			// itself is what fromJsonArray instantiates.
			ParameterizedType pType = (ParameterizedType) field.getGenericType();
			Class<?> component = (Class<?>) pType.getActualTypeArguments()[0];
			field.set(obj,fromJsonArray(jsonObj.getJSONArray(key), cls, component));
		} 
		else if (cls.isArray()) {
			field.set(
					obj,
					fromJsonArray(jsonObj.getJSONArray(key), cls,
							cls.getComponentType()));
		} 
		else if (cls.isAnnotationPresent(JsonParsable.class)) {
			// Nested models recurse; a value under the key that is not a JSON object makes
			// getJSONObject throw.
			field.set(obj,fromJsonObject(jsonObj.getJSONObject(key), cls));
		}
	}

	/**
	 * arrayType decides how array is walked: a List type is iterated by index, an array class
	 * through reflection, and any other type gives null. Each element is rendered with toJSON, and
	 * elements that render to null are dropped, so a list of 1, null, 2 yields [1,2].
	 */
	public static <T,E> String toJsonArray(Object array, Class<T> arrayType, Class<E> componentType) throws Exception {

		if (array == null)
			return null;

		StringBuilder sb = new StringBuilder();
		if (List.class.isAssignableFrom(arrayType)) {
			List<E> arr = (List<E>) array;
			sb.append("[");
			if (array == null)
				return null;
			boolean first = true;
			for (int i = 0; i < arr.size(); i++) {
				String value = toJSON(arr.get(i));
				if (value == null)
					continue;
				if (!first)
					sb.append(",");
				sb.append(value);
				first = false;
			}
			sb.append("]");
		} 
		else if (arrayType.isArray()) {
			sb.append("[");
			if (array == null)
				return null;
			boolean first = true;
			// Array.get boxes primitive elements, so an int[] holding 1 and 2 renders as [1,2].
			for (int i = 0; i < Array.getLength(array); i++) {
				String value = toJSON(Array.get(array, i));
				if (value == null)
					continue;
				if (!first)
					sb.append(",");
				sb.append(value);
				first = false;
			}
			sb.append("]");
		} 
		else {
			return null;
		}
		return sb.toString();
	}

	/**
	 * Builds the container first, then converts every element by elementType and stores it through
	 * addElementToCollection.
	 */
	@SuppressLint("SimpleDateFormat")
	public static <T,E> T fromJsonArray(JSONArray jsonArray, Class<T> arrayType, Class<E> elementType) throws Exception {

		Object o = null;
		// A List type is instantiated reflectively, so arrayType must be a concrete class with a
		// public no-arg constructor, such as ArrayList. An array is created at the JSON length so
		// that elements can be stored by index.
		if (List.class.isAssignableFrom(arrayType))
			o = arrayType.newInstance();
		else if (arrayType.isArray())
			o = Array.newInstance(elementType, jsonArray.length());
		else return null;

		if (o == null)
			return null;

		// Element conversion follows the same type rules as inflateFieldsFromJO; an element whose
		// type matches no branch adds nothing, so a List ends up shorter and an array slot keeps
		// its default.
		for (int i = 0; i < jsonArray.length(); i++) {
			if (elementType.equals(long.class)
					|| elementType.equals(Long.class)) {
				long value = jsonArray.getLong(i);
				addElementToCollection(o, value, i);
			} 
			else if (elementType.equals(String.class)) {
				String value = jsonArray.getString(i);
				// Two-character backslash-n sequences become real newlines, and the text "null"
				// becomes Java null, before the value is stored.
				if (value != null)
					value = value.replace("\\n", "\n");
				if (value != null && value.equals("null"))
					value = null;
				addElementToCollection(o, value, i);
			} 
			else if (elementType.equals(double.class)
					|| elementType.equals(Double.class)) {
				addElementToCollection(o, jsonArray.getDouble(i), i);
			} 
			else if (elementType.equals(boolean.class)
					|| elementType.equals(Boolean.class)) {
				// "1" counts as true; anything else is decided by getBoolean.
				addElementToCollection(
						o,
						jsonArray.getString(i).equals("1")
								|| jsonArray.getBoolean(i), i);
			} 
			else if (elementType.equals(int.class)
					|| elementType.equals(Integer.class)) {
				addElementToCollection(o, jsonArray.getInt(i), i);
			} 
			else if (elementType.equals(float.class)
					|| elementType.equals(Float.class)) {
				addElementToCollection(o, (float) jsonArray.getDouble(i), i);
			} 
			else if (elementType.equals(short.class)
					|| elementType.equals(Short.class)) {
				addElementToCollection(o, (short) jsonArray.getInt(i), i);
			} 
			else if (elementType.equals(Timestamp.class)) {
				long value = jsonArray.getLong(i);
				addElementToCollection(o, new Timestamp(value), i);
			} 
			else if (elementType.equals(Date.class)) {
				String value = jsonArray.getString(i);
				Json ann = elementType.getAnnotation(Json.class);
				String str = ann.dateFormate();
				SimpleDateFormat format = null;
				if (str != null)
					format = new SimpleDateFormat(str);
				else
					format = new SimpleDateFormat();
				addElementToCollection(o, format.parse(value), i);
			} 
			else if (elementType.isAnnotationPresent(JsonParsable.class)) {
				// Nested models recurse; an element that is not a JSON object makes getJSONObject
				// throw.
				addElementToCollection(o,fromJsonObject(jsonArray.getJSONObject(i), elementType), i);
			}
		}

		return (T) o;
	}

	/**
	 * Appends to a List, ignoring index, or stores into an object array at index; any other
	 * container is left unchanged.
	 */
	private static void addElementToCollection(Object obj, Object value, int index) {
		if (obj instanceof List) {
			((List<Object>) obj).add(value);
		} 
		else if (obj instanceof Object[]) {
			Array.set(obj, index, value);
		}
	}

	/**
	 * Returns true for array text and false for object text by trying each parser in turn; text
	 * that is neither rethrows the object parser's JSONException.
	 */
	public static boolean isJsonArray(String jsonString) throws JSONException
	{
		try {
			new JSONArray(jsonString);
			return true;
		} catch (JSONException e1) {
			
			try {
				new JSONObject(jsonString);
				return false;
			} catch (JSONException e) {
				throw e;
			}
		}
	}
	
	/**
	 * ！！！  only use double array and signs
	 * @function parse the jsonString to double array and assign each item
	 * to the sign field of the same position
	 * 
	 * @param jsonString
	 * @param dest        the object be estimated
	 * @param field       the field of object for add sign
	 * @return sign result
	 */
	private static boolean parseDoubleArrayAndsignFields(String jsonString, Object dest, Field field) {

		// Needs at least two characters. The first and last characters are dropped whatever they
		// are, so "[1.5, 2]" becomes "1.5, 2".
		if (jsonString == null || jsonString.length() < 2)
			return false;
		try {
			// 去除开头和结尾的"['和']"
			String str = jsonString.substring(1, jsonString.length() - 1);

			// For example, "1.5, 2" splits into "1.5" and " 2", which are trimmed and parsed to
			// 1.5 and 2.0. A non-numeric item throws NumberFormatException, which is not caught
			// here and leaves the method.
			String[] strValues = str.split(",");
			Double[] dblValues = new Double[strValues.length];
			for (int i = 0; i < dblValues.length; i++) {
				dblValues[i] = Double.parseDouble(strValues[i].trim());
			}

			// 为字段赋值并标识
			Column ann = field.getAnnotation(Column.class);
			// Sign field names come from the field's Column annotation, and the i-th name receives
			// the i-th value, so there must be at least as many values as names. A missing field
			// or a type mismatch is printed and reported as false.
			String[] signs = ann.sign();
			for (int i = 0; i < signs.length; i++) {
				Field signField = dest.getClass().getDeclaredField(signs[i]);
				signField.setAccessible(true);
				signField.set(dest, dblValues[i]);
			}

			return true;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * ！！！  only use int array and signs
	 * @function parse the jsonString to int array and assign each item
	 * to the sign field of the same position
	 *
	 * @param jsonString
	 * @param dest        the object be estimated
	 * @param field       the field of object for add sign
	 * @return sign result
	 */
	private static boolean parseIntArrayAndSignFields(String jsonString, Object dest, Field field) {

		// Same scheme as the double variant; for example, "[3,4]" assigns 3 and 4 to the first two
		// named fields.
		if (jsonString == null || jsonString.length() < 2)
			return false;
		try {
			// 去除开头和结尾的"['和']"
			String str = jsonString.substring(1, jsonString.length() - 1);

			String[] strValues = str.split(",");
			Integer[] intValues = new Integer[strValues.length];
			for (int i = 0; i < intValues.length; i++) {
				intValues[i] = Integer.parseInt(strValues[i].trim());
			}

			// 为字段赋值并标识
			Column ann = field.getAnnotation(Column.class);
			String[] signs = ann.sign();
			for (int i = 0; i < signs.length; i++) {
				Field signField = dest.getClass().getDeclaredField(signs[i]);
				signField.setAccessible(true);
				// The values are boxed Integers, so both int and Integer sign fields accept them.
				signField.set(dest, intValues[i]);
			}

			return true;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * ！！！  only use float array and signs
	 * @function parse the jsonString to float array and assign each item
	 * to the sign field of the same position
	 * 
	 * @param jsonString
	 * @param dest        the object be estimated
	 * @param field       the field of object for add sign
	 * @return sign result
	 */
	private static boolean parseFloatArrayAndSignFields(String jsonString, Object dest, Field field) {

		// Same scheme as the double variant, with the values parsed as floats.
		if (jsonString == null || jsonString.length() < 2)
			return false;
		try {
			// 去除开头和结尾的"['和']"
			String str = jsonString.substring(1, jsonString.length() - 1);

			String[] strValues = str.split(",");
			Float[] floatValues = new Float[strValues.length];
			for (int i = 0; i < floatValues.length; i++) {
				floatValues[i] = Float.parseFloat(strValues[i].trim());
			}

			// 为字段赋值并标识
			Column ann = field.getAnnotation(Column.class);
			String[] signs = ann.sign();
			for (int i = 0; i < signs.length; i++) {
				Field signField = dest.getClass().getDeclaredField(signs[i]);
				signField.setAccessible(true);
				signField.set(dest, floatValues[i]);
			}

			return true;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return false;
	}

	
	/**
	 * @Explanation: ！！！  only use float array 
	 * @param jsonString
	 * @param dest
	 * @param field
	 * @return
	 */
	private static boolean parseFloatArrayAndSignField(String jsonString, Object dest, Field field) {

		// Unlike the per-item variants, the whole list goes into the single field named first; for
		// example, "[1,2.5]" yields 1.0f and 2.5f.
		if (jsonString == null || jsonString.length() < 2)
			return false;
		try {
			// 除去开头和结尾的"['和']"
			String str = jsonString.substring(1, jsonString.length() - 1);

			String[] strValues = str.split(",");
			float[] floatValues = new float[strValues.length];
			for (int i = 0; i < floatValues.length; i++) {
				floatValues[i] = Float.parseFloat(strValues[i].trim());
			}

			// 为字段赋值并标识
			Column ann = field.getAnnotation(Column.class);
			String[] signs = ann.sign();
			Field signField = dest.getClass().getDeclaredField(signs[0]);
			signField.setAccessible(true);
			// A Float[] target needs a boxed copy because Field.set does not convert float[] to
			// Float[]; any other field type receives the float[] as is.
			if (signField.getType().equals(Float[].class)) {
				Float[] boxed = new Float[floatValues.length];
				for (int i = 0; i < floatValues.length; i++) {
					boxed[i] = floatValues[i];
				}
				signField.set(dest, boxed);
			} else {
				signField.set(dest, floatValues);
			}

			return true;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * @function parse the jsonString to int array
	 * 
	 * @param jsonString 
	 * @return
	 */
	public static Integer[] parseIntArray(String jsonString) {

		// Returns null for input shorter than two characters, or when an item is not a number,
		// after printing the stack trace.
		if (jsonString == null || jsonString.length() < 2)
			return null;
		try {
			// 除去开头和结尾的"['和']"
			String str = jsonString.substring(1, jsonString.length() - 1);

			String[] strValues = str.split(",");
			Integer[] intValues = new Integer[strValues.length];
			// An empty list "[]" leaves one blank piece after the split, so the method returns
			// early instead of failing parseInt on it.
			if (strValues.length == 1 && strValues[0].trim().equals(""))
				return intValues;
			for (int i = 0; i < intValues.length; i++) {
				intValues[i] = Integer.parseInt(strValues[i].trim());
			}

			return intValues;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * @function parse the jsonString to float array
	 * 
	 * @param jsonString
	 * @return
	 */
	public static Float[] parseFloatArray(String jsonString) {

		// Same rules as parseIntArray, with items parsed by Float.parseFloat.
		if (jsonString == null || jsonString.length() < 2)
			return null;
		try {
			// 除去开头和结尾的"['和']"
			String str = jsonString.substring(1, jsonString.length() - 1);

			String[] strValues = str.split(",");
			Float[] floatValues = new Float[strValues.length];
			if (strValues.length == 1 && strValues[0].trim().equals(""))
				return floatValues;
			for (int i = 0; i < floatValues.length; i++) {
				floatValues[i] = Float.parseFloat(strValues[i].trim());
			}

			return floatValues;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * @function parse the jsonString to double array
	 *
	 * @param jsonString
	 * @return
	 */
	public static Double[] parseDoubleArray(String jsonString) {

		// Same rules as parseIntArray; for example, "[1, 2.5]" yields 1.0 and 2.5.
		if (jsonString == null || jsonString.length() < 2)
			return null;
		try {
			// 除去开头和结尾的"['和']"
			String str = jsonString.substring(1, jsonString.length() - 1);

			String[] strValues = str.split(",");
			Double[] dblValues = new Double[strValues.length];
			if (strValues.length == 1 && strValues[0].trim().equals(""))
				return dblValues;
			for (int i = 0; i < dblValues.length; i++) {
				dblValues[i] = Double.parseDouble(strValues[i].trim());
			}

			return dblValues;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return null;
	}
}
