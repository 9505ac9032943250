package com.splunk.android.common.job

import android.content.Context
import android.content.SharedPreferences

/**
 * Gives each stored data id a JobScheduler job id of its own, kept in shared preferences so the
 * scheduling process and the job service agree on it.
 */
class JobIdStorage private constructor(private val preferences: SharedPreferences) {

    /**
     * Returns the job id already given to [id], or gives it the next free one.
     */
    fun getOrCreateId(id: String): Int = synchronized(preferences) {
        val existing = preferences.getInt(id, NO_ID)
        if (existing != NO_ID) {
            existing
        } else {
            val next = preferences.getInt(NEXT_ID_KEY, FIRST_ID)
            preferences.edit()
                .putInt(id, next)
                .putInt(NEXT_ID_KEY, next + 1)
                .apply()
            next
        }
    }

    fun delete(id: String) {
        preferences.edit().remove(id).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "com.splunk.android.common.job.ids"
        private const val NEXT_ID_KEY = "nextJobId"
        private const val NO_ID = -1
        private const val FIRST_ID = 0x5A00

        /**
         * All storages of a process share one preferences file; [clear] drops every id given out
         * before.
         */
        fun init(context: Context, clear: Boolean): JobIdStorage {
            val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            if (clear) {
                preferences.edit().clear().apply()
            }
            return JobIdStorage(preferences)
        }
    }
}
