package com.jalbeno.view;

import android.location.Location;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * You can set the parameters of the server request to the {@code AdRequest}
 * object referred to by this class.
 * </p>
 * 
 * <p>
 * An object of this class will be used as the parameter for specifying ad call
 * parameters for interstitial and banner ads.
 * </p>
 */
public class AdRequest {
	public static final int VALUE_ONE = 1;
	public static final int VALUE_TWO = 2;
	private boolean testMode = false;
	private boolean enabled = true;
	/**
	 * extras keeps the caller's map itself, so later changes to that map show through.
	 */
	private Map extras;
	private Gender gender;
	private Date dateOfBirth;
	private Education targeting;
	private Education education;
	/**
	 * income and age default to 0, so their getters cannot tell "not set" from 0.
	 */
	private int income;
	private String keywords;
	private String language;
	private String country;
	private String region;
	private String postalCode;
	private Location location;
	/**
	 * The default format 2 equals VALUE_TWO.
	 */
	private int format = 2;
	private int age;
	private Map parameters = new HashMap();
	private String demographicKey;

	/**
	 * Sets whether ad serving is enabled for this request. Defaults to
	 * {@code true}.
	 * 
	 * @param enabled
	 *            Sets the ad enabled/disabled.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Set this to true for testing phase.
	 * <p>
	 * Default behavior is false.
	 * 
	 * @param testMode
	 *            Sets test mode to enabled/disabled.
	 */

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	/**
	 * Get the value of the attribute, which identifies the passed
	 * RequestParameter.
	 * 
	 * @param param
	 *            Ad param whose value is required
	 * @return value of the ad param
	 */
	public String getParameter(RequestParameter param) {
		String name = null;
		if (this.parameters != null) {
			// Returns null for a parameter that was never set or has been removed.
			name = (String) parameters.get(param);
		}
		return name;
	}

	/**
	 * Sets the targeting for the ad request made.
	 * 
	 * @param targeting
	 *            This indicates the type of targeting to be applied, as passed to the
	 *            adserver.
	 */
	public void setTargeting(Education targeting) {
		this.targeting = targeting;
	}

	/**
	 * Sets the user's education as passed to the adserver.
	 * 
	 * @param education
	 *            Holds the users's education level.
	 */
	public void setEducation(Education education) {
		this.education = education;
	}

	/**
	 * Sets the user's gender as passed to the adserver.
	 * 
	 * @param gender
	 *            Holds the user's gender.
	 */
	public void setGender(Gender gender) {
		this.gender = gender;
	}

	/**
	 * Set the value of the attribute, which identifies the passed
	 * RequestParameter.
	 * 
	 * @param param
	 *            RequestParameter whose value is set
	 * @param value
	 *            Parameter value
	 */
	public void setParameter(RequestParameter param, String value) {
		if (this.parameters != null) {
			// Setting a parameter again replaces its value. A null value reads back as null, the
			// same as an unset one.
			parameters.put(param, value);
		}
	}

	/**
	 * @param dateOfBirth
	 *            the dateOfBirth to set
	 */
	public void setDateOfBirth(Date dateOfBirth) {
		// The Date is kept by reference, so later changes to the caller's Date show through.
		this.dateOfBirth = dateOfBirth;
	}

	/**
	 * Remove an AdParam
	 * 
	 * @param param
	 *            RequestParameter to be removed
	 */
	public void removeParameter(RequestParameter param) {
		if (this.parameters != null) {
			parameters.remove(param);
		}
	}

	/**
	 * Set the value for a class attribute that identifies the location of the
	 * device in case GPS is available. By default, this value is null.
	 * 
	 * @param location
	 *            Sets location object. Default value null
	 */
	public void setLocation(Location location) {
		// The Location is kept by reference, so later changes to it show through.
		this.location = location;
	}

	/**
	 * Set the value for a class attribute that identifies the region of the
	 * device where the ad was fetched.
	 * 
	 * @param region
	 *            Sets region.
	 */
	public void setRegion(String region) {
		this.region = region;
	}

