package com.valdedor.bara;

import android.os.AsyncTask;

/**
 * Common type of the background tasks that look up a track's details (stream status or file
 * tags), so an activity can hold whichever runs and cancel it.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
