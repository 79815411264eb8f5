/*
 * Builds fixed sample data for screens to display, using Android Bundles, with no storage or
 * network access. getHealthInfo returns a Bundle of article-card Bundles under keys "1" to "7",
 * plus a "keys" list that gives their order. A reader walks "keys" and fetches each nested Bundle
 * by name. getInfoHtml returns four HTML pages keyed by section name, and
 * isUserAlreadyRegisteredOnThisPhone gives a constant answer. Nothing is kept between calls, and
 * each call to the two Bundle methods builds new Bundles, so results from separate calls share no
 * objects.
 */
package com.lanberel.healthpie.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The class has no fields, so every instance gives the same results and its methods can be called
 * in any order or not at all.
 */
public class DummyModel {
    /**
     * Returns an outer Bundle holding seven card entries and a "keys" list. Each card carries the
     * Strings "header", "sub_header", "hint_text" and "num_likes" and the booleans "is_liked" and
     * "is_favourite". Only three card Bundles are built, so several keys point at the same object.
     */
    public Bundle getHealthInfo(){
        // The outer container holds cards under "1" to "7" and the ordering list under "keys".
        // That last entry is an ArrayList, not a Bundle, so code that walks keySet and calls
        // getBundle on each key gets no card for it.
        Bundle bigBundle = new Bundle();
        // Only three card objects exist, and they are reused under extra keys below. An edit made
        // to a card fetched through one key is therefore seen through every key that holds the
        // same object.
        Bundle tempBundle = new Bundle();
        Bundle tempBundle2 = new Bundle();
        Bundle tempBundle3 = new Bundle();
        // In card one, "num_likes" is a display string such as "1k", not a number, so callers
        // cannot sort or add like counts without parsing them first.
        tempBundle.putString("header","Dengue Fever");
        tempBundle.putString("sub_header", "Dr. Sam Rivers");
        tempBundle.putString("hint_text", "Dengue fever is a disease transmitted by a mosquito bite. Get more information ...");
        tempBundle.putString("num_likes", "1k");
        // Both flags are stored with putBoolean, so they must be read with getBoolean. Asking for
        // a missing flag that way gives false.
        tempBundle.putBoolean("is_liked",true);
        tempBundle.putBoolean("is_favourite",true);
        // Card one goes in under "1" here, and the same object goes in again under "4" below.
        bigBundle.putBundle("1", tempBundle);

        // Card two differs from card one in header, like count ("1.1k") and is_liked, which is
        // false. is_favourite stays true.
        tempBundle2.putString("header","Yellow Fever");
        tempBundle2.putString("sub_header", "Dr. Sam Rivers");
        tempBundle2.putString("hint_text", "Dengue fever is a disease transmitted by a mosquito bite. Get more information ...");
        tempBundle2.putString("num_likes", "1.1k");
        tempBundle2.putBoolean("is_liked",false);
        tempBundle2.putBoolean("is_favourite",true);

        // Card two is stored under "2", and the same object is stored again under "6".
        bigBundle.putBundle("2", tempBundle2);

        // Card three has both flags false and the plain count "153". It is the only card whose
        // count has no "k" suffix.
        tempBundle3.putString("header","Anaemia");
        tempBundle3.putString("sub_header", "Dr. Sam Rivers");
        tempBundle3.putString("hint_text", "Dengue fever is a disease transmitted by a mosquito bite. Get more information ...");
        tempBundle3.putString("num_likes", "153");
        tempBundle3.putBoolean("is_liked",false);
        tempBundle3.putBoolean("is_favourite",false);

        // Card three is stored under "3" and is reused under "5" and "7", so it fills three of the
        // seven slots.
        bigBundle.putBundle("3", tempBundle3);
        // Keys "4" to "7" reuse cards in the order one, three, two, three. Read through "keys",
        // the seven slots show the headers Dengue Fever, Yellow Fever, Anaemia, Dengue Fever,
        // Anaemia, Yellow Fever, Anaemia.
        bigBundle.putBundle("4", tempBundle);
        bigBundle.putBundle("5", tempBundle3);
        bigBundle.putBundle("6", tempBundle2);
        bigBundle.putBundle("7", tempBundle3);
        // The ordering list names each card key once, in ascending order, so a reader that follows
        // it gets the seven cards in the order traced above. A card key added to bigBundle but not
        // to this list is not reached by list-driven readers.
        ArrayList<String> stringArrayList = new ArrayList<String>(Arrays.asList("1", "2", "3", "4","5","6","7"));
        // The list is stored as a String ArrayList, so it must be read back with
        // getStringArrayList("keys"). A getBundle call on this key finds no card.
        bigBundle.putStringArrayList("keys", stringArrayList);
        // The caller receives the outer Bundle and owns it, since nothing here keeps a reference
        // after the return.
        return  bigBundle;
    }
    /**
     * Always returns false, so any caller that branches on it takes the not-registered path on
     * every device.
     */
    public boolean isUserAlreadyRegisteredOnThisPhone() {
        // There is no lookup behind this result: no preference, file or database is read.
        return false;
    }

