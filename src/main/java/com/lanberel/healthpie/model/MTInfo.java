/*
 * Static helpers behind the health info screens: they turn server JSON into Bundles of item
 * metadata or article sections, cache items and full article HTML in the InfoNNews table through
 * InfoNNewsDbProxy, and queue like and favorite changes on MTAppLiveSingleton.ActionQueue under a
 * "type:id" string. Article sections go through insertAds, which uses whichAdsToShow and
 * countAdWords to pick and place up to two in-app promotions, and getAdString builds each
 * promotion's HTML block. htmlPadHeadTail then wraps the result in a page whose styles match that
 * block's classes. Every item Bundle uses the same *_KEY constants, so bundles from parsing, from
 * the cache and for DB inserts can be swapped freely.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.lanberel.healthpie.model.greenadogen.InfoNNews;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class deals with the various operations related to Info.
 *
 */
public class MTInfo {

    /**
     * Page prefix for htmlPadHeadTail; its style rules define the app_ad_brdr, app_ad and
     * tt_app_ad classes used by the markup getAdString returns.
     */
    private static final String HTML_HEAD =                            "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                                                                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                                                                "<head>\n" +
                                                                "<style>\n" +
                                                                ".bdy_app_ad,.tt_app_ad{margin-left:10px;margin-right:100px}.app_ad{margin-top:30px;margin-bottom:10px;text-align:left;border-color:#000;border-width:2px;border-style:ridge;border-radius:5px;background:url(https://www.infoapp.example/tcjs/common/images/app-ad.png) right center no-repeat}.tt_app_ad{font-weight:700;font-size:17px}.bdy_app_ad{font-weight:400;font-size:15px}.app_ad_brdr a:hover,.app_ad_brdr a:link,.app_ad_brdr a:visited{color:#73BDFF;font-weight:700;text-decoration:none}" +
                                                                "</style>\n" +
                                                                "</head>\n" +
                                                                "<body>\n" +
                                                                "    <div class=\"bodyMaincontainer\" id=\"Page2_tab_data\">\n" +
                                                                "        <div class=\"info_content\">\n";

    /**
     * Closes the two divs, body and html opened by HTML_HEAD, so the pair must change together.
     */
    private static final String HTML_TAIL =                            "        </div>\n" +
                                                                "    </div>\n" +
                                                                "</body>\n" +
                                                                "</html>";

    /**
     * Bundle keys shared by getInfoMetaBundleFromJson, getTopCachedInfoItems and
     * insertInfoItemInDb; renaming one breaks the round trip between parsed, cached and stored
     * items.
     */
    public static final String YOUTUBE_URL_KEY = "youtube";
    public static final String WEB_URL_KEY = "weburl";
    public static final String SVR_INFO_TYPE_KEY = "svr_info_type";
    public static final String SVR_INFO_ID_KEY = "svr_info_id";
    public static final String NUM_LIKES_KEY = "num_likes";
    public static final String NUM_FAVORITES_KEY = "num_favorites";
    public static final String NUM_VIEWS_KEY = "num_views";
    public static final String IS_LIKED_KEY = "is_liked";
    public static final String IS_FAVORITE_KEY = "is_favorite";
    public static final String LAST_UPDATE_DATE_KEY = "last_update";
    public static final String TITLE_KEY = "title";
    public static final String AUTHOR_KEY = "author";
    public static final String HINT_TEXT_KEY = "hint_text";
    public static final String REVIEWED_BY_KEY = "reviewed_by";
    public static final String SUBHEADER_KEY = "subheader";

    public static final String MTINFOURL_CMD_GTOC = "gtoc";
    public static final String MTINFOURL_CMD_GART = "gart";

    /**
     * Tag passed to every MTErrorHandler.reportError call in this class.
     */
    private static final String TAG = "MTINFOOBJECT";

    /**
     * Only static members are used, so the constructor is private.
     */
    private MTInfo() {
        // to prevent instantiation of the class.
    }

    /**
     * Key under which parseInfoArticleFromWebJson stores the ordered array of section headings,
     * since a Bundle keeps no order.
     */
    public static final String INFO_VIEW_BUNDLE_KEY_SEQUENCE_KEY = "keys";

    /**
     * Same value as the path segment getAdString puts after the host in every promotion link.
     */
    public static final String INTERNAL_AD_URL_PREFIX = "iad";

    /**
     * Same value as the placeholder path segments in the promotion links built by getAdString.
     */
    public static final String INTERNAL_AD_URL_PARAM_NA = "--";

    /**
     * Returns how many keyword hits in the text belong to one ad type; an empty adType gives 0,
     * which insertAds relies on when only one ad type was chosen.
     */
    public static int countAdWords(String article, String adType)
    {
        if(adType.equals("")) return 0;

        // strip off the <style>...</style> tags because we don't want to count words inside that pattern.
        article = article.replaceAll("(?s)<\\s*style\\s*>.+<\\s*/\\s*style\\s*>", "");

        int wordCount = 0;
        // Each keyword in ADS.WORDS that maps to adType adds the number of pieces split produces
        // minus one; for example "high blood pressure and hypertension" gives 1 for "blood
        // pressure" and 1 for "hypertension", so 2 for BP. Keywords act as regular expressions,
        // and the text is lowercased first.
        for(String w : ADS.WORDS.keySet())
            if(ADS.WORDS.get(w).equals(adType))
                wordCount += ((article.toLowerCase().split(w)).length - 1);
        return wordCount;
    }//end public method: countAdWords.

