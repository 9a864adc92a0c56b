/*
 * Contract through which a chosen country is delivered as a name and a code string.
 */
package com.rf.otg.country;

public interface CountryPickerListener {
	public void onSelectCountry(String name, String code);
}
