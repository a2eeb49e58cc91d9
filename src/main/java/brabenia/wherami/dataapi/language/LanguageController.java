package brabenia.wherami.dataapi.language;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder. setContext must run first, since the resource lookups and
 * changeCurrentLanguage read mContext.
 */
public class LanguageController {
    /**
     * 繁体中文标识
     */
    public static final String LANGUAGE_ZH_HK_KEY = "zh";

    /**
     * 简体中文标识
     */
    public static final String LANGUAGE_ZH_CN_KEY = "zh_cn";

    /**
     * 英文标识
     */
    public static final String LANGUAGE_EN_KEY = "en";

    /**
     * 缺省语言标识
     */
    public static final String DEFAULT_LAN_KEY = "en";

    /**
     * 缺省语言显示名
     */
    public static final String DEFAULT_LAN_NAME = "Eng";
    /**
     * Null until setSupportedLan is called.
     */
    private volatile static String[] supportedLan;
    /**
     * Volatile so a language set on one thread is seen by readers on others. Null until setContext
     * or changeCurrentLanguage runs.
     */
    private volatile static String mCurrentLanguage;
    private static volatile Context mContext;

    /**
     * 用于设置使用哪个context进行资源加载, 以及获取默认语言设置
     *
     * @param context context here should be a application context
     */
    public static void setContext(Context context) {
        // Only the application context is kept, so a passed Activity is not held. A null context
        // throws here.
        mContext = context.getApplicationContext();

        //从preference中获取
        mCurrentLanguage = mContext.getSharedPreferences(PreferencesName.SETTING.name(), Context.MODE_PRIVATE)
                .getString(PreferenceKey.LANGUAGE.name(), null);

        //如果没有设置, 取规则:
        // 1. 如果系统为简体, 则使用简体
        // 2. 如果系统为其他中文, 则使用繁体中文
        // 3. 不为中文, 则使用英文
        if (mCurrentLanguage == null) {
            // Locale.toString gives forms like "zh_CN" or "zh_TW". Lowercased, "zh_CN" matches
            // "zh_cn" and gives simplified Chinese; "zh_TW" falls to "zh".
            String systemLan = Locale.getDefault().toString();
            if (systemLan.startsWith("zh")) {
                //以zh开头就能判断是中文了
                if (systemLan.toLowerCase(Locale.ROOT).startsWith(LANGUAGE_ZH_CN_KEY)) {
                    mCurrentLanguage = LANGUAGE_ZH_CN_KEY;
                } else {
                    mCurrentLanguage = LANGUAGE_ZH_HK_KEY;
                }
            } else {
                //不以zh开头, 则为其他
                mCurrentLanguage = LANGUAGE_EN_KEY;
            }
        }

        //控制改变的时候通知各个指定的NewLanchageObserver
        inform();
    }

    /**
     * 不可以实例化
     */
    private LanguageController() {
    }

    /**
     * 获取支持的语言列表
     *
     * @return 支持的语言列表
     */
    public static String[] getSupportedLan() {
        return supportedLan;
    }

    /**
     * 设置支持的语言列表
     *
     * @param langs 支持的语言列表
     */
    public static void setSupportedLan(String langs[]) {
        // The array is copied, so later edits to the caller's array do not change the list. A null
        // array throws.
        LanguageController.supportedLan = Arrays.copyOf(langs, langs.length);
    }

    /**
     * 从给出的JSON中读取当前语言的词条并返回. 如果给出的JSON中不包含当前语言则会顺序寻找系统语言->英文
     *
     * @param json 给出的json
     * @return 当前语言... 如果都没找到就会返回空字符串
     */
    public static String parseLanJson(String json) {
        return parseLanJson(json, mCurrentLanguage);
    }

    /**
     * 获取地址, 会根据当前语言进行地址的本地化
     *
     * @param address 原始地址词条, 如 "101" 或 "B4/F"
     * @return 本地化之后的地址, 如 "101 號舖" 或 "B4樓"
     */
    public static String parseAddress(String address) {
        return parseAddress(address, mCurrentLanguage);
    }