    /**
     * Returns a two-element array holding the two ad types with the highest keyword totals in the
     * article, each replaced by "" when its total is zero; insertAds treats an empty first slot as
     * "no ads".
     */
    public static String[] whichAdsToShow(String article)
    {
        // strip off the <style>...</style> tags because we don't want to count words inside that pattern.
        article = article.replaceAll("(?s)<\\s*style\\s*>.+<\\s*/\\s*style\\s*>", "");

        // Every ad type that appears in ADS.WORDS gets an entry, even with a zero total, so the
        // map always has at least two keys for the lookups below.
        HashMap<String, Long> wordCount = new HashMap<>();
        for(String w : ADS.WORDS.keySet())
        {
            String adType = ADS.WORDS.get(w);
            Long wc = (long)((article.toLowerCase().split(w)).length - 1);
            wordCount.put(adType, (wordCount.containsKey(adType) ? wordCount.get(adType) + wc : wc));
        }

        // Positions 0 and 1 of the list returned by Utils.sortMapKeysByValue are taken as the
        // first and second choice; each count is checked again so a zero total yields "".
        List sortedADs = Utils.sortMapKeysByValue(wordCount, false);
        return new String[]{ ((wordCount.get(sortedADs.get(0)) > 0) ? (String) sortedADs.get(0) : ""),
                             ((wordCount.get(sortedADs.get(1)) > 0) ? (String) sortedADs.get(1) : "") };
    }//end static method: whichAdsToShow.

    /**
     * Builds the promotion block for one ad type: picks a string-resource variant from the user's
     * recent activity, picks a link for adding or viewing, and returns "" when adType is empty or
     * the text resolves to "na".
     */
    public static String getAdString(String adType, String langCode)
    {
        if(adType.equals("")) return "";

        // Variant suffix for the resource name: "_view" when there is recent data, "_empty" when
        // there is none, "_add" when the data is stale or there are enough profiles.
        String adI = "_view";
        Long lastRelated = null;
        switch(adType)
        {
            case ADS.PRS:
                lastRelated = MTRecords.getLastPRSPictureTakenDateTimeOnApp();
                break;
            case ADS.RECORD:
                lastRelated = MTRecords.getLastRecordDateTime();
                break;
            case ADS.LS:
                lastRelated = MTRecords.getLastLSDateTime();
                break;
            case ADS.SCHEDULER:
                lastRelated = MTRecords.getLastSelfieAddedDateTime();
                break;

            // vitals are different and all associated with the master profile.
            case ADS.WEIGHT:
                lastRelated = MTCharts.getLastVitalAddedDateTime(MTCharts.getWeightGvid());
                break;
            case ADS.BP:
                lastRelated = MTCharts.getLastVitalAddedDateTime(MTCharts.getBPGvid());
                break;
            case ADS.SUGAR:
                lastRelated = MTCharts.getLastVitalAddedDateTime(MTCharts.getSugarGvid());
                break;
            case ADS.LIPID:
                lastRelated = MTCharts.getLastVitalAddedDateTime(MTCharts.getLipidGvid());
                break;
            case ADS.HB1AC:
                lastRelated = MTCharts.getLastVitalAddedDateTime(MTCharts.getHb1acGvid());
                break;
        }//end switch(var)-
        // Dependents are judged by profile count, not by a timestamp; for example with 3 profiles
        // numProfiles is 2, below NOM_FREQ 5, so the variant stays "_view".
        if(adType.equals(ADS.DEPENDENT))
        {
            int numProfiles = MTProfiles.getProfilesCount() - 1;
            if(numProfiles <= 0) adI = "_empty";
            else if(numProfiles >= ADS.NOM_FREQ.get(adType)) adI = "_add";
        }
        else if(lastRelated == null || lastRelated <= 0) adI = "_empty";
        else
        {
            try {
                // Age in whole days decides the variant; with WEIGHT (NOM_FREQ 7) an entry 10 days
                // old gives daysAgo 10 and "_add", one 3 days old keeps "_view". A timestamp in
                // the future counts as 0 days.
                long diff = System.currentTimeMillis() - lastRelated;  // warning: potential datetime corruption candidate!
                int daysAgo = (diff <= 0 ? 0 : (int) (diff / Utils.oneDayIntervalInMillis));
                if(daysAgo >= ADS.NOM_FREQ.get(adType)) adI = "_add";
            } catch (Exception e)
            {
                e.printStackTrace();
                // Any failure in the age check falls back to the "_add" variant.
                adI = "_add";
            }
        }

        Context c = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        String adString;
        try {
            // Resource name is "ad_" + type + suffix, e.g. "ad_bp_add"; if no such resource exists
            // the lookup returns 0 and getString throws, which the catch turns into "NA" so no
            // block is emitted.
            int id = c.getResources().getIdentifier("ad_" + adType + adI,
                    "string", c.getPackageName());

            // For "hin" a separate Resources object with a Hindi locale is built, so the app's
            // current locale is left alone and only this text is read in Hindi.
            if(langCode.equals("hin"))
            {
                Configuration conf = new Configuration(c.getResources().getConfiguration());
                conf.locale = new Locale("hi");
                DisplayMetrics dm = new DisplayMetrics();
                Resources res = new Resources(c.getAssets(), dm, conf);

                adString = res.getString(id);
            }
            else {
                adString = c.getString(id);
            }
        }
        catch(Exception ee)
        {
            adString = "NA";
        }
        String url = null;

        String masterProfileId = MTProfiles.getMasterProfileUid();
        // Link path per type: the add-entry screen when the variant is "_empty" or "_add",
        // otherwise the view screen; vital links carry the master profile id and that vital's
        // gvid.
        switch(adType)
        {
            case ADS.PRS: case ADS.RECORD:
                url = "/records/viewrec/all";
                if(adI.equals("_empty") || adI.equals("_add"))
                    url = "/records/addrec/new/prs/--";
                break;

            case ADS.LS:
                url = "/records/viewrec/all";
                if(adI.equals("_empty") || adI.equals("_add"))
                    url = "/records/addrec/new/ls/--";
                break;

            case ADS.SCHEDULER:
                url = "/scheduler/viewsch/--/--";
                if(adI.equals("_empty") || adI.equals("_add"))
                    url = "/scheduler/addsch/--";
                break;

            case ADS.WEIGHT:
                url = "" + MTCharts.getWeightGvid();
                url = "/vital_charts/" + (adI.equals("_empty")||adI.equals("_add") ? "aentry" : "gchart") + "/" + masterProfileId + "/" + url + "";
                break;

            case ADS.BP:
                url = "" + MTCharts.getBPGvid();
                url = "/vital_charts/" + (adI.equals("_empty")||adI.equals("_add") ? "aentry" : "gchart") + "/" + masterProfileId + "/" + url + "";
                break;

            case ADS.SUGAR:
                url = "" + MTCharts.getSugarGvid();
                url = "/vital_charts/" + (adI.equals("_empty")||adI.equals("_add") ? "aentry" : "gchart") + "/" + masterProfileId + "/" + url + "";
                break;

            case ADS.LIPID:
                url = "" + MTCharts.getLipidGvid();
                url = "/vital_charts/" + (adI.equals("_empty")||adI.equals("_add") ? "aentry" : "gchart") + "/" + masterProfileId + "/" + url + "";
                break;

            case ADS.HB1AC:
                url = "" + MTCharts.getHb1acGvid();
                url = "/vital_charts/" + (adI.equals("_empty")||adI.equals("_add") ? "aentry" : "gchart") + "/" + masterProfileId + "/" + url + "";
                break;

            case ADS.DEPENDENT:
                url = "/profile/viewpro/" + masterProfileId;
                if(adI.equals("_empty") || adI.equals("_add"))
                    url = "/profile/addpro";
                break;
        }// end switch(adType)-

        // The language code becomes the first path segment after "iad", e.g.
        // ".../iad/hin/vital_charts/aentry/<master id>/<bp gvid>" for a stale BP entry.
        url = "https://www.infoapp.example/iad/" + langCode + url;

        // Any text equal to "na" in any letter case, including the "NA" fallback, suppresses the
        // whole block.
        return (!adString.equalsIgnoreCase("na")) ? ("\n<div class=\"app_ad_brdr\"><a href=\""+url+"\"><div class=\"app_ad\"><p class=\"tt_app_ad\">" + adString + "</p></div></a></div>\n") : "";
    }//end public method: getAdString.

