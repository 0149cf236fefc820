/*
 * Builds a map from mime type or file extension to a drawable resource id in another application's
 * package, by reading type elements from XML. The constructor loads that package's Resources and
 * chooses the key attribute from the parser type. fromXml or fromXmlResource then installs the
 * pull parser and calls parse, which walks the events and adds an entry for each type tag whose
 * icon resolves.
 */
package com.zalnelia.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Specific class for extractin mime types/extensions and icon resources for local files
 */
public class IconTypeParser {
	
	public enum ParserType {
		mimeTypes, 
		extensions
	};
	
	public static final String TAG_MIMETYPES = "MimeTypes";
	public static final String TAG_TYPE = "type";
	public static final String ATTR_MIMETYPE = "mimetype";
	public static final String TAG_EXTENTION = "Extensions";
	public static final String ATTR_EXTENTION = "extention";
	public static final String ATTR_ICON = "icon";

	private Map<String, Integer> mMimeTypes;
	private XmlPullParser mXpp;
	private String packagename;
	private Resources resources;
	private final String headTag;
	private final String attr;
	
	/**
	 * Throws NameNotFoundException when the package cannot be resolved; the parser type fixes
	 * which attribute is read as the map key.
	 */
	public IconTypeParser(Context context, String packagename, ParserType parserType) throws NameNotFoundException {
		mMimeTypes = new HashMap<String, Integer>();		
		this.packagename = packagename;
		PackageManager packageManager = context.getPackageManager();
		resources = packageManager.getResourcesForApplication(packagename);
		if (parserType == ParserType.mimeTypes) {
			headTag = TAG_MIMETYPES;
			attr = ATTR_MIMETYPE;
		} else {
			headTag = TAG_EXTENTION;
			attr = ATTR_EXTENTION;
		}
	}
	
	public Map<String, Integer> fromXml(InputStream inputStream) throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();		
		mXpp = factory.newPullParser();
		mXpp.setInput(new InputStreamReader(inputStream));
		return parse();
	}
	
	public Map<String, Integer> fromXmlResource(XmlResourceParser parser) throws XmlPullParserException, IOException {
		mXpp = parser;		
		return parse();
	}
	
	/**
	 * A parser must first be set by fromXml or fromXmlResource; each call replaces the map, so
	 * repeated calls do not accumulate entries.
	 */
	public Map<String, Integer> parse() throws XmlPullParserException, IOException {
		mMimeTypes = new HashMap<String, Integer>();
		int eventType = mXpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String tag = mXpp.getName(); 
	        switch (eventType) {
	            case XmlPullParser.START_DOCUMENT:
	                break;
	            case XmlPullParser.START_TAG:
	            	// Type tags add an entry at any depth; the head tag itself adds nothing.
	            	if (!tag.equals(headTag)) {
		            	if (tag.equals(TAG_TYPE)) {
		            		addMimeTypeStart();
		            	}
	            	}
	                break;
	            case XmlPullParser.END_TAG:
	            	if (tag.equals(headTag)) {
	            	
	            	}
	                break;               
	        }
	        eventType = mXpp.next();
		}
		return mMimeTypes;
	}	

	private void addMimeTypeStart() {
		String mimetype = mXpp.getAttributeValue(null, attr);
		String icon = mXpp.getAttributeValue(null, ATTR_ICON);
		if (icon != null) {
			// Drops the first character of the icon value, so a reference such as @drawable/file
			// becomes drawable/file, whose type part lets getIdentifier work with a null type.
			String name = icon.substring(1);
			int resId = resources.getIdentifier(name, null, packagename);
			// getIdentifier gives 0 for an unknown name, so such entries are skipped; a repeated
			// key keeps the last icon.
			if (resId > 0) {			
				mMimeTypes.put(mimetype, resId);
			}
		}
	}	
}
