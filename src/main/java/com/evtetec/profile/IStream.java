/*
 * Abstraction for opening a profile file's streams by name and resolving its real path.
 */
package com.evtetec.profile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IStream {
    InputStream getInputStream(String fileName) throws IOException;

    OutputStream getOutPutStream(String fileName) throws IOException;

    String getRealPath(String fileName);

}
