/*
 * Holds one menu entry, built by the factory from a row number, contents type and writer id.
 * Everything else is filled afterwards through setters: image and icon URLs with MD5 values, four
 * RGBA background sets, a permission object, event dates, and per-language titles, descriptions
 * and link URLs. The per-language values live in synchronized maps keyed by language code. Titles
 * and descriptions fall back to English through getLanguageProcess, while link URLs have no
 * fallback. Each RGBA setter splits a comma string into four channel strings, or uses opaque white
 * when no comma is present.
 */
package net.quanebex.lnwmobile.ozframework.data;

import android.text.Html;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;

public class OZFContentsMenuData extends OZFListData {
	private int rowNumber;
	private OZFContentsType contentsType;
	private String contentsWriterID;
	/**
	 * These maps are wrapped as synchronized maps, and the *AllLanguage and link-list getters hand
	 * out these same instances.
	 */
	private Map<String, String> title = Collections.synchronizedMap(new HashMap<String, String>());
	private Map<String, String> description = Collections.synchronizedMap(new HashMap<String, String>());	
	private OZFContentsPermissionData permission;
	private String imageURL;
	private String iconURL;
	private String imageMD5;
	private String iconMD5;
	private String imageRed;
	private String imageGreen;
	private String imageBlue;
	private String imageOpacity;
	private String iconRed;
	private String iconGreen;
	private String iconBlue;
	private String iconOpacity;
	private String imageItemRed;
	private String imageItemGreen;
	private String imageItemBlue;
	private String imageItemOpacity;
	private String iconItemRed;
	private String iconItemGreen;
	private String iconItemBlue;
	private String iconItemOpacity;
	private Map<String, String> eventLinkURLMap = Collections.synchronizedMap(new HashMap<String, String>());
	private Date periodStartDate;
	private Date periodEndDate;
	
	/**
	 * Private, so instances come only from the factory. Every attribute other than row number,
	 * type and writer id stays null until its setter runs.
	 */
	private OZFContentsMenuData() {
		
	}
	
	public static OZFContentsMenuData createInstanceWithRowNumberAndContentsTypeAndWriterID(int rowNumber, OZFContentsType contentsType, String writerID) {
		OZFContentsMenuData newInstance = new OZFContentsMenuData();
		newInstance.init(rowNumber, contentsType, writerID);
		return newInstance;
	}
	
	private void init(int rowNumber, OZFContentsType contentsType, String writerID) {
		this.rowNumber = rowNumber;
		this.contentsType = contentsType;
		// A null writer id is stored as an empty string, so getContentsWriterID never returns
		// null.
		if (writerID != null) {
			this.contentsWriterID = writerID;
		} else {
			this.contentsWriterID = "";
		}
	}
	
	@Override
	public int getRowNumber() {
		return rowNumber;
	}
	
	public OZFContentsType getContentsType() {
		return contentsType;
	}
	
	public String getContentsWriterID() {
		return contentsWriterID;
	}
	
	public void setImageURLAndMD5AndBackgroundRGBA(String imageURL, String imageMD5, String backgroundRGBA) {
		this.imageURL = imageURL;
		this.imageMD5 = imageMD5;
		
		// Input containing a comma needs at least four comma-separated parts, or an
		// ArrayIndexOutOfBoundsException is thrown. For example, "10,20,30,128" gives red "10",
		// green "20", blue "30" and opacity "128". The values stay strings and are not
		// range-checked.
		if (backgroundRGBA != null && backgroundRGBA.contains(",")) {
			
			String[] splittedRGBA = backgroundRGBA.split(",");
			imageRed = splittedRGBA[0];
			imageGreen = splittedRGBA[1];
			imageBlue = splittedRGBA[2];
			imageOpacity = splittedRGBA[3];
		} else {
			imageRed = "255";
			imageGreen = "255";
			imageBlue = "255";
			imageOpacity = "255";
		}
	}
	
	public String getImageURL() {
		return imageURL;
	}
	
	public String getImageMD5() {
		return imageMD5;
	}
	
	public String getImageBackgroundRed() {
		return imageRed;
	}
	
	public String getImageBackgroundGreen() {
		return imageGreen;
	}
	
	public String getImageBackgroundBlue() {
		return imageBlue;
	}
	
	public String getImageBackgroundOpacity() {
		return imageOpacity;
	}
	
	public void setIconURLAndMD5AndBackgroundRGBA(String iconURL, String iconMD5, String backgroundRGBA) {
		this.iconURL = iconURL;
		this.iconMD5  = iconMD5;
		
		// Uses the same four-part split and white fallback as the image background.
		if (backgroundRGBA != null && backgroundRGBA.contains(",")) {
			String[] splittedRGBA = backgroundRGBA.split(",");
			iconRed = splittedRGBA[0];
			iconGreen = splittedRGBA[1];
			iconBlue = splittedRGBA[2];
			iconOpacity = splittedRGBA[3];
		} else {
			iconRed = "255";
			iconGreen = "255";
			iconBlue = "255";
			iconOpacity = "255";
		}
	}
	
	public String getIconURL() {		
		return iconURL;
	}
	
	public String getIconMD5() {
		return iconMD5;
	}
	