    /**
     * Inserts up to two promotion blocks into article HTML: the first after the first heading
     * section that mentions either chosen ad type, the second only after a gap of at least one
     * section, and leftovers at the end.
     */
    public static String insertAds(String article)
    {
        String langCode = MTSettings.getInfoPreferredLanguage(MTAppLiveSingleton.MTAPPLICATION_CONTEXT);

        String[] ads = whichAdsToShow(article);
        // With no keyword hits at all the article is returned unchanged.
        if (ads[0].equals(""))   // no Ad.
            return article;

        // Mark the beginning of all headings with a separator so the article can be split into paras.
        String artificalNewLine = "9;:__:;0";
        // Puts the marker before every plain heading tag such as "<h2>", also normalising spaces
        // like "< h2 >"; headings carrying attributes do not match and are not split on.
        article = article.replaceAll("<\\s*h([0-9])\\s*>", "" + artificalNewLine + "<h$1>");

        // now split out
        String paras[] = article.split(artificalNewLine);
        // Without any heading the article is one section, so the first ad is simply appended.
        if(paras.length == 1)   // article doesn't have any heading.
            return article + getAdString(ads[0], langCode);

        // we are ready with paras.
        boolean isAdDisplayed = false;
        boolean isSecondAdDisplayed = false;
        // Starts counting at the first section after any block is placed; a second block needs a
        // value of at least 2, i.e. one section in between.
        int numParaSinceQualified = 0;
        String realArticle = "";
        for(String p: paras)
        {
            if(isAdDisplayed || isSecondAdDisplayed)
                numParaSinceQualified++;

            realArticle = realArticle + p;

            // An empty ads[1] always counts 0 here, so only the first ad can be triggered by a
            // section.
            int numHealthRecordWords = countAdWords(p, ads[0]);
            int numPrescriptionWords = countAdWords(p, ads[1]);
            int totalNumOfAdWords = numHealthRecordWords + numPrescriptionWords;
            if(totalNumOfAdWords > 0)   // this is where we have to decide to put an Ad.
            {
                // First placement prefers ads[0] when a section mentions both types.
                if(!isAdDisplayed && !isSecondAdDisplayed)
                {
                    // put the first ad.
                    if (numHealthRecordWords > 0) {
                        realArticle = realArticle + getAdString(ads[0], langCode);
                        isAdDisplayed = true;
                    } else if (numPrescriptionWords > 0) {
                        realArticle = realArticle + getAdString(ads[1], langCode);
                        isSecondAdDisplayed = true;
                    }
                }//end if(!isAdDisplayed &&!isSecondAdDisplayed)
                else if(!(isAdDisplayed & isSecondAdDisplayed) && numParaSinceQualified >= 2)
                {
                    // Example with ads {bp, prs}: "blood pressure" in section 1 puts bp after it,
                    // section 2 raises the counter to 1, and "prescription" in section 3 raises it
                    // to 2 and puts prs after section 3.
                    if(!isAdDisplayed && numHealthRecordWords > 0) {
                        realArticle = realArticle + getAdString(ads[0], langCode);
                        isAdDisplayed = true;
                    } else if(!isSecondAdDisplayed && numPrescriptionWords > 0) {
                        realArticle = realArticle + getAdString(ads[1], langCode);
                        isSecondAdDisplayed = true;
                    }
                }
            }//end if(totalNumOfAdWords > 0) -
        }//end for(paras)-

        // When no section triggered a block, ads[0] is appended after the last section.
        if(!isAdDisplayed && !isSecondAdDisplayed)
        {
            realArticle = realArticle + getAdString(ads[0], langCode);
        }
        else if(!(isAdDisplayed & isSecondAdDisplayed) && numParaSinceQualified >= 1)
        {
            // With exactly one block placed and at least one section after it, the missing one is
            // appended; an empty ads[1] makes getAdString return "", so nothing is added.
            if(!isAdDisplayed)
                realArticle = realArticle + getAdString(ads[0], langCode);
            else if(!isSecondAdDisplayed)
                realArticle = realArticle + getAdString(ads[1], langCode);
        }
        return realArticle;
    }//end public method: insertAds.

