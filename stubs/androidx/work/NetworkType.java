/* Stand-in for androidx.work (WorkManager; not served by the registry here): the members Rolo calls. */
package androidx.work;

/** Network a piece of work needs. */
public enum NetworkType { NOT_REQUIRED, CONNECTED }
