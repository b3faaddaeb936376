package com.welneto.bhagavatam.hindi;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * TODO: downloads a URL into a file.
 */
public final class Downloader
{
    public interface DownloadListener
    {
        int getChunkSize();

        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    private Downloader()
    {
    }

    public static void download(String url, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
            DownloadListener listener) throws IOException
    {
    }
}
