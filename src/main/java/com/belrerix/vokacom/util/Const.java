/*
 * Central string constants: settings addresses, preference keys read and written through
 * AppSharedPreferences, and event names written to the log by AsaaseLog. Every key and event name
 * has a value equal to its field name, so the text stored on the device is the name itself.
 */
package com.belrerix.vokacom.util;

/**
 * Preference keys, log event names and settings shared by the whole app.
 */
public class Const {

    // Settings: each address can be pointed elsewhere with a system property of the same name.
    public static String ApiDataUrl = System.getProperty("vokacom.ApiDataUrl", "https://api.navapp.example/GetAPIData.aspx");
    /**
     * Read once when Const is loaded; because these fields are not final, code may also reassign
     * them at run time.
     */
    public static String LookupUrl = System.getProperty("vokacom.LookupUrl", "https://www.postservice.example/jsWebCall.aspx");
    /**
     * Final and not overridable by a system property, unlike the two settings above.
     */
    public static final String webUrl = "https://www.addressmap.example/";

    // The number an unregistered user is stored under.
    public static final String AnonymousTelephone = "000000000";

    // Preference keys
    public static final String APIKey = "APIKey";
    /**
     * A key's value is what gets stored on the device, so renaming a value leaves data saved under
     * the old key unread. APIURL holds the address postEncrypted posts to, and APIKey holds the
     * AES key it encrypts with; both default to empty when unset.
     */
    public static final String APIURL = "APIURL";
    public static final String APIAndroidKey = "APIAndroidKey";
    public static final String DeviceID = "DeviceID";
    /**
     * Boolean flag set true by UserLogin after a reply, and by the skip button of
     * UserLoginTelephone.
     */
    public static final String UserLogin = "UserLogin";
    /**
     * The full name, with first and last name joined by one space.
     */
    public static final String UserName = "UserName";
    /**
     * The number typed in UserLoginTelephone with spaces removed, or AnonymousTelephone after
     * skipping.
     */
    public static final String UserTelephone = "UserTelephone";
    public static final String UserCountry = "UserCountry";
    public static final String UserCountryCode = "UserCountryCode";
    public static final String UserLanguage = "UserLanguage";
    public static final String UserLanguageCode = "UserLanguageCode";
    public static final String UserLastLatitude = "UserLastLatitude";
    public static final String UserLastLongitude = "UserLastLongitude";
    public static final String UserLastLocationArea = "UserLastLocationArea";
    public static final String UserLastLocationDistrict = "UserLastLocationDistrict";
    public static final String UserLastLocationRegion = "UserLastLocationRegion";
    public static final String UserLastLocationPostCode = "UserLastLocationPostCode";
    /**
     * Latitude and longitude are stored as decimal text and parsed by MapActivity.lastLatitude and
     * lastLongitude, which fall back to "0.0"; a non-numeric value there throws.
     */
    public static final String LastLocationLatitude = "LastLocationLatitude";
    public static final String LastLocationLongitude = "LastLocationLongitude";
    public static final String LastLocationAccuracy = "LastLocationAccuracy";
    /**
     * Passed through Utils.formatAddress before it labels a map marker. The street, area,
     * district, region, post code and country values below are shown as stored when the mapdata
     * extra names them.
     */
    public static final String LastLocationDigitalAddress = "LastLocationDigitalAddress";
    public static final String LastLocationStreetAddress = "LastLocationStreetAddress";
    public static final String LastLocationArea = "LastLocationArea";
    public static final String LastLocationDistrict = "LastLocationDistrict";
    public static final String LastLocationRegion = "LastLocationRegion";
    public static final String LastLocationPostCode = "LastLocationPostCode";
    public static final String LastLocationCountry = "LastLocationCountry";
    public static final String IsGeneratedAddress = "IsGeneratedAddress";
    /**
     * Boolean; MailBoxVerificationPin stores false once the server accepts the code.
     */
    public static final String HasRequestedMailBoxVerification = "HasRequestedMailBoxVerification";
    /**
     * The box number shown in the verification prompt and sent with the code; it is read with an
     * empty default.
     */
    public static final String MailBoxVerificationBoxNumber = "MailBoxVerificationBoxNumber";

