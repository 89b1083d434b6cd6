/*
 * Builds a Track2Data from a hex tag value by decoding it to ASCII and matching a semicolon, up to
 * 19 digits, an equals sign, four then three digits, free data and a question mark.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Track2Data extends TrackDataBase {
	private final static Pattern track2Pattern = Pattern.compile(".*[\\t\\n\\r ]?(;([0-9]{1,19})=([0-9]{4})([0-9]{3})(.*)\\?).*");
	
	static Track2Data parse(final String tagValue) {
		// Null or empty input gives null rather than an object.
		if(TextUtils.isEmpty(tagValue)) {
			return null;
		}

		String data = decodeHexWithFill(tagValue, "30");
		String unpaddedData = hexToAscii(data);
		Matcher matcher = track2Pattern.matcher(unpaddedData);
		boolean matches = matcher.matches();
		String rawData = "";
		
		if(matches) {
			rawData = groupOrNull(matcher, 1);
		}
		
		Track2Data track2Data = new Track2Data(rawData, matcher);
		return track2Data;
	}
	
	private Track2Data(final String rawData, final Matcher matcher) {
		super(rawData);
		// Calling matches() again re-runs the match on the same matcher; for
		// ";1234567890=2512101AB?" it yields account 1234567890, expiry 2512 and discretionary
		// data AB, with 101 matched but not stored.
		boolean matches = matcher.matches();
		
		if(matches) {
			formatCode = "";
			accountNumber = groupOrNull(matcher, 2);
			holderName = "";
			expirationDate = groupOrNull(matcher, 3);
			discretionaryData = groupOrNull(matcher, 5);
		}else {
			formatCode = "";
			accountNumber = "";
			holderName = "";
			expirationDate = "";
		}
	}
}
