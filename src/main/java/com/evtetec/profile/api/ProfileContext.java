/*
 * Holds a pool of parsed .properties files with per-key comments, keyed by file name up to its
 * first dot, and writes each change back to disk. The single shared instance is configured with
 * setStreamUtil and then filled by build. build lists the .properties files at the path the stream
 * helper resolves, loads each as UTF-8 and stores it in the pool, where later reads and writes
 * look it up. Every write method changes the in-memory properties first and then rewrites the
 * whole file through write2File. If that throws IOException, the method restores the saved values
 * and throws HorizonException. modify touches only keys already present, whereas set adds or
 * overwrites.
 */
package com.evtetec.profile.api;

import com.evtetec.exception.HorizonException;
import com.evtetec.profile.IStream;
import com.evtetec.profile.model.CommentedProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 项目资源工具类
 * 属性注释
 */
public class ProfileContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProfileContext.class);
    /**
     * Profile name mapped to its loaded properties. A ConcurrentHashMap, so map lookups and puts
     * may come from several threads.
     */
    private Map<String, CommentedProperties> profilePool = new ConcurrentHashMap<String, CommentedProperties>();
    /**
     * Supplies file streams and the directory path. It must be set before build or any write,
     * because both dereference it.
     */
    private IStream streamUtil;

    /**
     * Holder idiom: the instance is created when this nested class is first loaded, on the first
     * newInstance call.
     */
    private static class SingletonHolder {
        static volatile ProfileContext instance = new ProfileContext();
    }

    /**
     * Despite the name, every call returns the same shared instance.
     */
    public static ProfileContext newInstance() {
        return SingletonHolder.instance;
    }

    public Map<String, CommentedProperties> getProfilePool() {
        // Returns the live pool field itself, so changes made through it affect every user of the
        // context.
        return profilePool;
    }

    public ProfileContext setStreamUtil(IStream streamUtil) {
        this.streamUtil = streamUtil;
        return this;
    }

    public void build() {
        String[] names = getNames();
        if (names != null && names.length > 0) {
            for (String name : names) {
                CommentedProperties commentedProperties = new CommentedProperties(new Properties());
                // A file that fails to load is left out of the pool; the error is only logged, and
                // the loop moves on to the next file.
                try {
                    InputStream in = streamUtil.getInputStream(name);
                    commentedProperties.load(in,"UTF-8");
                    // The key is the file name up to the first dot: "app.properties" becomes
                    // "app", and "db.test.properties" becomes "db".
                    profilePool.put(name.substring(0, name.indexOf(".")), commentedProperties);
                } catch (IOException e) {
                    LOGGER.error(e.getMessage());
                }
            }
        } else {
            LOGGER.error("没有读取到配置文件");
        }
    }

    private String[] getNames() {
        // File.list returns null when the path is not a readable directory, which build treats the
        // same as finding no files.
        File file = new File(streamUtil.getRealPath(null));
        return file.list(new FilenameFilter() {
            public boolean accept(File file, String name) {
                return name.endsWith(".properties");
            }
        });
    }

    //修改 存在key 则修改 不存在不理会
    public void modify(String profileName, String key, String value) {
        // An unknown profile name gives null from this lookup.
        CommentedProperties commentedProperties = getCommentedProperties(profileName);
        if (commentedProperties.containsKey(key)){
            // Properties rejects null values, so null is stored as an empty string.
            if (value == null)
                value = "";
            // setProperty returns the previous value, which is kept to restore the key if the
            // write fails.
            String oldValue = commentedProperties.setProperty(key,value);
            try {
                write2File(profileName,commentedProperties);
            } catch (IOException e) {
                LOGGER.info("修改失败");
                commentedProperties.setProperty(key,oldValue);
                throw new HorizonException();
            }
        }
    }
    //修改
    public void modify(String profileName,Map<String,String> keyValue){
        CommentedProperties commentedProperties = getCommentedProperties(profileName);
        // Holds only the keys that existed, with their old values, so a failed write puts back
        // exactly what the loop changed.
        Map<String,String> keyValueBackup = new HashMap<String, String>();
        for (Map.Entry<String,String> kv : keyValue.entrySet()){
            if (commentedProperties.containsKey(kv.getKey())){
                keyValueBackup.put(kv.getKey(),get(profileName,kv.getKey()));
                commentedProperties.setProperty(kv.getKey(),kv.getValue());
            }
        }
        try {
            // A single file write covers all changed keys; it runs even when no key matched.
            write2File(profileName,commentedProperties);
        }
        catch (IOException e){
            LOGGER.info("修改失败");
            for (Map.Entry<String,String> kvb : keyValueBackup.entrySet()){
                commentedProperties.setProperty(kvb.getKey(),kvb.getValue());
            }
            throw new HorizonException();
        }
    }
    //修改
    public void modify(String profileName,String key,String value,String comment){
        CommentedProperties commentedProperties = getCommentedProperties(profileName);
        // Both backups are taken before the existence check and are used only when the key exists.
        String valueBackup = get(profileName,key);
        String commentBackup = getComment(profileName,key);
        if (commentedProperties.containsKey(key)){
            commentedProperties.setProperty(key,value,comment);
            try {
                write2File(profileName,commentedProperties);
            }
            catch (IOException e){
                LOGGER.info("修改失败");
                commentedProperties.setProperty(key,valueBackup,commentBackup);
                throw new HorizonException();
            }
        }
    }
    //删除key
    public void delete(String profileName,String key){
        CommentedProperties commentedProperties = getCommentedProperties(profileName);
        // remove returns the old value, which is cast to String so it can be put back on failure.
        String oldvalue = (String)commentedProperties.remove(key);
        try {
            write2File(profileName,commentedProperties);
        }
        catch (IOException e){
            LOGGER.info("修改失败");
            commentedProperties.setProperty(key,oldvalue);
            throw new HorizonException();
        }
    }
    //删除key集合
    public void delete(String profileName,List<String> list){
        CommentedProperties commentedProperties = getCommentedProperties(profileName);
        Map<String,String> keyValueBackup = new HashMap<String, String>();
        // Each old value is read before its key is removed; the file is then rewritten once for
        // the whole list.
        for (String key : list){
            keyValueBackup.put(key,get(profileName,key));
            commentedProperties.remove(key);
        }
        try {
            write2File(profileName,commentedProperties);
        }
        catch (IOException e){
            for (Map.Entry<String,String> kvb : keyValueBackup.entrySet()){
                commentedProperties.setProperty(kvb.getKey(),kvb.getValue());
            }
            LOGGER.info("修改失败");
            throw new HorizonException();
        }
    }
    //新增 不存在key则添加
    public void set(String profileName, String key, String value) {
        CommentedProperties commentedProperties = getCommentedProperties(profileName);
        // The key need not exist; the previous value, null for a new key, is captured for
        // rollback.
        String valueBackup = get(profileName,key);
        commentedProperties.setProperty(key, value);
        try {
            write2File(profileName, commentedProperties);
        } catch (IOException e) {
            LOGGER.info("修改失败");
            commentedProperties.setProperty(key, valueBackup);
            throw new HorizonException();
        }
    }
    //新增 不存在key则添加
    public void set(String profileName, String key, String value, String comment) {
        CommentedProperties commentedProperties = getCommentedProperties(profileName);
        String valueBackup = get(profileName,key);
        String commentBackup = getComment(profileName,key);
        // The value and its comment are recorded together, and both are rolled back together on
        // failure.
        commentedProperties.setProperty(key,value,comment);
        try {
            write2File(profileName,commentedProperties);
        }
        catch (IOException e){
            LOGGER.info("修改失败");
            commentedProperties.setProperty(key,valueBackup,commentBackup);
            throw new HorizonException();
        }
    }
    //不存在key则添加
    public void set(String profileName,Map<String,String> keyValue){
        CommentedProperties commentedProperties = getCommentedProperties(profileName);
        Map<String,String> keyValueBackup = new HashMap<String, String>();
        // Every entry is backed up and then applied, whether or not the key already existed.
        for (Map.Entry<String,String> kv : keyValue.entrySet()){
            keyValueBackup.put(kv.getKey(),get(profileName,kv.getKey()));
            commentedProperties.setProperty(kv.getKey(),kv.getValue());
        }

        try {
            write2File(profileName,commentedProperties);
        }
        catch (IOException e){
            LOGGER.info("修改失败");
            for (Map.Entry<String,String> kvb : keyValueBackup.entrySet()){
                commentedProperties.setProperty(kvb.getKey(),kvb.getValue());
            }
            throw new HorizonException();
        }
    }
    //根据key获取comment
    public String getComment(String profileName, String key) {
        CommentedProperties properties = getCommentedProperties(profileName);
        if (properties == null)
            return null;
        // Comments live in a separate key-to-comment map; a key with no comment gives null.
        return properties.getComment().get(key);
    }
    //根据key获取value
    public String get(String profileName, String key) {
        CommentedProperties properties = getCommentedProperties(profileName);
        // An unknown profile gives null instead of throwing, which lets AppConfig's typed getters
        // return null or false.
        if (properties == null)
            return null;
        return properties.getProperty(key);
    }

    //获取配置文件内容 以原生JDK的Properties类型返回
    public Properties getProfile(String profileName) {
        CommentedProperties properties = getCommentedProperties(profileName);
        if (properties == null)
            return null;
        return properties.getProps();
    }


    private CommentedProperties getCommentedProperties(String profileName) {
        return profilePool.get(profileName);
    }


    private void write2File(String profileName,CommentedProperties commentedProperties) throws IOException {
        OutputStream oFile = null;
        try {
            // The target file name is the profile name plus ".properties".
            oFile = streamUtil.getOutPutStream(profileName+".properties");
            commentedProperties.store(oFile);
        } catch (IOException e) {
            throw e;
        } finally {
            // Runs in finally, so the stream is closed whether or not store succeeded; an
            // exception from close propagates as IOException and triggers the caller's rollback.
            if (oFile != null){
                oFile.close();
            }
        }
    }
}
