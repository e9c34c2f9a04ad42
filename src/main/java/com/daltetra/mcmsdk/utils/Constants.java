/*
 * Fixed values shared across the SDK: the text encoding, size and timeout limits, preference file
 * and key names, numeric request-type codes, base endpoint addresses, XML names read from the
 * configuration document, and query-string fragments for building request addresses. The nested
 * interfaces only group names. Their fields are implicitly public static final, so each String or
 * number is a compile-time constant copied into the classes that use it, and any change needs
 * those classes rebuilt.
 */
package com.daltetra.mcmsdk.utils;

/**
 * Clase que sirve para definir todas las constantes necesarias para el correcto funcionamiento del framework
 *
 */
public class Constants {

    /**
     * Constante para definir la codificación utilizada por el composer
     */
    public static final String ENCODING = "UTF-8";

    /**
     * Constante para definir el tamaño mínimo en pulgadas en las que nos podemos considerar que el dispositivo es una tablet
     */
    public static final float MIN_TABLET_INCHES = (float) 6.5;

    /**
     * Constante con el timeout máximo que espera MCM cuando realiza una petición
     */
    public static final int TIMEOUT_CONNECT_MO2O = 240000;

    /**
     * String de notificaciones.
     */
    public static final String NOTIFICATIONS_RECORD = "notificationsRecord";
    public static final String NOTIFICATIONS_INDEX = "notificationsIndex";
    public static final String FIRST_RUN = "isFirstRun";
    /**
     * Three-letter upper-case ISO 4217 currency code.
     */
    public static final String DEFAULT_CURRENCY = "EUR";

    public static final String SDK_VERSION = "4.1.2";



    /**
     * Each request kind has its own code, 0 through 5 with no gaps or repeats, so a new kind needs
     * an unused value to stay distinguishable.
     */
    public interface TYPE_REQUEST{
        int MO2O_TRACK = 0;
        int EXCEPTION = 1;
        int GCM_REGISTER = 2;
        int GCM_RECEIVE = 3;
        int TRANSCODER_CONFIG = 4;
        int MO2O_TRACK_EVENT = 5;
    }

    /**
     * Constantes para campañas
     */
    public interface CAMPANA {
        /**
         * These keys follow the standard UTM campaign parameter names, so their spelling must stay
         * exactly as is to match incoming referrer text.
         */
        String CAMPAIGN_CAMPAIGN = "utm_campaign";
        String CAMPAIGN_SOURCE = "utm_source";
        String CAMPAIGN_MEDIUM = "utm_medium";
        String CAMPAIGN_TERM = "utm_term";
        String CAMPAIGN_CONTENT = "utm_content";
    }

    /**
     * SharedPreferences usados
     */
    public interface SHARED_PREFERENCES_MCM {
        /**
         * Renaming a file points reads at a new, empty preferences file, and values stored under
         * the old name are no longer found.
         */
        String MO2O_FILE = "mo2o_config";
        String ADVERTISING_FILE = "mo2o_adv_config";
        String INSTALL_REFERRER = "install_referrer";
    }

    /**
     * URLs usadas por el framework
     *
     */
    public interface URL {
        /**
         * Each base address already ends in '?', so the first fragment appended must be one
         * without a leading '&'.
         */
        String MO2O_TRANSCODER_CONFIG_URL = "https://api.vendor.example/apps/config/?";
        String MO2O_CRASH_REPORT_URL = "https://api.vendor.example/apps/exceptions/?";
        String REGISTER_ID_SERVICE =  "https://api.vendor.example/appPushNotifications/register-device.php?";
        String MO2O_STATISTICS_URL = "https://metrics.vendor.example/app/?";
    }


    /**
     * Parámetros que se envían a MCM para GPS
     */
    public interface GPS {
        long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute
        long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    }

    /**
     * Valores para el parseo del XML del composer
     */
    public interface TRANSCODER {
        /**
         * XML names are case-sensitive, so these strings must match the element names in the
         * downloaded document exactly.
         */
        String TRANS_TRANSCODER = "transcoder";
        String TRANS_APP = "app";
        String TRANS_ALERT = "alert";

        /**
         * Field names of the alert element; each must be spelled as in the XML for its value to be
         * picked up.
         */
        static interface ALERT_PARAMS {
            String APP_VERSION = "appVersion";
            String URL_UPDATE = "urlUpdate";
            String MESSAGE_ALERT = "messageAlert";
            String ACTIVE_ALERT = "activeAlert";
            String ACTIVE_BUTTON_CONTINUE = "activeButtonContinue";
            String ACTIVE_BUTTON_UPDATE = "activeButtonUpdate";
        }
    }

    /**
     * Key strings across all four groups below are distinct, so no two settings share a key.
     */
    public interface CONFIGURATION{


