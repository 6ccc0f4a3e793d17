/* Stand-in for androidx.work (WorkManager; not served by the registry here): the members Rolo calls. */
package androidx.work;

/** What enqueueUniqueWork does when work of that name is already pending. */
public enum ExistingWorkPolicy { REPLACE, KEEP, APPEND }
