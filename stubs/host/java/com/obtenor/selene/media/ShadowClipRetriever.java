// Stand-in for the phone's media framework behind android.media.MediaMetadataRetriever (native on
// a device; Robolectric's shadow answers only what a test registered): the duration of the mp4 file
// the app hands it, read from its movie header with isoparser. A file that is no mp4 has none.
package com.obtenor.selene.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaMetadataRetriever.class)
public class ShadowClipRetriever extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        try (IsoFile iso = new IsoFile(uri.getPath())) {
            MovieHeaderBox mvhd = iso.getMovieBox().getMovieHeaderBox();
            addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(mvhd.getDuration() * 1000 / mvhd.getTimescale()));
        } catch (IOException | RuntimeException e) {
            // not an mp4: no duration
        }
        super.setDataSource(context, uri);
    }
}