    // Log event names
    public static final String SplashPage = "SplashPage";
    /**
     * AsaaseLog writes each value after the date and time, so these strings, not the field names,
     * are what appear in asaase.log.
     */
    public static final String SPTryAgainBtn = "SPTryAgainBtn";
    public static final String SPCancelBtn = "SPCancelBtn";
    public static final String BtnVerifyCode = "BtnVerifyCode";
    public static final String BtnSendCodeAgain = "BtnSendCodeAgain";
    public static final String BtnGetAddress = "BtnGetAddress";
    public static final String BtnSaveAddress = "BtnSaveAddress";
    public static final String AddressBookItem = "AddressBookItem";
    public static final String AddressBookEditAddress = "AddressBookEditAddress";
    public static final String AddressBookBtnEditAddressSave = "AddressBookBtnEditAddressSave";
    public static final String AddressBookBtnEditAddressCancel = "AddressBookBtnEditAddressCancel";
    public static final String AddressBookDeleteAddress = "AddressBookDeleteAddress";
    public static final String AddressBookBtnDeleteAddressOkay = "AddressBookBtnDeleteAddressOkay";
    public static final String AddressBookBtnDeleteAddressCancel = "AddressBookBtnDeleteAddressCancel";
    public static final String DownloadOflineRegionData = "DownloadOflineRegionData";
    public static final String EmergencyServiceBtnSend = "EmergencyServiceBtnSend";
    public static final String GPSViewCloseGSPSearch = "GPSViewCloseGSPSearch";
    public static final String GPSViewCopyData = "GPSViewCopyData";
    public static final String GPSViewGetAddress = "GPSViewGetAddress";
    public static final String GPSViewMapGoogle = "GPSViewMapGoogle";
    public static final String GPSViewMapOpenStreet = "GPSViewMapOpenStreet";
    public static final String GPSViewNavMaps = "GPSViewNavMaps";
    public static final String GPSViewNavRoute = "GPSViewNavRoute";
    public static final String GPSViewNavShare = "GPSViewNavShare";
    public static final String GPSViewNavStreetView = "GPSViewNavStreetView";
    public static final String GPSViewOkayGSPSearch = "GPSViewOkayGSPSearch";
    public static final String GPSViewSearchBtn = "GPSViewSearchBtn";
    public static final String GPSViewSearchEnter = "GPSViewSearchEnter";
    public static final String GPSViewViewOnMap = "GPSViewViewOnMap";
    public static final String MapPageSaveLocationOkay = "MapPageSaveLocationOkay";
    public static final String MapPageSaveLocationCancel = "MapPageSaveLocationCancel";
    public static final String MapPageShareBtn = "MapPageShareBtn";
    public static final String MapViewAsaaseNavigator = "MapViewAsaaseNavigator";
    public static final String MapViewGoogleNavigator = "MapViewGoogleNavigator";
    public static final String MapViewClick = "MapViewClick";
    public static final String MapViewRoute = "MapViewRoute";
    public static final String MenuBarSendEmergency = "MenuBarSendEmergency";
    public static final String MenuBarSideMenu = "MenuBarSideMenu";
    public static final String NavMapView = "NavMapView";
    public static final String NavSatelliteView = "NavSatelliteView";
    public static final String NavTerrainView = "NavTerrainView";
    public static final String SearchAddressBookItem = "SearchAddressBookItem";
    public static final String SideMenuAmbulanceService = "SideMenuAmbulanceService";
    public static final String SideMenuPoliceService = "SideMenuPoliceService";
    public static final String SideMenuFireService = "SideMenuFireService";
    public static final String SideMenuBtnRegisterAddress = "SideMenuBtnRegisterAddress";
    public static final String SideMenuOfflineDownload = "SideMenuOfflineDownload";
    public static final String SideMenuPostMasterMsg = "SideMenuPostMasterMsg";
    public static final String SideMenuEnglishLang = "SideMenuEnglishLang";
    public static final String SideMenuSpanishLang = "SideMenuSpanishLang";
    public static final String SideMenuFrenchLang = "SideMenuFrenchLang";
    public static final String SideMenuHelp = "SideMenuHelp";
    public static final String SideMenuPrivacyPolicy = "SideMenuPrivacyPolicy";
    public static final String SideMenuTermsAndConditions = "SideMenuTermsAndConditions";
    public static final String SideMenuSignout = "SideMenuSignout";
    public static final String TabMapView = "TabMapView";
    public static final String TabGPSView = "TabGPSView";
    public static final String TabAddressBook = "TabAddressBook";
}
