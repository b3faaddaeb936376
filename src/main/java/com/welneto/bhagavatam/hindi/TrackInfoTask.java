package com.welneto.bhagavatam.hindi;

import android.os.AsyncTask;

/**
 * Base of the background lookups behind the Track info dialog. Results reach the listeners from
 * onPostExecute, so never after cancel().
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
