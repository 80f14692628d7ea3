package com.zenbelio;

import android.content.Context;

/** Playback preferences; tracks are always streamed by AudioService. */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
