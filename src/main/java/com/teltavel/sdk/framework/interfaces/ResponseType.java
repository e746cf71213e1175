/*
 * Gathers response type names as string constants. The class holds only these fields, which
 * callers read directly; since they are ordinary String values, matching one against another
 * string needs equals rather than ==.
 */
package com.teltavel.sdk.framework.interfaces;

public class ResponseType {

    public static final String RESPONSE = "Response";
    public static final String HBC_BIN = "HBCBIN";
    public static final String US_MC_ACCOUNT_UPDATER = "USMCAccountUpdater";
    public static final String US_VI_ACCOUNT_UPDATER = "USVIAccountUpdater";
    public static final String EU_MC_ACCOUNT_UPDATER = "EUMCAccountUpdater";
    public static final String EU_VI_ACCOUNT_UPDATER = "EUVIAccountUpdater";
    public static final String DELIMITED_FILE_REPORT = "DelimitedFileReport";
    public static final String PINLESS_DEBIT_BIN = "PinlessDebitBIN";
    public static final String PIN_DEBIT_BIN = "PinDebitBIN";

}