        /**
         * Valores del XML que hacen referencia a los Tracking
         */
        public interface TRACKING {
            String MO2O_ENABLE = "mo2o_tracking_enabled";

            String FLURRY_ENABLE = "flurry_tracking_enabled";
            String CRASH_REPORTING_ACTIVATE ="crash_reporting_enabled";
            String LOGCAT_ACTIVATE = "logcat_enabled";
            /**
             * The constant's name and its key text differ; code uses the constant while the XML
             * carries the key text.
             */
            String GPS_ACTIVATE = "location_tracking_enabled";
            String FLURRY_API_KEY = "flurry_api_key";
            String GA_ENABLE = "ga_tracking_enabled";
            String GA_API_KEY = "ga_trackingId";
        }

        /**
         * Valores del XML que hacen referencia a la activación/desactivación de las notificaciones
         */
        public interface NOTIFICATIONS{
            String ENQUEUE = "mo2o_notifications_enqueue";
            String NOTIFICATIONS_ENABLED = "notifications_enabled";
            /**
             * The package and the activity to open arrive as two separate keys and are needed
             * together.
             */
            String LAUNCH_PACKAGE =  "notification_activity_2_launch_package";
            String LAUNCH_ACTIVITY =  "notification_activity_2_launch";
            String NOTIFICATIONS_CHECK_MCM =  "mo2o_notifications_check";
            String API_KEYS = "mo2o_api_keys";
            String API_KEY_GOOGLE =  "mo2o_api_google_key";
            String API_KEY_AMAZON =  "mo2o_api_amazon_key";
            String API_KEY_SAMSUNG =  "mo2o_api_samsung_key";
            String API_SELECTED_KEY =   "mo2o_api_selected_key";

        }

        public interface DEBUG{
            String MO2O_DEBUG = "mo2o_debug";

        }

        public interface CONNECTIONS {

            String ENABLED = "connections_enabled";
            String PROXY_ENABLED = "proxy_enabled";
            String PROXY_URL = "proxy_url";
        }



    }

    /**
     * Parámetros de las peticiones a MCM
     */
    public interface PARAMS_URL {

        /**
         * Its only fragment has no '&' because it directly follows the '?' of the exception base
         * address.
         */
        public interface EXCEPTIONS {
            String EXCEPTION_XML = "e=";

        }

        /**
         * ID is the only fragment here without '&', so it goes first and the rest follow, each
         * bringing its own separator; for example base + ID + "42" + VERSION + "3" ends in
         * "?id=42&version=3".
         */
        public interface MO2O {

            String VERSION  = "&version=";
            String APP_VERSION = "&appVersion=";
            String DEVICE= "&device=";
            String UDID = "&udid=";
            String AAID = "&aaid=";
            String ID = "id=";
            String MODEL = "&model=";
            String JSON = "&json=";
            String IS_FIRST_RUN = "&isFirstRun=";
            String INSTALL_REFERRER = "&installReferrer=";
            String SHA_UDID ="&MS_SHA_UDID=";
            String RUNNING_SECS = "&runningSecs=";
            String STATUS = "&status=";

        }

        /**
         * UDID opens the query string here, and every other fragment in this group starts with
         * '&'.
         */
        public interface NOTIFICACIONES {
            String UDID = "udid=";
            String APP_ID = "&appId=";
            String NOTIFICATION_ID = "&notificationId=";
            String TOKEN = "&token=";
            String BRAND = "&brand=";
            String COUNTRY = "&country=";
            String LANGUAGE = "&language=";
            String SDK_VERSION = "&SDKVersion=";
            String APP_VERSION  = "&appVersion=";
            String DEVICE_OS= "&deviceOS=";
            String DEVICE_OS_VERSION  = "&deviceOSVersion=";
            String ISTABLET = "&isTablet=";
            String MODEL = "&model=";
            String LATITUDE = "&latitude=";
            String LONGITUDE = "&longitude=";
        }

        /**
         * The first eight entries are bare names with no '=' or '&', so they are not ready-made
         * query fragments; only FORMAT, LANG and ID are.
         */
        public interface ADVERTISING{
            String MAC  = "mac";
            String UDID  = "udid";
            String MD5_MAC  = "md5_mac";
            String SHA1_MAC  = "sha1_mac";
            String MD5_UDID  = "md5_udid";
            String SHA1_UDID  = "sha1_udid";
            String ADV_NETWORKS_ID  = "id";
            String APPID  = "appId";
            String FORMAT = "&format=";
            String LANG  = "&language=";
            /**
             * Differs from ADV_NETWORKS_ID only by the trailing '=', so the two are not
             * interchangeable.
             */
            String ID  = "id=";
        }


    }

}
