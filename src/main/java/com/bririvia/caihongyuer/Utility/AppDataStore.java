/*
 * Reads and writes typed values in the app's default SharedPreferences, looking them up each time
 * through the AppController used as a Context. Reads come in two forms. Plain getters take a
 * caller default. Lazy Rx sources do nothing until subscribed: each Maybe completes empty when the
 * key is absent, while the Single overload substitutes a default. Writes use apply (memory at
 * once, disk in the background), commit (blocks until written), or a commit wrapped in a
 * Completable. The class keeps no state apart from the controller, so any value written here is
 * seen by every reader that uses the same key and type.
 */
package com.bririvia.caihongyuer.Utility;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class AppDataStore {
    /**
     * Context for every preferences lookup; it must be non-null before any method is called.
     */
    private final AppController appController;

    public AppDataStore(AppController appController) {
        this.appController = appController;
    }

    public Maybe<String> getStringFromSharedPreferences(final String s) {
        // A Maybe cannot emit null, so a missing key (getString returns null) ends the source
        // empty rather than emitting.
        return Maybe.create((MaybeOnSubscribe<String>) e -> {
            final String string = PreferenceManager.getDefaultSharedPreferences(appController).getString(s ,null);
            if(string == null){
                e.onComplete();
            }
            else {
                e.onSuccess(string);
            }
        });
    }

    public void putStringInSharedPreferenceSync(final String fieldName, final String stringValue) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appController).edit();
        editor.putString(fieldName, stringValue);
        // commit() writes to disk before returning, so the value is persisted when this method
        // ends; a caller on the main thread waits for that write.
        editor.commit();
    }

    public Long getLongInSharedPreference(final String s, final Long defaultValue) {
        return  PreferenceManager.getDefaultSharedPreferences(appController).getLong(s, defaultValue);
    }

    public String getStringInSharedPreference(final String s, final String defaultValue) {
        return  PreferenceManager.getDefaultSharedPreferences(appController).getString(s, defaultValue);
    }

    public Completable putStringInSharedPreferenceCompletable(String field, String userEmail) {
        // The second argument is stored as the value under field, whatever it holds. Of the two
        // subscribeOn calls, the one nearer the source, Schedulers.io(), decides where subscribe
        // runs. The commit and the completion signal therefore both happen on an I/O thread.
        return Completable.create(new CompletableOnSubscribe() {

            @Override
            public void subscribe(final CompletableEmitter e) throws Exception {
                final SharedPreferences.Editor editor =PreferenceManager.getDefaultSharedPreferences(appController).edit();
                editor.putString(field,userEmail);
                editor.commit();
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).subscribeOn(AndroidSchedulers.mainThread());
    }

    public Single<Long> getLongFromSharedPreferences(final String path, final long defaultValue) {
        // Always emits a value: the stored long when the key exists, otherwise defaultValue. For
        // example, an absent key with default 5 emits 5.
        return Single.create(e -> {
            final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(appController);
            if(sharedPreferences.contains(path)){
                e.onSuccess(sharedPreferences.getLong(path, Integer.MIN_VALUE));
            }
            else {
                e.onSuccess(defaultValue);
            }
        });
    }

    public Maybe<Long> getLongFromSharedPreferences(final String path) {
        // Unlike the Single overload, an absent key gives an empty completion, so callers can tell
        // "never stored" from any stored number.
        return Maybe.create(new MaybeOnSubscribe<Long>() {
            @Override
            public void subscribe(final MaybeEmitter<Long> e) throws Exception {
                final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(appController);
                if(sharedPreferences.contains(path)){
                    e.onSuccess(sharedPreferences.getLong(path, Integer.MIN_VALUE));
                }
                else {
                    e.onComplete();
                }
            }
        });
    }


    public void putLongInSharedPrefernce(String key, long value) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appController).edit();
        editor.putLong(key, value);
        // apply() updates memory at once and schedules the disk write, so it returns without
        // waiting.
        editor.apply();
    }

    public Maybe<Integer> getIntegerFromSharedPreferences(final String path) {
        // Emits the stored int only when the key exists; otherwise the Maybe completes without a
        // value.
        return Maybe.create(new MaybeOnSubscribe<Integer>() {
            @Override
            public void subscribe(final MaybeEmitter<Integer> e) throws Exception {
                final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(appController);
                if(sharedPreferences.contains(path)){
                    e.onSuccess(sharedPreferences.getInt(path, Integer.MIN_VALUE));
                }
                else {
                    e.onComplete();
                }
            }
        });
    }


    public void putIntegerInSharedPrefernce(String key, int value) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appController).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public Completable putIntegerInSharedPreference(String field, Integer userEmail) {
        // putInt unboxes the Integer, so a null value throws inside subscribe; Completable.create
        // hands that to the subscriber as an error. Scheduling works as in
        // putStringInSharedPreferenceCompletable.
        return Completable.create(new CompletableOnSubscribe() {

            @Override
            public void subscribe(final CompletableEmitter e) throws Exception {
                final SharedPreferences.Editor editor =PreferenceManager.getDefaultSharedPreferences(appController).edit();
                editor.putInt(field,userEmail);
                editor.commit();
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).subscribeOn(AndroidSchedulers.mainThread());
    }

    public String getString(String key) {
        // An absent key yields "" rather than null, so the result can be used without a null
        // check.
        return  PreferenceManager.getDefaultSharedPreferences(appController).getString(key, "");
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return  PreferenceManager.getDefaultSharedPreferences(appController).getBoolean(key, defaultValue);
    }

    public Maybe<Boolean> getBooleanFromSharedPreferences(final String path) {
        // Emits the stored boolean only when the key exists. This lets callers tell an absent key
        // from a stored false.
        return Maybe.create(new MaybeOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final MaybeEmitter<Boolean> e) throws Exception {
                final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(appController);
                if(sharedPreferences.contains(path)){
                    e.onSuccess(sharedPreferences.getBoolean(path, false));
                }
                else {
                    e.onComplete();
                }
            }
        });
    }


    public void putBooleanInSharedPrefernce(String key, boolean value) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appController).edit();
        editor.putBoolean(key, value);
        // Queued write; a read right after this call already sees the new value in memory.
        editor.apply();
    }


    public void putBooleanInSharedPreferenceSync(String key, boolean value) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appController).edit();
        editor.putBoolean(key, value);
        // Blocking variant: the value is on disk when the method returns.
        editor.commit();
    }

    public void putBooleanInSharedPreference(String key, boolean value) {
        // Same effect as putBooleanInSharedPrefernce: a queued apply, not a blocking commit.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appController).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * After removal, the Maybe readers complete empty for this key and the plain getters return
     * their defaults.
     */
    public void removeFromSharedPreferences(final String key) {
        final SharedPreferences.Editor editor =PreferenceManager.getDefaultSharedPreferences(appController).edit();
        editor.remove(key);
        editor.apply();

    }
}
