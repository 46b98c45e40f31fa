/*
 * Keeps app settings and session data in one private SharedPreferences file, reached through
 * prefs(ctx) on every call. All writes go through apply(), so they reach disk in the background.
 * Numeric settings are clamped to their ranges both when written and when read, so callers never
 * get an out-of-range value. The effective language is resolved in order: the stored pref_lang,
 * then the system language if it appears in SUPPORTED_LANGS, then "en"; a stored pref_lang also
 * marks onboarding as done. Auth fields are saved and removed as a group, and loadAuth needs both
 * the token and the user id.
 */
package me.quavovia.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import java.util.UUID

/**
 * AppPrefs — lokale App-Einstellungen und Session-Daten in SharedPreferences.
 *
 * Einstellungen:
 *   - pref_lang              (String, nullable; null = System)
 *   - pref_target_minutes    (Int, default 15, Range 5..30)
 *   - pref_max_posts         (Int, default 8, Range 1..15)
 *
 * Weitere Keys:
 *   - active_generate_job_id (String, nullable)
 *   - onboarding_done        (bool)
 *   - welcome_seen           (bool)
 *   - trial_end_seen_at_millis
 *   - save_tombstones        (StringSet)
 *
 * Device-Id: Prefix „pc-“ plus zufällige UUID, einmal erzeugt und gespeichert.
 */
object AppPrefs {

    /** Shared-Prefs-Name. */
    private const val NAME = "quavovia_prefs"

    const val DEFAULT_TARGET_MINUTES = 15
    const val DEFAULT_MAX_POSTS = 8
    /**
     * These ranges are the bounds for coerceIn in both the getters and the setters, e.g.
     * setTargetMinutes(40) stores 30.
     */
    val TARGET_MINUTES_RANGE = 5..30
    val MAX_POSTS_RANGE = 1..15

    private const val KEY_PREF_LANG = "pref_lang"
    private const val KEY_TARGET_MINUTES = "pref_target_minutes"
    private const val KEY_MAX_POSTS = "pref_max_posts"
    private const val KEY_ACTIVE_JOB_ID = "active_generate_job_id"
    private const val KEY_ONBOARDING_DONE = "onboarding_done"
    private const val KEY_WELCOME_SEEN = "welcome_seen"
    private const val KEY_TRIAL_END_SEEN = "trial_end_seen_at_millis"
    private const val KEY_DEVICE_ID = "device_id"
    /**
     * The session token and the four user keys below are written together by saveAuth and removed
     * together by clearAuth.
     */
    private const val KEY_SESSION_TOKEN = "session_token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_EMAIL = "user_email"
    private const val KEY_USER_NAME = "user_name"
    private const val KEY_USER_PICTURE = "user_picture"
    private const val KEY_SAVE_TOMBSTONES = "save_tombstones"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    // ---------- Welcome seen ----------

    fun isWelcomeSeen(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_WELCOME_SEEN, false)

    fun markWelcomeSeen(ctx: Context) {
        prefs(ctx).edit().putBoolean(KEY_WELCOME_SEEN, true).apply()
    }

    // ---------- Trial-End "seen-already" ----------

    fun trialEndSeenMillis(ctx: Context): Long = prefs(ctx).getLong(KEY_TRIAL_END_SEEN, 0L)

    /**
     * Stores the trial end timestamp passed in, not the current time; trialEndSeenMillis returns 0
     * until this has been called once.
     */
    fun markTrialEndSeen(ctx: Context, trialEndsAtMillis: Long) {
        prefs(ctx).edit().putLong(KEY_TRIAL_END_SEEN, trialEndsAtMillis).apply()
    }

    // ---------- Save-Tombstones ----------

    fun loadSaveTombstones(ctx: Context): Set<String> =
        prefs(ctx).getStringSet(KEY_SAVE_TOMBSTONES, emptySet<String>()) ?: emptySet()

    /**
     * Replaces the whole stored set, so callers must pass the complete set of ids, not only the
     * new ones.
     */
    fun saveSaveTombstones(ctx: Context, ids: Set<String>) {
        prefs(ctx).edit().putStringSet(KEY_SAVE_TOMBSTONES, ids).apply()
    }

    // ---------- Onboarding-Flag ----------

    /**
     * Onboarding gilt als erledigt, wenn das Flag gesetzt ist oder bereits ein
     * pref_lang existiert; im zweiten Fall wird das Flag nachgetragen.
     */
    fun isOnboardingDone(ctx: Context): Boolean {
        val p = prefs(ctx)
        if (p.getBoolean(KEY_ONBOARDING_DONE, false)) return true
        // An existing pref_lang counts as finished onboarding, and the flag is written back so
        // later calls return at the first check; clearing pref_lang afterwards does not reset the
        // flag.
        if (p.getString(KEY_PREF_LANG, null) != null) {
            p.edit().putBoolean(KEY_ONBOARDING_DONE, true).apply()
            return true
        }
        return false
    }

    fun markOnboardingDone(ctx: Context) {
        prefs(ctx).edit().putBoolean(KEY_ONBOARDING_DONE, true).apply()
    }

    // ---------- Active Generate Job ----------

