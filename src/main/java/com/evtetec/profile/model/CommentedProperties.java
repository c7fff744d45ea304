/*
 * Wraps a caller-supplied Properties with a per-key comment map. load buffers the whole input and,
 * line by line, collects runs of # or ! lines and attaches each run to the key of the next logical
 * line; the buffered text then goes to Properties.load for the values. store writes keys in sorted
 * order, each preceded by its comment lines, and lets a one-entry Properties escape key and value.
 * A null value in setProperty removes the key, while remove keeps the comment so a rollback can
 * restore value and comment together.
 */
package com.evtetec.profile.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * 带注释的Properties
 * 值存放在传入的Properties中 注释为紧贴在key上方的#或!行
 */
public class CommentedProperties {

    /**
     * Held by reference, so changes here show in the caller's Properties and the other way round.
     */
    private Properties props;
    /**
     * Keyed by the unescaped key; the value is the comment lines joined by '\n', with the marker
     * and surrounding blanks stripped.
     */
    private Map<String, String> comment = new HashMap<String, String>();

    public CommentedProperties(Properties props) {
        this.props = props;
    }

    public Properties getProps() {
        return props;
    }

    public Map<String, String> getComment() {
        return comment;
    }

    //读取 值按JDK Properties规则解析 注释归到其下方的key
    public void load(InputStream in, String encoding) throws IOException {
        // text keeps every raw line for the final values load; line gathers one logical line
        // across continuations; pending holds the comment run still waiting for its key, or null.
        StringBuilder text = new StringBuilder();
        StringBuilder line = new StringBuilder();
        StringBuilder pending = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding))) {
            String raw;
            while ((raw = reader.readLine()) != null) {
                text.append(raw).append('\n');
                String trimmed = raw.trim();
                // Comments and blank lines only count at the start of a logical line; inside a
                // continuation a line starting with # is part of the value.
                if (line.length() == 0) {
                    if (trimmed.isEmpty()) {
                        // A blank line detaches the comment above it, so "# detached", a blank
                        // line, then "free=2" leaves free with no comment.
                        pending = null;
                        continue;
                    }
                    if (trimmed.charAt(0) == '#' || trimmed.charAt(0) == '!') {
                        // Consecutive comment lines join: "# line one" then "! line two" give
                        // "line one\nline two".
                        pending = pending == null ? new StringBuilder() : pending.append('\n');
                        pending.append(trimmed.substring(1).trim());
                        continue;
                    }
                }
                line.append(raw).append('\n');
                // An odd number of trailing backslashes continues the line; an even number is
                // escaped backslashes, and the line ends.
                if (endsWithOddBackslashes(raw))
                    continue;
                //单独解析这一逻辑行 得到转义后的key
                Properties one = new Properties();
                // Parsing the logical line alone gives its key with escapes resolved, so it
                // matches the key props will hold.
                one.load(new StringReader(line.toString()));
                for (String key : one.stringPropertyNames()) {
                    if (pending != null)
                        comment.put(key, pending.toString());
                }
                line.setLength(0);
                // Cleared even for a key-less line, so a comment never skips past one logical
                // line.
                pending = null;
            }
        }
        // Values come from the JDK parser on the full text and are added to whatever props already
        // holds.
        props.load(new StringReader(text.toString()));
    }

    private static boolean endsWithOddBackslashes(String raw) {
        // Counts backslashes from the end; a line ending in three backslashes gives 3, odd, so it
        // continues.
        int count = 0;
        for (int i = raw.length() - 1; i >= 0 && raw.charAt(i) == '\\'; i--)
            count++;
        return count % 2 == 1;
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    public boolean containsKey(String key) {
        return props.containsKey(key);
    }

    //value为null时key不存在 回滚新增的key用
    public String setProperty(String key, String value) {
        // Removes the value only; the stored comment stays in the map.
        if (value == null)
            return (String) remove(key);
        return (String) props.setProperty(key, value);
    }

    public String setProperty(String key, String value, String comment) {
        // A null comment drops the stored one before the value is set or removed.
        if (comment == null)
            this.comment.remove(key);
        else
            this.comment.put(key, comment);
        return setProperty(key, value);
    }

    //注释保留 删除失败回滚时随值恢复 不存在的key不写出
    public Object remove(String key) {
        return props.remove(key);
    }

    //以UTF-8写出 注释写在key上方
    public void store(OutputStream out) throws IOException {
        // Always UTF-8, whatever encoding load was given.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        // Sorted through a TreeSet, so output order is by key, not the order read.
        for (String key : new TreeSet<String>(props.stringPropertyNames())) {
            String text = comment.get(key);
            if (text != null) {
                // The -1 limit keeps trailing empty lines, so they are written as bare "# " lines.
                for (String commentLine : text.split("\n", -1))
                    writer.write("# " + commentLine + "\n");
            }
            //借JDK Properties转义key和value 去掉它写的日期行
            Properties one = new Properties();
            one.setProperty(key, props.getProperty(key));
            StringWriter escaped = new StringWriter();
            // With null comments, store writes only a date line before the entry; the next lines
            // drop it by cutting at the first newline.
            one.store(escaped, null);
            String entry = escaped.toString();
            writer.write(entry.substring(entry.indexOf('\n') + 1));
        }
        // Flushed but not closed; the caller owns and closes out.
        writer.flush();
    }
}
