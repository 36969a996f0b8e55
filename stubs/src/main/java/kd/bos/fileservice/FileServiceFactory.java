// Stand-in of the host platform: the file service factory, storing files in one local folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The folder is the system property host.files (default target/files); a url names a file under
 * it, leading '/' stripped.
 */
public final class FileServiceFactory {

    private static final FileService ATTACHMENT = new LocalFileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    private static final class LocalFileService implements FileService {

        @Override
        public String upload(FileItem item) {
            Path file = resolve(item.getPath());
            try (InputStream in = item.getInputStream()) {
                Files.createDirectories(file.getParent());
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot store file " + item.getPath(), e);
            }
            return item.getPath();
        }

        @Override
        public InputStream getInputStream(String url) {
            try {
                return Files.newInputStream(resolve(url));
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read file " + url, e);
            }
        }

        private static Path resolve(String url) {
            if (url == null || url.isEmpty()) {
                throw new IllegalArgumentException("Empty file url");
            }
            Path root = Paths.get(System.getProperty("host.files", "target/files")).toAbsolutePath().normalize();
            String relative = url.replaceFirst("^/+", "");
            Path file = root.resolve(relative).normalize();
            if (!file.startsWith(root) || file.equals(root)) {
                throw new IllegalArgumentException("File url outside the file folder: " + url);
            }
            return file;
        }
    }
}
