/*
 * Builds a display string for a facility by joining the localized descriptions of its types with
 * "; ". Types whose description is null or blank are skipped, and a facility with no types gives
 * an empty string.
 */
package garnenia;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;

public class FacilityUtils {
    private FacilityUtils() {
    }

    public static String getDescription(Facility fac, String language) {
        Type[] types = fac.getMultiTypes();
        StringBuilder builder = new StringBuilder();
        if (types != null) {
            for (int i = 0; i < types.length; i++) {
                String description = types[i].getDescription();
                if (description != null) {
                    description = description.trim();
                    if (description.length() != 0) {
                        // The separator goes in only before the second and later usable entries,
                        // so two usable types give "A; B".
                        if (builder.length() > 0)
                            builder.append("; ");
                        builder.append(LanguageController.parseLanJson(description, language));
                    }
                }
            }
        }
        return builder.toString();
    }
}
