package com.melnozo.mymobilesecurity.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.melnozo.mymobilesecurity.controller.LicenseController;

/**
 * Runs one server call of LicenseController off the main thread and keeps its answer. It also
 * works without a LoaderManager: startLoading() alone sends the request.
 */
public abstract class ServerLoader<T> extends AsyncTaskLoader<T> {
    public T result;

    public ServerLoader(Context context) {
        super(context);
    }

    public abstract T call(LicenseController licenseController);

    @Override
    public T loadInBackground() {
        return call(LicenseController.getInstance(getContext()));
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(T data) {
        result = data;
        super.deliverResult(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        result = null;
    }
}
