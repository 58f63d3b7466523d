/*
 * Fixed catalogue of analytics events, each holding the category, action, label and numeric value
 * that trackEvent sends as one event. The values are all distinct and grouped in thousands by
 * area. The 1000s cover ad configuration, the 2000s media errors and fallbacks, 3000 an
 * uninitialized player, the 4000s playback starts, the 5000s homescreen fetching and 6000
 * geolocation.
 */
package de.lorvitro.android.ics.app;

/**
 * Enum holding all the tracking messages.
 *
 */
public enum TrackingEvent {

	ERROR_AD_CONF_NULL(
			"Error", "Load adconf", "The ad configuration is null.", 1000),
	ERROR_MEDIA_GENERAL(
			"Error", "Play any film", "General Media error", 2000),
	ERROR_MEDIA_ADS(
			"Error", "Play ad film", "Media error with ads.", 2010),
	INFO_MEDIA_FIRST_FALLBACK(
			"Info", "Play film", "Media error. First fallback", 2020),
	INFO_MEDIA_SECOND_FALLBACK(
			"Info", "Play film", "Media error. Second fallback", 2030),
	INFO_MEDIA_THIRD_FALLBACK(
			"Info", "Play film", "Media error. Third fallback", 2040),
	INFO_MEDIA_FOURTH_FALLBACK(
			"Info", "Play film", "Media error. Fourth fallback", 2050),
	ERROR_AD_CONF_EXCEPTION(
			"Error", "Parse adconf", "Exception while fetching the ad configuration.", 1010),
	ERROR_UNINITIALIZED(
			"Error", "Play film", "The mediaplayer is not initialized", 3000),
	INFO_AD_STARTED(
			"Info", "Play ad film", "Advertisement started", 4000),
	INFO_FILM_STARTED(
			"Info", "Play film", "Film started", 4010),
	ERROR_PARSE_FETCHING_HOMESCREEN(
			"Error", "Fetching homescreen", "Parsing response", 5000),
	ERROR_VOLLEY_FETCHING_HOMESCREEN(
			"Error", "Fetching homescreen", "Fetching response", 5010),
	INFO_COUNTRY_NOT_SUPPORTED(
			"Info", "Checking Geolocation", "Invalid location", 6000);
	
	/**
	 * Set once per constant in the constructor and never changed afterwards.
	 */
	private final String category;
	private final String action;
	private final String label;
	private final long value;

	/**
	 * create one message
	 * 
	 * @param category event category
	 * @param action event action
	 * @param label event label
	 * @param value unique id
	 */
	private TrackingEvent(String category, String action, String label, long value) {
		this.category = category;
		this.action = action;
		this.label = label;
		this.value = value;
	}

	/**
	 * Example: INFO_FILM_STARTED prints as "4010: Film started"; the category and action are left
	 * out.
	 */
	public String toString() {
		return getValue() + ": " + getLabel();
	}

	public String getCategory() {
		return category;
	}

	public String getAction() {
		return action;
	}

	public String getLabel() {
		return label;
	}

	public long getValue() {
		return value;
	}

}
