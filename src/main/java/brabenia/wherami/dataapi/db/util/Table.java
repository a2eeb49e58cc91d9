package brabenia.wherami.dataapi.db.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation on subclass of Model class giving its table name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
	/**
	 * The name is inserted into generated SQL verbatim, without quoting.
	 */
	public String name();
	public boolean requireUpToDate() default false;
	public boolean createBySelf() default false;
}
