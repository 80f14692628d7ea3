package com.zenbelio;

import android.support.v4.text.HtmlCompat;

/** The status of a SHOUTcast v1 stream, as read from its /7.html page. */
final class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero while the stream is up. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /** The stand-in for "no stream info"; callers compare it by reference. */
    static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /**
     * Parses the body of /7.html,
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
     * The title may hold commas and HTML entities. Bad input throws IndexOutOfBoundsException.
     */
    static ShoutcastInfo parse(String line)
    {
        String[] values = line.split(",", 7);
        ShoutcastInfo info = new ShoutcastInfo();
        info.songTitle = HtmlCompat.fromHtml(values[6], HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
        info.currentListeners = number(values[0]);
        info.status = number(values[1]);
        info.peakListeners = number(values[2]);
        info.maxListeners = number(values[3]);
        info.uniqueListeners = number(values[4]);
        info.bitrate = number(values[5]);
        return info;
    }

    private static int number(String value)
    {
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new IndexOutOfBoundsException("Not a number in the status line: " + value);
        }
    }

    /** The title the stream plays now; never null. */
    String getSongTitle()
    {
        return songTitle;
    }
}