	/**
	 * Set the value for a class attribute that identifies the language ( of the
	 * UI) in which the ad is to be displayed.
	 * 
	 * @param language
	 *            Sets language code.
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Set the value for a class attribute that identifies the country of the
	 * device where the ad was fetched.
	 * 
	 * @param country
	 *            Sets country type.
	 */
	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * Set the value for a class attribute that identifies the keywords
	 * on the current user content.
	 * 
	 * @param keywords
	 *            Sets search query.
	 */
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	/**
	 * Set the value for a class attribute that identifies the extra fields for
	 * the current user.
	 * 
	 * @param extras
	 *            Sets extras.
	 */
	public void setExtras(Map extras) {
		this.extras = extras;
	}

	/**
	 * Set the value for a class attribute that identifies the income of the
	 * current user.
	 * 
	 * @param income
	 *            Sets income.
	 */
	public void setIncome(int income) {
		// No range check is done. Negative values are stored as given.
		this.income = income;
	}

	/**
	 * Set the value for a class attribute that identifies the age of the
	 * current user.
	 * 
	 * @param age
	 *            Sets age.
	 */
	public void setAge(int age) {
		this.age = age;
	}

	/**
	 * Sets the format of the ad to request. Defaults to 2.
	 * 
	 * @param format
	 *            the needed format of the banner.
	 */
	public void setFormat(int format) {
		// Any int is accepted without a check.
		this.format = format;
	}

	/**
	 * Sets the demographic key, joining the three parts with "-".
	 */
	public void setDemographicKey(String key, String mailId, String dateOfBirth) {
		// Null parts become the text "null", e.g. ("k", null, "x") gives "k-null-x".
		this.demographicKey = key + "-" + mailId + "-" + dateOfBirth;
	}

	/**
	 * Get the enabled value, if the value has been set.
	 * 
	 * @return enabled true if enabled is set.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Get the location value.
	 * 
	 * @return location Location value
	 */
	public Location getLocation() {
		return location;
	}

	/**
	 * Gets the demographic key provided at the time of request preparation.
	 * 
	 * @return demographicKey
	 */

	public String getDemographicKey() {
		return demographicKey;
	}

	/**
	 * Get the test mode value.
	 * 
	 * @return testMode Returns testMode boolean value
	 */
	public boolean isTestMode() {
		return testMode;
	}

	/**
	 * Get the region value.
	 * 
	 * @return region Region value
	 */
	public String getRegion() {
		return region;
	}

	/**
	 * Get the date of birth.
	 * 
	 * @return dateOfBirth DateOfBirth value
	 */
	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	/**
	 * Get the year of birth.
	 * 
	 * @return The year of the date of birth, or 0 without one.
	 */
	public int getYearOfBirth() {
		if (dateOfBirth == null) {
			return 0;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateOfBirth);
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * Get the gender of the user.
	 * 
	 * @return gender Gender type value
	 */
	public Gender getGender() {
		return gender;
	}

	/**
	 * Get the language value.
	 * 
	 * @return language Language value
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Get the country value.
	 * 
	 * @return country Country value
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * Get the income level of the current user.
	 * 
	 * @return income of current user
	 */
	public int getIncome() {
		return income;
	}

	/**
	 * Get the targeting used for the ad request made.
	 * 
	 * @return targeting type of targeting specified
	 */
	public Education getTargeting() {
		return targeting;
	}

	/**
	 * Get the education level of the current user. Returns null if
	 * unspecified.
	 * 
	 * @return education level of current user
	 */

	public Education getEducation() {
		return education;
	}

	/**
	 * Get the age of the current user.
	 * 
	 * @return age of current user
	 */
	public int getAge() {
		return age;
	}

	/**
	 * Get the current search keywords. return null if it is not set.
	 * 
	 * @return keywords searched by current user
	 */
	public String getKeywords() {
		return keywords;
	}

	/**
	 * Get the value of the extra for the current session.
	 * 
	 * @return extras for current session
	 */
	public Map getExtras() {
		return extras;
	}

	/**
	 * Get the format attribute value.
	 * 
	 * @return The format needed for the requested banner.
	 */
	public int getFormat() {
		return format;
	}

	/*
	 * Get the postal code.
	 */

	public String getPostalCode() {
		return postalCode;
	}

	/*
	 * Sets the postal code.
	 */

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
}