    /**
     * 获取地址, 会根据当前语言进行地址的本地化
     *
     * @param address 原始地址词条, 如 "101" 或 "B4/F"
     * @param lan     语言
     * @return 本地化之后的地址, 如 "101 號舖" 或 "B4樓"
     */
    public static String parseAddress(String address, String lan) {
        // For "B4/F": "zh_cn" gives "B4楼", any other "zh..." code gives "B4樓", and English keeps
        // "B4/F". Every "/F" in the string is replaced, not only the suffix. A null address or lan
        // throws.
        if (address.endsWith("/F")) {
            //中文时替换后缀/F
            if (lan.startsWith("zh")) {
                if (lan.contentEquals(LANGUAGE_ZH_CN_KEY)) {
                    address = address.replaceAll("/F", "楼");
                } else {
                    address = address.replaceAll("/F", "樓");
                }
            }
        } else {
            //添加后缀
            if (lan.startsWith("zh")) {
                if (lan.contentEquals(LANGUAGE_ZH_CN_KEY)) {
                    address = String.format("%s 号铺", address);
                } else {
                    address = String.format("%s 號舖", address);
                }
            } else {
                address = String.format("Shop %s", address);
            }
        }
        return address;
    }

    /**
     * 获取JSON中包含的所有键和对应的词条
     *
     * @param json 给出的json
     * @return 所有键和对应的词条构成的map
     */
    public static HashMap<String, String> getParsablePairs(String json) {
        HashMap<String, String> result = new HashMap<String, String>();
        JSONObject jsonObject;
        // Unparsable JSON yields an empty map rather than an exception.
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();

            return result;
        }
        //iterator 所有的keys
        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
            String key = iter.next();
            String value = null;
            // A key holding JSON null is still put in the map, with a null value.
            if (!jsonObject.isNull(key)) {
                try {
                    value = jsonObject.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            result.put(key, value);
        }

        return result;
    }

