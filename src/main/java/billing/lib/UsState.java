/*
 * Holds a fixed, alphabetically ordered table of U.S. states, the District of Columbia and
 * territories, each with its upper-case name, two-letter code and a list of cities, and offers the
 * whole table or a lookup by code.
 */
package billing.lib;

/**
 * U.S. States information.
 */
public final class UsState {
	/**
	 * findByCode returns the first entry with a given code, so codes must stay unique; entries
	 * built with only a name and a code, such as the territories, have null cities.
	 */
	private static final UsState[] STATES = {
			new UsState("ALABAMA", "AL", "Birmingham", "Huntsville", "Mobile", "Montgomery", "Tuscaloosa"),
			new UsState("ALASKA", "AK", "Anchorage", "Fairbanks"),
			new UsState("AMERICAN SAMOA", "AS"),
			new UsState("ARIZONA", "AZ", "Chandler", "Glendale", "Mesa", "Phoenix", "Tucson"),
			new UsState("ARKANSAS", "AR", "Fayetteville", "Fort Smith", "Little Rock"),
			new UsState("CALIFORNIA", "CA", "Anaheim","Bakersfield","Chula Vista","Fontana","Fremont","Fresno","Irvine",
											"Long Beach","Los Angeles","Modesto","Oakland","Oxnard","Riverside",
											"Sacramento","San Bernardino","San Diego","San Francisco","San Jose",
											"Santa Ana","Stockton"),
			new UsState("COLORADO", "CO", "Aurora", "Colorado Springs", "Denver"),
			new UsState("CONNECTICUT", "CT", "Bridgeport", "Hartford", "New Haven"),
			new UsState("DELAWARE", "DE", "Wilmington"),
			new UsState("DISTRICT OF COLUMBIA", "DC", "Washington"),
			new UsState("FEDERATED STATES OF MICRONESIA", "FM"),
			new UsState("FLORIDA", "FL", "Hialeah", "Jacksonville", "Miami", "Orlando", 
											"St. Petersburg", "Tallahassee", "Tampa"),
			new UsState("GEORGIA", "GA", "Atlanta", "Augusta", "Columbus", "Savannah"),
			new UsState("GUAM", "GU"),
			new UsState("HAWAII", "HI", "Honolulu"),
			new UsState("IDAHO", "ID", "Boise"),
			new UsState("ILLINOIS", "IL", "Aurora", "Chicago", "Rockford"),
			new UsState("INDIANA", "IN", "Evansville", "Fort Wayne", "Indianapolis"),
			new UsState("IOWA", "IA", "Des Moines"),
			new UsState("KANSAS", "KS", "Kansas City", "Overland Park", "Wichita"),
			new UsState("KENTUCKY", "KY", "Lexington", "Louisville"),
			new UsState("LOUISIANA", "LA", "Baton Rouge", "New Orleans", "Shreveport"),
			new UsState("MAINE", "ME", "Portland"),
			new UsState("MARSHALL ISLANDS", "MH"),
			new UsState("MARYLAND", "MD", "Baltimore"),
			new UsState("MASSACHUSETTS", "MA", "Boston", "Cambridge", "Lowell", "Springfield", "Worcester"),
			new UsState("MICHIGAN", "MI", "Detroit", "Grand Rapids"),
			new UsState("MINNESOTA", "MN", "Minneapolis", "Saint Paul"),
			new UsState("MISSISSIPPI", "MS", "Jackson"),
			new UsState("MISSOURI", "MO", "Kansas City", "Springfield", "St. Louis"),
			new UsState("MONTANA", "MT", "Billings"),
			new UsState("NEBRASKA", "NE", "Lincoln", "Omaha"),
			new UsState("NEVADA", "NV", "Henderson", "Las Vegas", "Reno"),
			new UsState("NEW HAMPSHIRE", "NH", "Manchester"),
			new UsState("NEW JERSEY", "NJ", "Jersey City", "Newark"),
			new UsState("NEW MEXICO", "NM", "Albuquerque"),
			new UsState("NEW YORK", "NY", "New York"),
			new UsState("NORTH CAROLINA", "NC", "Charlotte", "Durham", "Fayetteville", "Greensboro", 
												"Raleigh", "Winston-Salem"),
			new UsState("NORTH DAKOTA", "ND", "Fargo"),
			new UsState("NORTHERN MARIANA ISLANDS", "MP"),
			new UsState("OHIO", "OH", "Akron", "Cincinnati", "Cleveland", "Columbus", "Dayton", "Toledo"),
			new UsState("OKLAHOMA", "OK", "Oklahoma City", "Tulsa"),
			new UsState("OREGON", "OR", "Eugene", "Portland", "Salem"),
			new UsState("PALAU", "PW"),
			new UsState("PENNSYLVANIA", "PA", "Allentown", "Philadelphia", "Pittsburgh"),
			new UsState("PUERTO RICO", "PR", "San Juan"),
			new UsState("RHODE ISLAND", "RI", "Providence", "Warwick"),
			new UsState("SOUTH CAROLINA", "SC", "Charleston", "Columbia", "North Charleston"),
			new UsState("SOUTH DAKOTA", "SD", "Sioux Falls"),
			new UsState("TENNESSEE", "TN", "Chattanooga", "Clarksville", "Knoxville", "Memphis", "Nashville"),
			new UsState("TEXAS", "TX", "Arlington", "Austin", "Corpus Christi", "Dallas", "El Paso", "Fort Worth", "Houston", "Laredo", "Plano", "San Antonio"),
			new UsState("UTAH", "UT", "Provo", "Salt Lake City", "West Valley City"),
			new UsState("VERMONT", "VT", "Burlington"),
			new UsState("VIRGIN ISLANDS", "VI"),
			new UsState("VIRGINIA", "VA", "Alexandria", "Chesapeake", "Hampton", "Newport News", "Norfolk", "Richmond", "Virginia Beach"),
			new UsState("WASHINGTON", "WA", "Bellevue", "Everett", "Kent", "Redmond", "Seattle", "Spokane", "Tacoma", "Vancouver"),
			new UsState("WEST VIRGINIA", "WV", "Charleston", "Huntington"),
			new UsState("WISCONSIN", "WI", "Green Bay", "Madison", "Milwaukee"),
			new UsState("WYOMING", "WY", "Casper", "Cheyenne"),
	};

	public final String name;
	/**
	 * Matched case-insensitively by findByCode, so "ca" and "CA" both find California.
	 */
	public final String code;
	/**
	 * Null for entries made with the two-argument constructor rather than an empty array; the same
	 * city name can appear under several states, e.g. Kansas City under Kansas and Missouri.
	 */
	public final String[] cities;

	/**
	 * The condition is always true, so the method always returns the static array itself, not a
	 * copy, and changes made through it are seen by later lookups.
	 */
	public static UsState[] getAll() {
		return "US".equalsIgnoreCase("US") ? STATES : null;
	}

	/**
	 * Linear, case-insensitive search over getAll; a null or unknown code returns null, and "tx"
	 * returns the Texas entry.
	 */
	public static UsState findByCode(String code) {
		if (code != null) {
			for (UsState state : getAll()) {
				if (state.code.equalsIgnoreCase(code)) {
					return state;
				}
			}
		}
		return null;
	}

	private UsState(String name, String code) {
		// The cast passes null as the varargs array itself, so cities becomes null rather than an
		// array holding one null element.
		this(name, code, (String[]) null);
	}

	/**
	 * The varargs array is stored directly as the cities field.
	 */
	private UsState(String name, String code, String... cities) {
		this.name = name;
		this.code = code;
		this.cities = cities;
	}

}