	public String getIconBackgroundRed() {
		return iconRed;
	}
	
	public String getIconBackgroundGreen() {
		return iconGreen;
	}
	
	public String getIconBackgroundBlue() {
		return iconBlue;
	}
	
	public String getIconBackgroundOpacity() {
		return iconOpacity;
	}
	
	public void setTitleOfLanguage(String title, String languageCode) {
		// Titles are stored HTML-decoded, so getters return plain text. A second call for the same
		// language code replaces the earlier title.
		String decodedString = Html.fromHtml(title).toString();
		this.title.put(languageCode, decodedString);
	}
	
	public String getTitleOfLanguage(String languageCode) {
		return getLanguageProcess(title, languageCode);
	}
	
	/**
	 * The returned map is the live synchronized map, so edits through it change this object.
	 * Callers that iterate it must synchronize on the map.
	 */
	public Map<String, String> getTitleAllLanguage() {
		return title;
	}
	
	public void setDescriptionOfLanguage(String description, String languageCode) {
		String decodedString = Html.fromHtml(description).toString();
		this.description.put(languageCode, decodedString);
	}
	
	public String getDescriptionOfLanguage(String languageCode) {
		return getLanguageProcess(description, languageCode);
	}
	
	public Map<String, String> getDescriptionAllLanguage() {
		return description;
	}
	
	public OZFContentsPermissionData getPermission() {
		return permission;
	}
	
	public void setPermission(OZFContentsPermissionData permission) {
		this.permission = permission;
	}
	
	public void setLinkURLOfLanguage(String url, String languageCode) {
		// URLs are stored as given, without the HTML decoding applied to titles and descriptions.
		eventLinkURLMap.put(languageCode, url);
	}
	
	public String getEventLinkURLofLanguage(String languageCode) {
		// Unlike titles and descriptions, there is no English fallback here, so a missing language
		// code gives null.
		String url = eventLinkURLMap.get(languageCode);
		
		return url;
	}
	
	/**
	 * Both dates are stored as given, with no check that the start comes before the end.
	 */
	public void setPeriodStartDateEndDate(Date startDate, Date endDate) {
		periodStartDate = startDate;
		periodEndDate = endDate;
	}
	
	public Date getEventPeriodStartDate() {
		return periodStartDate;
	}
	
	public Date getEventPeriodEndDate() {
		return periodEndDate;
	}
	
	public Map<String, String> getEventLinkURLLanguageList() {
		return eventLinkURLMap;
	}
	
	private String getLanguageProcess(Map<String, String> data, String targetLanguageCode) {
		String result = data.get(targetLanguageCode);
		
		// A missing or empty entry falls back to "en". For example, {"en":"Camp","ko":""} asked
		// for "ko" returns "Camp". If "en" is also absent, the result is null.
		if (result == null || result.equals("")) {
			result = data.get("en");
		}
		
		return result;
	}

	public void setImageItemBackgroundRGBA(String imageItemBackgroundRGBA) {
		// Uses the same four-part split and white fallback as the image background, but only the
		// item channels change; the URL and MD5 are untouched.
		if (imageItemBackgroundRGBA != null && imageItemBackgroundRGBA.contains(",")) {
			String[] strImageItemBackgroundRGBA = imageItemBackgroundRGBA.split(",");
			imageItemRed = strImageItemBackgroundRGBA[0];
			imageItemGreen = strImageItemBackgroundRGBA[1];
			imageItemBlue = strImageItemBackgroundRGBA[2];
			imageItemOpacity = strImageItemBackgroundRGBA[3];
		} else {
			imageItemRed = "255";
			imageItemGreen = "255";
			imageItemBlue = "255";
			imageItemOpacity = "255";
		}
	}
	
	public String getImageItemBackgroundRed() {
		return imageItemRed;
	}
	
	public String getImageItemBackgroundGreen() {
		return imageItemGreen;
	}
	
	public String getImageItemBackgroundBlue() {
		return imageItemBlue;
	}
	
	public String getImageItemBackgroundOpacity() {
		return imageItemOpacity;
	}
	

	public void setIconItemBackgroundRGBA(String iconItemBackgroundRGBA) {
		// Uses the same parsing and white fallback as setImageItemBackgroundRGBA, applied to the
		// icon item channels.
		if (iconItemBackgroundRGBA != null && iconItemBackgroundRGBA.contains(",")) {
			String[] strIconItemBackgroundRGBA = iconItemBackgroundRGBA.split(",");
			iconItemRed = strIconItemBackgroundRGBA[0];
			iconItemGreen = strIconItemBackgroundRGBA[1];
			iconItemBlue = strIconItemBackgroundRGBA[2];
			iconItemOpacity = strIconItemBackgroundRGBA[3];
		} else {
			iconItemRed = "255";
			iconItemGreen = "255";
			iconItemBlue = "255";
			iconItemOpacity = "255";
		}		
	}
	
	public String getIconItemBackgroundRed() {
		return iconItemRed;
	}
	
	public String getIconItemBackgroundGreen() {
		return iconItemGreen;
	}
	
	public String getIconItemBackgroundBlue() {
		return iconItemBlue;
	}
	
	public String getIconItemBackgroundOpacity() {
		return iconItemOpacity;
	}
	
}