    /**
     * 查询一个json里有没有所选语言
     *
     * @param json 给出的json
     * @param lan  语言代码
     * @return true or false
     */
    public static boolean hasThisLan(String json, String lan) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.has(lan);
        } catch (JSONException e) {
            //json无法解析时, 仅对英语返回true
            if (lan.contentEquals(LANGUAGE_EN_KEY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从给出的JSON中读取给定语言的词条并返回.
     * 如果给出的JSON中不包含给定语言则会顺序寻找系统语言->英文.<br/>
     * 通常只由系统调用, 使用方不需要使用.
     *
     * @param json 给出的json
     * @param lan  语言代码
     * @return 找到的词条, 如果都没找到就会返回空字符串
     */
    public static String parseLanJson(String json, String lan) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e1) {
            e1.printStackTrace();

            return "";
        }
        //if current language exist in data return current language
        if (jsonObject.has(lan)) {
            try {
                return jsonObject.getString(lan);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }
        //else if current system language exists return current system language
        String language = Locale.getDefault().getLanguage();
        // The country is lowercased to match keys like "zh_cn". A locale without a country gives
        // "en_".
        String countryLan = String.format("%1$s_%2$s", language, Locale.getDefault().getCountry().toLowerCase());
        if (jsonObject.has(countryLan)) {
            try {
                return jsonObject.getString(countryLan);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }
        if (jsonObject.has(language)) {
            try {
                return jsonObject.getString(language);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }
        //else if english exists return english
        if (jsonObject.has(LANGUAGE_EN_KEY)) {
            try {
                return jsonObject.getString(LANGUAGE_EN_KEY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }
        //else return empty string
        return "";
    }

    /**
     * Weak references only. A caller must keep its own strong reference, or the observer may be
     * collected and silently stop receiving calls.
     */
    private static List<WeakReference<NewLanchangeObserver>> observers = new ArrayList<WeakReference<NewLanchangeObserver>>();

    /**
     * 增加观察者, 该观察者在当前语言变化的时候会被调用
     *
     * @param observer 要增加的观察者
     */
    public static void addLanChangeObserver(NewLanchangeObserver observer) {
        //使用弱引用保存观察者
        WeakReference<NewLanchangeObserver> wr = new WeakReference<NewLanchangeObserver>(observer);
        synchronized (observers) {
            observers.add(wr);
        }
    }

    /**
     * 通知所有观察者
     */
    private static void inform() {
        // Observers run while the list lock is held, on the thread that changed the language.
        synchronized (observers) {
            for (WeakReference<NewLanchangeObserver> wr : observers) {
                NewLanchangeObserver observer = wr.get();
                if (observer != null) {
                    observer.onLanChanged(mCurrentLanguage);
                }
            }
        }
    }

    /**
     * 改变当前语言, 如果与当前语言不同, 则会通知所有的观察者
     *
     * @param lan 语言代码
     */
    public static void changeCurrentLanguage(String lan) {
        if (lan == null ? LanguageController.mCurrentLanguage != null : !lan.equals(LanguageController.mCurrentLanguage)) {
            LanguageController.mCurrentLanguage = lan;
            // mContext must already be set. commit writes synchronously, so the choice is stored
            // before observers are told.
            mContext.getSharedPreferences(PreferencesName.SETTING.name(), Context.MODE_PRIVATE)
                    .edit()
                    .putString(PreferenceKey.LANGUAGE.name(), mCurrentLanguage)
                    .commit();

            inform();
        }
    }

    /**
     * 代替resource中的getString方法
     *
     * @param resourceId 资源byid
     * @return 对应的资源
     */
    public static String getString(String resourceId) {
        return getString(resourceId, mCurrentLanguage);
    }

    /**
     * 代替resource中的getString方法
     *
     * @param resourceId 资源byid
     * @param lan        要使用的语言
     * @return 对应的资源
     */
    public static String getString(String resourceId, String lan) {
        // Same fallback order as parseLanJson, applied to resource names. Example: "title" with
        // "zh_cn" looks up "title_zh_cn".
        int id = getIdWithLanguageAdaptation("string", resourceId, lan);

        // getIdentifier returns 0 when no resource matches.
        if (id != 0) {
            return mContext.getResources().getString(id);
        }

        //如果当前语言文件不存在, 则尝试使用系统语言
        String systemLan = Locale.getDefault().getLanguage();
        id = getIdWithLanguageAdaptation("string", resourceId,
                String.format("%1$s_%2$s", systemLan, Locale.getDefault().getCountry().toLowerCase())
        );
        if (id != 0) {
            return mContext.getResources().getString(id);
        }

        id = getIdWithLanguageAdaptation("string", resourceId, systemLan);
        if (id != 0) {
            return mContext.getResources().getString(id);
        }

        //如果系统语言文件不存在, 则使用英语
        id = getIdWithLanguageAdaptation("string", resourceId, DEFAULT_LAN_KEY);
        if (id != 0) {
            return mContext.getResources().getString(id);
        }

        // Returns "" when no language variant of the resource exists.
        return "";
    }

    /**
     * 获取与当前语言匹配资源的id
     * 类似resource的getIdentifier
     *
     * @param typeName   与getIdentifier中用法相同
     * @param resourceName  与getIdentifier中用法相同
     * @return 从id参数在resource中取到的资源的int id, 取不到返回0<br/>
     */
    public static int getIdWithLanguageAdaptation(String typeName, String resourceName) {
        return getIdWithLanguageAdaptation(typeName, resourceName, mCurrentLanguage);
    }

    /**
     * 获取与给定语言匹配资源的id
     * 类似resource的getIdentifier
     *
     * @param typeName   与getIdentifier中用法相同
     * @param resourceName  与getIdentifier中用法相同
     * @param lan     要使用的语言
     * @return 从id参数在resource中取到的资源的int id, 取不到返回0<br/>
     */
    public static int getIdWithLanguageAdaptation(String typeName, String resourceName, String lan) {
        String idLanAdaptation = getFullFileName(resourceName, lan);
        return mContext.getResources().getIdentifier(
                idLanAdaptation,
                typeName, mContext.getPackageName()
        );
    }

    /**
     * 在资源名上加上语言后缀
     *
     * @param resourceName 资源名
     * @param lan       语言代码
     * @return 带语言后缀的资源名
     */
    private static String getFullFileName(String resourceName, String lan) {
        // The suffix goes before every ".". "map.png" with "en" gives "map_en.png", "title" gives
        // "title_en", and "a.b.c" gives "a_en.b_en.c".
        int index = resourceName.indexOf('.');
        String addStr = String.format("_%s", lan);
        if (index == -1) {
            //如果没有".", 直接把语言后缀加到后面即可
            return resourceName + addStr;
        } else {
            //否则要加在"."前面
            return resourceName.replace(".", addStr + ".");
        }
    }

    /**
     * 获取当前APP正在使用的语言代码
     *
     * @return 当前语言代码
     */
    public static String getLanguage() {
        return mCurrentLanguage;
    }
}
