package com.priralor.android.client;

/**
 * An event length in the RFC 5545 duration text that CalendarContract.Events.DURATION holds,
 * e.g. "P3600S", "PT1H30M", "P1D", "-P2W".
 */
public class Duration {
	private long millis;

	public Duration() {
	}

	/**
	 * Reads [+|-]P[nW][nD][T][nH][nM][nS]; anything else throws.
	 */
	public void parse(String str) throws Exception {
		int sign = 1;
		int i = 0;
		long seconds = 0;
		long n = 0;
		boolean digits = false;

		str = str.trim();
		if (str.startsWith("-") || str.startsWith("+")) {
			sign = str.charAt(0) == '-' ? -1 : 1;
			i++;
		}
		if (i >= str.length() || Character.toUpperCase(str.charAt(i)) != 'P') {
			throw new Exception("Duration.parse(str='" + str + "') expected 'P'");
		}
		for (i++; i < str.length(); i++) {
			char c = Character.toUpperCase(str.charAt(i));
			if (c >= '0' && c <= '9') {
				n = n * 10 + (c - '0');
				digits = true;
			} else if (c == 'T' && !digits) {
				continue;
			} else if (digits && (c == 'W' || c == 'D' || c == 'H' || c == 'M' || c == 'S')) {
				seconds += n * (c == 'W' ? 604800 : c == 'D' ? 86400 : c == 'H' ? 3600 : c == 'M' ? 60 : 1);
				n = 0;
				digits = false;
			} else {
				throw new Exception("Duration.parse(str='" + str + "') unexpected character '" + str.charAt(i) + "'");
			}
		}
		if (digits) {
			throw new Exception("Duration.parse(str='" + str + "') number without unit");
		}
		millis = sign * seconds * 1000;
	}

	public long getMillis() {
		return millis;
	}

	public void setMillis(long millis) {
		this.millis = millis;
	}

	@Override
	public String toString() {
		return (millis < 0 ? "-" : "") + "P" + Math.abs(millis) / 1000 + "S";
	}
}
