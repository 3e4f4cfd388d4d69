/*
 * Runs doInBackground on the RxJava io scheduler and delivers its value to onResult on the Android
 * main thread. execute first calls onPreExecute on the calling thread; each subscription goes into
 * a CompositeDisposable, so dispose cancels pending work and its onResult.
 */
package app.helpers;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.core.Maybe;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public abstract class RxAsyncTask<Params, Progress, Result> {

    public final CompositeDisposable disposables = new CompositeDisposable();

    public abstract Result doInBackground(Params... params);

    public void onPreExecute() {}

    public void onResult(Result result) {}

    public final void execute(Params... params) {

        onPreExecute();

        Disposable d = Maybe
                .fromCallable(() -> doInBackground(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onResult,
                        error -> {
                            logError(error);
                            // A thrown exception and a null return (an empty Maybe, below) both
                            // produce onResult(null), so null cannot be told apart from failure.
                            onResult(null);
                        },
                        () -> onResult(null)
                );

        disposables.add(d);
    }

    public static void logError(Throwable error) { new StringBuilder().append("RxAsyncTaskError:").append(error.getMessage()); }

    /**
     * clear, unlike dispose, leaves the container usable, so execute still works after this call.
     */
    public void dispose() { disposables.clear(); }
}
