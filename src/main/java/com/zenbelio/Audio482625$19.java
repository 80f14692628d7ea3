/*
 * Handles a failed track-info lookup by closing dialog 3 and showing a long toast with the error
 * message.
 */
package com.zenbelio;

import android.widget.Toast;

final class Audio482625$19
  implements Runnable
{
  final Audio482625 activity;

  Audio482625$19(Audio482625 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