    /**
     * Reviewer first when present, e.g. reviewer "R" and author "A" give "R, A"; a null or empty
     * reviewer gives just the author, which may itself be null from the cache.
     */
    private static String getSubHeader(String author, String reviewer)
    {
        String subHeader = author;
        if (reviewer != null && !reviewer.equals("")) {   // This list contains the reviewer.
            subHeader = reviewer + ", " + author;
        }
        return subHeader;
    }

    /**
     * Parses a response of the form {"meta":[...]} into a Bundle of item Bundles keyed by array
     * index as a string ("0", "1", ...); a null, empty or unparsable response gives an empty
     * Bundle.
     */
    public static Bundle parseInfoMetaFromWebJson(String responseInJson)
    {
        if(responseInJson == null || responseInJson.equals(""))
            return new Bundle();

        JSONArray infoArray;
        try
        {
            JSONObject readObject = new JSONObject(responseInJson);
            infoArray = readObject.getJSONArray("meta");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            MTErrorHandler.reportError(TAG, "Could not parse web response for info meta." + responseInJson, e);
            return new Bundle();
        }

        Bundle allInfoObjectsWebJSON = new Bundle();
        // Each entry is handled on its own, so one bad entry is reported and skipped without
        // losing the rest.
        for(int infoIndex = 0; infoIndex < infoArray.length(); infoIndex++)
        {
            JSONObject infoJSON = new JSONObject();
            try {
                infoJSON = infoArray.getJSONObject(infoIndex);

                Bundle infoObjectBundle = getInfoMetaBundleFromJson(infoJSON.toString());

                // -1 is the marker getInfoMetaBundleFromJson sets for an id that is not a number;
                // such items are reported and left out.
                if(infoObjectBundle.getLong(SVR_INFO_ID_KEY) == -1)
                {
                    // the id of the item could not be parsed.
                    MTErrorHandler.reportError(TAG, "Got invalid " + SVR_INFO_ID_KEY + " for item=" + infoIndex + " in possible json=" + infoJSON + " web response=" + responseInJson);
                }
                else {
                    String svr_info_type = infoObjectBundle.getString(SVR_INFO_TYPE_KEY);
                    if(svr_info_type == null || svr_info_type.equals(""))
                    {
                        MTErrorHandler.reportError(TAG, "Info type is not a valid one =" + svr_info_type + " for key=" + infoIndex);
                    }
                    // Items with a missing or empty type are reported but still kept.
                    allInfoObjectsWebJSON.putBundle("" + infoIndex, infoObjectBundle);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                MTErrorHandler.reportError(TAG, "Could not parse web response for key=" + infoIndex + " in possible json=" + infoJSON + "  in web response=" + responseInJson, e);
            }
        }
        return allInfoObjectsWebJSON;
    }

    /**
     * Turns one item JSON object into the shared item Bundle; "id" and "type" are required, and if
     * either is missing or the text is not JSON an empty Bundle is returned.
     */
    public static Bundle getInfoMetaBundleFromJson(String possibleInfoJSON)
    {
        if(possibleInfoJSON == null || possibleInfoJSON.equals(""))
            return new Bundle();

        try
        {
            JSONObject infoJSON = new JSONObject(possibleInfoJSON);

            // Optional fields below default to "" for text and "0" for flags and counts, so a
            // sparse object still yields a full Bundle.
            String id = infoJSON.getString("id");
            String infoType = infoJSON.getString("type");

            String title = "";
            if (infoJSON.has("title"))
                title = infoJSON.getString("title");

            String author = "";
            if (infoJSON.has("author"))
                author = infoJSON.getString("author");

            String reviewedBy = "";
            if (infoJSON.has("reviewer"))
                reviewedBy = infoJSON.getString("reviewer");

            String cdate = "";
            if (infoJSON.has("created_at"))
                cdate = infoJSON.getString("created_at");

            String udate = "";
            if (infoJSON.has("updated_at"))
                udate = infoJSON.getString("updated_at");

            String excerpt = "";
            if (infoJSON.has("excerpt"))
                excerpt = infoJSON.getString("excerpt");

            String isLiked = "0";
            if (infoJSON.has("liked"))
                isLiked = infoJSON.getString("liked");

            String numLikes = "0";
            if (infoJSON.has("likes"))
                numLikes = infoJSON.getString("likes");

            String isFaved = "0";
            if (infoJSON.has("faved"))
                isFaved = infoJSON.getString("faved");

            String numFavorites = "0";
            if (infoJSON.has("faves"))
                numFavorites = infoJSON.getString("faves");

            String numViews = "0";
            if (infoJSON.has("views"))
                numViews = infoJSON.getString("views");

            String youtube = "";
            if (infoJSON.has("youtube"))
                youtube = infoJSON.getString("youtube");

            String wpurl = "";
            if (infoJSON.has("wpurl"))
                wpurl = infoJSON.getString("wpurl");

            // Values that Utils cannot convert fall back to false or 0 rather than null, so the
            // Bundle's boolean and long entries always have a value.
            Boolean liked = Utils.getStringtoBoolean(isLiked);
            if(liked == null) liked = false;

            Boolean faved = Utils.getStringtoBoolean(isFaved);
            if(faved == null) faved = false;

            Long likes = Utils.getStringToLong(numLikes);
            if (likes == null) likes = 0L;

            Long faves = Utils.getStringToLong(numFavorites);
            if (faves == null) faves = 0L;

            Long views = Utils.getStringToLong(numViews);
            if (views == null) views = 0L;

            // A non-numeric id is stored as -1 so callers can tell it apart from a real one.
            Long id_long = Utils.getStringToLong(id);
            Long svrInfoId = id_long;
            if (id_long == null)
            {
                // the id could not be parsed, mark it as invalid.
                MTErrorHandler.reportError(TAG, "Got invalid " + SVR_INFO_ID_KEY + " in possible json=" + infoJSON);
                svrInfoId = -1L;
            }

            String last_update;
            // Prefers the update time, then the creation time, each only if it matches "yyyy-MM-dd
            // HH:mm:ss"; with neither valid the date is "".
            if(udate != null && Utils.isValidDateString(udate, "yyyy-MM-dd HH:mm:ss"))
                last_update = Utils.getDisplayFormatDate(udate);
            else if(cdate != null && Utils.isValidDateString(cdate, "yyyy-MM-dd HH:mm:ss"))
                last_update = Utils.getDisplayFormatDate(cdate);
            else last_update = "";

            // Strips leading tabs and whitespace from the excerpt and removes every non-breaking
            // space anywhere in it.
            String hint_text = excerpt.replaceAll("^\\t+", "").replaceAll("^\\s+", "").replaceAll("\\u00a0", "");

            String subHeader = MTInfo.getSubHeader(author, reviewedBy);

            Bundle infoObjectBundle = new Bundle();
            infoObjectBundle.putLong(SVR_INFO_ID_KEY, svrInfoId);
            infoObjectBundle.putLong(NUM_LIKES_KEY, likes);
            infoObjectBundle.putLong(NUM_FAVORITES_KEY, faves);
            infoObjectBundle.putLong(NUM_VIEWS_KEY, views);
            infoObjectBundle.putBoolean(IS_LIKED_KEY, liked);
            infoObjectBundle.putBoolean(IS_FAVORITE_KEY, faved);
            infoObjectBundle.putString(SVR_INFO_TYPE_KEY, infoType);
            infoObjectBundle.putString(TITLE_KEY, title);
            infoObjectBundle.putString(AUTHOR_KEY, author);
            infoObjectBundle.putString(REVIEWED_BY_KEY, reviewedBy);
            infoObjectBundle.putString(LAST_UPDATE_DATE_KEY, last_update);
            infoObjectBundle.putString(HINT_TEXT_KEY, hint_text);
            infoObjectBundle.putString(SUBHEADER_KEY, subHeader);
            infoObjectBundle.putString(YOUTUBE_URL_KEY, youtube);
            infoObjectBundle.putString(WEB_URL_KEY, wpurl);
            return infoObjectBundle;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            MTErrorHandler.reportError(TAG, "Could not parse info meta in possible json=" + possibleInfoJSON);
            return new Bundle();
        }
    }

    /**
     * Rebuilds item Bundles from every cached row in the same shape as getInfoMetaBundleFromJson,
     * keyed by the row's getId() value while the server id goes under SVR_INFO_ID_KEY.
     */
    public static Bundle getTopCachedInfoItems() {
        List<InfoNNews> infoList = InfoNNewsDbProxy.getAllInfoNNews();
        Bundle infoItemsInBundle = new Bundle();
        for (InfoNNews infoNNews : infoList) {
            String subHeader = MTInfo.getSubHeader(infoNNews.getAuthor(), infoNNews.getReviewed_by());
            String svrId = "" + infoNNews.getId();
            Bundle infoObjectBundle = new Bundle();
            infoObjectBundle.putLong(SVR_INFO_ID_KEY, infoNNews.getSvr_info_id());
            infoObjectBundle.putLong(NUM_LIKES_KEY, infoNNews.getLikes());
            infoObjectBundle.putLong(NUM_FAVORITES_KEY, infoNNews.getFavorites());
            infoObjectBundle.putLong(NUM_VIEWS_KEY, infoNNews.getViews());
            infoObjectBundle.putBoolean(IS_LIKED_KEY, infoNNews.getIs_liked());
            infoObjectBundle.putBoolean(IS_FAVORITE_KEY, infoNNews.getIs_favorite());
            infoObjectBundle.putString(SVR_INFO_TYPE_KEY, infoNNews.getSvr_info_type());
            infoObjectBundle.putString(TITLE_KEY, infoNNews.getTitle());
            infoObjectBundle.putString(AUTHOR_KEY, infoNNews.getAuthor());
            infoObjectBundle.putString(REVIEWED_BY_KEY, infoNNews.getReviewed_by());
            // Reads back the field that insertInfoItemInDb fills from LAST_UPDATE_DATE_KEY, so
            // cached items show the display date saved at insert time.
            infoObjectBundle.putString(LAST_UPDATE_DATE_KEY, infoNNews.getArticle_created_time());
            infoObjectBundle.putString(HINT_TEXT_KEY, infoNNews.getBrief_desc());
            infoObjectBundle.putString(SUBHEADER_KEY, subHeader);
            // Video and web links are not part of the cached row, so cached items always carry "".
            infoObjectBundle.putString(YOUTUBE_URL_KEY, "");
            infoObjectBundle.putString(WEB_URL_KEY, "");
            infoItemsInBundle.putBundle(svrId, infoObjectBundle);
        }
        return infoItemsInBundle;

    }

    /**
     * Caches each favorite-marked item not yet stored for its type and id; items not marked
     * favorite are skipped, and existing rows are not updated.
     */
    public static void cacheFavoriteItems(Bundle favoriteItems)
    {
        for(String storeAtId: favoriteItems.keySet()) {
            Bundle favoriteItem = favoriteItems.getBundle(storeAtId);
            boolean isFavorite = favoriteItem.getBoolean(IS_FAVORITE_KEY);
            if(!isFavorite) continue;

            // get if item known.
            String svr_info_type = favoriteItem.getString(SVR_INFO_TYPE_KEY);
            Long svr_info_id = favoriteItem.getLong(SVR_INFO_ID_KEY);
            List<InfoNNews> infoItems = InfoNNewsDbProxy.getInfoItemForSvrInfoTypeNInfoId(svr_info_type, svr_info_id);
            if (infoItems.size() == 0) {
                insertInfoItemInDb(favoriteItem);
            }
        }
    }


    /**
     * Joins type and id as "type:id", e.g. "df" and 42 give "df:42"; this string identifies the
     * item in the action queue.
     */
    private static String getActionOnIdString(final String svrInfoType, final Long svrInfoId) {
        return svrInfoType + ":" + svrInfoId;
    }

    /**
     * Reverses getActionOnIdString, e.g. "df:42" gives {"df", "42"}, with the id still a string.
     */
    public static String[] getSvrInfoTypeNIdFromActionId(final String actionOnId) {
        return actionOnId.split(":");
    }


    /**
     * Queues a favorite change for the server under action "info_item_favorite", to be run at the
     * info activity pause stage; returns false if building or queueing the action throws.
     */
    public static Boolean setInfoItemFavoriteActionQueue(final String svrInfoType, final Long svrInfoId
            , final Boolean isFav) {
        String actionOnIdString = getActionOnIdString(svrInfoType, svrInfoId);
        JSONObject actionJSON = new JSONObject();
        try {
            actionJSON.put("is_like_favorite", Utils.getBooleanToString(isFav));
            // The data field name "is_like_favorite" must match what
            // isLikeFavoritePendingInActionQueue reads back.
            Integer[] processAtStage = {MTAppLiveSingleton.ACTION_EVENTS.ON_INFO_ACTIVITY_PAUSE};
            MTAppLiveSingleton.ActionQueue.addActionToQueue("info_item_favorite", actionOnIdString
                    , actionJSON, -1, true, true, processAtStage);
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "Could not create data on action for setting info favorite", e);
            return false;
        }
        return true;
    }

