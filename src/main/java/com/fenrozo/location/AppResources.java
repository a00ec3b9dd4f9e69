/*
 * Holds integer resource identifiers for strings, grouped in the nested AppStrings class and
 * passed where an Android resource id is expected. In the shown code, LocationService reads four
 * of them, adjust_location_settings_title, adjust_location_settings_message, yes and no, to build
 * the dialog that the platform provider shows when no enabled location provider matches its
 * criteria.
 */
package com.fenrozo.location;

/**
 * Resource identifiers used by the location helper.
 */
public final class AppResources {
    /**
     * Each field is an int resource id and not the text itself, so a caller hands it to an API
     * that resolves ids, as AlertDialog.Builder's setTitle, setMessage and button setters do in
     * LocationService.
     */
    public static final class AppStrings {
        /**
         * Used with adjust_location_settings_title as the body and title of the platform
         * provider's settings dialog.
         */
        public static final int adjust_location_settings_message = 0x7f080063;
        public static final int adjust_location_settings_title = 0x7f080064;
        public static final int common_google_play_services_api_unavailable_text = 0x7f08002e;
        public static final int common_google_play_services_enable_button = 0x7f08002f;
        public static final int common_google_play_services_enable_text = 0x7f080030;
        public static final int common_google_play_services_enable_title = 0x7f080031;
        public static final int common_google_play_services_install_button = 0x7f080032;
        public static final int common_google_play_services_install_text_phone = 0x7f080033;
        public static final int common_google_play_services_install_text_tablet = 0x7f080034;
        public static final int common_google_play_services_install_title = 0x7f080035;
        public static final int common_google_play_services_invalid_account_text = 0x7f080036;
        public static final int common_google_play_services_invalid_account_title = 0x7f080037;
        public static final int common_google_play_services_network_error_text = 0x7f080038;
        public static final int common_google_play_services_network_error_title = 0x7f080039;
        public static final int common_google_play_services_notification_ticker = 0x7f08003a;
        public static final int common_google_play_services_resolution_required_text = 0x7f08003b;
        public static final int common_google_play_services_resolution_required_title = 0x7f08003c;
        public static final int common_google_play_services_restricted_profile_text = 0x7f08003d;
        public static final int common_google_play_services_restricted_profile_title = 0x7f08003e;
        public static final int common_google_play_services_sign_in_failed_text = 0x7f08003f;
        public static final int common_google_play_services_sign_in_failed_title = 0x7f080040;
        public static final int common_google_play_services_unknown_issue = 0x7f080041;
        public static final int common_google_play_services_unsupported_text = 0x7f080042;
        public static final int common_google_play_services_unsupported_title = 0x7f080043;
        public static final int common_google_play_services_update_button = 0x7f080044;
        public static final int common_google_play_services_update_text = 0x7f080045;
        public static final int common_google_play_services_update_title = 0x7f080046;
        public static final int common_google_play_services_updating_text = 0x7f080047;
        public static final int common_google_play_services_updating_title = 0x7f080048;
        public static final int common_google_play_services_wear_update_text = 0x7f080049;
        public static final int common_open_on_phone = 0x7f08004a;
        public static final int common_signin_button_text = 0x7f08004b;
        public static final int common_signin_button_text_long = 0x7f08004c;
        /**
         * Used with yes as the negative and positive button labels of that same dialog.
         */
        public static final int no = 0x7f08009a;
        public static final int yes = 0x7f0800ee;
    }
}
