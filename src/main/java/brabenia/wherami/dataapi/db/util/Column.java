package brabenia.wherami.dataapi.db.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation on a field of a Model subclass mapping it to a table column.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	/**
	 * The column name, inserted into generated SQL verbatim.
	 */
	public String name();
	/**
	 * The constant's name is written as the column's SQL type.
	 */
	public DataType type();
	public boolean pk() default false;
	/**
	 * Fields filled from the elements of a JSON array stored in this TEXT column, in order.
	 */
	public String[] sign() default {};

	public enum DataType {
		TEXT, INTEGER, REAL, FLOAT, DOUBLE, BIGINT, BOOLEAN, DATE, DATETIME
	}
}
