/*
 * Builds the data shown in a detail view for one facility: its name, type text, website, phone
 * text with match ranges, opening hours, address, description, icon ids, map location, favourite
 * state and localized button labels. The constructor sets location, icons and favourite state,
 * then starts a background thread that resolves the shop photo into the imagePath future. It
 * finally calls updateTextLan to fill the text fields. updateTextLan can be called again later to
 * refill the text in another language, and the getters return the current field values.
 */
package brabenia.wherami.uncategorized.widget;

import android.util.Log;
import android.util.Pair;

import com.gallatia.imageloader.loader.data.GetURL;
import com.gallatia.imageloader.loader.data.LocalPath;
import com.gallatia.imageloader.loader.data.ResourceLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Img;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.utils.DataPath;
import brabenia.wherami.dataapi.utils.Future;
import brabenia.wherami.lbs.datatype.Location;

import org.json.JSONException;
import org.json.JSONObject;

import garnenia.FavouriteUtil;
import garnenia.SiteData;

public class FacilityDetailAdapter implements PlaceDetailAdapterInterface {
    private Facility mFacility;
    private String name, typeDesc, webSite, openingHour, address, desc;
    private Integer iconIds[];
    private boolean isFavour;

    private Location location;

    /**
     * Matches either digit groups of three or more joined by an optional space or dash, optionally
     * preceded by bracketed codes such as "(852) ", or a plus sign followed by three or more
     * digits.
     */
    private static Pattern phonePattern = Pattern.compile("((\\(+\\d{2,}\\) )*\\d{3,}([ -]?\\d{3,})+)|(\\+\\d{3,})");
    /**
     * Holds the raw tel text plus the flat start/end offsets of each phone match; stays null when
     * the language JSON has no tel entry.
     */
    private Pair<String, int[]> phoneDetailStrAndPhoneRanges;
    /**
     * Filled by the photo thread; the getter hands out the future itself, so callers wait on it
     * for the result.
     */
    private Future<ResourceLocation> imagePath;
    private TargetActivity mLocalizeTo;

    private String mSaveTag, mShareTag;

    public FacilityDetailAdapter(Facility facility, String lan, final SiteData siteData) {
        this(facility, lan, siteData, null);
    }

