/*
 * Loads XF norm records from the xf.xml asset into the caller's database. clearXFNormas is called
 * first, and then each xf element is parsed into an XFEntity by tag name. An entity is added only
 * when isHasInXFNorms reports it is not already present. Parse or number errors are printed and
 * end the loop, so later entries are skipped.
 */
package com.dalbemex.danke.reminder.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalbemex.danke.reminder.common.db.XFService;
import com.dalbemex.danke.reminder.model.XFEntity;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InitXF {
    public void importXF(Context mContext, SQLiteDatabase mSQLiteDatabase) {
        XFService hs = new XFService(mContext);
        // The clear runs before the asset is opened, so if opening or parsing fails, whatever
        // clearXFNormas did remains.
        hs.clearXFNormas(mSQLiteDatabase);
        Element eholiday = null;
        DocumentBuilder db;
        try {
            db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document dt;
            // The stream is closed right after parsing, before any database work.
            try (InputStream is = mContext.getAssets().open("xf.xml")) {
                dt = db.parse(is);
            }
            NodeList nl = dt.getElementsByTagName("xf");
            for (int i = 0; i < nl.getLength(); i++) {
                eholiday = (Element) nl.item(i);
                XFEntity xf = new XFEntity();
                NodeList params = eholiday.getChildNodes();
                for (int j = 0; j < params.getLength(); j++) {
                    Node n = params.item(j);
                    if (n instanceof Element) {
                        Element ep = (Element) n;
                        if (ep.getTagName().equals("code")) {
                            xf.code = Integer.valueOf(ep.getTextContent());
                        } else if (ep.getTagName().equals("type")) {
                            xf.type = ep.getTextContent();
                        } else if (ep.getTagName().equals("name")) {
                            xf.name = ep.getTextContent();
                        } else if (ep.getTagName().equals("norms")) {
                            xf.norms = Integer.valueOf(ep.getTextContent());
                        } else if (ep.getTagName().equals("plus")) {
                            // plus is true only when the number is exactly 1; for example, 0 or 2
                            // give false, and non-numeric text throws and ends the import.
                            xf.plus = Integer.valueOf(ep.getTextContent()) == 1 ? true : false;
                        }
                    }
                }
                // Each parsed entity is checked on its own, so an entry that repeats in the XML
                // after the clear is added only once.
                if (!hs.isHasInXFNorms(mSQLiteDatabase, xf)) {
                    hs.addXFNorms(mSQLiteDatabase, xf);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
