package brabenia.wherami.dataapi.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * Used on fields of model classes, which support parsable
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Json {
	/**
	 * Name of the JSON member this field is read from and written to.
	 */
	public String key();

	/**
	 * Names of sibling fields that share this field's bracketed value.
	 */
	public String[] sign() default {};

	public String dateFormate() default "";
}
