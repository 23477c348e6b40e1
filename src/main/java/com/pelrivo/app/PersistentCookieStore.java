/*
 * Wraps an in-memory java.net cookie store and mirrors it to a serialized file in the data
 * directory that AppConfig supplies. The constructor loads that file into the inner store and
 * registers the instance as a shutdown hook, whose run writes the store out again. add also writes
 * the file after every insertion, while reads and removals go straight to the inner store.
 * AppConfig must be initialized before construction, since both loading and saving read its data
 * directory.
 */
package com.pelrivo.app;

import app.toolkit.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Cookie store that is kept in the data directory and written back on every change and at shutdown.
 */
@KeepClass
public class PersistentCookieStore implements Runnable, CookieStore {

    /**
     * Backing store taken from a fresh CookieManager; every CookieStore call delegates to it.
     */
    CookieStore store = new CookieManager().getCookieStore();

    public PersistentCookieStore() {

        File settingsDir = new File(DP.getInstance().getAppConfig().getDataDir());
        settingsDir.mkdirs();

        File file = new File(settingsDir, DP.getString(65));
        if (file.exists()) {
            try (FileInputStream fileInputStream = new FileInputStream(file);
                 ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
                // The file holds a single ArrayList of SerializableHttpCookie, each carrying its
                // URI, in the form saveCookies writes.
                ArrayList<SerializableHttpCookie> cookies = (ArrayList<SerializableHttpCookie>) objectInputStream.readObject();
                objectInputStream.close();
                for (SerializableHttpCookie serializableHttpCookie : cookies) {
                    store.add(serializableHttpCookie.getUri(), serializableHttpCookie.getCookie());
                }
            } catch (Exception e) {
                AppLogger.logException(e);
                // On any failure, such as an unreadable or incompatible file, the file is deleted
                // so the next start begins with no cookies instead of failing again.
                file.delete();
            }
        }

        // Each construction registers one more hook, so the file is written once per instance at
        // JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread(this));

    }

    /**
     * Flattens the store into pairs of URI and cookie and overwrites the whole file; for example,
     * two cookies under one URI become two entries with that URI. Write errors are only logged.
     */
    private void saveCookies() {
        ArrayList<SerializableHttpCookie> cookies = new ArrayList<>();

        List<URI> uris = store.getURIs();
        for (URI uri : uris) {
            List<HttpCookie> httpCookies = store.get(uri);
            for (HttpCookie httpCookie : httpCookies) {
                SerializableHttpCookie serializableHttpCookie = new SerializableHttpCookie(httpCookie);
                serializableHttpCookie.setUri(uri);
                cookies.add(serializableHttpCookie);
            }
        }

        File settingsDir = new File(DP.getInstance().getAppConfig().getDataDir());
        settingsDir.mkdirs();

        File file = new File(settingsDir, DP.getString(65));
        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
            objectOutputStream.writeObject(cookies);
            objectOutputStream.flush();
            objectOutputStream.close();
        } catch (FileNotFoundException e) {
            AppLogger.logException(e);
        } catch (IOException e) {
            AppLogger.logException(e);
        }
    }

    @Override
    public void run() {
        System.out.println();
        saveCookies();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        // The file is saved on each add. remove and removeAll below do not save, so the file
        // reflects them only after the next add or at shutdown.
        saveCookies();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        return store.removeAll();
    }

}