    /**
     * Returns a Bundle of four complete XHTML documents, each with doctype, html and body, under
     * "home_tips", "about", "watch_out" and "prevention". They need an HTML-capable view to
     * display as pages rather than as raw tags.
     */
    public Bundle getInfoHtml(){
        // This Bundle holds only String values and, unlike getHealthInfo, has no ordering list, so
        // callers must know the four key names.
        Bundle bigBundle = new Bundle();

        // The "home_tips" page is one info_content block with Overview, Symptoms, Causes, Recovery
        // Time and Diagnosis sections, each under an h4 heading. Its three images load from a
        // remote server, so they appear only with network access.
        bigBundle.putString("home_tips","<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "<body>\n" +
                "    <div class=\"bodyMaincontainer\" id=\"Page2_tab_data\">\n" +
                "        <div class=\"info_content\">\n" +
                "            <h4>Overview</h4>\n" +
                "            Gastroenteritis is a disease which is characterized by the infection and inflammation of the gastrointestinal tract (mouth, food pipe, stomach and intestine) by bacteria. It is also referred to as Stomach flu. It is usually associated with fever, vomiting, diarrhoea and crampy abdominal pain. It is also called as food poisoning.<br /><center><img src=\"https://www.medimages.example/jsservices/mdGid/511\" class=\"testyle\" alt=\" MedDB Inserted Image - Gastroenteritis overview image \" /></center><br />\n" +
                "            <h4>Symptoms</h4>\n" +
                "            The symptoms of gastroenteritis usually begin 24-48 hours after you are infected. The main symptom includes Loose, watery stools passed three or more times within 24 hours.<br />The other symptoms include:<br />\n" +
                "            <ul>\n" +
                "                <li>Nausea and vomiting</li>\n" +
                "                <li>Abdominal pain</li>\n" +
                "                <li>Stomach cramps</li>\n" +
                "                <li>Headache</li>\n" +
                "                <li>Fever</li>\n" +
                "                <li>Fainting and Weakness</li>\n" +
                "                <li>Loss of appetitite</li>\n" +
                "                <li>Dehydration occurs as the fluid is lost through vomiting and diarrhoea</li>\n" +
                "            </ul><center><img alt=\"`Gastroenteritis symptoms image \" class=\"testyle\" src=\"https://www.medimages.example/jsservices/mdGid/512\" /></center>\n" +
                "            <h4>Causes</h4>\n" +
                "            This disease is caused most often by an infection from certain viruses or less often by bacteria, their toxins, parasites, or an adverse reaction to something in the diet or medication.<br /><strong>How the disease is spread?</strong><br />It is a contagious disease. A lack of good hygiene can result in gastroenteritis. For instance improper hand washing after going to the toilet or after changing a baby nappy can spread the infectious bug from person to person. It can also be spread by having contaminated food or water.<br /><center><img alt=\" MedDB Inserted Image - Gastroenteritis cause \" class=\"testyle\" src=\"https://www.medimages.example/jsservices/mdGid/513\" /></center><strong><br />Contaminated food and water result in Gastroenteritis</strong><br />\n" +
                "            <h4>Recovery Time</h4>\n" +
                "            <ul>\n" +
                "                <li>Most people with gastroenteritis will have mild symptoms which will be reduced within 2-3 days but occasionally they may persist as long as 10 days.<br /></li>\n" +
                "                <li>An infected person should not share drinks or food for at least 24 hours even after recovering from gastroenteritis.<br /></li>\n" +
                "            </ul>\n" +
                "            <h4>Diagnosis</h4>\n" +
                "            Diagnosis is done based on the symptoms and the length of time you have been experiencing them. Usually a stool test is done and sometimes a blood test may also be recommended.<br />\n" +
                "        </div>\n" +
                "    </div>\n" +
                "</body>\n" +
                "</html>");

        // "about" holds markup identical, character for character, to "home_tips". A change meant
        // for one section's page has to be made in each string separately.
        bigBundle.putString("about","<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "<body>\n" +
                "    <div class=\"bodyMaincontainer\" id=\"Page2_tab_data\">\n" +
                "        <div class=\"info_content\">\n" +
                "            <h4>Overview</h4>\n" +
                "            Gastroenteritis is a disease which is characterized by the infection and inflammation of the gastrointestinal tract (mouth, food pipe, stomach and intestine) by bacteria. It is also referred to as Stomach flu. It is usually associated with fever, vomiting, diarrhoea and crampy abdominal pain. It is also called as food poisoning.<br /><center><img src=\"https://www.medimages.example/jsservices/mdGid/511\" class=\"testyle\" alt=\" MedDB Inserted Image - Gastroenteritis overview image \" /></center><br />\n" +
                "            <h4>Symptoms</h4>\n" +
                "            The symptoms of gastroenteritis usually begin 24-48 hours after you are infected. The main symptom includes Loose, watery stools passed three or more times within 24 hours.<br />The other symptoms include:<br />\n" +
                "            <ul>\n" +
                "                <li>Nausea and vomiting</li>\n" +
                "                <li>Abdominal pain</li>\n" +
                "                <li>Stomach cramps</li>\n" +
                "                <li>Headache</li>\n" +
                "                <li>Fever</li>\n" +
                "                <li>Fainting and Weakness</li>\n" +
                "                <li>Loss of appetitite</li>\n" +
                "                <li>Dehydration occurs as the fluid is lost through vomiting and diarrhoea</li>\n" +
                "            </ul><center><img alt=\"`Gastroenteritis symptoms image \" class=\"testyle\" src=\"https://www.medimages.example/jsservices/mdGid/512\" /></center>\n" +
                "            <h4>Causes</h4>\n" +
                "            This disease is caused most often by an infection from certain viruses or less often by bacteria, their toxins, parasites, or an adverse reaction to something in the diet or medication.<br /><strong>How the disease is spread?</strong><br />It is a contagious disease. A lack of good hygiene can result in gastroenteritis. For instance improper hand washing after going to the toilet or after changing a baby nappy can spread the infectious bug from person to person. It can also be spread by having contaminated food or water.<br /><center><img alt=\" MedDB Inserted Image - Gastroenteritis cause \" class=\"testyle\" src=\"https://www.medimages.example/jsservices/mdGid/513\" /></center><strong><br />Contaminated food and water result in Gastroenteritis</strong><br />\n" +
                "            <h4>Recovery Time</h4>\n" +
                "            <ul>\n" +
                "                <li>Most people with gastroenteritis will have mild symptoms which will be reduced within 2-3 days but occasionally they may persist as long as 10 days.<br /></li>\n" +
                "                <li>An infected person should not share drinks or food for at least 24 hours even after recovering from gastroenteritis.<br /></li>\n" +
                "            </ul>\n" +
                "            <h4>Diagnosis</h4>\n" +
                "            Diagnosis is done based on the symptoms and the length of time you have been experiencing them. Usually a stool test is done and sometimes a blood test may also be recommended.<br />\n" +
                "        </div>\n" +
                "    </div>\n" +
                "</body>\n" +
                "</html>");


        // "watch_out" carries the same document again. All four pages put the id "Page2_tab_data"
        // on the outer div, so a style or script aimed at that id matches whichever page is shown.
        bigBundle.putString("watch_out","<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "<body>\n" +
                "    <div class=\"bodyMaincontainer\" id=\"Page2_tab_data\">\n" +
                "        <div class=\"info_content\">\n" +
                "            <h4>Overview</h4>\n" +
                "            Gastroenteritis is a disease which is characterized by the infection and inflammation of the gastrointestinal tract (mouth, food pipe, stomach and intestine) by bacteria. It is also referred to as Stomach flu. It is usually associated with fever, vomiting, diarrhoea and crampy abdominal pain. It is also called as food poisoning.<br /><center><img src=\"https://www.medimages.example/jsservices/mdGid/511\" class=\"testyle\" alt=\" MedDB Inserted Image - Gastroenteritis overview image \" /></center><br />\n" +
                "            <h4>Symptoms</h4>\n" +
                "            The symptoms of gastroenteritis usually begin 24-48 hours after you are infected. The main symptom includes Loose, watery stools passed three or more times within 24 hours.<br />The other symptoms include:<br />\n" +
                "            <ul>\n" +
                "                <li>Nausea and vomiting</li>\n" +
                "                <li>Abdominal pain</li>\n" +
                "                <li>Stomach cramps</li>\n" +
                "                <li>Headache</li>\n" +
                "                <li>Fever</li>\n" +
                "                <li>Fainting and Weakness</li>\n" +
                "                <li>Loss of appetitite</li>\n" +
                "                <li>Dehydration occurs as the fluid is lost through vomiting and diarrhoea</li>\n" +
                "            </ul><center><img alt=\"`Gastroenteritis symptoms image \" class=\"testyle\" src=\"https://www.medimages.example/jsservices/mdGid/512\" /></center>\n" +
                "            <h4>Causes</h4>\n" +
                "            This disease is caused most often by an infection from certain viruses or less often by bacteria, their toxins, parasites, or an adverse reaction to something in the diet or medication.<br /><strong>How the disease is spread?</strong><br />It is a contagious disease. A lack of good hygiene can result in gastroenteritis. For instance improper hand washing after going to the toilet or after changing a baby nappy can spread the infectious bug from person to person. It can also be spread by having contaminated food or water.<br /><center><img alt=\" MedDB Inserted Image - Gastroenteritis cause \" class=\"testyle\" src=\"https://www.medimages.example/jsservices/mdGid/513\" /></center><strong><br />Contaminated food and water result in Gastroenteritis</strong><br />\n" +
                "            <h4>Recovery Time</h4>\n" +
                "            <ul>\n" +
                "                <li>Most people with gastroenteritis will have mild symptoms which will be reduced within 2-3 days but occasionally they may persist as long as 10 days.<br /></li>\n" +
                "                <li>An infected person should not share drinks or food for at least 24 hours even after recovering from gastroenteritis.<br /></li>\n" +
                "            </ul>\n" +
                "            <h4>Diagnosis</h4>\n" +
                "            Diagnosis is done based on the symptoms and the length of time you have been experiencing them. Usually a stool test is done and sometimes a blood test may also be recommended.<br />\n" +
                "        </div>\n" +
                "    </div>\n" +
                "</body>\n" +
                "</html>");



        // "prevention" is the last of the four and again the same document, so each of the four
        // keys now yields the same rendered page.
        bigBundle.putString("prevention","<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "<body>\n" +
                "    <div class=\"bodyMaincontainer\" id=\"Page2_tab_data\">\n" +
                "        <div class=\"info_content\">\n" +
                "            <h4>Overview</h4>\n" +
                "            Gastroenteritis is a disease which is characterized by the infection and inflammation of the gastrointestinal tract (mouth, food pipe, stomach and intestine) by bacteria. It is also referred to as Stomach flu. It is usually associated with fever, vomiting, diarrhoea and crampy abdominal pain. It is also called as food poisoning.<br /><center><img src=\"https://www.medimages.example/jsservices/mdGid/511\" class=\"testyle\" alt=\" MedDB Inserted Image - Gastroenteritis overview image \" /></center><br />\n" +
                "            <h4>Symptoms</h4>\n" +
                "            The symptoms of gastroenteritis usually begin 24-48 hours after you are infected. The main symptom includes Loose, watery stools passed three or more times within 24 hours.<br />The other symptoms include:<br />\n" +
                "            <ul>\n" +
                "                <li>Nausea and vomiting</li>\n" +
                "                <li>Abdominal pain</li>\n" +
                "                <li>Stomach cramps</li>\n" +
                "                <li>Headache</li>\n" +
                "                <li>Fever</li>\n" +
                "                <li>Fainting and Weakness</li>\n" +
                "                <li>Loss of appetitite</li>\n" +
                "                <li>Dehydration occurs as the fluid is lost through vomiting and diarrhoea</li>\n" +
                "            </ul><center><img alt=\"`Gastroenteritis symptoms image \" class=\"testyle\" src=\"https://www.medimages.example/jsservices/mdGid/512\" /></center>\n" +
                "            <h4>Causes</h4>\n" +
                "            This disease is caused most often by an infection from certain viruses or less often by bacteria, their toxins, parasites, or an adverse reaction to something in the diet or medication.<br /><strong>How the disease is spread?</strong><br />It is a contagious disease. A lack of good hygiene can result in gastroenteritis. For instance improper hand washing after going to the toilet or after changing a baby nappy can spread the infectious bug from person to person. It can also be spread by having contaminated food or water.<br /><center><img alt=\" MedDB Inserted Image - Gastroenteritis cause \" class=\"testyle\" src=\"https://www.medimages.example/jsservices/mdGid/513\" /></center><strong><br />Contaminated food and water result in Gastroenteritis</strong><br />\n" +
                "            <h4>Recovery Time</h4>\n" +
                "            <ul>\n" +
                "                <li>Most people with gastroenteritis will have mild symptoms which will be reduced within 2-3 days but occasionally they may persist as long as 10 days.<br /></li>\n" +
                "                <li>An infected person should not share drinks or food for at least 24 hours even after recovering from gastroenteritis.<br /></li>\n" +
                "            </ul>\n" +
                "            <h4>Diagnosis</h4>\n" +
                "            Diagnosis is done based on the symptoms and the length of time you have been experiencing them. Usually a stool test is done and sometimes a blood test may also be recommended.<br />\n" +
                "        </div>\n" +
                "    </div>\n" +
                "</body>\n" +
                "</html>");

        // Only four keys are set. A getString call on any other key of this result returns null.
        return  bigBundle;
    }
}
