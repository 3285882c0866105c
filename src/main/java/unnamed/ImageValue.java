package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** A named byte store (tag 14): the file of that name, relative to the working directory. */
public final class ImageValue extends Value {
    public Path file;

    public ImageValue(TextValue name) {
        super(14);
        // Resolved against the working directory whenever the file is used.
        this.file = Path.of(name.toString());
    }

    public byte[] getPixels() {
        try {
            return Files.readAllBytes(this.file);
        } catch (IOException e) {
            // A missing or unreadable file reads the same as an empty one.
            return new byte[0];
        }
    }

    public boolean setPixels(byte[] bytes) {
        try {
            // Creates the file or truncates an existing one.
            Files.write(this.file, bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
