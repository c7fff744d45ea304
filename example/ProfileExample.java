/*
 * Command-line example that points the profile context at the directory given as the first
 * argument, then reads one key of the named profile and writes another. The anonymous IStream
 * resolves every file name against that folder, whether for reading, writing or a path lookup. The
 * stream util is set and build() is called before any AppConfig call. The program then prints the
 * value, its comment and its comma-split array, and adds then modifies example.count.
 */
import com.evtetec.profile.AppConfig;
import com.evtetec.profile.IStream;
import com.evtetec.profile.api.ProfileContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

//调用方示例: ProfileExample <目录> <profile> <key>
public class ProfileExample {
    public static void main(String[] args) {
        // Declared final so the anonymous IStream below can capture it; fewer than three arguments
        // ends main with ArrayIndexOutOfBoundsException here or on the next two lines.
        final File folder = new File(args[0]);
        String profile = args[1];
        String key = args[2];
        ProfileContext.newInstance().setStreamUtil(new IStream() {
            public InputStream getInputStream(String fileName) throws IOException {
                return new FileInputStream(new File(folder, fileName));
            }

            public OutputStream getOutPutStream(String fileName) throws IOException {
                return new FileOutputStream(new File(folder, fileName));
            }

            public String getRealPath(String fileName) {
                // A null name stands for the folder itself rather than a file in it.
                return fileName == null ? folder.getPath() : new File(folder, fileName).getPath();
            }
        }).build();

        System.out.println(key + " = " + AppConfig.get(profile, key));
        System.out.println(key + " comment = " + AppConfig.getComment(profile, key));
        System.out.println(key + " as array = " + Arrays.toString(AppConfig.getArray(profile, key)));

        // Added with a comment; the modify on the next line passes no comment, and per the tests
        // that keeps the comment from add.
        AppConfig.add(profile, "example.count", "1", "added by ProfileExample");
        AppConfig.modify(profile, "example.count", "2");
        System.out.println("example.count = " + AppConfig.getInteger(profile, "example.count")
                + " (" + AppConfig.getComment(profile, "example.count") + ")");
    }
}
