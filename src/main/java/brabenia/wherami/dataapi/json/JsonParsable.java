/*
 * Runtime marker that JsonParser requires on a class before mapping it.
 */
package brabenia.wherami.dataapi.json;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JsonParsable {}
