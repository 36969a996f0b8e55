// Stand-in of the host platform: the file service storing files by url.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    /** Stores the item's bytes and returns its url (the item's path). */
    String upload(FileItem item);

    /** Opens the file stored under the url; the caller closes the stream. */
    InputStream getInputStream(String url);
}
