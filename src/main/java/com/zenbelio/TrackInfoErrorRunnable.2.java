package com.zenbelio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio482630 owner;

    TrackInfoErrorRunnable(Audio482630 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 before the toast; no track-info dialog is shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
