/*
 * Stand-in for the Chilkat HTTP library's response object (CkHttpResponse; the library is not
 * served by any registry), under the obfuscated name the app uses. Written from the app's calls
 * (MapCache). Members, only those the app calls:
 *   int b()              status code of the reply
 *   String a()           body as a UTF-8 string
 *   boolean a(String p)  write the body bytes to the file p (true on success)
 * Instances are made by a_2.d(url).
 */
package com.chilkatsoft;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class b_2 {

    private final int status;
    private final byte[] body;

    b_2(int status, byte[] body) {
        this.status = status;
        this.body = body != null ? body : new byte[0];
    }

    /** Status code of the reply. */
    public int b() {
        return status;
    }

    /** Body as a UTF-8 string. */
    public String a() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** Writes the body bytes to the file at path; true on success. */
    public boolean a(String path) {
        if (path == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(body);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
