/*
 * Reflection helpers that change fonts inside android.graphics.Typeface. overrideFont replaces a
 * named static Typeface field with a font loaded from assets. addFont puts an asset font into the
 * system font map under a new family name. Both only log on failure.
 */
package brabenia.wherami.uncategorized;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Map;

public class TypefaceUtil {
    private static final String TAG = "TypefaceUtil";

    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        try {
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);

            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            // The field is static, so the receiver is null; only Typeface lookups made after this
            // call see the new font.
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            Log.e(TAG,"Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride);
        }
    }

    public static boolean addFont(Context context, String fontFamily, String customFontFileNameInAssets) {
        try{
            final Field staticField = Typeface.class.getDeclaredField("sSystemFontMap");
            staticField.setAccessible(true);
            Map<String, Typeface> fontMap = (Map<String, Typeface>) staticField.get(null);
            // An existing family is left untouched and false is returned, so this call never
            // replaces a font already in the map.
            if(fontMap.containsKey(fontFamily)) return false;
            fontMap.put(fontFamily, Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets));
            return true;
        } catch (Exception e) {
            Log.e(TAG,Log.getStackTraceString(e));
        }
        // Also reached after any exception, so false means either the family was already present
        // or the call failed.
        return false;
    }

}
