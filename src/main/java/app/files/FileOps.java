/*
 * Passes every argument unchanged to FileHelper for text reads and writes and to the inherited
 * FileBase.delete for deletion, keeping no state of its own.
 */
package app.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

// Static entry points that forward to the helper implementations
public final class FileOps extends FileBase {
    public static String readText(File file, Charset charset, int mask, Object object) throws IOException {
        return FileHelper.readText(file, charset, mask, object);
    }

    public static void writeText(File file, String text, Charset charset, int mask, Object object) throws IOException {
        FileHelper.writeText(file, text, charset, mask, object);
    }

    /**
     * The call is qualified with FileBase because an unqualified delete(file) would resolve to
     * this method and recurse forever.
     */
    public static boolean delete(@NotNull File file) {
        return FileBase.delete(file);
    }
}
