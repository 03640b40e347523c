/*
 * Lists the synchronization steps, from downloading customer data to installing cities, locations
 * and podcasts.
 */
package tech.quadatec.travelmatechina;

/**
 * synchronization step enumeration
 */
public enum ApplicationSyncStatus {
    DOWNLOADING_CUSTOMER_DATA,
    INSTALLING_CUSTOMER_DATA,
    INSTALLED_CUSTOMER_DATA,
    DOWNLOADING_FEED,
    INSTALLING_CITIES,
    INSTALLING_LOCATIONS,
    INSTALLING_PODCASTS,
    PROGRESS_STEP
}
