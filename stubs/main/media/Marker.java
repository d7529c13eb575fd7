// Stand-in for an image library's media initializer: points a retriever or extractor at a source.
package media;

import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public interface Marker {
    void initializeRetriever(MediaMetadataRetriever retriever, Object source);

    void initializeExtractor(MediaExtractor extractor, Object source) throws IOException;
}