    fun activeJobId(ctx: Context): String? = prefs(ctx).getString(KEY_ACTIVE_JOB_ID, null)

    fun setActiveJobId(ctx: Context, jobId: String?) {
        val ed = prefs(ctx).edit()
        // Passing null removes the key, so activeJobId returns null again.
        if (jobId == null) ed.remove(KEY_ACTIVE_JOB_ID) else ed.putString(KEY_ACTIVE_JOB_ID, jobId)
        ed.apply()
    }

    // ---------- Device-ID ----------

    fun deviceId(ctx: Context): String {
        val p = prefs(ctx)
        var id = p.getString(KEY_DEVICE_ID, null)
        // Only the first call creates an id, "pc-" followed by a random UUID. Later calls read the
        // stored value until the prefs are cleared.
        if (id == null) {
            id = "pc-" + UUID.randomUUID().toString()
            p.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }

    // ---------- Auth-Session persistence ----------

    fun saveAuth(ctx: Context, token: String, user: AuthRepository.User) {
        prefs(ctx).edit()
            .putString(KEY_SESSION_TOKEN, token)
            .putString(KEY_USER_ID, user.id)
            .putString(KEY_USER_EMAIL, user.email)
            .putString(KEY_USER_NAME, user.name)
            .putString(KEY_USER_PICTURE, user.pictureUrl)
            .apply()
    }

    fun loadAuth(ctx: Context): Pair<String, AuthRepository.User>? {
        val p = prefs(ctx)
        // The token and the user id are both required, or the result is null; a missing email,
        // name or picture becomes null in the User.
        val token = p.getString(KEY_SESSION_TOKEN, null) ?: return null
        val id = p.getString(KEY_USER_ID, null) ?: return null
        return token to AuthRepository.User(
            id = id,
            email = p.getString(KEY_USER_EMAIL, null),
            name = p.getString(KEY_USER_NAME, null),
            pictureUrl = p.getString(KEY_USER_PICTURE, null),
        )
    }

    /**
     * Removes only the session keys, so the device id, settings, flags and tombstones survive a
     * logout.
     */
    fun clearAuth(ctx: Context) {
        prefs(ctx).edit()
            .remove(KEY_SESSION_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USER_EMAIL)
            .remove(KEY_USER_NAME)
            .remove(KEY_USER_PICTURE)
            .apply()
    }

    fun currentSessionToken(ctx: Context): String? = prefs(ctx).getString(KEY_SESSION_TOKEN, null)

    // ---------- pref_lang ----------

    /** Null = System-Locale verwenden. */
    fun prefLang(ctx: Context): String? = prefs(ctx).getString(KEY_PREF_LANG, null)

    fun setPrefLang(ctx: Context, lang: String?) {
        val ed = prefs(ctx).edit()
        // Blank input such as "" or " " is treated like null and removes the key, which falls back
        // to the system locale.
        if (lang.isNullOrBlank()) ed.remove(KEY_PREF_LANG) else ed.putString(KEY_PREF_LANG, lang)
        ed.apply()
    }

    /**
     * Effektive Sprache: pref_lang, sonst die System-Sprache, falls unterstützt, sonst "en".
     */
    fun effectiveLang(ctx: Context): String {
        // A stored pref_lang is returned as stored, without a check against SUPPORTED_LANGS.
        prefLang(ctx)?.let { return it }
        // Uses only the language part of the locale, e.g. fr_FR gives "fr", which is supported;
        // "ja" is not in the list and gives "en".
        val sys = Locale.getDefault().language.lowercase()
        return if (sys in SUPPORTED_LANGS.map { it.first }) sys else "en"
    }

    // ---------- targetMinutes / maxPosts ----------

    fun targetMinutes(ctx: Context): Int =
        prefs(ctx).getInt(KEY_TARGET_MINUTES, DEFAULT_TARGET_MINUTES).coerceIn(TARGET_MINUTES_RANGE.first, TARGET_MINUTES_RANGE.last)

    fun setTargetMinutes(ctx: Context, value: Int) {
        prefs(ctx).edit().putInt(KEY_TARGET_MINUTES, value.coerceIn(TARGET_MINUTES_RANGE.first, TARGET_MINUTES_RANGE.last)).apply()
    }

    /**
     * A stored value outside the range is corrected on read, e.g. a stored 20 comes back as 15.
     */
    fun maxPosts(ctx: Context): Int =
        prefs(ctx).getInt(KEY_MAX_POSTS, DEFAULT_MAX_POSTS).coerceIn(MAX_POSTS_RANGE.first, MAX_POSTS_RANGE.last)

    fun setMaxPosts(ctx: Context, value: Int) {
        prefs(ctx).edit().putInt(KEY_MAX_POSTS, value.coerceIn(MAX_POSTS_RANGE.first, MAX_POSTS_RANGE.last)).apply()
    }

    /**
     * The first element of each pair is the code that effectiveLang compares with; the second is
     * the name shown for that language.
     */
    val SUPPORTED_LANGS: List<Pair<String, String>> = listOf(
        "de" to "Deutsch",
        "en" to "English",
        "fr" to "Français",
        "es" to "Español",
        "it" to "Italiano",
        "pl" to "Polski",
    )
}
