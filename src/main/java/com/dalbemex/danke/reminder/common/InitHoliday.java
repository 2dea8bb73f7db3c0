/*
 * Parses the holiday.xml asset with DOM and adds one Holiday per holiday element to the caller's
 * database through HolidayService. Each child element is mapped by tag name onto a field, and
 * unknown tags are ignored. Any parse or number error is printed and ends the import, so holidays
 * after the failing one are not added.
 */
package com.dalbemex.danke.reminder.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalbemex.danke.reminder.common.db.HolidayService;
import com.dalbemex.danke.reminder.model.Holiday;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InitHoliday {
    public void importHoliday(Context context,SQLiteDatabase mSQLiteDatabase) {
        HolidayService hs = new HolidayService(context);
        Element eholiday = null;
        DocumentBuilder db;
        try {
            db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document dt;
            // try-with-resources closes the asset stream as soon as parsing finishes, before any
            // rows are written.
            try (InputStream is = context.getAssets().open("holiday.xml")) {
                dt = db.parse(is);
            }
            NodeList nl =  dt.getElementsByTagName("holiday");
            for (int i = 0 ; i < nl.getLength();i++){
                eholiday = (Element)nl.item(i);
                Holiday holiday = new Holiday();
                // getChildNodes also returns whitespace text nodes, so the instanceof check below
                // keeps only element children.
                NodeList params = eholiday.getChildNodes();
                for (int j = 0; j < params.getLength();j++) {
                    Node n = params.item(j);
                    if (n instanceof Element) {
                        Element ep = (Element)n;
                        if (ep.getTagName().equals("code")) {
                            // Integer.valueOf throws NumberFormatException on empty or non-numeric
                            // text, for example a padded " 12 ", and the outer catch then stops
                            // the whole loop.
                            holiday.code = Integer.valueOf(ep.getTextContent());
                        }
                        else if (ep.getTagName().equals("typeCode")) {
                            holiday.type = Integer.valueOf(ep.getTextContent());
                        }
                        else if (ep.getTagName().equals("pinyinName")) {
                            holiday.title = ep.getTextContent();
                        }
                        else if (ep.getTagName().equals("month")) {
                            holiday.month = Integer.valueOf(ep.getTextContent());
                        }
                        else if (ep.getTagName().equals("date")) {
                            holiday.date = Integer.valueOf(ep.getTextContent());
                        }
                        else if (ep.getTagName().equals("isPopup")) {
                            // Boolean.valueOf gives true only for the text true, ignoring case;
                            // any other text, such as 1, gives false.
                            holiday.isPopup = Boolean.valueOf(ep.getTextContent());
                        }
                        // This runs for every element child, so any holiday with at least one
                        // child element gets version -1, while one with none keeps the Holiday
                        // default.
                        holiday.version = -1;
                    }
                }
                // The holiday is added even if some tags were missing, leaving those fields at
                // their Holiday defaults.
                hs.addHoliday(mSQLiteDatabase, holiday);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
