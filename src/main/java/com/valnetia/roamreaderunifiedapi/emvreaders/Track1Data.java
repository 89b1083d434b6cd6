package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Track1Data extends TrackDataBase {
	/**
	 * Format B: '%', 'B', 1 to 19 digits, '^', the name, '^', 4 digits of expiry, 3 digits of
	 * service code, any rest, then '?'.
	 */
	private final static Pattern track1Pattern = Pattern.compile(".*[\\t\\n\\r ]?(%(B)([0-9]{1,19})\\^([^\\^]{0,26})\\^([0-9]{4})([0-9]{3})(.*)\\?).*");

	/**
	 * Returns null for empty input and for input that is not a format B track.
	 */
	static Track1Data parse(final String tagValue) {
		if(TextUtils.isEmpty(tagValue)) {
			return null;
		}

		String data = hexToAscii(decodeHexWithFill(tagValue, "20"));
		Matcher matcher = track1Pattern.matcher(data);
		if(!matcher.matches()) {
			return null;
		}
		return new Track1Data(groupOrNull(matcher, 1), matcher);
	}

	private Track1Data(final String rawData, final Matcher matcher) {
		super(rawData);
		formatCode = groupOrNull(matcher, 2);
		accountNumber = groupOrNull(matcher, 3);
		holderName = groupOrNull(matcher, 4).trim();
		expirationDate = groupOrNull(matcher, 5);
		discretionaryData = groupOrNull(matcher, 7);
	}
}
