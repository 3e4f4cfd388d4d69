package app.helpers;

import ft.CompositeDisposable;
import ft.Disposable;

import et.a_2;

import pt.Schedulers;

import dt.AndroidSchedulers;

public abstract class RxAsyncTask {

    public final CompositeDisposable disposables = new CompositeDisposable();

    public abstract Object doInBackground(Object... params);

    public void onPreExecute() {}

    public void onResult(Object result) {}

    public final void execute(Object... params) {

        // Runs synchronously on the calling thread before the background work is set up.
        onPreExecute();

        Disposable d = a_2
                .b(() -> doInBackground(params))
                .f(Schedulers.a())
                .c(AndroidSchedulers.mainThread())
                .d(
                        this::onResult,
                        error -> logError(error),
                        () -> onResult(null)
                );

        // Every execute adds to the same container that dispose() clears, so one dispose covers
        // all runs.
        disposables.a(d);
    }

    public static void logError(Throwable error) { new StringBuilder().append("RxAsyncTaskError:").append(error.getMessage()); }

    public void dispose() { disposables.e(); }
}
