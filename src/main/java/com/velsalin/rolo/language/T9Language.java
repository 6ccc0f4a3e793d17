/*
 * Stores the chosen T9 language as a short code under the preference key KEY_T9_LANGUAGE and loads
 * the resources that belong to it. Two string-array resources, langsList of display names and
 * langsShortList of codes, are used as parallel lists: an index found in one is read from the
 * other. setLanguage and autoDetectLanguage write the code, and migrateLegacyLanguage rewrites an
 * old stored value. The getters read the code back and fall back to the first array entry when
 * nothing is stored. A single eagerly created instance is shared through getInstance.
 */
package com.velsalin.rolo.language;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class T9Language {
    private static final T9Language instance = new T9Language();

    private T9Language() {
    }

    public static T9Language getInstance() {
        return instance;
    }

    /**
     * Maps a display name to its code by position, so both arrays must list languages in the same
     * order; for example, a name at index 3 of langsList stores langsShortList[3]. A name that is
     * not found falls back to index 0, so the first code is stored rather than nothing. The chosen
     * code is also sent as an analytics event name.
     */
    public void setLanguage(String sourceName) {
        final List<String> langsList = Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.langsList));
        int langIndex = langsList.indexOf(sourceName);
        if (langIndex < 0) {
            langIndex = 0;
        }
        final List<String> langsList2 = Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.langsShortList));
        final String langCode = langsList2.get(langIndex);

        AppPreferences.putString("KEY_T9_LANGUAGE", langCode);
        AnalyticsTracker.getInstance().trackEvent("t9_set_to_" + langCode);
        Utilities.lg(5, "T9 language set to " + langCode + " " + sourceName);
    }

    /**
     * Fills the preference from the device language only when nothing is stored yet. Any
     * exception, such as a resource or preference failure, is caught and logged, so callers never
     * see it.
     */
    public void autoDetectLanguage() {
        try {
            final String sel = AppPreferences.getString2("KEY_T9_LANGUAGE");
            // Returning here keeps an earlier selection, whether the user made it or
            // auto-detection did, from being overwritten.
            if (!Utilities.isEmpty2(sel)) {
                return;
            }

            final String langCode = Utilities.getLanguageCode();
            final List<String> langsList = Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.langsShortList));
            int langIndex = langsList.indexOf(langCode);
            // An unsupported device language leaves the preference empty, so the getters keep
            // using index 0 of the arrays.
            if (langIndex < 0) {
                Utilities.lg(5, "T9 language not supported " + langCode);
                return;
            }

            AppPreferences.putString("KEY_T9_LANGUAGE", langCode);
            AnalyticsTracker.getInstance().trackEvent("t9_auto_set_to_" + langCode);
            Utilities.lg(5, "T9 language set to " + langCode + " automatically");
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.lg(5, "T9 language exception " + e.getLocalizedMessage());
        }
    }

    /**
     * Rewrites a stored "por", matched case-insensitively, to "pt", the code that
     * getLanguageWordList recognises. An empty preference and any other code are left unchanged,
     * and exceptions are only logged.
     */
    public void migrateLegacyLanguage() {
        try {
            final String sel = AppPreferences.getString2("KEY_T9_LANGUAGE");
            if (Utilities.isEmpty2(sel)) {
                Utilities.lg(5, "T9 upg: not set before, skipping");
                return;
            }

            final String kLangCodeBazilianPortuguese = "por";
            if (sel.equalsIgnoreCase(kLangCodeBazilianPortuguese)) {
                AppPreferences.putString("KEY_T9_LANGUAGE", "pt");
                Utilities.lg(5, "T9 upg: Português was selected. now array updated");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.lg(5, "T9 language exception " + e.getLocalizedMessage());
        }
    }

    /**
     * Looks up the stored code in langsShortList and returns the display name at the same index in
     * langsList. An empty preference or an unknown code gives index 0, the first name.
     */
    public String getLanguageName() {
        List<String> langsList;
        int langIndex = -1;

        final String sel = AppPreferences.getString2("KEY_T9_LANGUAGE");

        if (!Utilities.isEmpty2(sel)) {
            langsList = Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.langsShortList));
            langIndex = langsList.indexOf(sel);
        }

        if (langIndex < 0) {
            langIndex = 0;
        }

        langsList = Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.langsList));
        // Guards against langsList being shorter than langsShortList: the first name is returned
        // instead of throwing an IndexOutOfBoundsException.
        if (langIndex < langsList.size()) {
            return langsList.get(langIndex);
        } else {
            return langsList.get(0);
        }
    }

    /**
     * Returns the stored code as is, without checking that it appears in langsShortList. Only an
     * empty preference falls back to the first code.
     */
    public String getLanguageShortName() {
        final String sel = AppPreferences.getString2("KEY_T9_LANGUAGE");
        if (!Utilities.isEmpty2(sel)) {
            return sel;
        }

        final List<String> langsList = Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.langsShortList));
        return langsList.get(0);
    }

    /**
     * Resolves the code in two steps: the code becomes a local int selector, and the selector
     * becomes a word-list resource. Every call builds a new ArrayList copied from the resource
     * array, so callers can add or remove words without affecting the resources or other callers.
     */
    public ArrayList<String> getLanguageWordList() {
        final String sel = AppPreferences.getString2("KEY_T9_LANGUAGE");
        String langCode;

        if (Utilities.isEmpty2(sel)) {
            final List<String> langsList = Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.langsShortList));
            langCode = langsList.get(0);
        } else {
            langCode = sel;
        }

        // These constants exist only inside this method. kWordsListAll (-1) matches no case below,
        // so any code left at that value reaches the default branch.
        final int kWordsListAll = -1, kWordsListEn = 0, kWordsListFr = 1, kWordsListDe = 2, kWordsListEs = 3,
                kWordsListRu = 4, kWordsListUk = 5, kWordsListTr = 6, kWordsListPt = 7, kWordsListEl = 8,
                kWordsListSv = 9, kWordsListFi = 10, kWordsListBe = 11, kWordsListBg = 12, kWordsListCs = 13,
                kWordsListDa = 14, kWordsListEt = 15, kWordsListHr = 16, kWordsListHu = 17, kWordsListKk = 18,
                kWordsListLv = 19, kWordsListPl = 20, kWordsListRo = 21;

        int list = kWordsListAll;
        // A code that is missing from this switch, such as a legacy "por" that was never migrated,
        // leaves list at kWordsListAll.
        switch (langCode) {
            case "en":
                list = kWordsListEn;
                break;
            case "uk":
                list = kWordsListUk;
                break;
            case "sv":
                list = kWordsListSv;
                break;
            case "fi":
                list = kWordsListFi;
                break;
            case "da":
                list = kWordsListDa;
                break;
            case "et":
                list = kWordsListEt;
                break;
            case "ro":
                list = kWordsListRo;
                break;
            case "bg":
                list = kWordsListBg;
                break;
            case "el":
                list = kWordsListEl;
                break;
            case "tr":
                list = kWordsListTr;
                break;
            case "ru":
                list = kWordsListRu;
                break;
            case "pt":
                list = kWordsListPt;
                break;
            case "pl":
                list = kWordsListPl;
                break;
            case "lv":
                list = kWordsListLv;
                break;
            case "kk":
                list = kWordsListKk;
                break;
            case "hu":
                list = kWordsListHu;
                break;
            case "hr":
                list = kWordsListHr;
                break;
            case "fr":
                list = kWordsListFr;
                break;
            case "es":
                list = kWordsListEs;
                break;
            case "de":
                list = kWordsListDe;
                break;
            case "cs":
                list = kWordsListCs;
                break;
            case "be":
                list = kWordsListBe;
                break;
        }

        // unknown languages fall back to the English word list
        ArrayList<String> wordsList = null;
        switch (list) {
            case kWordsListEn:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.en)));
                break;
            case kWordsListFr:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.fr)));
                break;
            case kWordsListDe:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.de)));
                break;
            case kWordsListEs:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.es)));
                break;
            case kWordsListRu:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.ru)));
                break;
            case kWordsListPt:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.pt)));
                break;
            case kWordsListTr:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.tr)));
                break;
            case kWordsListUk:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.uk)));
                break;
            case kWordsListEl:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.el)));
                break;
            case kWordsListSv:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.sv)));
                break;
            case kWordsListFi:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.fi)));
                break;
            case kWordsListBe:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.be)));
                break;
            case kWordsListBg:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.bg)));
                break;
            case kWordsListCs:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.cs)));
                break;
            case kWordsListDa:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.da)));
                break;
            case kWordsListEt:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.et)));
                break;
            case kWordsListHr:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.hr)));
                break;
            case kWordsListHu:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.hu)));
                break;
            case kWordsListKk:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.kk)));
                break;
            case kWordsListLv:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.lv)));
                break;
            case kWordsListPl:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.pl)));
                break;
            case kWordsListRo:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.ro)));
                break;
            default:
                wordsList = new ArrayList<>(Arrays.asList(ApplicationNekt.getAppContext().getResources().getStringArray(R.array.en)));
                break;
        }
        return wordsList;
    }
}
