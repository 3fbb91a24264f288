/*
 * Holds shared-preferences key names; only one key is defined here.
 */
package com.dalrotra.mtssistb.sharedPreferences;

public class SharedPrefKey {

    public static final String MAC_ADDRESS_APPROVED = "mac_address_approved";

}
