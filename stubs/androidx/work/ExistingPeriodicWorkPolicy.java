/* Stand-in for androidx.work (WorkManager; not served by the registry here): the members Rolo calls. */
package androidx.work;

/** What enqueueUniquePeriodicWork does when periodic work of that name already exists. */
public enum ExistingPeriodicWorkPolicy { REPLACE, KEEP }