    public FacilityDetailAdapter(Facility facility, String lan, final SiteData siteData,
            TargetActivity localizeTo) {
        mFacility = facility;
        // The location uses the facility's logo coordinates within its area.
        location = new Location(facility.getAreaID(),
                new float[] {
                        facility.getLogoLocX(),
                        facility.getLogoLocY() });

        // Favourite state is read once here; after that only changeFavourState updates it.
        isFavour = FavouriteUtil.isFavorite(facility);
        imagePath = new Future<ResourceLocation>();

        mLocalizeTo = localizeTo;

        // Runs off the calling thread because the image-id lookup blocks on the future returned by
        // siteData.
        new Thread(new Runnable() {
            public void run() {
                String detail = mFacility.getDetails();
                ResourceLocation rl = null;
                try {
                    JSONObject jsonDetail = new JSONObject(detail);
                    // load anchor image
                    if (jsonDetail.has("shopPhoto")) {
                        String photoLocSt = jsonDetail.getString("shopPhoto");
                        Log.e("kelvintest", photoLocSt);
                        int imgId;
                        Future<HashMap<Integer, Img>> imgIdToImgsFuture;

                        try {
                            // A purely numeric shopPhoto is an image id: for example "42" is
                            // looked up in the id-to-Img map and resolved to a local file under
                            // the site's data path, and an id with no matching Img leaves rl null.
                            imgId = Integer.parseInt(photoLocSt);
                            imgIdToImgsFuture = siteData.requestImgIdToImgsFuture();
                            Img img;
                            try {
                                img = imgIdToImgsFuture.getData().get(imgId);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                            Log.e("kelvintest", "LocalPath");
                            if (img != null)
                                rl = new LocalPath(DataPath.getDataPath(siteData.siteKey, img.getImPath()));
                        } catch (NumberFormatException e) {
                            // Any non-numeric value, for example "front.jpg", is treated as a
                            // remote location instead.
                            Log.e("kelvintest", "GetURL");
                            rl = new GetURL(photoLocSt, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Also reached with rl null when there is no shopPhoto or the details are not
                // valid JSON, so anyone waiting on the future still gets a result.
                imagePath.setData(rl);
            }
        }).start();

        List<Integer> logoIds = new ArrayList<Integer>();
        // Types without a logo id are skipped; the rest keep the order returned by getMultiTypes.
        for (Type type : facility.getMultiTypes()) {
            Integer logoID = type.getLogoID();
            if (logoID != null)
                logoIds.add(logoID);
        }

        iconIds = logoIds.toArray(new Integer[logoIds.size()]);

        updateTextLan(lan);
    }

    @Override
    public void updateTextLan(String lan) {
        mShareTag = LanguageController.getString("share_location", lan);
        mSaveTag = LanguageController.getString("save_facility", lan);

        // Name and type text depend only on the language, not on the details JSON.
        Pair<String, String> nameAndDesc = mFacility.getNameAndDescForNonMap(lan);
        name = nameAndDesc.first;
        typeDesc = nameAndDesc.second;

        String detail = mFacility.getDetails();
        try {
            JSONObject jsonDetail = new JSONObject(detail);
            boolean showDesc = false;
            // load website
            if (jsonDetail.has("website")) {
                webSite = jsonDetail.getString("website");
            }
            // load description
            if (jsonDetail.has("showDesc")) {
                // The description is shown only when showDesc is exactly 1; this flag and the
                // website come from the untranslated details.
                if (jsonDetail.getInt("showDesc") == 1)
                    showDesc = true;
            }
            // Per-language fields such as tel, openingHour, zone and desc are read from the
            // language-specific JSON taken out of the details.
            String parsedLan = LanguageController.parseLanJson(detail, lan);
            JSONObject jsonLan = new JSONObject(parsedLan);
            // load phone number
            if (jsonLan.has("tel")) {
                String phoneStr = jsonLan.getString("tel");
                Matcher matcher = phonePattern.matcher(phoneStr);
                // Offsets are stored in pairs: for "Tel 2345 6789" the single match gives [4, 13],
                // with the start inclusive and the end exclusive.
                List<Integer> matchOffsets = new ArrayList<Integer>();
                while (matcher.find()) {
                    matchOffsets.add(matcher.start());
                    matchOffsets.add(matcher.end());
                }
                int[] startAndEnds = new int[matchOffsets.size()];
                for (int i = 0; i < matchOffsets.size(); i++) {
                    startAndEnds[i] = matchOffsets.get(i);
                }
                phoneDetailStrAndPhoneRanges = new Pair<String, int[]>(phoneStr, startAndEnds);
            }
            // load time
            if (jsonLan.has("openingHour")) {
                openingHour = jsonLan.getString("openingHour");
            }
            // load address
            if (mFacility.getAddress() != null && mFacility.getAddress().length() > 0) {
                address = LanguageController.parseAddress(mFacility.getAddress());
                // A non-blank zone is trimmed and put in front of the address, so zone " Central "
                // and address "1 Main St" give "Central 1 Main St".
                if (jsonLan.has("zone")) {
                    String zone = jsonLan.getString("zone").trim();
                    if (zone.length() > 0) {
                        address = String.format("%s %s", zone, address);
                    }
                }
            }
            // load desc
            if (showDesc) {
                if (jsonLan.has("desc")) {
                    desc = jsonLan.getString("desc");
                }
            }
        } catch (JSONException e) {
            // A parse failure clears the detail fields; the name, type text and labels set above
            // stay as they are.
            e.printStackTrace();
            webSite = null;
            phoneDetailStrAndPhoneRanges = null;
            openingHour = null;
            address = null;
            desc = null;
        }
    }

    public Future<ResourceLocation> getImagePath() {
        return imagePath;
    }

    public Facility getFacility() {
        return mFacility;
    }

    public TargetActivity localizeTo() {
        return mLocalizeTo;
    }

    public Integer[] getIconIds() {
        return iconIds;
    }

    public void changeFavourState() {
        // Removing always clears the flag, but adding sets it only when addFavorite returns true.
        if (isFavour) {
            FavouriteUtil.removeFavorite(mFacility);
            isFavour = false;
        }
        else {
            if (FavouriteUtil.addFavorite(mFacility))
                isFavour = true;
        }
    }

    public boolean isFavour() {
        return isFavour;
    }

    public boolean isFavourListFull() {
        return FavouriteUtil.isFull();
    }

    public Location getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getTypeDesc() {
        return typeDesc;
    }

    public String getWebsite() {
        return webSite;
    }

    public Pair<String, int[]> getPhoneDetailStrAndPhoneRanges() {
        return phoneDetailStrAndPhoneRanges;
    }

    public String getOpeningHour() {
        return openingHour;
    }

    public String getAddress() {
        return address;
    }

    public String getDesc() {
        return desc;
    }

    public String getSaveTag() {
        return mSaveTag;
    }

    public String getShareTag() {
        return mShareTag;
    }

}
