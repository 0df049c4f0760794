/*
 * Static constants for the form fields and for the option values their spinners offer. The backend
 * options pair two formats with three locations, and the limit options are either record counts or
 * time spans. Each options array lists every constant of its group once, in id order.
 */
package com.dradano.server.library.form.fields;

import com.dradano.server.library.R;

/**
 * The fields of the app's forms and settings; a field's name is also its preference key.
 */
public final class Fields {

    /**
     * Ids run from 1 to 6 within this group. The limit group reuses ids 1 to 10, so an id alone
     * does not tell which group a value belongs to.
     */
    public static final FieldValue LOG_BACKEND_SQLITE = new FieldValue(1, R.string.log_backend_sqlite, R.string.log_location_internal);
    public static final FieldValue LOG_BACKEND_SQLITE_EXTERNAL_CACHE_DIR = new FieldValue(2, R.string.log_backend_sqlite, R.string.log_location_external_cache);
    public static final FieldValue LOG_BACKEND_SQLITE_DATA_LOGS = new FieldValue(3, R.string.log_backend_sqlite, R.string.log_location_data);
    public static final FieldValue LOG_BACKEND_TXT = new FieldValue(4, R.string.log_backend_txt, R.string.log_location_internal);
    public static final FieldValue LOG_BACKEND_TXT_EXTERNAL_CACHE_DIR = new FieldValue(5, R.string.log_backend_txt, R.string.log_location_external_cache);
    public static final FieldValue LOG_BACKEND_TXT_DATA_LOGS = new FieldValue(6, R.string.log_backend_txt, R.string.log_location_data);

    public static final FieldValue[] LOGS_BACKEND_VALUES = {
            LOG_BACKEND_SQLITE,
            LOG_BACKEND_SQLITE_EXTERNAL_CACHE_DIR,
            LOG_BACKEND_SQLITE_DATA_LOGS,
            LOG_BACKEND_TXT,
            LOG_BACKEND_TXT_EXTERNAL_CACHE_DIR,
            LOG_BACKEND_TXT_DATA_LOGS
    };

    /**
     * Limits 1 to 7 pass their number as a third string argument, written with a space between
     * thousands such as "10 000"; ids 8 to 10 use the constructor without it.
     */
    public static final FieldValue LOG_LIMIT_10 = new FieldValue(1, R.string.log_limit_records, "10");
    public static final FieldValue LOG_LIMIT_100 = new FieldValue(2, R.string.log_limit_records, "100");
    public static final FieldValue LOG_LIMIT_10000 = new FieldValue(3, R.string.log_limit_records, "10 000");
    public static final FieldValue LOG_LIMIT_1000000 = new FieldValue(4, R.string.log_limit_records, "1 000 000");
    public static final FieldValue LOG_LIMIT_6_HOURS = new FieldValue(5, R.string.log_limit_hours, "6");
    public static final FieldValue LOG_LIMIT_12_HOURS = new FieldValue(6, R.string.log_limit_hours, "12");
    public static final FieldValue LOG_LIMIT_24_HOURS = new FieldValue(7, R.string.log_limit_hours, "24");
    public static final FieldValue LOG_LIMIT_1_WEEK = new FieldValue(8, R.string.log_limit_week);
    public static final FieldValue LOG_LIMIT_1_MONTH = new FieldValue(9, R.string.log_limit_month);
    public static final FieldValue LOG_LIMIT_1_YEAR = new FieldValue(10, R.string.log_limit_year);

    public static final FieldValue[] LOGS_LIMIT_VALUES = {
            LOG_LIMIT_10,
            LOG_LIMIT_100,
            LOG_LIMIT_10000,
            LOG_LIMIT_1000000,
            LOG_LIMIT_6_HOURS,
            LOG_LIMIT_12_HOURS,
            LOG_LIMIT_24_HOURS,
            LOG_LIMIT_1_WEEK,
            LOG_LIMIT_1_MONTH,
            LOG_LIMIT_1_YEAR
    };

    /**
     * The defaults LOG_BACKEND_SQLITE and LOG_LIMIT_10000 are both members of the arrays above.
     */
    public static final Field<Boolean> LOGS_ENABLED = new Field<>("logs_enabled", R.string.logs_enabled, 0, true);
    public static final Field<FieldValue> LOGS_BACKEND = new Field<>("logs_backend", R.string.logs_backend, 0, LOG_BACKEND_SQLITE);
    public static final Field<FieldValue> LOGS_LIMIT = new Field<>("logs_limit", R.string.logs_limit, 0, LOG_LIMIT_10000);

    /**
     * The third argument is 0 for each field here except the fallback address, which passes its
     * own summary string.
     */
    public static final Field<String> NETWORK_ADDRESS = new Field<>("address", R.string.network_interface, 0);
    public static final Field<Integer> NETWORK_PORT = new Field<>("port", R.string.network_port, 0, 3306);
    public static final Field<String> NETWORK_ADDRESS_FALLBACK = new Field<>("address_fallback", R.string.network_interface_fallback, R.string.network_interface_fallback_summary);

    /**
     * The directory chooser's path page reuses this field under another title, through mutate.
     */
    public static final Field<String> DIRECTORY_NAME = new Field<>("directory_name", R.string.directory_name, 0);

    private Fields() {
    }

}
