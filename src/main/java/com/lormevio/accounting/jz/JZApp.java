/*
 * The application class that builds the process-wide singletons before any screen runs: the event
 * bus, the HTTP client and the current user. The user is restored from the id saved in the default
 * preferences; otherwise a fresh local user with a random UUID is stored and its id is saved.
 * Static getters expose these objects. workerThreadChange bundles the io-then-main-thread
 * scheduling that screens compose onto DataManager's observables.
 */
package com.lormevio.accounting.jz;

import android.app.Application;
import android.text.TextUtils;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.utils.CommonUtils;
import com.lormevio.accounting.utils.RxBus;

import java.util.UUID;

import okhttp3.OkHttpClient;
import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class JZApp extends Application {
    /**
     * Null until onCreate finishes; setCurrentUser replaces it.
     */
    private static User currentUser;
    private static RxBus eBus;
    private static OkHttpClient httpClient;

    /**
     * Loads the user whose id is kept in "userId", or makes and keeps a new local user.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        eBus = new RxBus();
        httpClient = new OkHttpClient();
        DataManager.UserService userService = DataManager.getInstance().getUserService();
        String userId = CommonUtils.getSpString(this, "userId");
        // toBlocking().single() runs the query on this thread and waits, so currentUser is set
        // before onCreate returns. A saved id with no matching row gives null, and a new user is
        // made.
        User user = TextUtils.isEmpty(userId) ? null : userService.getUser(this, userId).toBlocking().single();
        if (user == null) {
            user = new User(UUID.randomUUID().toString());
            // Blocks until the user row and the default settings row are written, then records the
            // id so that the next start finds them.
            userService.updateUser(this, user).toBlocking().single();
            CommonUtils.setSpString(this, "userId", user.getUserId());
        }
        currentUser = user;
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(User user) {
        currentUser = user;
    }

    public static RxBus getEBus() {
        return eBus;
    }

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    public static Scheduler workerScheduler() {
        // Schedulers.io is a growing thread pool for blocking database and network work.
        return Schedulers.io();
    }

    /**
     * Work on the worker scheduler, results on the main thread.
     */
    public static <T> Observable.Transformer<T, T> workerThreadChange() {
        // A new transformer is made on each call; the type argument is given at the call site, as
        // in JZApp.<Integer>workerThreadChange().
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable.subscribeOn(workerScheduler()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
