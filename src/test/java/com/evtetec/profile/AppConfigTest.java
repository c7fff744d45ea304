/*
 * JUnit tests that drive AppConfig through ProfileContext against a temporary folder. Each test
 * writes .properties files, calls build, and checks reads and comments; tests that write call
 * build again so the checks run on a context rebuilt from the files. failedWriteRollsBackAndThrows
 * gives a stream whose output always fails, to check that every write form throws HorizonException
 * and leaves values and comments unchanged.
 */
package com.evtetec.profile;

import com.evtetec.exception.HorizonException;
import com.evtetec.profile.api.ProfileContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.*;

public class AppConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    //调用方的IStream 指向临时目录
    private class FolderStream implements IStream {
        public InputStream getInputStream(String fileName) throws IOException {
            return new FileInputStream(new File(tmp.getRoot(), fileName));
        }

        public OutputStream getOutPutStream(String fileName) throws IOException {
            return new FileOutputStream(new File(tmp.getRoot(), fileName));
        }

        public String getRealPath(String fileName) {
            // A null name maps to the root folder itself.
            return fileName == null ? tmp.getRoot().getPath() : new File(tmp.getRoot(), fileName).getPath();
        }
    }

    private void write(String name, String content) throws IOException {
        // Written as UTF-8, the encoding the store side writes back.
        Files.write(new File(tmp.getRoot(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private void build() {
        // A fresh context each call; calling it after writes makes later checks read what reached
        // disk.
        ProfileContext.newInstance().setStreamUtil(new FolderStream()).build();
    }

    @Test
    public void loadsEveryPropertiesFileAsProfile() throws IOException {
        write("app.properties", "# server port\nport=8080\nname=demo\n");
        // Per the checks below, db.local.properties is read as profile "db", and notes.txt, not
        // being .properties, yields no profile.
        write("db.local.properties", "url=jdbc:h2\n");
        write("notes.txt", "x=1\n");
        build();
        assertEquals("8080", AppConfig.get("app", "port"));
        assertEquals("server port", AppConfig.getComment("app", "port"));
        // name has no comment line above it, so its comment is null.
        assertNull(AppConfig.getComment("app", "name"));
        assertEquals("demo", AppConfig.getProfile("app").getProperty("name"));
        assertEquals("jdbc:h2", AppConfig.get("db", "url"));
        assertNull(AppConfig.getProfile("notes"));
    }

    @Test
    public void typedReads() throws IOException {
        write("typed.properties", "int=42\ndbl=1.5\nflt=2.5\nlng=9000000000\nbool=true\n"
                + "list=a,b,c\npiped=x|y\nblank=  \n");
        build();
        assertEquals(Integer.valueOf(42), AppConfig.getInteger("typed", "int"));
        assertEquals(Double.valueOf(1.5), AppConfig.getDouble("typed", "dbl"));
        assertEquals(Float.valueOf(2.5f), AppConfig.getFloat("typed", "flt"));
        // 9000000000 is beyond int range, so only the long getter can hold it.
        assertEquals(Long.valueOf(9000000000L), AppConfig.getLong("typed", "lng"));
        assertTrue(AppConfig.getBoolean("typed", "bool"));
        assertArrayEquals(new String[]{"a", "b", "c"}, AppConfig.getArray("typed", "list"));
        assertArrayEquals(new String[]{"x", "y"}, AppConfig.getArray("typed", "piped", "\\|"));
        // A missing key gives a null array, not an empty one.
        assertNull(AppConfig.getArray("typed", "missing"));
        assertNull(AppConfig.getInteger("typed", "blank"));
        assertNull(AppConfig.getDouble("typed", "blank"));
        assertNull(AppConfig.getFloat("typed", "blank"));
        assertNull(AppConfig.getLong("typed", "blank"));
        assertFalse(AppConfig.getBoolean("typed", "blank"));
    }

    @Test
    public void addWritesTheFile() throws IOException {
        write("add.properties", "# kept\nold=1\n");
        build();
        AppConfig.add("add", "plain", "a");
        AppConfig.add("add", "commented", "b", "a comment");
        Map<String, String> keyValue = new LinkedHashMap<String, String>();
        keyValue.put("m1", "c");
        keyValue.put("m2", "d");
        AppConfig.add("add", keyValue);
        // Rebuilding proves all three add forms were written to the file, and the old comment
        // "kept" survived the rewrite.
        build();
        assertEquals("a", AppConfig.get("add", "plain"));
        assertEquals("b", AppConfig.get("add", "commented"));
        assertEquals("a comment", AppConfig.getComment("add", "commented"));
        assertEquals("c", AppConfig.get("add", "m1"));
        assertEquals("d", AppConfig.get("add", "m2"));
        assertEquals("kept", AppConfig.getComment("add", "old"));
    }

    @Test
    public void modifyChangesOnlyExistingKeys() throws IOException {
        write("mod.properties", "# port comment\nport=1\nhost=a\nname=x\n");
        build();
        // Without a comment, modify keeps "port comment"; the call with a comment on the next line
        // replaces host's.
        AppConfig.modify("mod", "port", "2");
        AppConfig.modify("mod", "host", "b", "new host");
        Map<String, String> keyValue = new LinkedHashMap<String, String>();
        keyValue.put("name", "y");
        // absentMap and the two absent keys below are checked to stay null, so modify never
        // creates keys.
        keyValue.put("absentMap", "z");
        AppConfig.modify("mod", keyValue);
        AppConfig.modify("mod", "absent", "v");
        AppConfig.modify("mod", "absentComment", "v", "c");
        build();
        assertEquals("2", AppConfig.get("mod", "port"));
        assertEquals("port comment", AppConfig.getComment("mod", "port"));
        assertEquals("b", AppConfig.get("mod", "host"));
        assertEquals("new host", AppConfig.getComment("mod", "host"));
        assertEquals("y", AppConfig.get("mod", "name"));
        assertNull(AppConfig.get("mod", "absentMap"));
        assertNull(AppConfig.get("mod", "absent"));
        assertNull(AppConfig.get("mod", "absentComment"));
    }

    @Test
    public void deleteRemovesKeysFromTheFile() throws IOException {
        write("del.properties", "# gone\na=1\nb=2\nc=3\nkeep=4\n");
        build();
        AppConfig.delete("del", "a");
        AppConfig.delete("del", Arrays.asList("b", "c"));
        build();
        assertNull(AppConfig.get("del", "a"));
        // The comment "gone" is no longer checked against key a once the key is deleted and the
        // profile rebuilt.
        assertNull(AppConfig.getComment("del", "a"));
        assertNull(AppConfig.get("del", "b"));
        assertNull(AppConfig.get("del", "c"));
        assertEquals("4", AppConfig.get("del", "keep"));
    }

    @Test
    public void failedWriteRollsBackAndThrows() throws IOException {
        write("fail.properties", "# c\nold=1\nother=2\n");
        // Every output stream fails, so each write must roll back its in-memory change.
        ProfileContext.newInstance().setStreamUtil(new FolderStream() {
            @Override
            public OutputStream getOutPutStream(String fileName) throws IOException {
                throw new IOException("disk full");
            }
        }).build();
        Map<String, String> keyValue = new LinkedHashMap<String, String>();
        keyValue.put("newMap", "x");
        // Mixes a new key and an existing one, so both the undo-add and the restore-value paths
        // run in one call.
        keyValue.put("old", "x");
        Runnable[] changes = {
                () -> AppConfig.add("fail", "new", "x"),
                () -> AppConfig.add("fail", "new", "x", "c2"),
                () -> AppConfig.add("fail", keyValue),
                () -> AppConfig.modify("fail", "old", "x"),
                () -> AppConfig.modify("fail", "old", "x", "c2"),
                () -> AppConfig.modify("fail", keyValue),
                () -> AppConfig.delete("fail", "old"),
                () -> AppConfig.delete("fail", Arrays.asList("old", "other", "never")),
        };
        // All changes run against the same in-memory state, so the checks after each also catch
        // leftovers from earlier failures.
        for (Runnable change : changes) {
            try {
                change.run();
                fail("expected HorizonException");
            } catch (HorizonException expected) {
            }
            assertNull(AppConfig.get("fail", "new"));
            assertNull(AppConfig.getComment("fail", "new"));
            assertNull(AppConfig.get("fail", "newMap"));
            assertNull(AppConfig.get("fail", "never"));
            assertEquals("1", AppConfig.get("fail", "old"));
            assertEquals("2", AppConfig.get("fail", "other"));
            assertEquals("c", AppConfig.getComment("fail", "old"));
        }
    }

    //注释规则: #和! 多行 空行断开 续行
    @Test
    public void commentsBelongToTheKeyRightBelowAndSurviveAWrite() throws IOException {
        // multi gets two comment lines; the blank line detaches "detached" from free; cont
        // continues onto "  b", whose leading blanks are dropped, giving "ab".
        write("rules.properties", "# line one\n! line two\nmulti=1\n# detached\n\nfree=2\n"
                + "# above continued\ncont=a\\\n  b\n");
        build();
        // The add forces a store so the next build reads the rewritten file.
        AppConfig.add("rules", "trigger", "write");
        build();
        assertEquals("line one\nline two", AppConfig.getComment("rules", "multi"));
        assertNull(AppConfig.getComment("rules", "free"));
        assertEquals("ab", AppConfig.get("rules", "cont"));
        assertEquals("above continued", AppConfig.getComment("rules", "cont"));
    }

    @Test
    public void storeEscapesWhatLoadReadsBack() throws IOException {
        // An empty file gives an empty profile to write into.
        write("esc.properties", "");
        build();
        Map<String, String> keyValue = new LinkedHashMap<String, String>();
        // Keys and values with '=', ':', backslashes, leading or trailing blanks and non-ASCII
        // text test that store escapes what load reads back.
        keyValue.put("k=1:2", "v=a:b");
        keyValue.put("back\\slash", "c:\\dir\\");
        keyValue.put(" lead", "  blanks ");
        keyValue.put("中文键", "中文值");
        AppConfig.add("esc", keyValue);
        // A '#' inside comment text must survive the write and reload unchanged.
        AppConfig.add("esc", "c", "v", "注释 # 内容");
        build();
        for (Map.Entry<String, String> kv : keyValue.entrySet())
            assertEquals(kv.getValue(), AppConfig.get("esc", kv.getKey()));
        assertEquals("注释 # 内容", AppConfig.getComment("esc", "c"));
        String file = new String(Files.readAllBytes(new File(tmp.getRoot(), "esc.properties").toPath()), StandardCharsets.UTF_8);
        assertTrue(file.contains("中文值"));
    }
}