    /**
     * Updates only the local cache: favoriting stores the item, unfavoriting deletes every cached
     * row for that type and id; server sync goes through setInfoItemFavoriteActionQueue.
     */
    public static void setInfoItemFavorite(final String svrInfoType, final Long svrInfoId
            , final Boolean isFav, Bundle favoriteItem) {
        // update in cached table.
        if(isFav) {
            // Writes the flag into the caller's Bundle so the stored row is marked favorite.
            favoriteItem.putBoolean(IS_FAVORITE_KEY, isFav);
            insertInfoItemInDb(favoriteItem);
        } else {
            List<InfoNNews> infoItems = InfoNNewsDbProxy.getInfoItemForSvrInfoTypeNInfoId(svrInfoType, svrInfoId);
            for (InfoNNews news : infoItems) {
                InfoNNewsDbProxy.deleteInfoNNews(news);
            }
        }
    }

    /**
     * Stores an item Bundle as a cached row via insertOrReplace, with an empty full text; any
     * failure while building or storing it is reported, not thrown.
     */
    public static void insertInfoItemInDb(Bundle infoArticle)
    {
        try {
            // A null first argument leaves the row id to the database; missing Bundle keys read as
            // 0, false or null.
            InfoNNews aNewsItem = new InfoNNews(null, infoArticle.getLong(SVR_INFO_ID_KEY), infoArticle.getString(SVR_INFO_TYPE_KEY)
                    , infoArticle.getString(LAST_UPDATE_DATE_KEY), infoArticle.getString(TITLE_KEY), infoArticle.getString(AUTHOR_KEY)
                    , infoArticle.getString(REVIEWED_BY_KEY), infoArticle.getString(HINT_TEXT_KEY), ""
                    , infoArticle.getBoolean(IS_FAVORITE_KEY), infoArticle.getBoolean(IS_LIKED_KEY)
                    , infoArticle.getLong(NUM_LIKES_KEY), infoArticle.getLong(NUM_FAVORITES_KEY)
                    , infoArticle.getLong(NUM_VIEWS_KEY));
            InfoNNewsDbProxy.insertOrReplace(aNewsItem);
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "Could not get all keys in info_bundle=" + infoArticle, e);
        }
    }

    /**
     * Same as setInfoItemFavoriteActionQueue but queued as action "info_item_like".
     */
    public static Boolean setInfoItemLikeActionQueue(final String svrInfoType, final Long svrInfoId
            , final Boolean isLike) {
        String actionOnIdString = getActionOnIdString(svrInfoType, svrInfoId);
        JSONObject actionJSON = new JSONObject();
        try {
            actionJSON.put("is_like_favorite", Utils.getBooleanToString(isLike));
            Integer[] processAtStage = {MTAppLiveSingleton.ACTION_EVENTS.ON_INFO_ACTIVITY_PAUSE};
            MTAppLiveSingleton.ActionQueue.addActionToQueue("info_item_like", actionOnIdString
                    , actionJSON, -1, true, true, processAtStage);
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "Could not create data on action for setting info favorite", e);
            return false;
        }
        return true;
    }


    /**
     * Parses {"article":[{"heading":..., "content":...}, ...]} into a Bundle of section HTML keyed
     * by heading, each section already passed through insertAds, plus the ordered headings under
     * INFO_VIEW_BUNDLE_KEY_SEQUENCE_KEY.
     */
    public static Bundle parseInfoArticleFromWebJson(String responseInJson)
    {
        if(responseInJson == null || responseInJson.equals(""))
            return new Bundle();

        JSONArray infoArray;
        try
        {
            JSONObject readObject = new JSONObject(responseInJson);
            infoArray = readObject.getJSONArray("article");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            MTErrorHandler.reportError(TAG, "Could not parse web response for info article." + responseInJson, e);
            return new Bundle();
        }

        Bundle allInfoObjectsWebJSON = new Bundle();

        // A section that fails to parse is reported and leaves its slot in this array null; a
        // repeated heading overwrites the earlier content but is listed twice.
        String[] info_article_keys = new String[infoArray.length()];
        for(int infoIndex = 0; infoIndex < infoArray.length(); infoIndex++)
        {
            try {
                JSONObject infoJSON = infoArray.getJSONObject(infoIndex);

                String headingKey = infoJSON.getString("heading");
                String article = infoJSON.getString("content");

                // Ads are placed per section, so each section can get its own one or two blocks.
                allInfoObjectsWebJSON.putString(headingKey, MTInfo.insertAds(article));
                info_article_keys[infoIndex] = headingKey;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                MTErrorHandler.reportError(TAG, "Could not parse web response for key=" + infoIndex + " in web response=" + responseInJson, e);
            }
        }

        // An empty article array gives a Bundle with no sequence key at all.
        if(infoArray.length() > 0)
            allInfoObjectsWebJSON.putStringArray(MTInfo.INFO_VIEW_BUNDLE_KEY_SEQUENCE_KEY, info_article_keys);
        return allInfoObjectsWebJSON;
    }

    /**
     * Saves full article HTML only onto an item already cached for this type and id (the first
     * match); for items not cached, nothing is stored.
     */
    public static void insertInfoArticleInDb(final String svrInfoType, final Long svrInfoId, String htmlArticle)
    {
        List<InfoNNews> infoItems = InfoNNewsDbProxy.getInfoItemForSvrInfoTypeNInfoId(svrInfoType, svrInfoId);
        if (infoItems.size() > 0) {
            InfoNNews aItem = infoItems.get(0);
            aItem.setFull_text(htmlArticle);
            InfoNNewsDbProxy.insertOrReplace(aItem);
        }
    }

    /**
     * Returns the cached full HTML for the item, or null when there is no row or its text is
     * empty.
     */
    public static String getInfoArticleInDb(final String svrInfoType, final Long svrInfoId)
    {
        // now get the full text from cache of this info item.
        List<InfoNNews> infoItems = InfoNNewsDbProxy.getInfoItemForSvrInfoTypeNInfoId(svrInfoType, svrInfoId);
        if (infoItems.size() > 0) {
            InfoNNews aItem = infoItems.get(0);
            String fullText = aItem.getFull_text(); // could be blank, if not set yet.
            if(fullText != null && !fullText.equals(""))
                return fullText;
        }
        return null;
    }


    /**
     * Removes every non-breaking space, then wraps the article between HTML_HEAD and HTML_TAIL so
     * ad blocks pick up their styles.
     */
    public static String htmlPadHeadTail(String htmlArticle)
    {
        htmlArticle = htmlArticle.replaceAll("\\u00a0", "");

        htmlArticle = HTML_HEAD + "\n" + htmlArticle + "\n" + HTML_TAIL;
        return htmlArticle;
    }

    /**
     * Known info types.
     */
    public static class INFOTYPES
    {
        /**
         * Short type codes carried in SVR_INFO_TYPE_KEY and in action ids.
         */
        public static final String DISEASE = "df";
        public static final String BLOG = "wp";
        public static final String EXTENDED_DISEASE = "xdf";
        public static final String DRUGS = "xdrg";
        public static final String TOC = "toc";

        public static final String[] ALL_TYPES = { DISEASE, BLOG, EXTENDED_DISEASE, DRUGS, TOC };

        /**
         * Exact, case-sensitive match against ALL_TYPES; null gives false.
         */
        public static Boolean isValidInfoType(String infoType)
        {
            for(String aType : ALL_TYPES)
                if(aType.equals(infoType)) return true;
            return false;
        }
    }//end class: INFOTYPES-

    /**
     * Returns the pending like value for the item, or null when no like action is queued.
     */
    public static Boolean isLikePendingInActionQueue(final String svrInfoType, final Long svrInfoId){
        return isLikeFavoritePendingInActionQueue(svrInfoType, svrInfoId, "info_item_like");
    }

    public static Boolean isFavoritePendingInActionQueue(final String svrInfoType, final Long svrInfoId){
        return isLikeFavoritePendingInActionQueue(svrInfoType, svrInfoId, "info_item_favorite");
    }

    /**
     * Looks up the queued action by its type and "type:id" string and reads "is_like_favorite"
     * from its data; null means nothing pending or data that could not be read.
     */
    private static Boolean isLikeFavoritePendingInActionQueue(final String svrInfoType, final Long svrInfoId, final String actioniType)
    {
        Bundle actionFromQueue = MTAppLiveSingleton.ActionQueue.getBundleActionFromQueue(actioniType
                , MTInfo.getActionOnIdString(svrInfoType, svrInfoId));
        Boolean isLikeFav = null;
        // An absent or empty Bundle from the queue is treated as nothing pending.
        if(actionFromQueue != null && actionFromQueue.size() > 0)
        {
            String jsonDataForAction = actionFromQueue.getString("data_for_action");
            try {
                JSONObject jsonObj = new JSONObject(jsonDataForAction);
                isLikeFav = Utils.getStringtoBoolean(jsonObj.getString("is_like_favorite"));
            }
            catch (Exception e) {
                e.printStackTrace();
                MTErrorHandler.reportError(TAG
                        , "LIKE/FAV: Could not parse pending action json from pending_action=" + actionFromQueue, e);
            }
        }//end if-

        // Callers must handle three outcomes: true, false or null.
        return isLikeFav;
    }//end method definition: isLikeFavoritePendingInActionQueue-

    /**
     * Ad type codes; the codes form part of each promotion's string resource name, "ad_" + code +
     * suffix.
     */
    public static final class ADS
    {
        public static final String RECORD = "rec";
        public static final String PRS = "prs";
        public static final String LS = "ls";
        public static final String SCHEDULER = "sch";

        // vitals are different and all associated with the master profile.
        public static final String WEIGHT = "wt";
        public static final String BP = "bp";
        public static final String SUGAR = "sug";
        public static final String LIPID = "lip";
        public static final String HB1AC = "hb1";

        // dependents are counted from the profiles.
        public static final String DEPENDENT = "dep";

        /**
         * Lowercase keyword to ad type; each keyword is used as a regular expression in
         * countAdWords, so adding one with regex symbols changes what it matches.
         */
        public static final HashMap<String, String> WORDS = new HashMap<String, String>() {{
            put("medical record", RECORD);
            put("health record", RECORD);
            put("मेडिकल रिकॉर्ड", RECORD);
            put("मेडिकल रिकार्ड्स", RECORD);
            put("स्वास्थ्य रिकॉर्ड", RECORD);
            put("स्वास्थ्य रिकार्ड्स", RECORD);

            put("prescription", PRS);
            put("दवा पर्चा", PRS); // dava parcha
            put("दवा पर्चे", PRS); // dava parche

            put("lab report", LS);
            put("investigation report", LS);

            put("medicine reminder", SCHEDULER);
            put("medication reminder", SCHEDULER);
            put("medication schedule", SCHEDULER);

            put("रिमाइंडर", SCHEDULER);
            put("समयसारिणी", SCHEDULER);
            put("अनुस्मारक", SCHEDULER);


            // vitals
            put("weight", WEIGHT);
            put("वजन", WEIGHT); // vajan

            // The leading space in " bp", " ldl" and " hdl" means a hit needs a space before it,
            // so letters inside other words or right after a tag do not count.
            put(" bp", BP);
            put("blood pressure", BP);
            put("hypertension", BP);

            put("बीपी", BP); // BP
            put("ब्लड प्रेशर", BP); // Blood Pressure
            put("हाइपरटेंशन", BP); // Hypertension

            put("blood sugar", SUGAR);
            put("sugar level", SUGAR);
            put("diabetes", SUGAR);

            put("शुगर", SUGAR); // sugar
            put("मधुमेय", SUGAR); // madhumey
            put("डायबिटीज", SUGAR); // diabetes

            put("hb1ac", HB1AC);

            put("lipid", LIPID);
            put("cholesterol", LIPID);
            put(" ldl", LIPID);
            put(" hdl", LIPID);
            put("कोलेस्ट्रॉल", LIPID);
            put("कोलेस्टेरोल", LIPID);
            put("कोलेस्टरोल", LIPID);
        }};//end field declaration: WORDS.

        /**
         * Thresholds for getAdString: days since the last entry before the "_add" variant for
         * timestamp types (e.g. BP after 3 days), and the number of extra profiles for DEPENDENT.
         */
        public static final HashMap<String, Integer> NOM_FREQ = new HashMap<String, Integer>() {{
            put(RECORD, 30); put(PRS, 30); put(LS, 30); put(DEPENDENT, 5); put(SCHEDULER, 30);
            put(WEIGHT, 7);
            put(BP, 3); put(SUGAR, 3);
            put(LIPID, 30); put(HB1AC, 30);
         }};//end field declartion: NOM_FREQ.
    }//end class: ADS-

}//end class: MTInfo.
