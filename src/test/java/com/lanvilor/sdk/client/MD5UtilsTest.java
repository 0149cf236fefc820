package com.lanvilor.sdk.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The MD5 compared with the server's md5 field is lower-case hex of the whole file. */
public class MD5UtilsTest {

    @Test
    public void fileMd5IsLowerCaseHexOfContent() throws Exception {
        // The file holds the five ASCII bytes of "hello"; the expected value is their MD5, in
        // lower-case hex.
        File file = File.createTempFile("md5", ".bin");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        assertEquals("5d41402abc4b2a76b9719d911017c592", MD5Utils.getFileMD5(file.getPath()));
    }
}
